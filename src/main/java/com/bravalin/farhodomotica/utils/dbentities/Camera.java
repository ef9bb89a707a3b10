/*
 * Describes one network camera as a kind of Sensor and builds from its address and port the base
 * URL and the query fragments that carry credentials. getCameraURL and toString both come from
 * ipAddress and port, and equals relies on that URL, so changing either field changes how cameras
 * compare. The static helper splits dotted IPv4 strings without needing an instance.
 */
package com.bravalin.farhodomotica.utils.dbentities;

import java.net.URLEncoder;

public class Camera extends Sensor {

    private static final long serialVersionUID = -5397608022759883004L;
    public static final int MAX_LAPSE = 100;
    public static final int MIN_LAPSE = 1;
    public static final int MAX_NUMBER_CAM_ALERT = 100;
    public static final int MIN_NUMBER_CAM_ALERT = 1;
    public static final int RESOLUTION_HIGH = 32;
    public static final int RESOLUTION_LOW = 8;
    public static final int MOTION_ALARM_DISABLED = 0;
    public static final int MOTION_ALARM_ENABLED = 1;
    public static final int MODE_INDOOR_DEFAULT = 1;
    public static String DEFAULT_USER = "admin";
    public static String DEFAULT_PWD = "";
    public static String DEFAULT_PWD_HD = "YOUR_DEFAULT_HD_PASSWORD";
    public static int DEFAULT_PRIV = 2;
    public static int BASE_PORT = 5000;
    public static final int SCAN_TIME = 20000;
    public static final int CONTROL_MODE = 3;
    public static final int CONTROL_RESOLUTION = 0;
    public static final int MODE_50_HZ = 0;
    public static final int MODE_60_HZ = 1;
    public static final int MODE_OUTDOOR = 2;
    public static final int FTP_DEFAULT_PORT = 1033;
    private String deviceId;
    private String ipAddress;
    private int isValidated;
    private String pwd;
    private String systemFirmware;
    private String webVersion;
    /**
     * This class keeps its own long id, set through setId(long) in the constructor, apart from
     * anything Sensor stores.
     */
    private long id;
    private int port;

    public Camera(long idCam, String devId, String ipAdd, int isVal, String name, String pwd, int local, int slave, String sysFw, String webFw, Zone zone) {
        // Passes a fixed sensor type to Sensor together with name, slave and zone. The remaining
        // arguments are stored only in this class.
        super(232, name, slave, zone);
        this.setId(idCam);
        this.deviceId = devId;
        this.ipAddress = ipAdd;
        this.isValidated = isVal;
        this.pwd = pwd;
        this.setPort(local);
        this.systemFirmware = sysFw;
        this.webVersion = webFw;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPort(int local) {
        this.port = local;
    }

    public int getPort() {
        return this.port;
    }

    public String getSystemFirmware() {
        return systemFirmware;
    }

    public void setSystemFirmware(String systemFirmware) {
        this.systemFirmware = systemFirmware;
    }

    public String getWebVersion() {
        return webVersion;
    }

    public void setWebVersion(String webVersion) {
        this.webVersion = webVersion;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getPwd() {
        return pwd;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setIsValidated(int val) {
        this.isValidated = val;
    }

    public int getIsValidated() {
        return this.isValidated;
    }

    public String getCameraURL() {
        return "http://" + this.ipAddress + ":" + this.port;
    }

    /**
     * Uses the given host in place of the stored address but keeps this camera's port.
     */
    public String getExternalURLForCamera(String id) {
        return "http://" + id + ":" + this.port;
    }

    public int getLastIPField() {
        String[] parts = this.ipAddress.split("\\.");
        if (parts.length != 4)
            return -1;
        int last = -1;
        try {
            last = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return last;
    }

    public static String get3FirstIPFields(String ipAddress) {
        String[] parts = ipAddress.split("\\.");
        if (parts.length != 4)
            return "";
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    /**
     * The credential helpers differ in parameter names and leading separator. This one starts a
     * query with "?", while the HD variant begins with "&" so it can be appended to an existing
     * query, and each one URL-encodes the password.
     */
    public String getSecurityParamsRequest() {
        return "?user=" + DEFAULT_USER + "&pwd=" + URLEncoder.encode(pwd);
    }

    public String HDcam_getSecurityParamsRequest() {
        return "&usr=" + DEFAULT_USER + "&pwd=" + URLEncoder.encode(pwd);
    }

    public String HDcam_getOldPwd() {
        return URLEncoder.encode(pwd);
    }

    public String getSecurityParamsRequest_cam() {
        return "?cam_user=" + DEFAULT_USER + "&cam_pwd=" + URLEncoder.encode(pwd);
    }

    @Override
    public String toString() {
        return this.ipAddress + ":" + this.port;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Camera && ((Camera) obj).getCameraURL().equals(this.getCameraURL()))
            return true;
        return super.equals(obj);
    }

}
