/*
 * Sends CGI commands to a network camera over HTTP GET and parses values out of the text replies.
 * Each request method builds a path and query string and passes it to getRequest, which puts
 * either the camera's local URL or an external URL built from a given IP in front of it. The
 * request then runs through the inherited executeAndPrintLog, or executeMovement for movement. An
 * IOException is logged and null is returned, so callers must check for null. Cameras whose port
 * is below 5000 get the CGIProxy.fcgi command form with HDcam security params, and others get the
 * older per-command .cgi form. The static parsers cut a single value from a reply, from just after
 * its key up to the next ';' or "';".
 */
package com.bravalin.farhodomotica.camera;

import android.util.Log;

import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.CameraEmail;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

/**
 * Holds the Camera whose URL, password and security params shape every request; the connection's
 * user is Camera.DEFAULT_USER after construction and after setCamera.
 */
public class CameraConnection extends DefaultCameraConnection implements MessagesCGI {

    private static final String LOG_TAG = "CameraConnection";

    /**
     * Kept as the caller's own instance: setPwd writes the new password into it, so the change is
     * visible wherever that Camera object is held.
     */
    private Camera camera;

    /**
     * When true, getRequest and getSnapshotRequest build URLs from externalIP through
     * getExternalURLForCamera; only the two external constructors set it, and nothing here clears
     * it.
     */
    private boolean isExternalConnectivity;
    private String externalIP;

    public CameraConnection(Camera camera) {
        super(Camera.DEFAULT_USER, camera.getPwd());
        this.camera = camera;
    }

    public CameraConnection(Camera camera, int port) {
        super(Camera.DEFAULT_USER, camera.getPwd(), port);
        this.camera = camera;
    }

    public CameraConnection(Camera camera, String externalIP) {
        super(Camera.DEFAULT_USER, camera.getPwd());
        this.camera = camera;
        // Rejected before the flag is set, so an external connection never carries a null IP.
        if (externalIP == null) throw new NullPointerException("La ip externa indicada es null");
        this.externalIP = externalIP;
        isExternalConnectivity = true;
    }

    public CameraConnection(Camera camera, String externalIP, int port) {
        super(Camera.DEFAULT_USER, camera.getPwd(), port);
        this.camera = camera;
        if (externalIP == null) throw new NullPointerException("La ip externa indicada es null");
        this.externalIP = externalIP;
        isExternalConnectivity = true;
    }

    /**
     * Resolves the address first and throws UnknownHostException when it is null, even for local
     * connection types. For REMOTE and GATEWAY_NODE_JS the address becomes externalIP; for any
     * other type it is only checked, and the camera's own URL is used.
     */
    public static CameraConnection createConnection(Camera camera, UDPConnection connection) throws UnknownHostException {
        String externalIpAddress = getConnectionAddress(connection, camera);
        if (externalIpAddress == null) throw new UnknownHostException("imposible averiguar la direcci\u00f3nn de acceso adecuada");

        switch (connection.getConnectionType()) {
            case REMOTE:
            case GATEWAY_NODE_JS:
                return new CameraConnection(camera, externalIpAddress);
            default:
                return new CameraConnection(camera);
        }
    }

    /**
     * Same choice as the two-argument factory, but the port is passed on to the constructor in
     * both branches.
     */
    public static CameraConnection createConnection(Camera camera, UDPConnection connection, int port) throws UnknownHostException {
        String externalIpAddress = getConnectionAddress(connection, camera);
        if (externalIpAddress == null) throw new UnknownHostException("imposible averiguar la direcci\u00f3nn de acceso adecuada");

        switch (connection.getConnectionType()) {
            case REMOTE:
            case GATEWAY_NODE_JS:
                return new CameraConnection(camera, externalIpAddress, port);
            default:
                return new CameraConnection(camera, port);
        }
    }

    /**
     * Sends param and value with the camera's security params and returns the response, or null
     * after logging when execution throws IOException.
     */
    @Override
    public HttpResponse cameraControlCGI(int param, int value) {
        String urlRequest = "/camera_control.cgi" + camera.getSecurityParamsRequest() + "&param=" + param + "&value=" + value;
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "cameraControlCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse decoderControlCGI(int command) {
        // Takes user and pwd from the connection's own credentials rather than from the camera's
        // security params, so a password set through setPwd is sent here.
        String urlRequest = "/decoder_control.cgi?user=" + getUser() + "&pwd=" + getPwd() + "&command=" + command;
        HttpGet request = getRequest(urlRequest);
        // Clears the shared GlobalVars.movementReleased flag before the request goes out, and
        // sends it through executeMovement instead of executeAndPrintLog.
        GlobalVars.movementReleased = false;
        HttpResponse result = null;
        try {
            result = executeMovement(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "decoderControlCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse getCameraParamsCGI() {
        String urlRequest = "/get_camera_params.cgi" + camera.getSecurityParamsRequest();
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "decoderControlCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse getParamsCGI() {
        String urlRequest = "/get_params.cgi" + camera.getSecurityParamsRequest();
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "get_params.cgi", e);
        }
        return result;
    }

    @Override
    public HttpResponse getStatusCGI() {
        String urlRequest;
        // Example: a camera on port 88 gets the CGIProxy getDevState form, and one on port 8080
        // gets the /get_status.cgi form.
        if (camera.getPort() < 5000) {
            urlRequest = "/cgi-bin/CGIProxy.fcgi?cmd=getDevState" + camera.HDcam_getSecurityParamsRequest();
            //Se utiliza para las camaras HD
        } else {
            urlRequest = "/get_status.cgi" + camera.getSecurityParamsRequest();
        }
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "getStatusCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse getWifiScanResultCGI(int startNo) {
        String urlRequest;
        // startNo is sent only in the CGIProxy form; the older get_wifi_scan_result.cgi call does
        // not use it.
        if (camera.getPort() < 5000) {
            urlRequest = "/cgi-bin/CGIProxy.fcgi?cmd=getWifiList&startNo=" + startNo + camera.HDcam_getSecurityParamsRequest();
            //Se utiliza para las camaras HD
        } else {
            urlRequest = "/get_wifi_scan_result.cgi" + camera.getSecurityParamsRequest();
        }
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "getWifiScanResultCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse restoreFactoryCGI() {
        String urlRequest = "/restore_factory.cgi" + camera.getSecurityParamsRequest();
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "restoreFactoryCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse setAlarmCGI(int motion_armed, int sensitivity, int schedule_enable, int schedule_sun_0, int schedule_sun_1, int schedule_sun_2, int schedule_mon_0, int schedule_mon_1, int schedule_mon_2, int schedule_tue_0, int schedule_tue_1, int schedule_tue_2, int schedule_wed_0, int schedule_wed_1, int schedule_wed_2, int schedule_thu_0, int schedule_thu_1, int schedule_thu_2, int schedule_fri_0, int schedule_fri_1, int schedule_fri_2, int schedule_sat_0, int schedule_sat_1, int schedule_sat_2) {
        // Sends fixed fields (input_armed=1, mail=1, zero compensation and I/O linkage) alongside
        // the caller's values. The 21 schedule arguments go from Sunday to Saturday with slots 0
        // to 2 each. That is the order in which getProgramFromHttpResponse returns them, so its
        // list can be passed back in index order.
        String urlRequest =
                "/set_alarm.cgi" + camera.getSecurityParamsRequest() +
                        "&motion_armed=" + motion_armed +
                        "&input_armed=1&motion_sensitivity=" + sensitivity +
                        "&motion_compensation=0&iolinkage=0&mail=1&upload_interval=1&ioin_level=1&ioout_level=1&schedule_enable=" + schedule_enable +
                        "&schedule_sun_0=" + schedule_sun_0 + "&schedule_sun_1=" + schedule_sun_1 + "&schedule_sun_2=" + schedule_sun_2 +
                        "&schedule_mon_0=" + schedule_mon_0 + "&schedule_mon_1=" + schedule_mon_1 + "&schedule_mon_2=" + schedule_mon_2 +
                        "&schedule_tue_0=" + schedule_tue_0 + "&schedule_tue_1=" + schedule_tue_1 + "&schedule_tue_2=" + schedule_tue_2 +
                        "&schedule_wed_0=" + schedule_wed_0 + "&schedule_wed_1=" + schedule_wed_1 + "&schedule_wed_2=" + schedule_wed_2 +
                        "&schedule_thu_0=" + schedule_thu_0 + "&schedule_thu_1=" + schedule_thu_1 + "&schedule_thu_2=" + schedule_thu_2 +
                        "&schedule_fri_0=" + schedule_fri_0 + "&schedule_fri_1=" + schedule_fri_1 + "&schedule_fri_2=" + schedule_fri_2 +
                        "&schedule_sat_0=" + schedule_sat_0 + "&schedule_sat_1=" + schedule_sat_1 + "&schedule_sat_2=" + schedule_sat_2;
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "setAlarmCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse setAliasCGI(String newAlias) {
        HttpResponse result = null;
        // Encoded with the platform default charset before either branch, so a space becomes '+'
        // and reserved characters become %XX; for example "Sala 1" is sent as Sala+1.
        newAlias = URLEncoder.encode(newAlias);

        String urlRequest;
        if (camera.getPort() < 5000) {
            urlRequest = "/cgi-bin/CGIProxy.fcgi?cmd=setDevName&devName=" + newAlias + camera.HDcam_getSecurityParamsRequest();
        } else
            urlRequest = "/set_alias.cgi" + camera.getSecurityParamsRequest() + "&alias=" + newAlias;

        HttpGet request = getRequest(urlRequest);
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "setAliasCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse setP2Pport_HDCGI(String puerto) {
        // Always uses the CGIProxy form and the HD security params, whatever the camera's port.
        String urlRequest = "/cgi-bin/CGIProxy.fcgi?cmd=setP2PPort" + "&port=" + URLEncoder.encode(puerto) + camera.HDcam_getSecurityParamsRequest();

        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "setP2Pport_HDCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse setP2Penable_HDCGI() {
        String urlRequest = "/cgi-bin/CGIProxy.fcgi?cmd=setP2PEnable" + "&enable=1" + camera.HDcam_getSecurityParamsRequest();
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "setP2Penable_HDCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse setFtpCGI(String ftp_srv, int puertoFTP) {
        // Uses getSecurityParamsRequest_cam with a fixed FTP user, and sends the server name as
        // given.
        String urlRequest =
                "/set_ftp.cgi" + camera.getSecurityParamsRequest_cam() +
                        "&user=adminftp&pwd=" +
                        "&svr=" + ftp_srv +
                        "&port=" + puertoFTP + "&mode=0&dir=&upload_interval=0";
        HttpGet request = getRequest(urlRequest);

        // Builds a Basic Authorization header from the connection's user and password in UTF-8;
        // false marks it as a server header rather than a proxy header.
        request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(getUser(), getPwd()), "UTF-8", false));

        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "setFtpCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse setMail(String correo, String password, List<CameraEmail> destinations) {
        HttpResponse result = null;
        // The sender and receivers only have '@' swapped for %40, while the password goes through
        // URLEncoder. These replacements run before the try, so a null address, password or
        // destination email throws to the caller instead of being logged.
        correo = correo.replaceAll("@", "%40");
        password = URLEncoder.encode(password);

        String receiver1 = "", receiver2 = "", receiver3 = "", receiver4 = "";

        // At most four destinations are used, in list order; missing slots are sent empty and any
        // after the fourth are dropped. Example: two addresses fill receiver1 and receiver2, and
        // receiver3 and receiver4 stay empty.
        if (destinations.size() > 0) {
            receiver1 = destinations.get(0).getEmail().replaceAll("@", "%40");
            if (destinations.size() > 1) {
                receiver2 = destinations.get(1).getEmail().replaceAll("@", "%40");
                if (destinations.size() > 2) {
                    receiver3 = destinations.get(2).getEmail().replaceAll("@", "%40");
                    if (destinations.size() > 3) {
                        receiver4 = destinations.get(3).getEmail().replaceAll("@", "%40");
                    }
                }
            }
        }

        // The SMTP server, port 465 and TLS are fixed here, and the sender address is also sent as
        // the SMTP login.
        String urlRequest =
                "/set_mail.cgi" + camera.getSecurityParamsRequest_cam() +
                        "&sender=" + correo +
                        "&receiver1=" + receiver1 +
                        "&receiver2=" + receiver2 +
                        "&receiver3=" + receiver3 +
                        "&receiver4=" + receiver4 +
                        "&svr=smtp.gmail.com&port=465&mail_inet_ip=0&user=" + correo +
                        "&pwd=" + password + "&tls=1";

        // Catches any Exception, not just IOException, so errors while building the request or
        // header also end in a logged null.
        try {
            HttpGet request = getRequest(urlRequest);
            request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(getUser(), getPwd()), "UTF-8", false));
            String method = request.getRequestLine().getMethod();
            Log.d(LOG_TAG, method);
            result = executeAndPrintLog(request);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setMail()", e);
        }
        return result;
    }

    @Override
    public HttpResponse setUserCGI(String admin, String newPwd, int usr_priv1) {
        HttpResponse result = null;
        newPwd = URLEncoder.encode(newPwd);
        String urlRequest;
        // The CGIProxy form changes the password of the fixed user admin, takes the old password
        // from HDcam_getOldPwd, and does not use the admin or usr_priv1 arguments. The older form
        // writes the given user into slot 1 and sends slots 2 to 8 empty with privilege 0.
        if (camera.getPort() < 5000) {    //para las camaras HD
            urlRequest = "/cgi-bin/CGIProxy.fcgi?cmd=changePassword&usrName=admin" + "&oldPwd=" + camera.HDcam_getOldPwd() + "&newPwd=" + newPwd + camera.HDcam_getSecurityParamsRequest();
        } else urlRequest = "/set_users.cgi" + camera.getSecurityParamsRequest() +
                "&user1=" + admin +
                "&pwd1=" + newPwd + "&pri1=" + usr_priv1 +
                "&user2=&pwd2=&pri2=0&user3=&pwd3=&pri3=0" +
                "&user4=&pwd4=&pri4=0&user5=&pwd5=&pri5=0&user6=&pwd6=&pri6=0" +
                "&user7=&pwd7=&pri7=0&user8=&pwd8=&pri8=0"; //para las camaras comunes
        HttpGet request = getRequest(urlRequest);
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "setUserCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse setWifiCGI(WifiItem lastWifiItem) {
        // Both values are URL-encoded before either branch. The CGIProxy form takes only the SSID,
        // encryption type and key from the WifiItem and fixes the rest. The older form also sends
        // its channel, mode, enable flag, auth type, key format and default key.
        String newPass = URLEncoder.encode(lastWifiItem.getWpa_psk());
        String newSsid = URLEncoder.encode(lastWifiItem.getSsid());
        String urlRequest;
        if (camera.getPort() < 5000) {    //Se utiliza para las camaras HD
            urlRequest = "/cgi-bin/CGIProxy.fcgi?cmd=setWifiSetting&isEnable=1&isUseWifi=1&ssid=" + newSsid + "&netType=0&encryptType=" + lastWifiItem.getEncrypt() + "&psk=" + newPass + "&authMode=0&keyFormat=0&defaultKey=1&key1=&key2=&key3=&key4=&key1Len=64&key2Len=64&key3Len=64&key4Len=64" + camera.HDcam_getSecurityParamsRequest();
        } else urlRequest = "/set_wifi.cgi" + camera.getSecurityParamsRequest() +
                "&channel=" + lastWifiItem.getChannel() + "&mode=" + lastWifiItem.getMode() +
                "&enable=" + lastWifiItem.getEnable() + "&ssid=" + newSsid +
                "&encrypt=" + lastWifiItem.getEncrypt() + "&authtype=" + lastWifiItem.getAuthType() +
                "&keyformat=" + lastWifiItem.getKeyFormat() + "&defkey=" + lastWifiItem.getDefKey() +
                "&key1=&key2=&key3=&key4=&key1_bits=0&key2_bits=0&key3_bits=0&key4_bits=0&wpa_psk=" + newPass;    //Se utiliza para las camaras comunes
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "setWifiCGI()", e);
        }
        return result;
    }

    @Override
    public HttpResponse wifiScanCGI() {
        String urlRequest;
        if (camera.getPort() < 5000) {
            urlRequest = "/cgi-bin/CGIProxy.fcgi?cmd=refreshWifiList" + camera.HDcam_getSecurityParamsRequest();
            //Se utiliza para las camaras HD
        } else urlRequest = "/wifi_scan.cgi" + camera.getSecurityParamsRequest();
        HttpGet request = getRequest(urlRequest);
        HttpResponse result = null;
        try {
            result = executeAndPrintLog(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "wifiScanCGI()_SCAN_____", e);
        }
        return result;
    }

    /**
     * The camera must be assigned before setPwd, because the overridden setPwd writes the password
     * into this.camera; the user is reset to Camera.DEFAULT_USER, as in the constructors.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        setPwd(camera.getPwd());
        setUser(Camera.DEFAULT_USER);
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Keeps the Camera's stored password and the connection's credential equal, so
     * decoderControlCGI and the Basic headers carry the new value; this needs a non-null camera.
     */
    @Override
    public void setPwd(String pwd) {
        camera.setPwd(pwd);
        super.setPwd(pwd);
    }

    /**
     * The path is appended as is, and every caller here passes one starting with '/'.
     */
    public HttpGet getRequest(String url) {
        if (isExternalConnectivity) return new HttpGet(camera.getExternalURLForCamera(externalIP) + url);
        else return new HttpGet(camera.getCameraURL() + url);
    }

    @Override
    public String getSnapshotRequest() {
        // Returns the snapshot URL as a string without sending anything, and uses the older
        // security params whatever the camera's port.
        return (isExternalConnectivity ? camera.getExternalURLForCamera(externalIP) : camera.getCameraURL()) +
                "/snapshot.cgi" + camera.getSecurityParamsRequest();
    }

    /**
     * 21 is the length of each key including '=', so each value runs from there to the next ';'.
     * For example, "alarm_schedule_sun_0=1023;" yields 1023. Every key must be present and
     * followed by ';'. The list order matches the schedule arguments of setAlarmCGI.
     */
    public static List<Long> getProgramFromHttpResponse(String httpResponse) {
        List<Long> result = new ArrayList<>();
        String value;

        // Each key is searched in the full response
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_sun_0=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_sun_1=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_sun_2=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));

        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_mon_0=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_mon_1=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_mon_2=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));

        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_tue_0=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_tue_1=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_tue_2=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));

        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_wed_0=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_wed_1=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_wed_2=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));

        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_thu_0=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_thu_1=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_thu_2=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));

        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_fri_0=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_fri_1=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_fri_2=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));

        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_sat_0=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_sat_1=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));
        value = httpResponse.substring(httpResponse.indexOf("alarm_schedule_sat_2=") + 21);
        result.add(Long.parseLong(value.substring(0, value.indexOf(";"))));

        return result;
    }

    public static int getAlarmScheduleStatusFromHttpResponse(String alarmHttpResponse) {
        // 22 is the length of "alarm_schedule_enable=", so the cut starts at the value;
        // "alarm_schedule_enable=1;" returns 1.
        alarmHttpResponse = alarmHttpResponse.substring(alarmHttpResponse.indexOf("alarm_schedule_enable=") + 22);
        return Integer.parseInt(alarmHttpResponse.substring(0, alarmHttpResponse.indexOf(";")));
    }

    public static int getMotionAlarmStatusFromHttpResponse(String alarmHttpResponse) {
        // The key is searched without '=', and the offset 19 is one more than its 18 characters,
        // so the '=' is skipped as well; "alarm_motion_armed=0;" returns 0.
        alarmHttpResponse = alarmHttpResponse.substring(alarmHttpResponse.indexOf("alarm_motion_armed") + 19);
        return Integer.parseInt(alarmHttpResponse.substring(0, alarmHttpResponse.indexOf(";")));
    }

    public static int getMotionSensitivityFromHttpResponse(String alarmHttpResponse) {
        // 19 is the length of "motion_sensitivity=", so "motion_sensitivity=5;" returns 5.
        alarmHttpResponse = alarmHttpResponse.substring(alarmHttpResponse.indexOf("motion_sensitivity=") + 19);
        return Integer.parseInt(alarmHttpResponse.substring(0, alarmHttpResponse.indexOf(";")));
    }

    public static String getDeviceIdFromHttpResponse(String regHttpResponse) {
        String deviceId;
        // Matches the first "id" anywhere in the reply and skips four characters, the key plus
        // two, and the value ends at the next "';". Example: "var id='ABC123';" returns ABC123.
        regHttpResponse = regHttpResponse.substring(regHttpResponse.indexOf("id") + 4);
        deviceId = regHttpResponse.substring(0, regHttpResponse.indexOf("';"));
        return deviceId;
    }

    public static String getAliasFromHttpResponse(String regHttpResponse) {
        String alias;
        // Same scheme with offset 7, five for "alias" plus two, so "var alias='Sala';" returns
        // Sala.
        regHttpResponse = regHttpResponse.substring(regHttpResponse.indexOf("alias") + 7);
        alias = regHttpResponse.substring(0, regHttpResponse.indexOf("';"));
        return alias;
    }

    public static String getFirmwareFromHttpResponse(String regHttpResponse) {
        String firmware;
        // Offset 9 covers the seven characters of "sys_ver" plus two, and the value ends at the
        // next "';".
        regHttpResponse = regHttpResponse.substring(regHttpResponse.indexOf("sys_ver") + 9);
        firmware = regHttpResponse.substring(0, regHttpResponse.indexOf("';"));
        return firmware;
    }

    public static String getWebUIVersFromHttpResponse(String regHttpResponse) {
        String WebUIVers;
        // Same cut as the firmware parser, keyed on "app_ver".
        regHttpResponse = regHttpResponse.substring(regHttpResponse.indexOf("app_ver") + 9);
        WebUIVers = regHttpResponse.substring(0, regHttpResponse.indexOf("';"));
        return WebUIVers;
    }

    public boolean isExternalConnectivity() {
        return isExternalConnectivity;
    }
}
