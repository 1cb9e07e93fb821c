/*
 * Checks the house's alerting: sensor triggers that turn devices on, alarms, per-sensor push
 * notifications, the history of pushed messages and sensor events, the owner's notification
 * settings kept as account data, and emergency contacts from the phone's address book. Each test
 * signs a fresh account in with the house registered on `cloud`, works through the app's screens,
 * and then reads the cloud's JSON (device properties, their triggers and trigger apps, the
 * account's data) to confirm what the app sent. The list and grid helpers build row views through
 * the adapters and search them for text or for a clickable view, so the taps follow what the user
 * sees. AddressBook is a small content provider that serves contact rows for the emergency-contact
 * test.
 */
package com.mitenia.nexturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.cloud.Devices;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.fragments.AddDeviceToAlarmsFragment;
import com.mitenia.nexturn.fragments.AddMenuFragment;
import com.mitenia.nexturn.fragments.AddDeviceToTriggerFragment;
import com.mitenia.nexturn.fragments.AllDevicesFragment;
import com.mitenia.nexturn.fragments.DeviceInfoFragment;
import com.mitenia.nexturn.fragments.EditProfileFragment;
import com.mitenia.nexturn.fragments.FindDeviceFragment;
import com.mitenia.nexturn.fragments.LoginFragment;
import com.mitenia.nexturn.fragments.ManageAlarmsFragment;
import com.mitenia.nexturn.fragments.ManageNotificationsFragment;
import com.mitenia.nexturn.fragments.ManageTriggersFragment;
import com.mitenia.nexturn.fragments.MonitorContactFragment;
import com.mitenia.nexturn.fragments.MonitorFragment;
import com.mitenia.nexturn.fragments.NotificationFragment;
import com.mitenia.nexturn.fragments.SettingsFragment;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.GcmIntentService;
import com.mitenia.nexturn.server.PushNotification;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Sensor triggers, alarms, push notifications and their history, the owner's notification
 * settings and emergency contacts, in a house whose gateway, door and motion sensors and plug
 * are registered to the account.
 */
public class AlertsTest extends AppTest {

    /**
     * An account of its own for each test: the app keeps the contacts it fetched for the process,
     * and a new account with the same owner details would take the last account's owner contact.
     */
    @Rule
    public final TestName test = new TestName();

    /**
     * Serial numbers used with Devices.device to find the door sensor and the plug on the cloud.
     */
    private static final String DOOR = "00158D0000000103";
    private static final String PLUG = "00158D0000000101";
    /**
     * The door sensor property that its triggers watch; setting it to "1" on the cloud is treated
     * as the door opening.
     */
    private static final String ZONE = "1_in_0x0500_0x0002";

    /** Signed in with the house registered; the owner's triggers are in place once push is. */
    private void home() {
        account(email(), "secret1");
        Devices.registerHouse(cloud, email());
        signInFromStart(email(), "secret1");
        // Five nodes once the house is fully fetched.
        waitUntil("the nodes", () -> AylaAPIDevice.getNodes().size() == 5);
        // The owner's single push trigger on the door property; it is created after sign-in, so it
        // is waited for.
        waitUntil("the owner's push triggers", () -> apps(ZONE, "push_android").size() == 1);
    }

    private String email() {
        // The test method's name, lowercased with a fixed locale, makes the address, so each test
        // has an account of its own.
        return test.getMethodName().toLowerCase(java.util.Locale.US) + "@example.com";
    }

    /** Opens a device's info screen from the All devices page. */
    private void openDevice(String dsn) {
        // Wheel position 2 opens the All devices page, as the wait that follows confirms.
        tapWheel(2);
        waitFor(AllDevicesFragment.class);
        tapDevice(dsn);
        waitFor(DeviceInfoFragment.class);
    }

    /** Taps the tile of a device (or "alarms") in the grid shown. */
    private void tapDevice(String dsn) {
        AdapterView<?> grid = view(R.id.gridview);
        // The grid fills asynchronously; the position is read again after the wait because the
        // lambda cannot hand it out.
        waitUntil("tile " + dsn, () -> position(grid, dsn) >= 0);
        int p = position(grid, dsn);
        grid.performItemClick(null, p, grid.getItemIdAtPosition(p));
        idle();
    }

    private int position(AdapterView<?> list, String dsn) {
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            // && binds tighter than ||: an item matches on its own serial, or on isAlarms when
            // "alarms" is asked for; the first match wins and -1 means none.
            if (o instanceof AylaClientDevice && (dsn.equals(((AylaClientDevice) o).getDSN())
                    || dsn.equals("alarms") && ((AylaClientDevice) o).isAlarms())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row of a device in the list shown. */
    private void tapRow(String dsn) {
        ListView list = view(R.id.list);
        waitUntil("row " + dsn, () -> position(list, dsn) >= 0);
        // A fresh row view is built with no view to reuse, and its first view with a click
        // listener is clicked.
        clickable(list.getAdapter().getView(position(list, dsn), null, list)).performClick();
        idle();
    }

    /** Taps the row of the list shown that shows this text. */
    private void tapRow(int textId) {
        ListView list = view(R.id.list);
        // Unlike tapRow(String) this does not wait: the row must already be listed, or it throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(string(textId))) {
                clickable(row).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + string(textId));
    }

    /** The texts of each row of the list shown, joined with "|". */
    private List<String> rows() {
        ListView list = view(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Empty texts leave adjacent separators, as in "Front door: Open||", which the history
            // test matches on.
            rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private List<String> texts(View v) {
        // Depth first, the view before its children; buttons and switches are TextViews too, so
        // their labels are included.
        List<String> texts = new ArrayList<>();
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }

    private View clickable(View v) {
        // Returns the first view in depth-first order that has a click listener, or null when none
        // does, in which case the caller's performClick throws.
        if (v.hasOnClickListeners()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    private void back() {
        hub.onBackPressed();
        idle();
    }

    /** The door sensor's triggers on a property, as the stand-in holds them. */
    private List<JsonObject> triggers(String property) {
        List<JsonObject> list = new ArrayList<>();
        // Returns the cloud's live trigger objects, so later changes to them can be watched;
        // properties without triggers are skipped.
        for (JsonElement p : Devices.device(cloud, DOOR).getAsJsonArray("properties")) {
            if (property.equals(p.getAsJsonObject().get("name").getAsString()) && p.getAsJsonObject().has("triggers")) {
                for (JsonElement t : p.getAsJsonObject().getAsJsonArray("triggers")) {
                    list.add(t.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** The door sensor's application triggers of a kind on a property. */
    private List<JsonObject> apps(String property, String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : triggers(property)) {
            // Collects apps of one kind across every trigger of the property, in trigger order.
            for (JsonElement a : t.getAsJsonArray("trigger_apps")) {
                if (kind.equals(a.getAsJsonObject().get("name").getAsString())) {
                    list.add(a.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** A datum of the account, as the stand-in holds it. */
    private String datum(String keyPrefix) {
        // The first datum whose key starts with the prefix; userData() is inherited from AppTest,
        // and null is returned when none matches.
        for (JsonElement d : userData()) {
            if (d.getAsJsonObject().get("key").getAsString().startsWith(keyPrefix)) {
                return d.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    /**
     * The door joins in this session, after sign-in fetched the gateway's bindings: those its
     * trigger groups get are known at once, so a plug given to one is not bound again.
     */
    @Test
    public void doorOpeningTurnsThePlugOn() {
        account(email(), "secret1");
        Devices.registerHouse(cloud, email());
        synchronized (cloud) {
            // Without its owner the door is not one of the account's devices: four nodes appear
            // instead of five, and the door can then be found as a new device.
            Devices.device(cloud, DOOR).remove("owner");
        }
        signInFromStart(email(), "secret1");
        waitUntil("the nodes", () -> AylaAPIDevice.getNodes().size() == 4);
        assertTrue(shadowOf(hub).clickMenuItem(R.id.main_action_add));
        waitFor(AddMenuFragment.class);
        click(R.id.new_device);
        waitFor(FindDeviceFragment.class);
        findDevices();
        registerCandidate(DOOR);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        click(R.id.action_add_to_dashboard);
        waitFor(MonitorFragment.class);
        openDevice(DOOR);
        click(R.id.action_manage_triggers);
        waitFor(ManageTriggersFragment.class);
        tapRow(R.string.trigger_door_opens);
        // The button is enabled only once the trigger groups have loaded.
        waitUntil("the trigger groups", () -> view(R.id.action_turn_on).isEnabled());
        // The label counts the bound devices: "0 devices", then "1 device" once the plug is added.
        assertEquals("Turn on 0 devices", text(R.id.action_turn_on));

        click(R.id.action_turn_on);
        waitFor(AddDeviceToTriggerFragment.class);
        tapRow(PLUG);
        click(R.id.action_add);
        waitFor(ManageTriggersFragment.class);
        waitUntil("the plug counted", () -> text(R.id.action_turn_on).equals("Turn on 1 device"));
        // Waits for the save to finish before leaving the screen.
        waitUntil("the busy indicator gone", () -> !hub.isBusyIndicatorVisible());

        back();
        // Reopened, the counts come back from the cloud rather than from the screen that made
        // them.
        click(R.id.action_manage_triggers);
        waitFor(ManageTriggersFragment.class);
        waitUntil("the trigger groups", () -> view(R.id.action_turn_on).isEnabled());
        assertEquals("Turn on 1 device", text(R.id.action_turn_on));
        assertEquals("Turn off 0 devices", text(R.id.action_turn_off));

        Devices.setPropertyValue(cloud, DOOR, ZONE, "1");
        // Read right after the door's value is set, with no wait, and the plug's property is
        // already on.
        assertEquals("1", propertyValue(PLUG, "1_in_0x0006_0x0000"));
    }

    @Test
    public void alarmsArmDisarmAddRemove() {
        home();
        openDevice(DOOR);
        click(R.id.ic_action_favorite);
        back();
        tapWheel(1);
        waitFor(MonitorFragment.class);
        tapDevice("alarms");
        waitFor(ManageAlarmsFragment.class);
        // No sensor is armed in the alarms list yet.
        assertEquals(0, rows().size());

        click(R.id.action_add_alarm_sensor);
        waitFor(AddDeviceToAlarmsFragment.class);
        click(R.id.action_add);
        // Adding with nothing selected is refused with a toast.
        assertEquals(string(R.string.alarm_selection_missing), latestToast());
        tapRow(DOOR);
        click(R.id.action_add);
        waitFor(ManageAlarmsFragment.class);
        waitUntil("the door listed and armed", () -> rows().size() == 1 && checked(R.id.notification_toggle));
        List<JsonObject> alarm = triggers(ZONE);
        // Keeps only the alarm's own trigger; the list holds the live object, so its "active"
        // field follows the changes made by the later taps.
        alarm.removeIf(t -> !"alarm".equals(t.get("device_nickname").getAsString()));
        assertEquals(1, alarm.size());
        assertTrue(alarm.get(0).get("active").getAsBoolean());
        // Two push apps: the owner's and the alarm's.
        waitUntil("the alarm's push trigger", () -> apps(ZONE, "push_android").size() == 2);

        // The tap flips the switch at once and the disarm waits in the client thread's queue; the
        // busy indicator is the hub's, which every refresh of the alarms hides: wait for all three.
        click(R.id.notification_toggle);
        waitUntil("disarmed", () -> !hub.isBusyIndicatorVisible() && !checked(R.id.notification_toggle)
                && !alarm.get(0).get("active").getAsBoolean());
        assertFalse(checked(R.id.notification_toggle));
        assertFalse(alarm.get(0).get("active").getAsBoolean());

        click(R.id.notification_toggle);
        waitUntil("armed", () -> !hub.isBusyIndicatorVisible() && checked(R.id.notification_toggle)
                && alarm.get(0).get("active").getAsBoolean());
        assertTrue(checked(R.id.notification_toggle));
        assertTrue(alarm.get(0).get("active").getAsBoolean());

        // Signed in anew, Home's alarms tile shows the armed switch without leaving Home.
        back();
        settings();
        click(R.id.logout);
        waitFor(LoginFragment.class);
        signIn(email(), "secret1");
        waitUntil("the alarms switch", () -> tile(string(R.string.title_monitor_alarms)) != null
                && tile(string(R.string.title_monitor_alarms)).findViewById(R.id.device_switch).isShown());
        // The alarms tile's switch shows the armed state fetched after the new sign-in.
        assertTrue(tileSwitch(string(R.string.title_monitor_alarms)));

        tapDevice("alarms");
        waitFor(ManageAlarmsFragment.class);
        tapRow(DOOR);
        // Tapping the door's row in the alarms list removes it.
        waitUntil("the door removed", () -> rows().isEmpty() && !hub.isBusyIndicatorVisible());
        // Gson compares JsonObjects by content, so this checks that no trigger like the alarm's is
        // left.
        assertFalse(triggers(ZONE).contains(alarm.get(0)));
    }

    @Test
    public void pushNotificationsForASensorOnAndOff() {
        home();
        openDevice(DOOR);
        AylaProperty zone = AylaAPIDevice.getDeviceByDSN(DOOR).getObservableProperty();
        // The reference to the current trigger array; the screen reads the triggers anew, and the
        // wait below sees that as a different array.
        Object[] cached = zone.propertyTriggers;
        click(R.id.action_manage_notifications);
        waitFor(ManageNotificationsFragment.class);
        waitUntil("the sensor's triggers read", () -> zone.propertyTriggers != cached);
        idle();
        // the owner's own triggers on the sensor are not this screen's
        assertFalse(checked(R.id.notification_toggle));
        view(R.id.notification_toggle).performClick();
        tapRow(R.string.notification_door_opens);
        click(R.id.action_save);
        waitFor(DeviceInfoFragment.class);
        waitUntil("the trigger's push", () -> apps(ZONE, "push_android").size() == 2);
        // The newest trigger, after the owner's, is the one this screen created.
        JsonObject trigger = triggers(ZONE).get(triggers(ZONE).size() - 1);
        assertEquals("==", trigger.get("compare_type").getAsString());
        assertEquals("1", trigger.get("value").getAsString());
        JsonObject push = trigger.getAsJsonArray("trigger_apps").get(0).getAsJsonObject();
        assertEquals("[[device_product_name]] Open", push.get("message").getAsString());
        // The push goes to this phone's registration id.
        assertEquals(PushNotification.registrationId, push.get("registration_id").getAsString());

        // Switched to the other event, several times, as the removal's and the creation's replies
        // come in either order: the old trigger goes, the new one stays with its push.
        for (int i = 0; i < 6; i++) {
            // Even passes pick "closes" (value "0") and odd passes pick "opens" (value "1"), so
            // after six passes the trigger is back on opens.
            String value = i % 2 == 0 ? "0" : "1";
            click(R.id.action_manage_notifications);
            ManageNotificationsFragment screen = waitFor(ManageNotificationsFragment.class);
            waitUntil("the trigger and its push read", () -> checked(R.id.notification_toggle) && currentAppTrigger(screen) != null);
            tapRow(i % 2 == 0 ? R.string.notification_door_closes : R.string.notification_door_opens);
            click(R.id.action_save);
            waitFor(DeviceInfoFragment.class);
            // The owner's trigger stays first, so the switched one is at index 1.
            waitUntil("the trigger switched to " + value, () -> triggers(ZONE).size() == 2
                    && value.equals(triggers(ZONE).get(1).get("value").getAsString()) && apps(ZONE, "push_android").size() == 2);
        }

        click(R.id.action_manage_notifications);
        waitFor(ManageNotificationsFragment.class);
        waitUntil("the trigger read", () -> checked(R.id.notification_toggle));
        // Switching notifications off and saving deletes the trigger.
        view(R.id.notification_toggle).performClick();
        click(R.id.action_save);
        waitFor(DeviceInfoFragment.class);
        waitUntil("the trigger gone", () -> triggers(ZONE).size() == 1);
        assertEquals(1, apps(ZONE, "push_android").size());
        // Only the owner's trigger is left, with its push and e-mail apps.
        assertEquals(1, apps(ZONE, "email").size());
    }

    /** The push of the trigger the notifications screen shows, once read (the removal then deletes it first). */
    private Object currentAppTrigger(ManageNotificationsFragment screen) {
        try {
            // Read by reflection because the field is private; renaming it turns into an
            // AssertionError here.
            Field f = ManageNotificationsFragment.class.getDeclaredField("mCurrentAppTrigger");
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void historyListsPushedMessagesAndSensorEvents() {
        home();
        // The door opens on the cloud, which becomes a sensor event in the history.
        Devices.setPropertyValue(cloud, DOOR, ZONE, "1");
        push("Front door: Open", "default");
        tapWheel(4);
        waitFor(NotificationFragment.class);
        waitUntil("the door's event", () -> rows().stream().anyMatch(r -> r.startsWith("Door_Sensor|Open|")));
        // The whole row list is the failure message, to show what was listed instead.
        assertTrue(rows().toString(), rows().stream().anyMatch(r -> r.startsWith("Front door: Open||")));
        // the pushed message's row shows an icon
        ListView list = view(R.id.list);
        // The first row that starts with the pushed message.
        int row = rows().indexOf(rows().stream().filter(r -> r.startsWith("Front door: Open||")).findFirst().get());
        assertNotNull(((ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.type_glyph)).getDrawable());
    }

    @Test
    public void pushRegistersAndATappedMessageOpensTheHistory() throws Exception {
        home();
        JsonObject push = apps(ZONE, "push_android").get(0);
        assertEquals(PushNotification.registrationId, push.get("registration_id").getAsString());
        // The account's datum keyed by "regid-" plus the SHA-1 of the registration id holds "1".
        assertEquals("1", datum("regid-" + Utils.sha1(PushNotification.registrationId)));

        Notification n = push("Door_Sensor Open", "default");
        assertEquals("Door_Sensor Open", shadowOf(n).getContentText().toString());
        // Sending the notification's intent starts an activity on the application; that intent is
        // then delivered to the running hub.
        n.contentIntent.send();
        Intent tap = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        hubController.newIntent(tap);
        waitFor(NotificationFragment.class);
        assertTrue(rows().toString(), rows().get(0).startsWith("Door_Sensor Open||"));

        Notification quiet = push("Door_Sensor Closed", "none");
        // A "none" sound turns off both the default sound and any custom sound.
        assertEquals(0, quiet.defaults & Notification.DEFAULT_SOUND);
        assertNull(quiet.sound);

        // Signed out and the app closed with Back, the tap opens a new hub: turned at the sign-in
        // screen, it still opens the history once signed in; turned after the user left the
        // history, it stays where the user went.
        settings();
        click(R.id.logout);
        waitFor(LoginFragment.class);
        hub.finish();
        hubController.pause().stop().destroy();
        // A new hub started by the tap intent after the old one was finished and destroyed;
        // recreate stands for turning the phone at the sign-in screen.
        hubController = Robolectric.buildActivity(AylaMainActivity.class, tap).setup();
        hub = hubController.recreate().get();
        waitFor(LoginFragment.class);
        type(R.id.user_name, email());
        type(R.id.password, "secret1");
        click(R.id.action_sign_in);
        waitFor(NotificationFragment.class);
        tapWheel(1);
        waitFor(MonitorFragment.class);
        // Turned after the user went back to Home, the hub stays on Home rather than reopening the
        // history.
        hub = hubController.recreate().get();
        idle();
        assertTrue(String.valueOf(screen()), screen() instanceof MonitorFragment);
    }

    /** A message pushed to the app, as the push service hands it over; the notification shown. */
    private Notification push(String message, String sound) {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast that the push service delivers, limited to this app's package.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", message).putExtra("sound", sound));
        // idle lets the receiver run and start the intent service, which is then built from the
        // recorded start and given one command.
        idle();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification carrying this message, so a second push must leave only its own
        // notification showing.
        waitUntil("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1
                && message.equals(String.valueOf(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText())));
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void ownerNotificationSettingsAfterSignIn() {
        home();
        // The account's "settings" datum is a JSON string: owner notification level, emergency
        // number, alarm sound and the owner contact's key.
        JsonObject settings = JsonParser.parseString(datum("settings")).getAsJsonObject();
        assertEquals(3, settings.get("ownerNtfy").getAsInt());
        assertEquals("911", settings.get("emerNum").getAsString());
        assertEquals("default", settings.get("alarmSound").getAsString());
        String owner = settings.get("ownerId").getAsString();
        // The owner's contact is stored as a datum under that key.
        JsonObject contact = JsonParser.parseString(datum(owner)).getAsJsonObject();
        assertEquals(email(), contact.get("mail").getAsString());

        for (String property : new String[] { ZONE, "1_out_0x0006_0x0000" }) {
            assertEquals(1, triggers(property).size());
            // Each of these two properties has one trigger, the owner's, named by the owner's key,
            // with e-mail, text and push apps.
            assertEquals(owner, triggers(property).get(0).get("property_nickname").getAsString());
            assertEquals(email(), apps(property, "email").get(0).get("email_address").getAsString());
            assertEquals(1, apps(property, "sms").size());
            assertEquals(1, apps(property, "push_android").size());
        }
        JsonArray notifications = Devices.device(cloud, DOOR).getAsJsonArray("notifications");
        // Two notifications on the door device, one of them with a push app.
        assertEquals(2, notifications.size());
        assertTrue(notifications.toString().contains("push_android"));

        // the phone number changed on the service; saving the profile brings the texts there
        cloud.array("users").get(0).getAsJsonObject().addProperty("phone", "4155550199");
        settings();
        click(R.id.update_profile);
        waitFor(EditProfileFragment.class);
        waitUntil("the profile", () -> email().equals(text(R.id.signin_email)));
        click(R.id.signin_create_account);
        waitFor(SettingsFragment.class);
        assertEquals(string(R.string.profile_change_success), latestToast());
        assertEquals("4155550199", apps(ZONE, "sms").get(0).get("phone_number").getAsString());
        // the texts of a lost and a restored connection stay, with the new number
        for (JsonElement n : Devices.device(cloud, DOOR).getAsJsonArray("notifications")) {
            assertTrue(n.toString(), n.toString().contains("\"phone_number\":\"4155550199\""));
        }
        assertEquals("4155550199", JsonParser.parseString(datum(owner)).getAsJsonObject().get("phone").getAsString());
        // The notification level is kept through the profile save.
        assertEquals(3, JsonParser.parseString(datum("settings")).getAsJsonObject().get("ownerNtfy").getAsInt());
    }

    /** The phone's address book: the data rows put in, answered by contact. */
    public static class AddressBook extends ContentProvider {
        /**
         * Columns every row and every answer carry, whatever projection is asked for.
         */
        private static final String[] COLUMNS = { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, "data1", "data2", "data3" };
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Each insert is added to the list, and the returned id is the new row count, starting
            // at 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(COLUMNS);
            for (ContentValues row : rows) {
                // Only the first selection argument is used, as the contact id; the uri,
                // projection, selection and order are not.
                if (args[0].equals(row.getAsString(COLUMNS[0]))) {
                    Object[] values = new Object[COLUMNS.length];
                    for (int i = 0; i < COLUMNS.length; i++) {
                        values[i] = row.get(COLUMNS[i]);
                    }
                    c.addRow(values);
                }
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void putContactRow(String mimetype, String data1, String data2, String data3) {
        ContentValues v = new ContentValues();
        // Every row belongs to contact 7, the id that the picked contact uri carries.
        v.put(ContactsContract.Data.CONTACT_ID, "7");
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        v.put("data1", data1);
        v.put("data2", data2);
        v.put("data3", data3);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @Test
    public void emergencyContactFromTheAddressBook() {
        // The provider is registered under the contacts authority before sign-in, so the app's
        // queries reach it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        putContactRow(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Bob Stone", "Bob", "Stone");
        putContactRow(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@example.com", "1", null);
        putContactRow(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "(415) 555-0100", "2", null);
        home();

        assertEquals(string(R.string.main_add_contact), shadowOf(hub).getOptionsMenu().findItem(R.id.main_action_add_contact).getTitle().toString());
        assertTrue(shadowOf(hub).clickMenuItem(R.id.main_action_add_contact));
        Intent pick = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with the uri of contact 7, matching the rows inserted above.
        shadowOf(hub).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        waitFor(MonitorContactFragment.class);
        assertEquals("Bob", text(R.id.choose_first_name));
        assertEquals("Stone", text(R.id.choose_last_name));

        click(R.id.action_choose_contact);
        // Two text apps on the door property: the owner's and the new contact's.
        waitUntil("the door's contact trigger", () -> apps(ZONE, "sms").size() == 2);
        // Both sensors' adds end before the test does, so neither reaches the next test's app.
        waitUntil("the toasts", () -> ShadowToast.showedToast(string(R.string.main_contact_added, "Bob Stone", "Door_Sensor"))
                && ShadowToast.showedToast(string(R.string.main_contact_added, "Bob Stone", "Motion_Sensor")));
        // The contact's trigger follows the owner's, and its nickname is the key of the contact's
        // datum.
        JsonObject trigger = triggers(ZONE).get(1);
        String id = trigger.get("property_nickname").getAsString();
        assertEquals("bob@example.com", JsonParser.parseString(datum(id)).getAsJsonObject().get("mail").getAsString());
        assertEquals(">=", trigger.get("compare_type").getAsString());
        assertEquals("bob@example.com", apps(ZONE, "email").get(1).get("email_address").getAsString());
        // Stored as digits only: "(415) 555-0100" becomes "4155550100".
        assertEquals("4155550100", apps(ZONE, "sms").get(1).get("phone_number").getAsString());
    }
}
