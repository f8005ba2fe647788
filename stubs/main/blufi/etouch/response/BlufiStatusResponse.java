/*
 * Part of the stand-in for the eTouch BLE client library (package blufi.etouch): the device's
 * state, filled from its status frame.
 */
package blufi.etouch.response;

/**
 * Exposes the device's Soft-AP and station state through getters only; nothing in this class
 * assigns its fields, so each getter returns the default 0, null or false.
 */
public class BlufiStatusResponse {
    private int opMode;
    private int softAPSecurity;
    private int softAPConnectionCount;
    private int softAPMaxConnectionCount;
    private int softAPChannel;
    private String softAPPassword;
    private String softAPSSID;
    private int staConnectionStatus;
    private String staBSSID;
    private String staSSID;
    private String staPassword;
    private boolean staConnectWifi;

    public int getOpMode() {
        return opMode;
    }

    public int getSoftAPSecurity() {
        return softAPSecurity;
    }

    public int getSoftAPConnectionCount() {
        return softAPConnectionCount;
    }

    public int getSoftAPMaxConnectionCount() {
        return softAPMaxConnectionCount;
    }

    public int getSoftAPChannel() {
        return softAPChannel;
    }

    public String getSoftAPPassword() {
        return softAPPassword;
    }

    public String getSoftAPSSID() {
        return softAPSSID;
    }

    public int getStaConnectionStatus() {
        return staConnectionStatus;
    }

    public String getStaBSSID() {
        return staBSSID;
    }

    public String getStaSSID() {
        return staSSID;
    }

    public String getStaPassword() {
        return staPassword;
    }

    public boolean isStaConnectWifi() {
        return staConnectWifi;
    }
}
