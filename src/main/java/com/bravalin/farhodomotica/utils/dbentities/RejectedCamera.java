/*
 * Keeps the identifying data of a camera (id, device id, address, port and firmware strings)
 * without its password, validation state or sensor data, and can be built from a Camera.
 * parseCamera copies each value through the Camera getters, so later setter calls on that Camera
 * do not change the copy.
 */
package com.bravalin.farhodomotica.utils.dbentities;

public class RejectedCamera {

    private String deviceId;
    private String ipAddress;
    private String systemFirmware;
    private String webVersion;
    private long id;
    private int port;

    /**
     * Argument order differs from the Camera constructor, since the port comes before the two
     * firmware strings.
     */
    public RejectedCamera(long idCam, String devId, String ipAdd, int local, String systemFirmware, String webVersion) {
        this.setId(idCam);
        this.deviceId = devId;
        this.ipAddress = ipAdd;
        this.setPort(local);
        this.systemFirmware = systemFirmware;
        this.webVersion = webVersion;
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

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setPort(int local) {
        this.port = local;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Takes only the values the constructor accepts, so name, zone, password and validation state
     * are dropped.
     */
    public static RejectedCamera parseCamera(Camera cam) {
        return new RejectedCamera(cam.getId(), cam.getDeviceId(), cam.getIpAddress(), cam.getPort(), cam.getSystemFirmware(), cam.getWebVersion());
    }

}
