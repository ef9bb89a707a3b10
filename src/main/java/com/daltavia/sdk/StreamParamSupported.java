/*
 * Holds Resolution entries plus a count kept apart from array length.
 */
package com.daltavia.sdk;

public class StreamParamSupported {
   public int iCoutOfResolution;
   public Resolution[] rs;
}
