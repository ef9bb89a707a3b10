/*
 * Two int constants, 0 and 1, naming compression format codes.
 */
package com.daltavia.sdk;

public class FosCompressionFormat {
   public static final int FosCompressionFormat_H264 = 0;
   public static final int FosCompressionFormat_HEVC = 1;
}
