/*
 * Part of the stand-in for the eTouch BLE client library (package blufi.etouch): one Wi-Fi network
 * that the device sees, filled from its Wi-Fi list frame.
 */
package blufi.etouch.response;

public class BlufiScanResult {
    private String ssid;
    private int rssi;

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}
