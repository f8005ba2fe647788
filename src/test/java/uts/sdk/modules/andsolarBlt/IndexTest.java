package uts.sdk.modules.andsolarBlt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import etouch.device.ETouchDevice;
import io.dcloud.uts.JSON;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** Each job as the page calls it, through Index.kt, against the device stand-in of stubs/device. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    private static final String KITCHEN = "A4:CF:12:00:00:01";
    private static final String NOBODY = "00:11:22:33:44:55";
    /**
     * Parsed by fastjson, which accepts the single quotes. HomeNet's bssid is what configure later
     * reports as staBssid, and this order is the order requestDeviceWifiScan must return.
     */
    private static final String NETWORKS =
            "[{'ssid':'HomeNet','rssi':-41,'bssid':'02:11:22:33:44:55'},{'ssid':'Guest','rssi':-70,'bssid':'02:11:22:33:44:66'}]";

    /**
     * Filled by the callback setUp registers. call() clears it first, so after a call it holds
     * only that call's events, while push() adds to it without any clearing.
     */
    private final List<JSONObject> events = new ArrayList<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Activity activity;

    /**
     * Round-trips args[0] through UTS JSON text into a fastjson JSONObject, so tests read every
     * event the same way; any further arguments are dropped.
     */
    private static UTSCallback page(List<JSONObject> into) {
        return new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                into.add(com.alibaba.fastjson.JSON.parseObject(JSON.stringify(args[0])));
            }
        };
    }

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
        // Registered before the close, so anything the close reports lands in events and stays
        // there until the test's first call() clears it.
        IndexKt.setETouchCallbackByJs(page(events));
        call("{'type':'close'}");
    }

    /** Makes one page call; returns the types of the events it brings, which stay in events. */
    private String call(String json) {
        events.clear();
        IndexKt.invokeMethodByJs(JSON.parseObject(json));
        shadowOf(Looper.getMainLooper()).idle();
        // List.toString gives, for example, "[onGattPrepared]", or "[]" when the call brought
        // nothing.
        return events.stream().map(event -> event.getString("type")).collect(Collectors.toList()).toString();
    }

    private JSONObject data(int event) {
        return events.get(event).getJSONObject("data");
    }

    private void connect(String address) {
        // Exactly one event must follow the connect; none, or a second one, fails the test here.
        assertEquals("[onGattPrepared]", call("{'type':'connect','data':'" + address + "'}"));
    }

    private ETouchDevice connectKitchen() {
        // The device must exist before the connect, since its constructor puts the connection
        // interceptor on the remote device; it is returned so a test can push data from it.
        ETouchDevice kitchen = new ETouchDevice("eTouch-Kitchen", KITCHEN, -48, com.alibaba.fastjson.JSON.parseArray(NETWORKS));
        connect(KITCHEN);
        return kitchen;
    }

    private ShadowBluetoothLeScanner scanner() {
        // The shadow of the adapter's LE scanner: it holds the scan results ETouchDevice adds and
        // records each active scan with its settings and callback.
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    @Test
    public void checkPermissionsAnswersFromWhatIsGranted() {
        // Three checks with growing grants, each answer appended in turn: index 0 with nothing
        // granted, 1 with location only, 2 with all five.
        List<JSONObject> answers = new ArrayList<>();
        IndexKt.checkPermissionsByJs(page(answers));
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        IndexKt.checkPermissionsByJs(page(answers));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT");
        IndexKt.checkPermissionsByJs(page(answers));

        // With nothing granted the answer is false and carries a non-empty msg.
        assertEquals(false, answers.get(0).getBoolean("result"));
        assertEquals(true, answers.get(0).getString("msg").length() > 0);
        // API 35 asks for the Bluetooth permissions too, so location alone is not all right.
        assertEquals("false ", answers.get(1).get("result") + " " + answers.get(1).get("msg"));
        // With all five granted the result is true, and "true " needs msg to be an empty string,
        // not null.
        assertEquals("true ", answers.get(2).get("result") + " " + answers.get(2).get("msg"));
    }

    @Test
    public void eventsReachOnlyTheNewestCallbackAndARequestWithoutGattIsAnError() {
        List<JSONObject> older = new ArrayList<>();
        // Replaced by the next line; the test later checks that this older callback got nothing.
        IndexKt.setETouchCallbackByJs(page(older));
        IndexKt.setETouchCallbackByJs(page(events));
        call("{'type':'connect','data':'" + NOBODY + "'}");

        assertEquals("[onError]", call("{'type':'postCustomData','data':{'cmd':'on'}}"));
        // 1 matches EtouchClient.CODE_GATT_NOT_PREPARED.
        assertEquals(1, events.get(0).getIntValue("data"));
        assertEquals(0, older.size());
    }

    @Test
    public void unknownTypesAndPostCustomDataWithoutDataAreIgnored() {
        connectKitchen();
        // An unknown type and a postCustomData with no data both bring no event at all, not even
        // onError.
        assertEquals("[]", call("{'type':'reboot','data':{'cmd':'on'}}"));
        assertEquals("[]", call("{'type':'postCustomData'}"));
    }

    @Test
    public void startScanReportsEachDeviceWithTheGivenSettingsAndItsFailures() {
        // Empty network lists, since only the scan results matter here; they must be reported in
        // the order the devices were made.
        new ETouchDevice("eTouch-Kitchen", KITCHEN, -48, new JSONArray());
        new ETouchDevice("eTouch-Garage", "A4:CF:12:00:00:02", -77, new JSONArray());

        // scanMode 2 equals ScanSettings.SCAN_MODE_LOW_LATENCY and reportDelay is in milliseconds,
        // as the settings checks below require.
        assertEquals("[onScanResult, onScanResult]", call("{'type':'startScan','data':{'scanMode':2,'reportDelay':500}}"));
        assertEquals("eTouch-Kitchen A4:CF:12:00:00:01 -48",
                data(0).getString("name") + " " + data(0).getString("address") + " " + data(0).getIntValue("rssi"));
        assertEquals("eTouch-Garage", data(1).getString("name"));
        ScanSettings settings = scanner().getActiveScans().get(0).scanSettings();
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, settings.getScanMode());
        assertEquals(500, settings.getReportDelayMillis());

        events.clear();
        // The failure is raised on the callback the scan registered; SCAN_FAILED_INTERNAL_ERROR is
        // 3, the data onScanFailed must carry.
        scanner().getActiveScans().get(0).scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onScanFailed 3", events.get(0).getString("type") + " " + events.get(0).get("data"));
    }

    @Test
    public void stopScanEndsTheScan() {
        // startScan with no data still starts exactly one scan.
        call("{'type':'startScan'}");
        assertEquals(1, scanner().getActiveScans().size());
        call("{'type':'stopScan'}");
        assertEquals(0, scanner().getActiveScans().size());
    }

    @Test
    public void connectPreparesTheGattAndRequestCloseConnectionDropsIt() {
        connectKitchen();
        // ETouchDevice answers a close-connection frame by reporting a disconnection, which must
        // reach the page as onDisconnect.
        assertEquals("[onDisconnect]", call("{'type':'requestCloseConnection'}"));
        connect(KITCHEN); // the device takes a new connection after the drop
    }

    @Test
    public void customDataLongerThanOnePacketComesBackWhole() {
        connectKitchen();
        JSONObject sent = new JSONObject();
        sent.put("cmd", "note");
        // The 300 x's make the object over 300 bytes as text, so ETouchDevice, which answers in
        // packets of at most 20 bytes, returns the echo in many packets that must be joined before
        // onReceiveCustomData.
        sent.put("text", new String(new char[300]).replace('\0', 'x'));

        // Both events must come in this order, each with status 0 and the object exactly as sent.
        assertEquals("[onPostCustomDataResult, onReceiveCustomData]", call("{'type':'postCustomData','data':" + sent + "}"));
        for (int event = 0; event < 2; event++) {
            assertEquals(0, data(event).getIntValue("status"));
            assertEquals(sent, data(event).getJSONObject("data"));
        }
    }

    @Test
    public void customDataPushedByTheDeviceNeedNotBeAJsonObject() {
        // push() goes out over the connection connectKitchen made, outside any call(), so events
        // is not cleared: index 0 is still onGattPrepared and the pushed data is index 1; "ready"
        // is not JSON and must arrive as a plain string.
        connectKitchen().push("ready");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onReceiveCustomData ready", events.get(1).getString("type") + " " + data(1).getString("data"));
    }

    @Test
    public void configureIsKeptByTheDeviceAndShownInItsStatus() {
        connectKitchen();
        // HomeNet is in NETWORKS, so the device reports the station connected with that network's
        // bssid.
        assertEquals("[onConfigureResult]", call("{'type':'configure','data':{'staSsid':'HomeNet','staPassword':'pw-123'}}"));
        // 0 is the success status.
        assertEquals(0, events.get(0).getIntValue("data"));

        assertEquals("[onDeviceStatusResponse]", call("{'type':'requestDeviceStatus'}"));
        JSONObject response = data(0).getJSONObject("response");
        assertEquals(1, response.getIntValue("opMod")); // the default when opMode is left out
        assertEquals("HomeNet pw-123 02:11:22:33:44:55 true", response.getString("staSsid") + " " + response.getString("staPassword")
                + " " + response.getString("staBssid") + " " + response.getBoolean("isStaConnectWifi"));
    }

    @Test
    public void requestDeviceWifiScanListsTheDevicesNetworks() {
        connectKitchen();
        assertEquals("[onDeviceScanResult]", call("{'type':'requestDeviceWifiScan'}"));
        assertEquals("[{\"rssi\":-41,\"ssid\":\"HomeNet\"},{\"rssi\":-70,\"ssid\":\"Guest\"}]",
                data(0).getJSONArray("results").toJSONString());
    }

    @Test
    public void closeLeavesLaterRequestsSilent() {
        connectKitchen();
        // After close neither the close nor a later request brings any event, unlike the onError a
        // request gets when a connect never prepared a GATT.
        assertEquals("[]", call("{'type':'close'}"));
        assertEquals("[]", call("{'type':'requestDeviceStatus'}"));
    }

    @Test
    public void aDeviceWithoutTheServiceIsDisconnected() {
        // This interceptor offers only a service with a random UUID, not
        // EtouchClient.SERVICE_UUID, and then reports the connection.
        shadowOf(adapter.getRemoteDevice(NOBODY)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(gatt).notifyConnection(NOBODY);
        });
        assertEquals("[onDisconnect]", call("{'type':'connect','data':'" + NOBODY + "'}"));
    }

    @Test
    public void aFailedConnectionStatusIsAConnectFail() {
        call("{'type':'connect','data':'" + NOBODY + "'}");
        // A non-zero status with the disconnected state stands for a failed connection attempt;
        // the first event must be onConnectFail.
        shadowOf(adapter.getRemoteDevice(NOBODY)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onConnectFail", events.get(0).getString("type"));
    }
}
