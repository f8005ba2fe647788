/*
 * Connects Android Bluetooth LE scanning and one EtouchClient connection to a single channel of
 * JSON strings. Commands arrive as JSON text through invokeMethod. It sends each one, by its
 * "type" field, to the scan, connect, configure, custom-data or status operation on the current
 * client. Results from the scan callback, the GATT callback and the EtouchCallback are each
 * wrapped in an object with "type" and "data" keys, serialized, and posted through a main-looper
 * Handler, so the registered OnETouchListener receives them on the main thread. The singleton
 * holds at most one client, and connect must run before configure, postCustomData or the request
 * methods, which do nothing without a client.
 */
package com.velrotor.etouch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import blufi.etouch.EtouchCallback;
import blufi.etouch.EtouchClient;
import blufi.etouch.params.BlufiConfigureParams;
import blufi.etouch.response.BlufiScanResult;
import blufi.etouch.response.BlufiStatusResponse;
import blufi.etouch.response.BlufiVersionResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.etouch.listener.OnETouchListener;

import java.util.List;

public class ETouchManager {
    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static ETouchManager instance;
    /**
     * Bound to the main looper in the constructor, and every event string passes through it.
     */
    private Handler mHandler;
    /**
     * The only active client. connect replaces it and close sets it to null, and each
     * device-facing method checks it for null and returns silently.
     */
    private EtouchClient mEspClient = null;
    /**
     * Read on the main thread as each message is handled, so while it is null events are dropped.
     */
    private OnETouchListener mETouchListener = null;
    private static final int WHAT_BLUFI_CALLBACK = 0x01;

    /**
     * One instance serves both startScan and stopScan, and stopScan must pass this same object for
     * the platform to stop the scan it started.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            onKeepAliveCallback("onScanResult", convertBluetoothDevice(result.getDevice(), result.getRssi()));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // When a nonzero reportDelay is set, results arrive here in batches, and each one is
            // sent as its own onScanResult event so the listener sees the same shape either way.
            if (results != null) {
                for (ScanResult result : results) {
                    onKeepAliveCallback("onScanResult", convertBluetoothDevice(result.getDevice(), result.getRssi()));
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // errorCode is the platform's scan-failure constant and is passed on unchanged as the
            // event data.
            onKeepAliveCallback("onScanFailed", errorCode);
        }
    };

    /**
     * Installed on the client in connect, and it reports link-level failures and disconnects.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Only a disconnect reported with success counts as a normal onDisconnect, and any
            // other status counts as onConnectFail whatever newState is. Both paths close the gatt
            // before emitting so the handle is released.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        gatt.close();
                        onKeepAliveCallback("onDisconnect", null);
                        break;
                    // Connected and transitional states emit nothing here, and readiness is
                    // reported later by onGattPrepared.
                    default:
                        break;
                }
            } else {
                gatt.close();
                onKeepAliveCallback("onConnectFail", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery disconnects, which then reaches onConnectionStateChange and
            // produces the listener's event.
            if (status != BluetoothGatt.GATT_SUCCESS) gatt.disconnect();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // After a failed MTU negotiation the packet limit falls back to 20 bytes, the payload
            // that fits the default 23-byte ATT MTU minus its 3-byte header.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mEspClient.setPostPackageLengthLimit(20);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A failed write drops the link instead of retrying, and the listener learns of it
            // through the disconnect event.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            }
        }
    };
    private EtouchCallback mBlufiCallback = new EtouchCallback() {

        @Override
        public void onGattPrepared(EtouchClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeCharac, BluetoothGattCharacteristic notifyCharac) {
            super.onGattPrepared(client, gatt, service, writeCharac, notifyCharac);
            // The service, the write characteristic and the notify characteristic must all be
            // present. If any one is missing the link is disconnected and onGattPrepared is never
            // emitted.
            if (service == null) {
                gatt.disconnect();
                return;
            }

            if (writeCharac == null) {
                gatt.disconnect();
                return;
            }

            if (notifyCharac == null) {
                gatt.disconnect();
                return;
            }

            // Asks for a 128-byte MTU, except on Android 10 (Q) devices whose manufacturer starts
            // with "samsung", which ask for 23, the default size.
            int mtu = 128;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && Build.MANUFACTURER.toLowerCase().startsWith("samsung")) {
                mtu = 23;
            }

            // requestMtu returns false when no negotiation could be started, so the 20-byte limit
            // is set right away instead of waiting for onMtuChanged.
            if (!gatt.requestMtu(mtu)) {
                client.setPostPackageLengthLimit(20);
            }
            onKeepAliveCallback("onGattPrepared", null);
        }

        @Override
        public boolean onGattNotification(EtouchClient client, int type, int status, byte[] data) {
            // Notifications are left to the base class and produce no listener event.
            return super.onGattNotification(client, type, status, data);
        }

        @Override
        public void onError(EtouchClient client, int code) {
            super.onError(client, code);
            onKeepAliveCallback("onError", code);
        }

        @Override
        public void onNegotiateSecurityResult(EtouchClient client, int status) {
            super.onNegotiateSecurityResult(client, status);
            onKeepAliveCallback("onNegotiateSecurityResult", status);
        }

        @Override
        public void onPostCustomDataResult(EtouchClient client, int status, byte[] data) {
            super.onPostCustomDataResult(client, status, data);
            // The reply bytes are decoded with the platform default charset and parsed as a JSON
            // object. For example, status 0 with bytes of {"a":1} becomes
            // {"status":0,"data":{"a":1}}.
            JSONObject result = new JSONObject();
            result.put("status", status);
            result.put("data", JSON.parseObject(new String(data)));
            onKeepAliveCallback("onPostCustomDataResult", result);
        }

        @Override
        public void onDeviceVersionResponse(EtouchClient client, int status, BlufiVersionResponse response) {
            super.onDeviceVersionResponse(client, status, response);
            JSONObject result = new JSONObject();
            result.put("status", status);
            // JSON.toJSON turns the response bean into a JSON object built from its getters.
            result.put("response", JSON.toJSON(response));
            onKeepAliveCallback("onDeviceVersionResponse", result);
        }

        @Override
        public void onDeviceStatusResponse(EtouchClient client, int status, BlufiStatusResponse response) {
            super.onDeviceStatusResponse(client, status, response);
            JSONObject result = new JSONObject();
            result.put("status", status);
            // The status response is built key by key in convertBlufiStatusResponse instead of
            // through JSON.toJSON.
            result.put("response", convertBlufiStatusResponse(response));
            onKeepAliveCallback("onDeviceStatusResponse", result);
        }

        @Override
        public void onDeviceScanResult(EtouchClient client, int status, List<BlufiScanResult> results) {
            super.onDeviceScanResult(client, status, results);
            JSONObject result = new JSONObject();
            result.put("status", status);
            // The list becomes a JSON array with one object for each scan result.
            result.put("results", JSON.toJSON(results));
            onKeepAliveCallback("onDeviceScanResult", result);
        }

        @Override
        public void onReceiveCustomData(EtouchClient client, int status, byte[] data) {
            // Data pushed by the device is decoded the same way, but text that is not a JSON
            // object is passed on as a string.
            super.onReceiveCustomData(client, status, data);
            JSONObject result = new JSONObject();
            result.put("status", status);
            try {
                result.put("data", JSON.parseObject(new String(data)));
            } catch (JSONException e) {
                result.put("data", new String(data));
            }
            onKeepAliveCallback("onReceiveCustomData", result);
        }

        @Override
        public void onConfigureResult(EtouchClient client, int status) {
            super.onConfigureResult(client, status);
            // The configure status is forwarded as a bare number.
            onKeepAliveCallback("onConfigureResult", status);
        }
    };

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private ETouchManager() {
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages with any other code are ignored.
                if (msg.what == WHAT_BLUFI_CALLBACK) {
                    if (mETouchListener != null) {
                        String data = (String) msg.obj;
                        if (data != null) {
                            mETouchListener.onETouchCallback(data);
                        }
                    }
                }
                // Returning false lets Handler.handleMessage run as well, and its default does
                // nothing.
                return false;
            }
        });
    }

    /**
     * Checks, locks, then checks again, so threads that race on the first call still end up with
     * one instance.
     */
    public static ETouchManager getInstance() {
        if (instance == null) {
            synchronized (ETouchManager.class) {
                if (instance == null) {
                    instance = new ETouchManager();
                }
            }
        }
        return instance;
    }

    /**
     * Every event flows through here. For example, type "onConfigureResult" with data 0 becomes
     * {"type":"onConfigureResult","data":0}. fastjson leaves null values out by default, so
     * onDisconnect is sent as {"type":"onDisconnect"}.
     */
    private void onKeepAliveCallback(String type, Object data) {
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("data", data);

        Message msg = Message.obtain();
        msg.what = WHAT_BLUFI_CALLBACK;
        // Serialized on whatever thread fired the callback, so the main thread only receives a
        // finished String.
        msg.obj = result.toJSONString();

        // Queued, not delivered inline. The listener runs later on the main looper, in the order
        // events were posted.
        this.mHandler.sendMessage(msg);
    }

    /**
     * After close, every device request is a no-op until connect runs again.
     */
    public void close() {
        if (mEspClient != null) {
            mEspClient.close();
            mEspClient = null;
        }
    }

    /**
     * Needs a client and non-null params, otherwise the call is ignored.
     */
    public void configure(JSONObject params) {
        if (mEspClient != null && params != null) {
            BlufiConfigureParams configureParams = new BlufiConfigureParams();
            if (params.containsKey("staSsid")) {
                // The SSID is sent as bytes in the platform default charset.
                configureParams.setStaSSIDBytes(params.getString("staSsid").getBytes());
            }
            // opMode defaults to 1 when the key is absent. For example,
            // {"staSsid":"x","staPassword":"y"} sends opMode 1 with that SSID and password.
            int opMode = 1;
            if (params.containsKey("opMode")) {
                opMode = params.getIntValue("opMode");
            }
            configureParams.setOpMode(opMode);

            if (params.containsKey("staPassword")) {
                configureParams.setStaPassword(params.getString("staPassword"));
            }
            mEspClient.configure(configureParams);
        }
    }

    public void connect(Context context, String mac) {
        //是否建立了连接
        if (mEspClient != null) {
            // Any previous client is closed first, even when the new address turns out invalid.
            mEspClient.close();
            mEspClient = null;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress accepts only the uppercase colon-separated form, such as
        // "AA:BB:CC:DD:EE:FF", so a lower-case address leaves no client.
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(mac)) {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            // The new client only replaces the old one when an adapter exists and the address is
            // valid. Otherwise mEspClient stays null and later requests are ignored.
            mEspClient = new EtouchClient(context, device);
            // Both callbacks are attached before connect so no early event is missed.
            mEspClient.setGattCallback(mGattCallback);
            mEspClient.setBlufiCallback(mBlufiCallback);
            mEspClient.connect();
        }
    }

    /**
     * Expects text such as {"type":"connect","data":"AA:BB:CC:DD:EE:FF"}. Unknown types are
     * ignored, and malformed JSON makes parseObject throw, which is not caught here.
     */
    public void invokeMethod(Context context, String data) {
        JSONObject methodCall = JSON.parseObject(data);
        if (methodCall != null) {
            String methodType = methodCall.getString("type");
            if ("startScan".equals(methodType)) {
                // A missing "data" gives null settings, and startScan then uses the default scan
                // settings.
                JSONObject params = methodCall.getJSONObject("data");
                this.startScan(params);
            } else if ("stopScan".equals(methodType)) {
                this.stopScan();
            } else if ("connect".equals(methodType)) {
                String mac = methodCall.getString("data");
                this.connect(context, mac);
            } else if ("requestCloseConnection".equals(methodType)) {
                this.requestCloseConnection();
            } else if ("close".equals(methodType)) {
                this.close();
            } else if ("postCustomData".equals(methodType)) {
                // A missing payload object skips the call, so nothing is sent.
                JSONObject customData = methodCall.getJSONObject("data");
                if (customData != null) {
                    this.postCustomData(customData);
                }
            } else if ("configure".equals(methodType)) {
                JSONObject params = methodCall.getJSONObject("data");
                this.configure(params);
            } else if ("requestDeviceWifiScan".equals(methodType)) {
                this.requestDeviceWifiScan();
            } else if ("requestDeviceStatus".equals(methodType)) {
                this.requestDeviceStatus();
            }
        }
    }

    /**
     * The object is serialized to compact JSON text and sent as bytes in the platform default
     * charset.
     */
    public void postCustomData(JSONObject data) {
        if (mEspClient != null && data != null) {
            String dataStr = data.toJSONString();
            if (!TextUtils.isEmpty(dataStr)) {
                mEspClient.postCustomData(dataStr.getBytes());
            }
        }
    }

    public void requestCloseConnection() {
        if (mEspClient != null) {
            mEspClient.requestCloseConnection();
        }
    }

    public void requestDeviceStatus() {
        if (mEspClient != null) {
            mEspClient.requestDeviceStatus();
        }
    }

    public void requestDeviceWifiScan() {
        if (mEspClient != null) {
            mEspClient.requestDeviceWifiScan();
        }
    }

    /**
     * The handler reads this field when each message is handled, so events already queued go to
     * the new listener.
     */
    public void setETouchListener(OnETouchListener listener) {
        this.mETouchListener = listener;
    }

    /**
     * Applies only the keys present in settings, and absent keys keep the builder's defaults. Keys
     * that need API 23 or 26 are skipped on older systems. Any exception, such as a value a
     * builder setter rejects, is logged and reported as onScanFailed with
     * SCAN_FAILED_INTERNAL_ERROR.
     */
    public void startScan(JSONObject settings) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                ScanSettings.Builder builder = new ScanSettings.Builder();
                if (settings != null) {
                    if (settings.containsKey("scanMode")) {
                        builder.setScanMode(settings.getIntValue("scanMode"));
                    }
                    if (settings.containsKey("reportDelay")) {
                        builder.setReportDelay(settings.getLongValue("reportDelay"));
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (settings.containsKey("matchMode")) {
                            builder.setMatchMode(settings.getIntValue("matchMode"));
                        }
                        if (settings.containsKey("callbackType")) {
                            builder.setCallbackType(settings.getIntValue("callbackType"));
                        }
                        if (settings.containsKey("numOfMatches")) {
                            builder.setNumOfMatches(settings.getIntValue("numOfMatches"));
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (settings.containsKey("legacy")) {
                                builder.setLegacy(settings.getBooleanValue("legacy"));
                            }
                            if (settings.containsKey("phy")) {
                                builder.setPhy(settings.getIntValue("phy"));
                            }
                        }
                    }
                }
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                // A null filter list means every advertiser found is reported.
                scanner.startScan(null, builder.build(), this.mScanCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onKeepAliveCallback("onScanFailed", ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    /**
     * Failures here are only logged, and no event reaches the listener.
     */
    public void stopScan() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null && this.mScanCallback != null) {
                    scanner.stopScan(this.mScanCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null device gives an empty object, so the listener still receives an onScanResult event.
     */
    private JSONObject convertBluetoothDevice(BluetoothDevice device, int rssi) {
        JSONObject obj = new JSONObject();
        if (device != null) {
            obj.put("name", device.getName());
            obj.put("address", device.getAddress());
            obj.put("rssi", rssi);
        }
        return obj;
    }

    /**
     * Key spellings such as "opMod" and "SoftApMaxConnectionCount" are what listeners receive and
     * must match exactly. A null response gives an empty object.
     */
    private JSONObject convertBlufiStatusResponse(BlufiStatusResponse response) {
        JSONObject obj = new JSONObject();
        if (response != null) {
            obj.put("opMod", response.getOpMode());
            obj.put("softApSecurity", response.getSoftAPSecurity());
            obj.put("softApConnectionCount", response.getSoftAPConnectionCount());
            obj.put("SoftApMaxConnectionCount", response.getSoftAPMaxConnectionCount());
            obj.put("softApChannel", response.getSoftAPChannel());
            obj.put("softApPassword", response.getSoftAPPassword());
            obj.put("softApSsid", response.getSoftAPSSID());
            obj.put("staConnectionStatus", response.getStaConnectionStatus());
            obj.put("staBssid", response.getStaBSSID());
            obj.put("staSsid", response.getStaSSID());
            obj.put("staPassword", response.getStaPassword());
            obj.put("isStaConnectWifi", response.isStaConnectWifi());
        }
        return obj;
    }

}
