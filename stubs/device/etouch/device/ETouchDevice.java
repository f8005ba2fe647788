/*
 * Stand-in for an eTouch Wi-Fi device, a Bluetooth LE peripheral: there is none on this machine.
 * It lives on Robolectric's Bluetooth shadows, so it is compiled with the tests and the example only.
 * It advertises, accepts each GATT connection with the client's service, reassembles the frames
 * written to it (see blufi.etouch.Frames) and answers over its notify characteristic from what it
 * was created with or sent.
 */
package etouch.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import blufi.etouch.EtouchClient;
import blufi.etouch.Frames;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class ETouchDevice {
    private static final int PACKET_LIMIT = 20;

    private final String address;
    /** Each network: ssid, rssi, bssid. */
    private final JSONArray networks;
    /** What requestDeviceStatus reports; configure fills it. */
    private final JSONObject status = new JSONObject();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Consumer<byte[]> pushed;

    public ETouchDevice(String name, String address, int rssi, JSONArray networks) {
        this.address = address;
        this.networks = networks;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(EtouchClient.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(EtouchClient.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(EtouchClient.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(EtouchClient.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback client = shadow.getGattCallback();
        Frames written = new Frames();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                client.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                client.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c == write ? written.add(c.getValue()) : null;
                if (frame != null) {
                    // A device answers later, not within the write.
                    handler.post(() -> answer(gatt, client, notify, frame));
                }
                client.onCharacteristicWrite(g, c, status);
            }
        });
        pushed = data -> send(gatt, client, notify, Frames.CUSTOM_DATA, data);
        shadow.notifyConnection(address);
    }

    /** Sends custom data unasked, as a device does, over the latest connection. */
    public void push(String text) {
        pushed.accept(text.getBytes(StandardCharsets.UTF_8));
    }

    private void answer(BluetoothGatt gatt, BluetoothGattCallback client, BluetoothGattCharacteristic notify, byte[] frame) {
        byte[] payload = Arrays.copyOfRange(frame, 1, frame.length);
        switch (frame[0]) {
            case Frames.CONFIGURE:
                configure(JSON.parseObject(new String(payload, StandardCharsets.UTF_8)));
                return;
            case Frames.CLOSE_CONNECTION:
                shadowOf(gatt).notifyDisconnection(address);
                return;
            case Frames.STATUS:
                payload = JSON.toJSONBytes(status);
                break;
            case Frames.WIFI_LIST:
                payload = JSON.toJSONBytes(networks);
                break;
            case Frames.CUSTOM_DATA:
                break; // sent back as it came
            default:
                return;
        }
        send(gatt, client, notify, frame[0], payload);
    }

    private void send(BluetoothGatt gatt, BluetoothGattCallback client, BluetoothGattCharacteristic notify, byte type, byte[] payload) {
        for (byte[] packet : Frames.split(type, payload, PACKET_LIMIT)) {
            notify.setValue(packet);
            client.onCharacteristicChanged(gatt, notify, packet);
        }
    }

    /** Keeps the settings; the station is connected when its SSID is one of the device's networks. */
    private void configure(JSONObject settings) {
        byte[] ssidBytes = settings.getBytes("staSSIDBytes");
        String ssid = ssidBytes == null ? null : new String(ssidBytes, StandardCharsets.UTF_8);
        JSONObject network = null;
        for (int i = 0; i < networks.size(); i++) {
            if (networks.getJSONObject(i).getString("ssid").equals(ssid)) {
                network = networks.getJSONObject(i);
            }
        }
        status.put("opMode", settings.getIntValue("opMode"));
        status.put("staSSID", ssid);
        status.put("staPassword", settings.getString("staPassword"));
        status.put("staBSSID", network == null ? null : network.getString("bssid"));
        status.put("staConnectWifi", network != null);
        status.put("staConnectionStatus", network != null ? 1 : 0);
    }
}
