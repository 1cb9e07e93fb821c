/*
 * Drives the app end to end through its screens, against a cloud seeded with one registered house,
 * and checks both what the screens show and what the cloud then holds. Each test signs in through
 * the helper that first seeds the account and the dashboard group, then opens screens by tapping
 * tiles, menus and actions. It waits on conditions before each assertion, because replies arrive
 * on other threads. Reads of the shared cloud object synchronize on it. Two tests hold that lock
 * across a save and a leave so that the reply comes only after the screen has gone.
 */
package com.mitenia.nexturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitenia.aaml.AylaSchedule;
import com.mitenia.cloud.Devices;
import com.mitenia.nexturn.fragments.AllDevicesFragment;
import com.mitenia.nexturn.fragments.DeviceChangeNameFragment;
import com.mitenia.nexturn.fragments.DeviceDetailsFragment;
import com.mitenia.nexturn.fragments.DeviceInfoFragment;
import com.mitenia.nexturn.fragments.MonitorFragment;
import com.mitenia.nexturn.fragments.RemoteInfoFragment;
import com.mitenia.nexturn.fragments.ScheduleDayFragment;
import com.mitenia.nexturn.fragments.ScheduleTimerFragment;
import com.mitenia.nexturn.fragments.UsageHistoryFragment;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.models.ScheduleModel;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.views.AylaVerticalSlider;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The home screen and the control of the devices, in the stand-in house registered
 * to the user. The factory-reset screens wait 30 s by the wall clock; instrumented, these two
 * read the looper's clock instead, which the test runs forward.
 */
@Config(instrumentedPackages = { "com.mitenia.nexturn.fragments.DeviceDetailsFragment",
        "com.mitenia.nexturn.fragments.RemoteInfoFragment" })
public class DevicesTest extends AppTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PLUG = "00158D0000000101";
    private static final String LIGHT = "00158D0000000102";
    private static final String DOOR = "00158D0000000103";
    private static final String MOTION = "00158D0000000104";
    private static final String REMOTE = "00158D0000000105";
    private static final String ON_OFF = "1_in_0x0006_0x0000";

    /** Signs in to the house, with these devices on the dashboard (kept as the app keeps it). */
    private void home(String... dashboard) {
        // The account and the house must be in the cloud before sign-in, since the app loads both
        // at startup.
        account(EMAIL, "secret1");
        Devices.registerHouse(cloud, EMAIL);
        // With no devices given, no dashboard group is stored at all, which is what leaves the
        // dashboard empty in the add-to-dashboard test.
        if (dashboard.length > 0) {
            JsonObject group = new JsonObject();
            group.addProperty("group_name", "Dashboard");
            JsonArray dsns = new JsonArray();
            for (String dsn : dashboard) {
                dsns.add(dsn);
            }
            group.add("device_dsns", dsns);
            group.addProperty("id", "group-dashbord");
            group.addProperty("version", "0.1");
            // The group is stored as user data under this key, as a JSON string holding the name,
            // the DSN list, an id and a version. It has to be there before sign-in so the first
            // load of the dashboard finds it.
            addDatum("group-dashbord", group.toString());
        }
        signInFromStart(EMAIL, "secret1");
        if (dashboard.length > 0) {
            // The check is "at least" rather than "equal" because the grid can hold tiles besides
            // the listed devices; the first test expects an Alarms tile next to three listed
            // devices.
            waitUntil("the tiles", () -> ((GridView) view(R.id.gridview)).getChildCount() >= dashboard.length);
        }
    }

    /** The dashboard's devices as the cloud holds them. */
    private String dashboardInCloud() {
        // Scans every user datum and returns the first whose value holds the quoted group name. It
        // returns null when no dashboard has been saved yet, which is why the first wait on it
        // checks for null.
        for (JsonElement d : userData()) {
            String value = d.getAsJsonObject().get("value").getAsString();
            if (value.contains("\"Dashboard\"")) {
                return value;
            }
        }
        return null;
    }

    private JsonObject schedule(String dsn, String name) {
        // The cloud is read under its own lock. The matching entry is deep-copied so later
        // assertions see a snapshot that cloud threads cannot change underneath. It gives null
        // when no schedule has that name.
        synchronized (cloud) {
            for (JsonElement s : Devices.device(cloud, dsn).getAsJsonArray("schedules")) {
                if (name.equals(s.getAsJsonObject().get("name").getAsString())) {
                    return s.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }

    /** Whether the client thread has answered a schedule save since this was called, as the screens hear it. */
    private BooleanSupplier scheduleSaveAnswered() {
        // A one-element array lets the anonymous listener set a flag that the returned lambda can
        // read, since both must capture an effectively final variable.
        boolean[] answered = new boolean[1];
        // The listener is added before the save is clicked, so an answer that comes in while the
        // screen is being left is still caught.
        AylaClientThread.getInstance().addListener(new AylaClientThreadListener() {
            @Override
            public void onUpdateScheduleCompleted(AylaClientDevice device, AylaSchedule schedule, int what, Object tag) {
                answered[0] = true;
            }
        });
        return () -> answered[0];
    }

    private String tileStatus(String name) {
        return ((TextView) tile(name).findViewById(R.id.device_status)).getText().toString();
    }

    private String message(android.app.Dialog dialog) {
        // The message view of a platform alert dialog, as used for the template warnings.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The texts a list shows in its rows' view of this id. */
    private List<String> rows(int listId, int textId) {
        ListView list = view(listId);
        List<String> rows = new ArrayList<>();
        // Each row is built from the adapter with no recycled view, so every row is counted, not
        // only those laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private void openInfo(String name) {
        tapTile(name);
        waitFor(DeviceInfoFragment.class);
    }

    /** Turns the picker's wheel to the value, as a spin that settles there does. */
    private void spin(NumberPicker picker, int value) throws Exception {
        // The picker's own public setter changes the value without telling its listener. This
        // private method, called with notify set to true, fires the value-change listener just as
        // a user's spin would, so the screen reacts.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(picker, value, true);
    }

    /** The status line, the count of devices and the dashboard's tiles with their devices' state. */
    @Test
    public void dashboardShowsTheHouse() {
        // The door property is set before sign-in, so the tile must show the state loaded at
        // startup; the value 1 shows as open.
        Devices.setPropertyValue(cloud, DOOR, "1_in_0x0500_0x0002", "1");
        home(PLUG, DOOR, MOTION);

        assertEquals(string(R.string.connected_to_cloud), text(R.id.status_text));
        // The count line is expected to read five devices, and the light is expected to have no
        // tile because it is not on the dashboard.
        assertEquals(hub.getResources().getQuantityString(R.plurals.device_count, 5, 5), text(R.id.device_count));
        assertFalse(tileSwitch("Smart_Plug"));
        assertEquals(string(R.string.status_open), tileStatus("Door_Sensor"));
        assertEquals(string(R.string.status_no_movement_tile), tileStatus("Motion_Sensor"));
        assertNotNull(tile("Alarms"));
        assertNull(tile("ZHA-DimmableLight"));
        assertEquals(View.GONE, view(R.id.activity_root_welcome).getVisibility());
        assertEquals(View.GONE, view(R.id.no_devices_container).getVisibility());
    }

    /** Without a gateway the welcome panel asks to set one up. */
    @Test
    public void dashboardWelcomesAUserWithoutAGateway() {
        // No house is registered here, so the account has no gateway and the welcome panel
        // replaces the main layout.
        account(EMAIL, "secret1");
        signInFromStart(EMAIL, "secret1");
        waitUntil("the welcome panel", () -> view(R.id.activity_root_welcome).getVisibility() == View.VISIBLE
                && view(R.id.connect_button).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.click_to_setup_gateway), text(R.id.label));
        assertEquals(View.VISIBLE, view(R.id.label).getVisibility());
        assertEquals(View.GONE, view(R.id.activity_root).getVisibility());
    }

    /** A plug turned on from its tile, and off again from its info screen. */
    @Test
    public void switchesAPlugFromItsTileAndItsInfoScreen() {
        home(PLUG);

        // The cloud property is awaited before the tile because the tile only turns on once the
        // new value comes back.
        tile("Smart_Plug").findViewById(R.id.device_switch).performClick();
        waitUntil("the plug on", () -> "1".equals(propertyValue(PLUG, ON_OFF)));
        waitUntil("the tile on", () -> tileSwitch("Smart_Plug"));

        openInfo("Smart_Plug");
        assertEquals(string(R.string.switch_on), text(R.id.control_circle));
        click(R.id.control_circle);
        waitUntil("the plug off", () -> "0".equals(propertyValue(PLUG, ON_OFF)));
        waitUntil("the circle off", () -> text(R.id.control_circle).equals(string(R.string.switch_off)));

        // Going back re-shows the dashboard, whose tile must pick up the change made on the info
        // screen.
        hub.onBackPressed();
        waitFor(MonitorFragment.class);
        waitUntil("the tile off", () -> !tileSwitch("Smart_Plug"));
    }

    /** The dimmer's slider drawn up sets the light's level; a tap on it switches the light. */
    @Test
    public void dimsTheLightWithTheSlider() {
        home(LIGHT);
        openInfo("ZHA-DimmableLight");
        AylaVerticalSlider slider = view(R.id.control_slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // 128 is the level the light starts at in the cloud, and 255 is the slider's top.
        assertEquals(128, slider.getProgress());

        // All three events share one down time, so they form a single gesture: a press at mid
        // height, a drag to a quarter, and a release at the very top, y = 0. That drags the level
        // to the maximum, 255.
        long t = SystemClock.uptimeMillis();
        float x = slider.getWidth() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, slider.getHeight() / 4f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 0, 0));
        idle();
        assertEquals(255, slider.getProgress());
        waitUntil("the light's level", () -> "255".equals(propertyValue(LIGHT, "1_in_0x0008_0x04")));
        // The one drag is expected to write the level to both of these properties.
        assertEquals("255", propertyValue(LIGHT, "1_in_0x0008_0x0000"));
        // 255 out of 255 is shown as 100%.
        waitUntil("the level shown", () -> text(R.id.usage_view).equals("100%"));

        // A press and release at the same point, with no move between, counts as a tap and
        // switches the light rather than setting a level.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_DOWN, x, 0, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 350, MotionEvent.ACTION_UP, x, 0, 0));
        waitUntil("the light on", () -> "1".equals(propertyValue(LIGHT, ON_OFF)));
        waitUntil("the circle on", () -> text(R.id.control_circle).equals(string(R.string.switch_on)));
    }

    /** The sensors' info screens with their state and history, newest first; the plug's with its power. */
    @Test
    public void infoScreensShowStateHistoryAndPower() {
        // Open and then closed, so the screen shows closed now and the history reads closed then
        // open, newest first.
        Devices.setPropertyValue(cloud, DOOR, "1_in_0x0500_0x0002", "1");
        Devices.setPropertyValue(cloud, DOOR, "1_in_0x0500_0x0002", "0");
        Devices.setPropertyValue(cloud, MOTION, "1_in_0x0500_0x0002", "1");
        Devices.setPropertyValue(cloud, PLUG, ON_OFF, "1");
        home(PLUG, DOOR, MOTION);

        openInfo("Door_Sensor");
        assertEquals("Door_Sensor", text(R.id.name));
        assertEquals(string(R.string.status_closed), text(R.id.current_status));
        waitUntil("the door's history", () -> rows(R.id.list, R.id.value).size() == 2);
        assertEquals(Arrays.asList(string(R.string.status_closed), string(R.string.status_open)), rows(R.id.list, R.id.value));
        assertEquals(View.VISIBLE, view(R.id.action_manage_triggers).getVisibility());
        // A sensor's info screen offers triggers but no daily schedule.
        assertEquals(View.GONE, view(R.id.ic_action_calendar).getVisibility());

        hub.onBackPressed();
        waitFor(MonitorFragment.class);
        openInfo("Motion_Sensor");
        assertEquals(string(R.string.status_movement), text(R.id.current_status));
        waitUntil("the motion's history", () -> rows(R.id.list, R.id.value).equals(
                Collections.singletonList(string(R.string.motion_detected))));

        hub.onBackPressed();
        waitFor(MonitorFragment.class);
        openInfo("Smart_Plug");
        assertEquals(string(R.string.switch_on), text(R.id.control_circle));
        // The plug is on and is expected to draw 45 W, the same figure the usage history test
        // reads.
        assertEquals(string(R.string.node_usage, 45), text(R.id.usage_view));
        assertEquals(View.VISIBLE, view(R.id.action_usage_history).getVisibility());
    }

    /** A device added to the dashboard from All devices, and taken off it from the dashboard. */
    @Test
    public void addsADeviceToTheDashboardAndTakesItOff() {
        // Without a dashboard group the dashboard shows the no-devices panel, and its link leads
        // to All devices.
        home();
        waitUntil("the no-devices panel", () -> view(R.id.no_devices_container).getVisibility() == View.VISIBLE
                && text(R.id.click_here_to_add).equals(string(R.string.click_here_to_add_to_dashboard)));

        click(R.id.no_devices);
        waitFor(AllDevicesFragment.class);
        waitUntil("the devices", () -> tile("Smart_Plug") != null);
        contextMenu(tile("Smart_Plug"), R.id.device_dashboard);
        // The saved group is awaited in the cloud, not just on screen.
        waitUntil("the dashboard saved", () -> dashboardInCloud() != null && dashboardInCloud().contains(PLUG));

        // The wheel's item 1 leads back to the dashboard, as the next wait confirms.
        tapWheel(1);
        waitFor(MonitorFragment.class);
        waitUntil("the tile", () -> tile("Smart_Plug") != null);

        // The same menu item toggles the device off the dashboard once it is on it.
        contextMenu(tile("Smart_Plug"), R.id.device_dashboard);
        waitUntil("the no-devices panel", () -> view(R.id.no_devices_container).getVisibility() == View.VISIBLE);
        // No null check is needed here, because the group was saved earlier in this test.
        waitUntil("the dashboard saved", () -> !dashboardInCloud().contains(PLUG));
    }

    /** A device renamed; a blank name is refused with its message. */
    @Test
    public void renamesADevice() {
        home(PLUG);
        contextMenu(tile("Smart_Plug"), R.id.device_rename);
        waitFor(DeviceChangeNameFragment.class);
        assertEquals(PLUG, text(R.id.device_info));
        assertEquals("Smart_Plug", text(R.id.new_monitor_name));

        // A blank name gives a toast and leaves the rename screen open.
        type(R.id.new_monitor_name, "");
        click(R.id.button_change_name);
        waitUntil("the message", () -> string(R.string.device_error_changing_name_blank).equals(latestToast()));
        assertTrue(screen() instanceof DeviceChangeNameFragment);

        type(R.id.new_monitor_name, "Kettle");
        click(R.id.button_change_name);
        waitFor(MonitorFragment.class);
        assertEquals(string(R.string.device_name_changed), latestToast());
        // The new name is written to the device's product_name in the cloud.
        assertEquals("Kettle", Devices.device(cloud, PLUG).get("product_name").getAsString());
        waitUntil("the tile renamed", () -> tile("Kettle") != null);

        contextMenu(tile("Kettle"), R.id.device_rename);
        waitFor(DeviceChangeNameFragment.class);
        type(R.id.new_monitor_name, "Teapot");
        // This time the screen is left at once after the click, without waiting for the cloud. The
        // rename must still land, and the busy indicator must clear afterwards.
        view(R.id.button_change_name).performClick();
        hub.onBackPressed();
        waitFor(MonitorFragment.class);
        waitUntil("the cloud renamed", () -> {
            synchronized (cloud) {
                return "Teapot".equals(Devices.device(cloud, PLUG).get("product_name").getAsString());
            }
        });
        waitUntil("the tile renamed", () -> tile("Teapot") != null && !hub.isBusyIndicatorVisible());
    }

    /** The details of a device, from its info screen, and on to editing it. */
    @Test
    public void showsADevicesDetails() {
        home(PLUG);
        openInfo("Smart_Plug");
        click(R.id.ic_action_info);
        waitFor(DeviceDetailsFragment.class);
        assertEquals("Smart_Plug", text(R.id.name));
        assertEquals(string(R.string.device_property_device_id, PLUG), text(R.id.device_id));
        // The MAC line is expected to show the DSN in lower case.
        assertEquals(string(R.string.device_property_device_mac, "00158d0000000101"), text(R.id.device_mac));
        assertEquals(string(R.string.device_property_device_manufacturer), text(R.id.device_manufacturer));

        click(R.id.action_edit_device);
        waitFor(DeviceChangeNameFragment.class);
    }

    /** A plug factory-reset from its details leaves the house and the dashboard. */
    @Test
    public void factoryResetsADevice() {
        home(PLUG, DOOR);
        openInfo("Smart_Plug");
        click(R.id.ic_action_info);
        waitFor(DeviceDetailsFragment.class);
        // The reset asks for confirmation first, and the progress panel shows as soon as it is
        // confirmed.
        click(R.id.action_factory_reset);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, view(R.id.factory_reset_container).getVisibility());
        // First the cloud drops the plug's owner, then the app's own device list drops the plug.
        waitUntil("the plug put back", () -> owner(PLUG) == null);
        waitUntil("the plug gone from the app", () -> AylaAPIDevice.getDeviceByDSN(PLUG) == null);
        // Going to edit and back while the reset waits must not stop its success toast or the
        // return to the dashboard.
        click(R.id.action_edit_device);
        waitFor(DeviceChangeNameFragment.class);
        hub.onBackPressed();
        waitFor(DeviceDetailsFragment.class);
        waitUntil("the reset confirmed", () -> string(R.string.factory_reset_success_toast).equals(latestToast()));
        waitFor(MonitorFragment.class);
        // Waiting on the door's tile too makes sure the dashboard has been redrawn, not merely
        // left empty.
        waitUntil("the tile gone", () -> tile("Door_Sensor") != null && tile("Smart_Plug") == null);
    }

    /** The remote factory-reset from its own screen. */
    @Test
    public void factoryResetsTheRemote() {
        home(REMOTE, DOOR);
        // The remote opens its own info screen, which has its own reset action.
        tapTile("Wireless_Switch");
        waitFor(RemoteInfoFragment.class);
        click(R.id.action_factory_reset_remote);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the remote put back", () -> owner(REMOTE) == null);
        waitUntil("the reset confirmed", () -> string(R.string.factory_reset_success_toast).equals(latestToast()));
        waitFor(MonitorFragment.class);
        waitUntil("the tile gone", () -> tile("Door_Sensor") != null && tile("Wireless_Switch") == null);
    }

    /** A photo from the camera app becomes the device's background, kept in the cloud. */
    @Test
    public void setsADevicesBackgroundPhoto() {
        home(PLUG);
        int height = tile("Smart_Plug").getHeight();
        contextMenu(tile("Smart_Plug"), R.id.device_rename);
        waitFor(DeviceChangeNameFragment.class);
        click(R.id.camera);
        // Clicking the camera button must start the image-capture activity for a result; the test
        // then answers in the camera app's place.
        Intent camera = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // A plain 64 by 48 bitmap of one colour is sent back as the "data" extra, so any pixel of
        // the background can be checked against that colour.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff336699);
        shadowOf(hub).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        waitFor(DeviceChangeNameFragment.class);
        waitUntil("the photo saved", () -> {
            synchronized (cloud) {
                JsonObject d = Devices.device(cloud, PLUG);
                // The photo is saved in the device's data array under the devimg key.
                return d.has("data") && d.getAsJsonArray("data").toString().contains("\"devimg\"");
            }
        });

        hub.onBackPressed();
        waitFor(MonitorFragment.class);
        // The pixel at the centre of the tile's background must be the photo's colour, which shows
        // the tile draws from the saved photo.
        Bitmap background = ((BitmapDrawable) ((ImageView) tile("Smart_Plug").findViewById(R.id.background)).getDrawable()).getBitmap();
        assertEquals(0xff336699, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
        // The tile keeps its size, its switch whole on the screen.
        assertEquals(height, tile("Smart_Plug").getHeight());
        View toggle = tile("Smart_Plug").findViewById(R.id.device_switch);
        Rect shown = new Rect();
        // The visible rectangle being as tall as the switch means no part of the switch is
        // clipped.
        assertTrue(toggle.getGlobalVisibleRect(shown));
        assertEquals(toggle.getHeight(), shown.height());
    }

    /** The plug's power usage history, newest first. */
    @Test
    public void showsThePowerUsageHistory() {
        // On and then off, so the history reads 0 W, then 45 W.
        Devices.setPropertyValue(cloud, PLUG, ON_OFF, "1");
        Devices.setPropertyValue(cloud, PLUG, ON_OFF, "0");
        home(PLUG);
        openInfo("Smart_Plug");
        click(R.id.action_usage_history);
        waitFor(UsageHistoryFragment.class);
        waitUntil("the history", () -> rows(R.id.list, R.id.value).equals(Arrays.asList("0 W", "45 W")));
    }

    /** The daily schedule saved to the device and shown again. */
    @Test
    public void setsTheDailySchedule() throws Exception {
        home(PLUG);
        openInfo("Smart_Plug");
        click(R.id.ic_action_calendar);
        ScheduleDayFragment day = waitFor(ScheduleDayFragment.class);
        // The fields are set only once loading ends, so the loaded schedule cannot overwrite them.
        waitUntil("the schedule", () -> !hub.isBusyIndicatorVisible());
        TimePicker start = view(R.id.turn_on_list);
        start.setHour(7);
        start.setMinute(30);
        // Setting the end option to 1 reveals the turn-off time picker.
        spin(view(R.id.turn_on_off_end), 1);
        TimePicker end = view(R.id.turn_off_list);
        assertEquals(View.VISIBLE, end.getVisibility());
        // An end of 6:xx, before the 7:30 start, disables Save; 22:00 enables it again.
        end.setHour(6);
        assertFalse(view(R.id.action_save).isEnabled());
        end.setHour(22);
        end.setMinute(0);
        assertTrue(view(R.id.action_save).isEnabled());
        click(R.id.day_2);
        click(R.id.day_4);
        click(R.id.action_save);
        waitFor(DeviceInfoFragment.class);
        // The screen left no longer hears of schedule changes.
        assertFalse(ScheduleModel.getInstance(hub).getListeners().contains(day));

        JsonObject sched1 = schedule(PLUG, "sched1");
        assertTrue(sched1.get("active").getAsBoolean());
        assertEquals("[2,4]", sched1.get("days_of_week").toString());
        // 52200 s is the span from 7:30 to 22:00, that is 14.5 h × 3600. 86400 s makes the
        // schedule repeat daily.
        assertEquals(52200, sched1.get("duration").getAsInt());
        assertEquals(86400, sched1.get("interval").getAsInt());

        click(R.id.ic_action_calendar);
        waitFor(ScheduleDayFragment.class);
        waitUntil("the schedule", () -> !hub.isBusyIndicatorVisible());
        start = view(R.id.turn_on_list);
        end = view(R.id.turn_off_list);
        // Reopening the screen must restore every value from the cloud, the selected days
        // included.
        assertEquals(7, start.getHour());
        assertEquals(30, start.getMinute());
        assertEquals(View.VISIBLE, end.getVisibility());
        assertEquals(22, end.getHour());
        assertTrue(view(R.id.day_2).isSelected());
        assertTrue(view(R.id.day_4).isSelected());
        assertFalse(view(R.id.day_1).isSelected());

        // Left by Cancel before the cloud's reply: the schedule is saved all the same, and the
        // info screen gone back to stays.
        click(R.id.day_6);
        BooleanSupplier answered = scheduleSaveAnswered();
        // Both clicks run while this thread holds the cloud's monitor, so any cloud work that
        // synchronizes on it waits until the screen has been left.
        synchronized (cloud) {
            click(R.id.action_save);
            click(R.id.action_cancel);
        }
        waitFor(DeviceInfoFragment.class);
        waitUntil("the save answered", answered);
        // After the answer, idling lets any screen change it triggers run before the final check.
        idle();
        assertEquals("[2,4,6]", schedule(PLUG, "sched1").get("days_of_week").toString());
        assertTrue(screen() instanceof DeviceInfoFragment);
    }

    /** A device without the schedule templates gets their messages. */
    @Test
    public void schedulesNeedTheirTemplates() {
        synchronized (cloud) {
            // An empty schedules array leaves the device with neither template, sched1 for the
            // daily screen nor sched2 for the timer.
            Devices.device(cloud, PLUG).add("schedules", new JsonArray());
        }
        home(PLUG);
        openInfo("Smart_Plug");
        click(R.id.ic_action_calendar);
        waitFor(ScheduleDayFragment.class);
        waitUntil("the schedule", () -> !hub.isBusyIndicatorVisible());
        click(R.id.action_save);
        assertEquals(string(R.string.no_sched1_template), message(latestDialog()));
        // The warning is dismissed, and the test moves on to the timer screen to see its own
        // message.
        answer(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.action_cancel);
        waitFor(DeviceInfoFragment.class);
        click(R.id.ic_action_schedule);
        waitFor(ScheduleTimerFragment.class);
        waitUntil("the timer", () -> text(R.id.name).equals("Smart_Plug") && !hub.isBusyIndicatorVisible());
        click(R.id.action_save);
        assertEquals(string(R.string.no_sched2_template), message(latestDialog()));
    }

    /** The countdown timer set, shown counting down, and cancelled. */
    @Test
    public void setsAndCancelsTheTimer() throws Exception {
        home(PLUG);
        openInfo("Smart_Plug");
        click(R.id.ic_action_schedule);
        waitFor(ScheduleTimerFragment.class);
        waitUntil("the timer", () -> text(R.id.name).equals("Smart_Plug") && !hub.isBusyIndicatorVisible());
        assertEquals(View.VISIBLE, view(R.id.control_container).getVisibility());
        // One hour and thirty minutes, set to turn the plug on.
        spin(view(R.id.hour), 1);
        spin(view(R.id.minute), 30);
        click(R.id.mutex_on);
        click(R.id.action_save);
        waitUntil("the countdown", () -> view(R.id.count_down_container).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.turn_on), text(R.id.device_status));
        // The countdown may already have lost a second, so 01:29 is accepted as well as 01:30.
        assertTrue(text(R.id.device_timer), text(R.id.device_timer).matches("01:(29|30):\\d\\d"));
        JsonObject sched2 = schedule(PLUG, "sched2");
        assertTrue(sched2.get("active").getAsBoolean());
        // The turn-on choice is saved as the action value 1 of sched2.
        assertEquals("1", sched2.getAsJsonArray("schedule_actions").get(0).getAsJsonObject().get("value").getAsString());

        click(R.id.action_cancel_timer);
        waitUntil("the pickers", () -> view(R.id.control_container).getVisibility() == View.VISIBLE);
        // Cancelling deactivates sched2 in the cloud and brings the pickers back.
        assertFalse(schedule(PLUG, "sched2").get("active").getAsBoolean());

        // Left by Back before the cloud's reply: the timer is set all the same, and the info
        // screen gone back to stays.
        BooleanSupplier answered = scheduleSaveAnswered();
        // As with the daily schedule, holding the cloud's lock keeps the save's cloud work waiting
        // until Back has been handled.
        synchronized (cloud) {
            click(R.id.action_save);
            hub.onBackPressed();
        }
        waitFor(DeviceInfoFragment.class);
        waitUntil("the save answered", answered);
        idle();
        assertTrue(schedule(PLUG, "sched2").get("active").getAsBoolean());
        assertTrue(screen() instanceof DeviceInfoFragment);
    }
}
