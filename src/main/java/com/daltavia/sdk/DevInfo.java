/*
 * Plain data holder with one public field for a device name.
 */
package com.daltavia.sdk;

public class DevInfo {
   public String devName;
}
