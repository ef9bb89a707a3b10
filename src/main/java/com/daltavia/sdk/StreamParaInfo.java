/*
 * Holds a stream type code, name, bit rate and frame rate.
 */
package com.daltavia.sdk;

public class StreamParaInfo {
   public int bitRate;
   public int frameRate;
   public String name;
   public int streamType;
}
