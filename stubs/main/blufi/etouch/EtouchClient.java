/*
 * Stand-in for the eTouch BLE client library (package blufi.etouch), outside code that no registry
 * serves. A small working client over Android's Bluetooth API: it connects, finds its service and
 * characteristics (UUIDs of its own), enables notifications, writes each request as one frame of
 * its own wire format (see Frames) and parses what the device notifies into EtouchCallback events.
 */
package blufi.etouch;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import blufi.etouch.params.BlufiConfigureParams;
import blufi.etouch.response.BlufiScanResult;
import blufi.etouch.response.BlufiStatusResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class EtouchClient {
    public static final UUID SERVICE_UUID = UUID.fromString("5e7a0001-43c1-4b8e-9f2d-6a1b3c0d9e71");
    public static final UUID WRITE_UUID = UUID.fromString("5e7a0002-43c1-4b8e-9f2d-6a1b3c0d9e71");
    public static final UUID NOTIFY_UUID = UUID.fromString("5e7a0003-43c1-4b8e-9f2d-6a1b3c0d9e71");
    /** The standard Client Characteristic Configuration descriptor. */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** onError codes: no prepared GATT to write to, or a write that failed. */
    public static final int CODE_GATT_NOT_PREPARED = 1;
    public static final int CODE_WRITE_FAILED = 2;

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private BluetoothGattCallback mGattCallback;
    private EtouchCallback mBlufiCallback;
    private BluetoothGatt mGatt;
    private BluetoothGattService mService;
    private BluetoothGattCharacteristic mWriteCharac;
    private BluetoothGattCharacteristic mNotifyCharac;
    private int mPackageLimit = 20;
    private final Frames mReceived = new Frames();
    /** Packets waiting to be written, one at a time; the last of a frame carries its report. */
    private final Queue<Object[]> mPackets = new ArrayDeque<>();

    public EtouchClient(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        mGattCallback = callback;
    }

    public void setBlufiCallback(EtouchCallback callback) {
        mBlufiCallback = callback;
    }

    public void setPostPackageLengthLimit(int limit) {
        mPackageLimit = limit;
    }

    public void connect() {
        mGatt = mDevice.connectGatt(mContext, false, mInnerCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void close() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        unprepare();
    }

    public void configure(BlufiConfigureParams params) {
        send(Frames.CONFIGURE, JSON.toJSONBytes(params), () -> mBlufiCallback.onConfigureResult(this, BluetoothGatt.GATT_SUCCESS));
    }

    public void postCustomData(byte[] data) {
        send(Frames.CUSTOM_DATA, data, () -> mBlufiCallback.onPostCustomDataResult(this, BluetoothGatt.GATT_SUCCESS, data));
    }

    public void requestDeviceStatus() {
        send(Frames.STATUS, new byte[0], null);
    }

    public void requestDeviceWifiScan() {
        send(Frames.WIFI_LIST, new byte[0], null);
    }

    public void requestCloseConnection() {
        send(Frames.CLOSE_CONNECTION, new byte[0], null);
    }

    private void send(byte type, byte[] payload, Runnable written) {
        if (mGatt == null || mWriteCharac == null) {
            mBlufiCallback.onError(this, CODE_GATT_NOT_PREPARED);
            return;
        }
        boolean idle = mPackets.isEmpty();
        List<byte[]> packets = Frames.split(type, payload, mPackageLimit);
        for (int i = 0; i < packets.size(); i++) {
            mPackets.add(new Object[]{packets.get(i), i == packets.size() - 1 ? written : null});
        }
        if (idle) {
            writeNext();
        }
    }

    private void writeNext() {
        Object[] packet = mPackets.peek();
        if (packet != null) {
            mWriteCharac.setValue((byte[]) packet[0]);
            if (!mGatt.writeCharacteristic(mWriteCharac)) {
                writeFailed();
            }
        }
    }

    private void writeFailed() {
        mPackets.clear();
        mBlufiCallback.onError(this, CODE_WRITE_FAILED);
    }

    private void unprepare() {
        mService = null;
        mWriteCharac = null;
        mNotifyCharac = null;
        mPackets.clear();
    }

    private void prepared(BluetoothGatt gatt) {
        mBlufiCallback.onGattPrepared(this, gatt, mService, mWriteCharac, mNotifyCharac);
    }

    private void received(byte[] frame) {
        byte type = frame[0];
        byte[] data = Arrays.copyOfRange(frame, 1, frame.length);
        int ok = BluetoothGatt.GATT_SUCCESS;
        if (mBlufiCallback.onGattNotification(this, type, ok, data)) {
            return;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        switch (type) {
            case Frames.STATUS:
                mBlufiCallback.onDeviceStatusResponse(this, ok,
                        JSON.parseObject(text, BlufiStatusResponse.class, Feature.SupportNonPublicField));
                break;
            case Frames.WIFI_LIST:
                mBlufiCallback.onDeviceScanResult(this, ok,
                        JSON.parseObject(text, new TypeReference<List<BlufiScanResult>>() {}.getType(), Feature.SupportNonPublicField));
                break;
            case Frames.CUSTOM_DATA:
                mBlufiCallback.onReceiveCustomData(this, ok, data);
                break;
            case Frames.ERROR:
                mBlufiCallback.onError(this, data[0]);
                break;
            default:
                break;
        }
    }

    /** Does the client's own work on each GATT event, then hands the event on to mGattCallback. */
    private final BluetoothGattCallback mInnerCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                unprepare();
            }
            mGattCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mService = gatt.getService(SERVICE_UUID);
                mWriteCharac = mService == null ? null : mService.getCharacteristic(WRITE_UUID);
                mNotifyCharac = mService == null ? null : mService.getCharacteristic(NOTIFY_UUID);
                BluetoothGattDescriptor ccc = mNotifyCharac == null ? null : mNotifyCharac.getDescriptor(CCC_UUID);
                // With notifications being enabled, onDescriptorWrite reports the GATT prepared.
                boolean enabling = mWriteCharac != null && ccc != null
                        && gatt.setCharacteristicNotification(mNotifyCharac, true)
                        && ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        && gatt.writeDescriptor(ccc);
                if (!enabling) {
                    prepared(gatt);
                }
            }
            mGattCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCC_UUID.equals(descriptor.getUuid())) {
                prepared(gatt);
            }
            mGattCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mPackageLimit = mtu - 3;
            }
            mGattCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == mWriteCharac && !mPackets.isEmpty()) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailed();
                } else {
                    Runnable written = (Runnable) mPackets.poll()[1];
                    if (written != null) {
                        written.run();
                    }
                    writeNext();
                }
            }
            mGattCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic == mNotifyCharac) {
                byte[] frame = mReceived.add(characteristic.getValue());
                if (frame != null) {
                    received(frame);
                }
            }
            mGattCallback.onCharacteristicChanged(gatt, characteristic);
        }
    };
}
