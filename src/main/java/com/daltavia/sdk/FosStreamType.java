/*
 * Int constants for resolution codes, ranging from -1 up to 9 and declared out of numeric order,
 * so look values up by name rather than position.
 */
package com.daltavia.sdk;

public class FosStreamType {
   public static final int RESOLUTION_1080P = 7;
   public static final int RESOLUTION_3M = 8;
   public static final int RESOLUTION_960P = 6;
   /**
    * The only negative code, used for no resolution.
    */
   public static final int RESOLUTION_NONE = -1;
   public static final int RESOLUTION_QCIF176_144 = 5;
   public static final int RESOLUTION_QHD2560_1440 = 9;
   public static final int RESOLUTION_QVGA320_180 = 4;
   public static final int RESOLUTION_QVGA320_240 = 2;
   public static final int RESOLUTION_VGA640_360 = 3;
   public static final int RESOLUTION_VGA640_480 = 1;
}
