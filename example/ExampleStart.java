/*
 * The example start: plays the uni-app page and runtime under Robolectric, with the device
 * stand-ins of stubs/device. Run by name, as the README shows; prints each result as a JSON line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import etouch.device.ETouchDevice;
import io.dcloud.uts.JSON;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uts.sdk.modules.andsolarBlt.IndexKt;

@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    /** What the user grants when the page asks (API 31+ adds the Bluetooth ones). */
    private static final String[] PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"};

    @Test
    public void run() throws Exception {
        // The session file comes from the input system property, else example/session.json, and is
        // read whole as UTF-8.
        String input = new String(Files.readAllBytes(Paths.get(System.getProperty("input", "example/session.json"))), "UTF-8");
        JSONObject session = com.alibaba.fastjson.JSON.parseObject(input);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // devices may be left out; each entry needs name, address, rssi and networks.
        JSONArray devices = session.containsKey("devices") ? session.getJSONArray("devices") : new JSONArray();
        for (int i = 0; i < devices.size(); i++) {
            JSONObject device = devices.getJSONObject(i);
            // Only the constructor's registration with the Bluetooth shadows is wanted, so the
            // object is not kept.
            new ETouchDevice(device.getString("name"), device.getString("address"), device.getIntValue("rssi"), device.getJSONArray("networks"));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
        // Run with -Ddeny=true to leave all five permissions ungranted.
        if (!Boolean.getBoolean("deny")) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        UTSCallback page = new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                // Each event or answer prints as one JSON line, from its first argument only.
                System.out.println(JSON.stringify(args[0]));
            }
        };
        // The permission answer prints before any call runs.
        IndexKt.checkPermissionsByJs(page);
        IndexKt.setETouchCallbackByJs(page);
        // calls must be present: getJSONArray gives null without it, and calls.size() then throws.
        JSONArray calls = session.getJSONArray("calls");
        for (int i = 0; i < calls.size(); i++) {
            // Each call is written out by fastjson and read back by UTS JSON, giving the object
            // type invokeMethodByJs takes.
            IndexKt.invokeMethodByJs(JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(calls.get(i))));
            // Idling after every call lets the device's posted answers print before the next call
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
