/*
 * Declares the HTTP CGI paths and the request operations that an implementation provides for a
 * camera's web interface. Each operation builds and sends one request and returns the HttpResponse
 * for the caller to inspect. The exception is getSnapshotRequest, which returns a string.
 * Implementations use the path constants as suffixes on the camera's base URL.
 */
package com.bravalin.farhodomotica.camera;

import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.CameraEmail;

import java.util.List;

import org.apache.http.HttpResponse;

public interface MessagesCGI {

	// camera CGI paths
	public final static String GET_CAMERA_PARAMS = "/get_camera_params.cgi";
	public final static String GET_PARAMS = "/get_params.cgi";
	public final static String GET_STATUS = "/get_status.cgi";
	public final static String SET_ALARM = "/set_alarm.cgi";
	public final static String SET_MAIL = "/set_mail.cgi";
	public final static String SET_FTP = "/set_ftp.cgi";
	public final static String SET_ALIAS = "/set_alias.cgi";
	public final static String SET_WIFI = "/set_wifi.cgi";
	public final static String SET_USERS = "/set_users.cgi";
	public final static String SET_NETWORK = "/set_network.cgi";
	public final static String CAMERA_CONTROL = "/camera_control.cgi";
	public final static String DECODER_CONTROL = "/decoder_control.cgi";
	public final static String WIFI_SCAN = "/wifi_scan.cgi";
	public final static String GET_WIFI_SCAN_RESULT = "/get_wifi_scan_result.cgi";
	public final static String SNAPSHOT = "/snapshot.cgi";
	public final static String VIDEOSTREAM = "/videostream.cgi";
	public final static String REBOOT = "/reboot.cgi";
	public final static String RESTORE_FACTORY = "/restore_factory.cgi";

	/**
	 * Resolution codes shared with implementers and passed to requests as they are.
	 */
	public final static int RESOLUTION_LOW = 8;
	public final static int RESOLUTION_MEDIUM = 32;
	
	/**
	 * The only operation here that returns a String instead of an HttpResponse.
	 */
	public String getSnapshotRequest();
	

    public HttpResponse getParamsCGI();
    public HttpResponse getCameraParamsCGI();
    public HttpResponse getStatusCGI();
    /**
     * Takes every alarm setting as a separate int in this fixed order, with schedule times as hour
     * and minute pairs, so callers must pass arguments by position.
     */
    public HttpResponse setAlarmCGI(int motionDetectionEn, int motionDetectionAlarmOut, int inputAlarm, int nb, int mb, int closing, int opening, int week, int beginHour, int beginMin, int endHour, int endMin,int startHour1, int startMin1, int stopHour1, int stopMin1, int startHour2, int startMin2, int stopHour2, int stopMin2, int audioAlarmEnable, int timeInterval, int lastRecord, int audioAlarmSensibility);
    public HttpResponse setWifiCGI(WifiItem wifi);
    public HttpResponse setMail(String mailServer, String port, List<CameraEmail> emails);
    public HttpResponse setFtpCGI(String ftpServer, int ftpPort);
    public HttpResponse setAliasCGI(String alias);
    public HttpResponse setUserCGI(String user, String password, int level);
    public HttpResponse setNetworkCGI(Camera camWithNewNetworkConf, String sysIpAddr, String sysGateway);
    public HttpResponse cameraControlCGI(int command, int param);
    public HttpResponse decoderControlCGI(int command);
    public HttpResponse wifiScanCGI();
    /**
     * The byte count is passed by the caller; the interface does not say where it comes from.
     */
    public HttpResponse getWifiScanResultCGI(int totalBytes);
    public HttpResponse reboot(String alias, int delay);
    public HttpResponse restoreFactoryCGI();
	
	/**
	 * The two P2P operations are the only ones whose names mark them for HD cameras.
	 */
	public HttpResponse setP2Penable_HDCGI();
	public HttpResponse setP2Pport_HDCGI(String uid);
}
