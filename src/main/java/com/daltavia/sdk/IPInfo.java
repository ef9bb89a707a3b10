/*
 * Network settings holder; camGetQRcode reads only ip after FosSdkJNI.GetIpInfo.
 */
package com.daltavia.sdk;

public class IPInfo {
   public String dns1;
   public String dns2;
   public String gate;
   public String ip;
   public int isDHCP;
}
