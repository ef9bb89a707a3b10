/*
 * Mutable data holder pairing an integer code with a name string.
 */
package com.daltavia.sdk;

public class BitRate {
   public int iValue;
   public String name;
}
