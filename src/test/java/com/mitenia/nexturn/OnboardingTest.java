package com.mitenia.nexturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitenia.cloud.Devices;
import com.mitenia.nexturn.fragments.AddDeviceToRoomFragment;
import com.mitenia.nexturn.fragments.AddMenuFragment;
import com.mitenia.nexturn.fragments.AllDevicesFragment;
import com.mitenia.nexturn.fragments.FindDeviceFragment;
import com.mitenia.nexturn.fragments.GatewayDeviceSetupFragment;
import com.mitenia.nexturn.fragments.GatewayFragment;
import com.mitenia.nexturn.fragments.MonitorAddFragment;
import com.mitenia.nexturn.fragments.MonitorConnectWiFiFragment;
import com.mitenia.nexturn.fragments.MonitorEnrollRegisterFragment;
import com.mitenia.nexturn.fragments.MonitorFragment;
import com.mitenia.nexturn.fragments.MonitorScanFragment;
import com.mitenia.nexturn.fragments.NameDeviceFragment;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The gateway joins the account from the welcome panel, its waiting Zigbee nodes join
 * through it and are named and placed (the remote with its group and binding), the Wi-Fi
 * plug joins through its access point, and the gateway leaves again from Settings.
 */
public class OnboardingTest extends AppTest {

    private static final String EMAIL = "ann@example.com";
    private static final String GATEWAY = "AC000W000340001";
    private static final String PLUG = "00158D0000000101";
    private static final String DOOR = "00158D0000000103";
    private static final String REMOTE = "00158D0000000105";
    private static final String REMOTE_OUT = "1_out_0x0006_0x0000";
    private static final String WIFI_PLUG = "AC000W000340002";
    private static final String WIFI_PLUG_AP = "Ayla-f8f005340002";

    @Test
    public void registerTheGatewayFromTheWelcomePanel() {
        startSignedIn();
        touch(R.id.connect_button);
        waitFor(GatewayFragment.class);
        // The screen asks at once; the gateway's button has not been pressed.
        waitUntil("the press-button prompt", () -> string(R.string.press_button_on_gateway).equals(latestToast()));
        assertNull(owner(GATEWAY));

        Devices.pressButton(cloud, GATEWAY);
        click(R.id.connect_button);
        waitFor(GatewayDeviceSetupFragment.class);
        assertEquals(EMAIL, owner(GATEWAY));
    }

    @Test
    public void registerADoorSensorAndTheRemoteThroughTheGateway() {
        startSignedIn();
        registerGateway();
        click(R.id.action_setup_device);
        waitFor(FindDeviceFragment.class);
        assertEquals(5, findDevices());
        // A node picked before the app went to the background is no longer offered for Register.
        ((ListView) view(R.id.list)).getChildAt(0).findViewById(R.id.node_item_container).performClick();
        assertEquals(View.VISIBLE, view(R.id.action_register).getVisibility());
        hubController.pause().stop().start().resume();
        idle();
        assertEquals(View.GONE, view(R.id.action_register).getVisibility());
        assertEquals(5, findDevices());
        registerCandidate(DOOR);
        // A sensor warns that it joins only while its own button is pressed.
        AlertDialog warning = (AlertDialog) latestDialog();
        assertTrue(warning.isShowing());
        assertEquals(string(R.string.add_device_sensor_warning), shadowOf(warning).getMessage());
        assertEquals(string(R.string.registered_device), latestToast());
        assertEquals("nexTurn Door Sensor", text(R.id.name_device));
        assertEquals(EMAIL, owner(DOOR));
        // Its trigger groups are made on the gateway, each with its binding from the sensor.
        waitUntil("the sensor's first trigger group", () -> has("zigbee_bindings", "binding_name", "sensor-" + DOOR + "OpenOn"));
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        click(R.id.action_add_to_dashboard);
        waitFor(MonitorFragment.class);

        // The next node is added from the add menu (Home's options menu); the sensor waits no more.
        assertEquals(string(R.string.main_page_add),
                shadowOf(hub).getOptionsMenu().findItem(R.id.main_action_add).getTitle().toString());
        assertTrue(shadowOf(hub).clickMenuItem(R.id.main_action_add));
        waitFor(AddMenuFragment.class);
        click(R.id.new_device);
        waitFor(FindDeviceFragment.class);
        assertEquals(4, findDevices());
        registerCandidate(REMOTE);
        assertEquals(string(R.string.registered_device), latestToast());
        assertEquals("nexTurn Remote", text(R.id.name_device));
        assertEquals(string(R.string.device_go_to_dashboard), text(R.id.action_add_to_dashboard));
        assertEquals(EMAIL, owner(REMOTE));
        // The remote gets its own group on the gateway, and its switch is bound to it.
        waitUntil("the remote's binding", () -> has("zigbee_bindings", "binding_name", "remote-" + REMOTE));
        assertTrue(has("zigbee_groups", "group_name", "remoteGroup-" + REMOTE));
        waitUntil("the remote's binding acknowledged", () -> "success".equals(
                record("zigbee_bindings", "binding_name", "remote-" + REMOTE).get("status").getAsString()));
        JsonObject binding = record("zigbee_bindings", "binding_name", "remote-" + REMOTE);
        assertEquals(record("zigbee_groups", "group_name", "remoteGroup-" + REMOTE).get("id").getAsString(),
                binding.get("to_id").getAsString());
        assertEquals(REMOTE, binding.get("from_id").getAsString());
        assertEquals(REMOTE_OUT, binding.get("from_name").getAsString());
    }

    @Test
    public void nameTheNewPlugPutItInARoomAndOnTheDashboard() {
        account(EMAIL, "secret1");
        addDatum("group-kitchen1", "{\"is_room\":true,\"group_name\":\"Kitchen\",\"id\":\"group-kitchen1\"}");
        startSignedIn();
        registerGateway();
        click(R.id.action_setup_device);
        waitFor(FindDeviceFragment.class);
        findDevices();
        registerCandidate(PLUG);
        assertEquals("nexTurn Plug", text(R.id.name_device));
        assertEquals(string(R.string.device_added_to_group, "Plugs"), text(R.id.device_added_to_group));

        type(R.id.name_device, "Kettle");
        click(R.id.action_add_to_room);
        waitFor(AddDeviceToRoomFragment.class);
        tapRow(R.id.list, "Kitchen");
        click(R.id.action_add);
        waitFor(NameDeviceFragment.class);
        // Back from the rooms, the typed name is still there.
        assertEquals("Kettle", text(R.id.name_device));
        click(R.id.action_add_to_dashboard);
        waitFor(MonitorFragment.class);
        waitUntil("the name saved", () -> string(R.string.device_name_changed).equals(latestToast()));

        assertEquals("Kettle", Devices.device(cloud, PLUG).get("product_name").getAsString());
        assertTrue(datum("Kitchen").contains(PLUG));
        assertTrue(datum("Dashboard").contains(PLUG));
        GridView tiles = view(R.id.gridview);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            names.add(((AylaClientDevice) tiles.getAdapter().getItem(i)).getName());
        }
        assertTrue(names.toString(), names.contains("Kettle"));
    }

    @Test
    public void addTheWifiPlugThroughItsAccessPoint() {
        startSignedIn();
        WifiManager wifi = phoneOnHomeNetwork();
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(WIFI_PLUG_AP, "f8:f0:05:34:00:02", "[ESS]", -40, 2412)));
        openWifiSetup();
        waitUntil("the scan", () -> ((ListView) view(R.id.list)).getChildCount() == 1);
        // A new scan left before it ends: it ends all the same, and the setup can start again.
        view(R.id.action_scan).performClick();
        hub.onBackPressed();
        waitFor(MonitorAddFragment.class);
        waitUntil("the scan's end", () -> !hub.isBusyIndicatorVisible());
        click(R.id.connect_monitor);
        waitFor(MonitorScanFragment.class);
        waitUntil("the scan", () -> ((ListView) view(R.id.list)).getChildCount() == 1);
        // The connect screen left while it reaches the module, then while it scans the module's
        // networks: each answer comes to a screen gone, and the setup can start again.
        View busy;
        synchronized (cloud) {
            tapRow(R.id.list, WIFI_PLUG_AP);
            busy = waitFor(MonitorConnectWiFiFragment.class).getView().findViewById(R.id.list_progress_container_id);
            hub.onBackPressed();
            idle();
        }
        waitUntil("the module's answer", () -> busy.getVisibility() == View.GONE);
        waitFor(MonitorScanFragment.class);
        waitUntil("the scan", () -> ((ListView) view(R.id.list)).getChildCount() == 1);
        tapRow(R.id.list, WIFI_PLUG_AP);
        waitFor(MonitorConnectWiFiFragment.class);
        // The module's networks, as it sees them.
        waitUntil("the module's networks", () -> ((ListView) view(R.id.list)).getChildCount() == 3);
        View scanning = view(R.id.list_progress_container_id);
        synchronized (cloud) {
            view(R.id.action_scan).performClick();
            hub.onBackPressed();
            idle();
        }
        waitUntil("the networks' answer", () -> scanning.getVisibility() == View.GONE);
        moduleNetworksAgain();
        // Left while a wrong key is tried: its message still shows, and the prompt again is cancelled.
        tapRow(R.id.list, "HomeNet");
        ((TextView) latestDialog().findViewById(R.id.password)).setText("kettle-off");
        synchronized (cloud) {
            ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            hub.onBackPressed();
            idle();
        }
        waitUntil("the wrong key's message", () -> string(R.string.error_invalid_key).equals(latestToast()));
        answer(AlertDialog.BUTTON_NEGATIVE);
        moduleNetworksAgain();
        // Sent to the background while the module joins the open network: the setup was left, so
        // the app comes back to the scan, not to the register page.
        synchronized (cloud) {
            tapRow(R.id.list, "HomeNet-Guest");
            hubController.pause().stop();
            idle();
        }
        waitUntil("the join's answer", () -> AylaAPIDevice.getDeviceByDSN(WIFI_PLUG) != null);
        hubController.start().resume();
        moduleNetworksAgain();
        // A cancelled password prompt leaves the list idle and the scan button usable.
        tapRow(R.id.list, "HomeNet");
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, view(R.id.list_progress_container_id).getVisibility());
        assertTrue(view(R.id.action_scan).isClickable());

        tapRow(R.id.list, "HomeNet");
        AlertDialog password = (AlertDialog) latestDialog();
        assertEquals("HomeNet", shadowOf(password).getTitle().toString());
        ((TextView) password.findViewById(R.id.password)).setText("kettle-off");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong key gets its message and the password is asked again.
        waitUntil("the wrong key's message", () -> latestDialog() != password);
        assertEquals(string(R.string.error_invalid_key), latestToast());
        AlertDialog again = (AlertDialog) latestDialog();
        assertEquals("HomeNet", shadowOf(again).getTitle().toString());
        ((TextView) again.findViewById(R.id.password)).setText("kettle-on-the-hob");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Connected: the register screen stays (the connect screen pausing no longer pops it).
        waitFor(MonitorEnrollRegisterFragment.class);
        idleFor(1000);
        assertTrue(screen() instanceof MonitorEnrollRegisterFragment);
        assertEquals("HomeNet", Devices.device(cloud, WIFI_PLUG).get("ssid").getAsString());
        assertNull(owner(WIFI_PLUG));
        // Turned while the service answers: the rebuilt page goes on to Home.
        synchronized (cloud) {
            view(R.id.action_register).performClick();
            hub = hubController.recreate().get();
        }
        waitFor(MonitorFragment.class);
        assertEquals(EMAIL, owner(WIFI_PLUG));
    }

    @Test
    public void aWifiScanWithWifiOffAsksToTurnItOn() {
        startSignedIn();
        phoneOnHomeNetwork().setWifiEnabled(false);
        openWifiSetup();
        // The failed scan shows its message and an empty list.
        waitUntil("the scan", () -> string(R.string.error_scan_enable_wifi).equals(latestToast()));
        assertTrue(screen() instanceof MonitorScanFragment);
        assertEquals(0, ((ListView) view(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void unregisterTheGatewayFromSettings() {
        account(EMAIL, "secret1");
        Devices.registerHouse(cloud, EMAIL);
        signInFromStart(EMAIL, "secret1");
        waitUntil("the house", () -> "5 devices".equals(text(R.id.device_count)));
        settings();
        assertEquals(string(R.string.settings_dsn, GATEWAY), text(R.id.dsntext));

        click(R.id.action_unregister_gateway);
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals(string(R.string.factory_unregister_gateway_alert), shadowOf(confirm).getMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.unregister_in_progress), latestToast());
        waitUntil("the gateway unregistered", () -> owner(GATEWAY) == null && owner(PLUG) == null && owner(REMOTE) == null);
        assertFalse(view(R.id.action_unregister_gateway).isEnabled());
        // Settings left for All devices during the wait: Home comes all the same.
        tapWheel(2);
        waitFor(AllDevicesFragment.class);
        // The app waits 30 s (wall clock) for the gateway to go, then checks and shows Home.
        waitUntil("home again", 60000, 100, () -> screen() instanceof MonitorFragment && screen().isResumed());
        assertEquals("0 devices", text(R.id.device_count));
        assertEquals(string(R.string.click_to_setup_gateway), text(R.id.label));

        settings();
        assertEquals(View.GONE, view(R.id.dsntext).getVisibility());
        click(R.id.action_unregister_gateway);
        assertEquals(string(R.string.unregister_gateway_no_gateway), latestToast());
    }

    private void startSignedIn() {
        if (cloud.array("users").size() == 0) {
            account(EMAIL, "secret1");
        }
        signInFromStart(EMAIL, "secret1");
        waitUntil("the welcome panel", () -> view(R.id.connect_button).getVisibility() == View.VISIBLE);
    }

    /** From the welcome panel, with the gateway's button pressed. */
    private void registerGateway() {
        touch(R.id.connect_button);
        waitFor(GatewayFragment.class);
        Devices.pressButton(cloud, GATEWAY);
        click(R.id.connect_button);
        waitFor(GatewayDeviceSetupFragment.class);
    }

    /** Puts the phone on its home network, Wi-Fi on. */
    private WifiManager phoneOnHomeNetwork() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        wifi.enableNetwork(wifi.addNetwork(home), true);
        wifi.reconnect();
        return wifi;
    }

    /** Home's options menu, "Add a Wi-Fi device", then "connect". */
    private void openWifiSetup() {
        assertEquals(string(R.string.main_add_wifi_device),
                shadowOf(hub).getOptionsMenu().findItem(R.id.main_action_add_wifi_device).getTitle().toString());
        shadowOf(hub).clickMenuItem(R.id.main_action_add_wifi_device);
        waitFor(MonitorAddFragment.class);
        click(R.id.connect_monitor);
        waitFor(MonitorScanFragment.class);
    }

    /** From the scan screen, the module again, and its networks, as it sees them. */
    private void moduleNetworksAgain() {
        waitFor(MonitorScanFragment.class);
        waitUntil("the scan", () -> ((ListView) view(R.id.list)).getChildCount() == 1);
        tapRow(R.id.list, WIFI_PLUG_AP);
        waitFor(MonitorConnectWiFiFragment.class);
        waitUntil("the module's networks", () -> ((ListView) view(R.id.list)).getChildCount() == 3);
    }

    /** Taps the row of the list that shows this text. */
    private void tapRow(int listId, String text) {
        ListView list = view(listId);
        while (true) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                ArrayList<View> found = new ArrayList<>();
                row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                for (View v : found) {
                    if (v.isShown() && text.equals(((TextView) v).getText().toString())) {
                        for (View p = v; p != list; p = (View) p.getParent()) {
                            if (p.hasOnClickListeners()) {
                                p.performClick();
                                idle();
                                return;
                            }
                        }
                        int position = list.getFirstVisiblePosition() + i;
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                        idle();
                        return;
                    }
                }
            }
            // The rows below the screen have no views yet: the list is scrolled on to them.
            int next = list.getFirstVisiblePosition() + list.getChildCount();
            if (list.getChildCount() == 0 || next >= list.getCount()) {
                break;
            }
            list.setSelection(next);
            idleFor(100);
        }
        fail("no row " + text);
    }

    /** A finger's tap on a view that acts on the touch itself. */
    private void touch(int id) {
        View v = view(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** The cloud's record in this array with this field, as it is now, or null. */
    private JsonObject record(String array, String field, String value) {
        synchronized (cloud) {
            if (!cloud.state.has(array)) {
                return null;
            }
            for (JsonElement e : cloud.state.getAsJsonArray(array)) {
                JsonElement v = e.getAsJsonObject().get(field);
                if (v != null && value.equals(v.getAsString())) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
            return null;
        }
    }

    /** Whether the cloud's array holds a record with this field. */
    private boolean has(String array, String field, String value) {
        return record(array, field, value) != null;
    }

    /** The account's group or room datum with this name, as stored. */
    private String datum(String groupName) {
        for (JsonElement e : userData()) {
            String value = e.getAsJsonObject().get("value").getAsString();
            if (value.contains("\"group_name\":\"" + groupName + "\"")) {
                return value;
            }
        }
        fail("no group " + groupName);
        return null;
    }
}
