/*
 * Plain data holder with a single public uid string field.
 */
package com.daltavia.sdk;

public class P2PInfo {
   public String uid;
}
