/*
 * Wraps one camera session held through the FosSdkJNI native SDK, plus one plain HTTP request for
 * Wi-Fi setup. linkToCam or checkIfHDcam creates an SDK handle and logs in, and stores both
 * results in the camHandler and camLoginState fields. Every later SDK call uses that handle, so
 * one of these must run first, and releaseLink must run last to free it. Most setters read a
 * configuration structure, change a few fields and write it back, which keeps the camera's other
 * settings. They turn an SDK code of 0 into 1 and anything else into 0; the video methods return
 * the raw SDK code instead.
 */
package com.bravalin.farhodomotica.camera;

import android.util.Log;

import com.daltavia.sdk.DevInfo;
import com.daltavia.sdk.DevSystemTime;
import com.daltavia.sdk.FTPConfig;
import com.daltavia.sdk.FosSdkJNI;
import com.daltavia.sdk.FrameData;
import com.daltavia.sdk.IPInfo;
import com.daltavia.sdk.MotionDetectConfig;
import com.daltavia.sdk.MotionDetectConfig1;
import com.daltavia.sdk.P2PInfo;
import com.daltavia.sdk.PushConfig;
import com.daltavia.sdk.SessionList;
import com.daltavia.sdk.SnapConfig;
import com.daltavia.sdk.UserList;
import com.bravalin.farhodomotica.DataBaseHelper;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.utils.dbentities.Camera;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HDcamConnect {
	
	protected static final String LOG_TAG = "HDCamConnect";
	
    private Camera camera;
    
    /**
     * Compared with SDK return codes, not with user levels: when GetMotionDetectConfig1 fails with
     * this value, the motion-detection state methods retry with the older MotionDetectConfig
     * structure.
     */
    public static final int LEVEL_ALL = 4;
    
	private BravalinApplication application;
    
    /**
     * Holds -3 while no handle exists; linkToCam, checkIfHDcam and releaseLink treat only values
     * above 0 as a live handle.
     */
    private int camHandler = -3;
    
    /**
     * Holds -3 before any login and again after logout, and 1 when linkToCam could not create a
     * handle; releaseLink calls Logout only when this is 0.
     */
    private int camLoginState = -3;
	
	public HDcamConnect(BravalinApplication application) {		
		this.camHandler = -3;
		this.camLoginState = -3;
		this.application = application;		
	}
	
	/**
	 * Returns the SDK login code, 1 when Create gives no usable handle, or -3 when a remote camera
	 * lacks the data to connect. The -3 exits return before Create, so camHandler keeps whatever
	 * value it had.
	 */
	public int linkToCam(Camera camera){
		this.camera = camera;
		// The LAN branch always connects, using an empty web version when none is stored; other
		// connection types need the stricter checks below.
		if(application.getConnection().getConnectionType()==UDPConnection.ConnType.LAN){				
			if(camera.getWebVersion()==null)
				camHandler = FosSdkJNI.Create(camera.getIpAddress(), "", Camera.DEFAULT_USER, camera.getPwd(), camera.getPort(), camera.getPort(), 0, 1);
			else
				camHandler = FosSdkJNI.Create(camera.getIpAddress(), camera.getWebVersion(), Camera.DEFAULT_USER, camera.getPwd(), camera.getPort(), camera.getPort(), 0, 1);
		}else{
			if(camera.getName()!=null){
				// Off the LAN, both a name and a web version of at least 20 characters are needed;
				// for example, a 19-character value returns -3 with no SDK call.
				if(camera.getWebVersion()!=null && camera.getWebVersion().length()>=20){
					camHandler = FosSdkJNI.Create(camera.getIpAddress(), camera.getWebVersion(), Camera.DEFAULT_USER, camera.getPwd(), camera.getPort(), camera.getPort(), 0, 0);
				}else{
					return -3;
				}
			}else{
				return -3;
			}
		}
		if(camHandler>0){			
			// fresh instance: the SDK writes into this object
			Integer handler = new Integer(-1);
			// Login waits up to 2000 ms; its code is stored and also returned, so a caller can
			// check camLoginState later without logging in again.
			camLoginState = FosSdkJNI.Login(camHandler, handler, 2000);
		}else{
			// Setting 1 rather than 0 stops releaseLink from calling Logout on a handle that was
			// never created.
			camLoginState = 1;
			return 1;
		}
		return camLoginState;
	}
	
	
	/**
	 * Returns 1 for an HD camera, 0 when login reports a code at or above the threshold, -1 when
	 * Create fails and -3 off the LAN. A camera that already has a name is classed by port alone
	 * and makes no SDK call. The handle and login state stay in the fields afterwards, so
	 * releaseLink is still needed.
	 */
	public int checkIfHDcam(Camera cam){
		if(cam.getName()==null){
			if(application.getConnection().getConnectionType()==UDPConnection.ConnType.LAN){				
				Log.d(LOG_TAG,"-------> [checkIfHDcam "+cam.getName()+"("+cam.getIpAddress()+")] Handler state: "+camHandler);
				Log.d(LOG_TAG,"-------> UID: "+cam.getWebVersion());
				camHandler = FosSdkJNI.Create(cam.getIpAddress(), "", Camera.DEFAULT_USER, cam.getPwd(), cam.getPort(), cam.getPort(), 0, 1);
				if(camHandler>0){			
					Integer handler = new Integer(-1);
					try{
						camLoginState = FosSdkJNI.Login(camHandler, handler, 1000);
					}catch(Exception e){
						// An exception from Login is mapped to the threshold value, so the test
						// below classes the camera as not HD rather than failing.
						camLoginState = 267386880;
					}
					// Any code below the threshold counts as HD, including negative codes.
					if(camLoginState<267386880) return 1; // HDcam
					else return 0;
				}else{
					return -1;
				}
			}else{
				return -3;
			}
		}else{
			// A named camera on port 88 gives 1; any other port returns the threshold value itself
			// instead of 0.
			if(cam.getPort()==88) return 1;
			else return 267386880;
		}
	}
	
	
	
	/**
	 * Pending commands are cancelled before Logout, and Logout runs before Release, which frees
	 * the handle. Both fields are reset to -3, so a second call does nothing.
	 */
	public void releaseLink(){
		if(camHandler>0) FosSdkJNI.CancelAllNetCmd(camHandler);
		if(camLoginState==0){
			FosSdkJNI.Logout(camHandler, 3000);
			camLoginState = -3;
		}
		if(camHandler>0){
			FosSdkJNI.Release(camHandler);
			camHandler = -3;
		}
	}
	
	public int getCamHandler(){
		return camHandler;
	}
	
	public int getCamLoginState(){
		return camLoginState;
	}
	
	/**
	 * Returns the UID when the SDK returns 0, and null for any error code.
	 */
	public String getFromHDcam_UID(){
		P2PInfo p2pinfo = new P2PInfo();
		int err = FosSdkJNI.GetP2PInfo(camHandler, 2000, p2pinfo);
		if(err==0)return p2pinfo.uid;
		else return null;
	}
	
	public String getFromHDcam_Name(){
		DevInfo devinfo = new DevInfo();
		int err = FosSdkJNI.GetDevInfo(camHandler, 2000, devinfo);
		if(err==0)return devinfo.devName;
		else return null;
	}
	
	/**
	 * Returns isEnable from the newer structure; only an error equal to LEVEL_ALL triggers the
	 * retry with the older one, and any other failure gives -1.
	 */
	public int getFromHDcam_motionDetectState() {
		MotionDetectConfig1 motionDetectConfig = new MotionDetectConfig1();
		int err = FosSdkJNI.GetMotionDetectConfig1(camHandler, 1000, motionDetectConfig);
		if(err==0) return motionDetectConfig.isEnable;
		else{
			if(err==LEVEL_ALL){
				
				MotionDetectConfig motDetConfig = new MotionDetectConfig();
				err = FosSdkJNI.GetMotionDetectConfig(camHandler, 1000, motDetConfig);
				if(err==0) return motDetConfig.isEnable;
				else return -1;
			}else return -1;
		}
	}	
	public void getFromHDcam_FTPconfig(){
		// TODO check ftp
		FTPConfig ftpConfig = new FTPConfig();
		FosSdkJNI.GetFtpConfig(camHandler, 3000, ftpConfig);
		//TODO la configuración TODOOOO con el getter
	}
	/**
	 * Passes the caller's buffer and its size straight to NetSnap; only an SDK code of 0 gives 1.
	 */
	public int getFromHDcam_snapshot(byte[] jpegImage, int size){
		// TODO check img
		int err = FosSdkJNI.NetSnap(camHandler, 3000, jpegImage, size);
		if(err == 0) return 1; else return 0;
		
	}
	/**
	 * Unlike most methods here, returns the SDK code unchanged, so 0 rather than 1 means success.
	 */
	public int getFromHDcam_videoData(FrameData frameData){
		return FosSdkJNI.GetVideoData(camHandler, frameData, 2);
		
	}
	public void getFromHDcam_debug(){
		// TODO check debug
		getFromHDcam_usersList();
		getFromHDcam_sessionList();
	}
	public void getFromHDcam_usersList(){
		// TODO check uses
		UserList userList = new UserList();
		FosSdkJNI.GetUserList(camHandler, 3000, userList);
		//TODO la configuración TODOOOO con el getter
	}
	public void getFromHDcam_sessionList(){
		// TODO check uses
		SessionList sessionList = new SessionList();
		FosSdkJNI.GetSessionList(camHandler, 3000, sessionList);
		//TODO la configuración TODOOOO con el getter
	}
	
	/**
	 * Reads the FTP, snapshot and push settings and writes each back only when it differs from the
	 * wanted value. Read and write failures are ignored, and nothing is returned; the setHDcam_*
	 * methods write unconditionally and report the result.
	 */
	public void checkHDcam_securityConfig() {
		SnapConfig snapConfig = new SnapConfig();
		FTPConfig ftpConfig = new FTPConfig();
		PushConfig pushConfig = new PushConfig();
		int err;
		String ftpPath = "ftp://"+application.getDbHelper().getBravalinNTIpAddress()+"/";
		// The one-argument encode uses the platform's default charset; ftpAddr is compared against
		// this encoded form, not the raw URL.
		String ftpUrl = URLEncoder.encode(ftpPath);		
		
		err = FosSdkJNI.GetFtpConfig(camHandler, 1000, ftpConfig);
		if(err==0){	
			// A mismatched address rewrites port and mode too, even if those already matched.
			if(!ftpConfig.ftpAddr.equals(ftpUrl)){
				ftpConfig.ftpAddr = ftpUrl;
				ftpConfig.ftpPort = 1033;
				ftpConfig.mode = 1;
				FosSdkJNI.SetFtpConfig(camHandler, 1000, ftpConfig);
			}
		}
		err = FosSdkJNI.GetSnapConfig(camHandler, 1000, snapConfig);
		if(err==0){		
			// Only saveLocation is tested, so quality is reset to 0 only when the location was
			// wrong.
			if(snapConfig.saveLocation!=2){
				snapConfig.saveLocation = 2;
				snapConfig.snapPicQuality = 0;					
				// SetSnapConfig takes the structure before the timeout, the reverse of the other
				// Set calls.
				FosSdkJNI.SetSnapConfig(camHandler, snapConfig, 1000);
			}
		}
		err = FosSdkJNI.GetPushConfig(camHandler, 1000, pushConfig);
		if(err==0){
			if(pushConfig.isEnable!=0){
				pushConfig.isEnable = 0;
				err = FosSdkJNI.SetPushConfig(camHandler, 1000, pushConfig);
			}
		}
		
	}
	
	/**
	 * Returns 3 when the read fails; otherwise it returns the parity of linkage. For example,
	 * linkage 7 gives 7 % 2 = 1, so the method returns 1, and 6 gives 0. There is no fallback to
	 * the older structure here.
	 */
	public int getFromHDcam_cameraRING(){
		int my=3;
		MotionDetectConfig1 motionDetectConfig = new MotionDetectConfig1();
		int err = FosSdkJNI.GetMotionDetectConfig1(camHandler, 2000, motionDetectConfig);
		if(err==0){			
			if((motionDetectConfig.linkage%2)!=0) my = 1;
			else my =0;
		}
		return my;
	}
	
	
	
	/*
	 * CAM REQUEST	
	 */
	
	public HttpGet getRequest(String URL) {
		// Uses the camera stored by linkToCam, so linkToCam must have run first; before that, the
		// camera field is null.
		HttpGet get = new HttpGet(camera.getCameraURL() + URL);
		return get;
	}
	
	/**
	 * The URL format depends on the port of the camera stored by linkToCam, not on the camera
	 * argument. Returns 1 only for HTTP 200; a null response from a timeout or refused connection,
	 * or an IOException, gives 0.
	 */
	public int setWiFi(String ssid, String psk, Camera camera, int wifiSec) {		
		ssid = encodeQueryValue(ssid);
		psk = encodeQueryValue(psk);
		HttpGet httpget;
		// For example, port 88 takes the CGIProxy form and port 5000 takes the set_wifi.cgi form.
		if(this.camera.getPort()<5000)
			// HD CAMERAS
			httpget = getRequest("/cgi-bin/CGIProxy.fcgi?cmd=setWifiSetting&isEnable=1&isUseWifi=1&ssid=" + ssid + "&netType=0&encryptType=" + wifiSec + "&psk=" + psk + "&authMode=0&keyFormat=0&defaultKey=1&key1=&key2=&key3=&key4=&key1Len=64&key2Len=64&key3Len=64&key4Len=64" + this.camera.HDcam_getSecurityParamsRequest());
		else
			// BRAVALIN CAMERAS
			httpget = getRequest("/set_wifi.cgi" + this
					.camera.getSecurityParamsRequest() + "&channel=5&mode=0&enable=1&ssid=" + ssid + "&encrypt=" + wifiSec + "&authtype=0&keyformat=1&defkey=0&key1=&key2=&key3=&key4=&key1_bits=0&key2_bits=0&key3_bits=0&key4_bits=0&wpa_psk=" + psk);
		
		HttpResponse response = null;
		try {
			response = executeAndPrintLog(httpget);
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return 1;
		} catch (IOException ex) {
			Log.d(LOG_TAG, "setWifiCGI()", ex);
		}
		return 0;
	}
	
	/**
	 * String.valueOf turns null into the text "null" rather than throwing. Java always supports
	 * UTF-8, so the catch is needed only because the exception is checked.
	 */
	private static String encodeQueryValue(String value) {
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(text);
		}
	}
	
	/**
	 * Builds a new client for each request with 20-second connect and read timeouts. Timeouts,
	 * refused connections and IllegalStateException return null instead of throwing; other
	 * IOExceptions reach the caller.
	 */
	protected HttpResponse executeAndPrintLog(HttpGet httpget) throws ClientProtocolException, IOException {
		HttpResponse response = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			response = client.execute(httpget);
		} catch (ConnectTimeoutException cte) {
		} catch (SocketTimeoutException e) {
		} catch (HttpHostConnectException he){
			Log.e(LOG_TAG, "HttpHostConnectException: "+he.getMessage());
		} catch(IllegalStateException e){
			Log.e(LOG_TAG, "IllegalStateException: "+e.getMessage());
		}
		return response;
	}
	
	/**
	 * mot 0 writes linkage 6 and any other value writes 7, the parity that getFromHDcam_cameraRING
	 * reads back as 0 or 1. Unlike setHDcam_motionDetectState, any failure of the first read falls
	 * back to the older structure, not only LEVEL_ALL.
	 */
	public int setHDcam_cameraRING(int mot) {
		int response = 0;
		MotionDetectConfig1 motionDetectConfig = new MotionDetectConfig1();
		int err = FosSdkJNI.GetMotionDetectConfig1(camHandler, 2000, motionDetectConfig);
		if(err==0){			
			if(mot==0)motionDetectConfig.linkage = 6;
			else motionDetectConfig.linkage = 7;
			
			err = FosSdkJNI.SetMotionDetectConfig1(camHandler, 2000, motionDetectConfig);
			if(err==0)response = 1;			
		}else{				
			MotionDetectConfig motDetConfig = new MotionDetectConfig();
			err = FosSdkJNI.GetMotionDetectConfig(camHandler, 2000, motDetConfig);
			if(err==0){				
				if(mot==0)	motDetConfig.linkage = 6;
				else motDetConfig.linkage = 7;
				err = FosSdkJNI.SetMotionDetectConfig(camHandler, 2000, motDetConfig);
				if(err==0)response = 1;				
			}
		}
		return response;
		
	}
	
	/**
	 * Enables or disables detection and the PIR alarm together from mot, and always clears the
	 * movement alarm. Linkage is normalised by parity, so 3 becomes 7 and 4 becomes 6. This keeps
	 * the value set by setHDcam_cameraRING.
	 */
	public int setHDcam_motionDetectState(int mot) {
		MotionDetectConfig1 MotDetConfig = new MotionDetectConfig1();
		int err = FosSdkJNI.GetMotionDetectConfig1(camHandler, 1000, MotDetConfig);
		if(err==0){			
			MotDetConfig.isEnable = mot;
			MotDetConfig.isMovAlarmEnable = 0;
			MotDetConfig.isPirAlarmEnable = mot;
			// The same normalisation runs in the fallback branch, so both structures end up with 6
			// or 7.
			if((MotDetConfig.linkage%2)!=0) MotDetConfig.linkage = 7;
			else MotDetConfig.linkage = 6;
			MotDetConfig.snapInterval = 1;

			err = FosSdkJNI.SetMotionDetectConfig1(camHandler, 1000, MotDetConfig);
			if(err==0) return 1; else return 0;
		}else{
			if(err==LEVEL_ALL){
				
				MotionDetectConfig motDetConfig = new MotionDetectConfig();
				err = FosSdkJNI.GetMotionDetectConfig(camHandler, 1000, motDetConfig);
				if(err == 0){
					motDetConfig.isEnable = mot;
					motDetConfig.isMovAlarmEnable = 0;
					motDetConfig.isPirAlarmEnable = mot;
					if((motDetConfig.linkage%2)!=0) motDetConfig.linkage = 7;
					else motDetConfig.linkage = 6;
					motDetConfig.snapInterval = 1;
					err = FosSdkJNI.SetMotionDetectConfig(camHandler, 1000, motDetConfig);
					if(err==0) return 1;
					else return 0;
				}
			}
			return 0;
		}
		
	}
	
	
	/**
	 * Reading first keeps the fields not overwritten below; only a successful read and write
	 * return 1.
	 */
	public int setHDcam_time() {
		DevSystemTime devSystemTime = new DevSystemTime();
		int err = FosSdkJNI.GetSystemTime(camHandler, 1000, devSystemTime);
		if(err==0){
			Calendar calendar = Calendar.getInstance();  
			// Converts the millisecond offsets to seconds; for example, UTC+1 with summer time
			// gives (3600000 + 3600000) / 1000 = 7200, which is stored below as -7200.
			int zoneOffset = (calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET))/1000;
			devSystemTime.hour = calendar.get(Calendar.HOUR_OF_DAY);
			devSystemTime.minute = calendar.get(Calendar.MINUTE);
			devSystemTime.sec = calendar.get(Calendar.SECOND);
			devSystemTime.day = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar counts months from 0, so January becomes 1.
			devSystemTime.mon = calendar.get(Calendar.MONTH) + 1;
			devSystemTime.year = calendar.get(Calendar.YEAR);
			devSystemTime.timeZone = -zoneOffset;
			devSystemTime.ntpServer = "Auto";
			err = FosSdkJNI.SetSystemTime(camHandler, 1000, devSystemTime);
			if(err==0) return 1;
			else return 0;
		}
		return 0;  // Hay que printear un mensaje
		
	}
	
	public int setHDcam_password(String user, String oldPass, String newPass) {
		//REVISAR
		
		int err = FosSdkJNI.ChangePassword(camHandler, 1000, user, oldPass, newPass);
		if(err==0) return 1;
		else return 0;
	}
	
	/**
	 * An empty name becomes "NoName"; a null name throws at length(). The name is URL-encoded as
	 * UTF-8 before SetDevName.
	 */
	public int setHDcam_name(String name) {
		if(name.length()<1) name = "NoName";
		String encName=null;
		try {
			encName = java.net.URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			encName = java.net.URLEncoder.encode(name);
		}
		int err = FosSdkJNI.SetDevName(camHandler, 1000, encName);
		if(err==0) return 1;
		else return 0;
	}
	
	/**
	 * Writes the snapshot location and quality even when they already match, unlike
	 * checkHDcam_securityConfig.
	 */
	public int setHDcam_snapConfig() {
		SnapConfig snapConfig = new SnapConfig();
		int err = FosSdkJNI.GetSnapConfig(camHandler, 1000, snapConfig);
		if(err==0){		
			snapConfig.saveLocation = 2;
			snapConfig.snapPicQuality = 0;					
			err = FosSdkJNI.SetSnapConfig(camHandler, snapConfig, 1000);
			if(err==0) return 1; else return 0;
		}
		return 0;
	}
	
	/**
	 * Builds the address from the database helper on every call and encodes it with the default
	 * charset, as checkHDcam_securityConfig does.
	 */
	public int setHDcam_ftpConfig() {
		FTPConfig ftpConfig = new FTPConfig();
		DataBaseHelper dbHelper = application.getDbHelper();
		int err = FosSdkJNI.GetFtpConfig(camHandler, 1000, ftpConfig);
		if(err==0){
			ftpConfig.ftpAddr = URLEncoder.encode("ftp://"+dbHelper.getBravalinNTIpAddress()+"/");
			ftpConfig.ftpPort = 1033;
			ftpConfig.mode = 1;
			err = FosSdkJNI.SetFtpConfig(camHandler, 1000, ftpConfig);
			if(err==0) return 1; else return 0;
		}
		return 0;
	}
	
	public int setHDcam_pushConfig() {		
		PushConfig pushConfig = new PushConfig();
		int err = FosSdkJNI.GetPushConfig(camHandler, 1000, pushConfig);
		if(err==0){
			pushConfig.isEnable = 0;
			err = FosSdkJNI.SetPushConfig(camHandler, 1000, pushConfig);
			if(err==0) return 1; else return 0;
		}
		return 0;
	}
	
	/**
	 * Switches the camera to static addressing with the given gateway and a fixed DNS pair; the
	 * address and mask read from the camera are written back unchanged.
	 */
	public int setHDcam_fixIP(String gateIP) {
		IPInfo ipInfo = new IPInfo();
		int err = FosSdkJNI.GetIpInfo(camHandler, 1000, ipInfo);
		if(err==0){
			if(!ipInfo.gate.equals(gateIP))	ipInfo.gate = gateIP;
			ipInfo.isDHCP = 0;// Static
			ipInfo.dns1 = "8.8.8.8";
			ipInfo.dns2 = "8.8.4.4";
			err = FosSdkJNI.SetIpInfo(camHandler, 1000, ipInfo);
			if(err==0) return 1; else return 0;
		}
		return 0;
		
	}
	
	public int setHDcam_P2P() {
		// fresh instance: the SDK writes into this object
		Integer port = new Integer(0);
		int err = FosSdkJNI.GetP2PPort(camHandler, 1000, port);
		if(err==0){
			// The port is rewritten only when it differs, but P2P is enabled either way; any
			// failing SDK call returns 0 at once.
			if(port!=23636){
				err = FosSdkJNI.SetP2PPort(camHandler, 1000, 23636);
				if(err!=0) return 0;
			}
			err = FosSdkJNI.SetP2PEnable(camHandler, 1000, 1);
			if(err!=0) return 0;
		}else return 0;
		
		return 1;
	}
	
	/**
	 * Runs the five setters in this order and ignores their results, so one failure does not stop
	 * the rest.
	 */
	public void setHDcam_BravalinValues() {
		setHDcam_ftpConfig();
		setHDcam_snapConfig();
		setHDcam_pushConfig();
		setHDcam_P2P();
		setHDcam_time();
	}
	
	public int setHDcam_openVideo(int resolution) {
		
		// Returns the SDK code unchanged, with resolution passed as given.
		return FosSdkJNI.OpenVideo(camHandler, resolution, 3000);
	}
	
	
}
