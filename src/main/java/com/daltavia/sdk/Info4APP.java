/*
 * Mutable holder of connection addresses, type codes, and start and end times.
 */
package com.daltavia.sdk;

public class Info4APP {
   public int iLocalAddrType;
   public int iNatType;
   /**
    * Nothing here ties this array's length to iP2PConnErrCodeCount.
    */
   public int[] iP2PConnErrCode;
   public int iP2PConnErrCodeCount;
   public int iP2PMode;
   public int iP2PType;
   public int iRemoteAddrType;
   public long lEndTime;
   public long lStartTime;
   public String strLocalAddr;
   public String strLocalInternetAddr;
   public String strRemoteAddr;
   public String strRemoteInternetAddr;
}
