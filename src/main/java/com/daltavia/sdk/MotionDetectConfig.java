/*
 * Mutable holder of motion detection settings, with enable flags, sensitivity, intervals, and
 * areas and schedules as arrays.
 */
package com.daltavia.sdk;

public class MotionDetectConfig {
   public int alarmType;
   public int[] areas;
   public int isEnable;
   public int isMovAlarmEnable;
   public int isPirAlarmEnable;
   public int linkage;
   public long[] schedules;
   public int sensitivity;
   public int snapInterval;
   public int triggerInterval;
}
