/*
 * Plain data holder for an FTP address, a port and a mode value.
 */
package com.daltavia.sdk;

public class FTPConfig {
   public String ftpAddr;
   public int ftpPort;
   public int mode;
}
