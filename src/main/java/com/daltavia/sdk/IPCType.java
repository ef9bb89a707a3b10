/*
 * Four int constants, 0 to 3, with 3 as the unknown code.
 */
package com.daltavia.sdk;

public class IPCType {
   public static final int FOSIPC_H264 = 0;
   public static final int FOSIPC_H265 = 1;
   public static final int FOSIPC_MJ = 2;
   public static final int FOSIPC_UNKNOW = 3;
}
