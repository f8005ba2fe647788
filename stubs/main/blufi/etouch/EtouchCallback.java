/*
 * Part of the stand-in for the eTouch BLE client library (package blufi.etouch), outside code that
 * no registry serves: the events that EtouchClient reports, each doing nothing unless overridden.
 */
package blufi.etouch;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import blufi.etouch.response.BlufiScanResult;
import blufi.etouch.response.BlufiStatusResponse;
import blufi.etouch.response.BlufiVersionResponse;

import java.util.List;

public abstract class EtouchCallback {
    public void onGattPrepared(EtouchClient client, BluetoothGatt gatt, BluetoothGattService service,
                               BluetoothGattCharacteristic writeCharac, BluetoothGattCharacteristic notifyCharac) {
    }

    /** Sees each frame from the device first; returning true keeps the client from parsing it. */
    public boolean onGattNotification(EtouchClient client, int type, int status, byte[] data) {
        return false;
    }

    public void onError(EtouchClient client, int code) {
    }

    public void onNegotiateSecurityResult(EtouchClient client, int status) {
    }

    public void onPostCustomDataResult(EtouchClient client, int status, byte[] data) {
    }

    public void onDeviceVersionResponse(EtouchClient client, int status, BlufiVersionResponse response) {
    }

    public void onDeviceStatusResponse(EtouchClient client, int status, BlufiStatusResponse response) {
    }

    public void onDeviceScanResult(EtouchClient client, int status, List<BlufiScanResult> results) {
    }

    public void onReceiveCustomData(EtouchClient client, int status, byte[] data) {
    }

    public void onConfigureResult(EtouchClient client, int status) {
    }
}
