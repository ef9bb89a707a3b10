/*
 * Plain data holder with one integer isEnable field.
 */
package com.daltavia.sdk;

public class PushConfig {
   public int isEnable;
}
