/*
 * Mutable holder of one resolution's code, name, limits and bit-rate options.
 */
package com.daltavia.sdk;

public class Resolution {
   public BitRate[] bitRateArray;
   public int iCountOfBitRate;
   public int iMaxFrameRate;
   public int iMaxGOP;
   public int iMaxVbr;
   public int iValue;
   public String name;
}
