/*
 * One video frame's bytes, valid length and size; VideoSurfaceView reuses one instance.
 */
package com.daltavia.sdk;

public class FrameData {
   public byte[] data;
   public int dataLen;
   public int videoHeight;
   public int videoWidth;
}
