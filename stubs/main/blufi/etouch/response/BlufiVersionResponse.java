/*
 * Part of the stand-in for the eTouch BLE client library (package blufi.etouch): the type of a
 * version answer. Nothing here asks the device for its version, so it holds nothing.
 */
package blufi.etouch.response;

public class BlufiVersionResponse {
}
