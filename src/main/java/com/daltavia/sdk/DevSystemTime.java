/*
 * Plain data holder for date, time, time zone and an NTP server.
 */
package com.daltavia.sdk;

public class DevSystemTime {
   public int day;
   public int hour;
   public int minute;
   public int mon;
   public String ntpServer;
   public int sec;
   public int timeZone;
   public int year;
}
