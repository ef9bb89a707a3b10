/*
 * Plain data holder for a save location and a picture quality value.
 */
package com.daltavia.sdk;

public class SnapConfig {
   public int saveLocation;
   public int snapPicQuality;
}
