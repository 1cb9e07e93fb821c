/*
 * Robolectric tests that drive the app's hub activity against a fake cloud held in the test: most
 * tests make an account, may register the house of devices, sign in, and then walk the screens
 * through helpers inherited from AppTest, checking the cloud's records, toasts and views. State
 * shared across steps lives in the cloud object, the hub activity and its controller, and the node
 * list that AylaAPIDevice keeps statically. The cloud's arrays are read and written under a lock
 * on the cloud object, so these steps do not interleave with other threads that take the same
 * lock. Replies arrive on other threads, so the tests wait on conditions with waitUntil rather
 * than checking at once. Tests that change a system property restore or clear it in a finally
 * block, so later tests see the default value.
 */
package com.mitenia.nexturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitenia.cloud.Devices;
import com.mitenia.nexturn.activities.AddGuideActivity;
import com.mitenia.nexturn.activities.SetupGuideActivity;
import com.mitenia.nexturn.fragments.GroupsFragment;
import com.mitenia.nexturn.fragments.LoginFragment;
import com.mitenia.nexturn.fragments.MonitorFragment;
import com.mitenia.nexturn.fragments.SettingsDebugFragment;
import com.mitenia.nexturn.fragments.SettingsFragment;
import com.mitenia.nexturn.fragments.ShopInterstitialFragment;
import com.mitenia.nexturn.fragments.WebViewFragment;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaGroup;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings and the rest of the app's own work: the settings and debug
 * screens, the log mailed to support, the guides, the shop's in-app web view, the client thread's
 * polling, the scan and group sync at sign-in, and the crash handler.
 */
public class SettingsTest extends AppTest {

    /**
     * Credentials of the account most tests make.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret1";
    /**
     * The three serials are nodes of the registered house; the group test shows them landing in
     * the Plugs, Lights and Doors groups.
     */
    private static final String PLUG = "00158D0000000101";
    private static final String LIGHT = "00158D0000000102";
    private static final String DOOR = "00158D0000000103";
    /**
     * Property of the plug that the polling test sets to "1" in the cloud to turn the plug's tile
     * switch on.
     */
    private static final String ON_OFF = "1_in_0x0006_0x0000";

    /** A new account, with the house if asked, signed in; waits for the gateway's five nodes. */
    private void home(boolean house) {
        account(EMAIL, PASSWORD);
        if (house) {
            Devices.registerHouse(cloud, EMAIL);
        }
        signInFromStart(EMAIL, PASSWORD);
        // The five nodes exist only once the house is registered, so the wait is skipped
        // otherwise.
        if (house) {
            waitUntil("the nodes", () -> AylaAPIDevice.getNodes().size() == 5);
        }
    }

    /**
     * Opens Settings, then its debug screen, and returns only once SettingsDebugFragment is shown,
     * so later clicks find the debug buttons.
     */
    private void debugSettings() {
        settings();
        click(R.id.debug);
        waitFor(SettingsDebugFragment.class);
    }

    /**
     * Counts the user's data records whose key starts with prefix, such as "group-" for the app's
     * groups or "cont-" for contacts; a whole key, as with "group-kitchen2", checks whether that
     * one record is still there.
     */
    private int count(String prefix) {
        int n = 0;
        for (JsonElement d : userData()) {
            if (d.getAsJsonObject().get("key").getAsString().startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void gatewayNotificationsSwitchIsKept() {
        home(false);
        settings();
        // Off on a new account.
        assertFalse(((CheckBox) view(R.id.gateway_notifications)).isChecked());
        // The tap changes the box, then the wheel's item 1 leads away to the monitor screen;
        // Settings is built again on return, so the second check reads the kept value, not the old
        // box.
        click(R.id.gateway_notifications);
        tapWheel(1);
        waitFor(MonitorFragment.class);
        settings();
        assertTrue(((CheckBox) view(R.id.gateway_notifications)).isChecked());
    }

    /** A mail app on the phone, which takes a mail to send. */
    private void installMailApp() {
        // Registers an activity answering ACTION_SEND of message/rfc822 in the default category,
        // so the app's search for a mail app finds one; before this call a test sees the
        // no-mail-app path.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType throws its checked exception only for a malformed type; this type is fixed,
        // so a failure is turned into a test error.
        try {
            filter.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** The mail the app handed to the mail app, or null. */
    private Intent sentMail() {
        Intent mail = null;
        // Drains every intent the hub started and keeps the last ACTION_SEND one; the other
        // intents are consumed as well, so a later getNextStartedActivity will not return them.
        for (Intent i = shadowOf(hub).getNextStartedActivity(); i != null; i = shadowOf(hub).getNextStartedActivity()) {
            if (Intent.ACTION_SEND.equals(i.getAction())) {
                mail = i;
            }
        }
        return mail;
    }

    /** Mails the log from Settings (the mail app there): the text handed to the mail app. */
    private String mailedLog() {
        click(R.id.email_logs);
        // The positive button confirms the dialog the log button opens; with no mail app sentMail
        // gives null, so callers install one first.
        answer(DialogInterface.BUTTON_POSITIVE);
        return sentMail().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void mailsTheLogToSupport() {
        home(false);
        settings();

        // No mail app: the user is told so.
        click(R.id.email_logs);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.error_email_account_not_available), latestToast());
        assertNull(sentMail());

        // With the mail app present the same tap hands over the log text; the two lines checked
        // come from the app's start and from the move to the Settings tab.
        installMailApp();
        String log = mailedLog();
        assertTrue(log, log.contains("I, nexTurn, version:1.0_alpha1, onCreate"));
        assertTrue(log, log.contains("I, AylaMainActivity, nav: tab Settings"));
    }

    @Test
    public void debugResetsContactsAndTriggers() {
        account(EMAIL, PASSWORD);
        Devices.registerHouse(cloud, EMAIL);
        // A contact seeded straight into the user's data, so the reset has one to delete and
        // count("cont-") must fall from 1 to 0.
        addDatum("cont-0000beef", "{\"first_name\":\"Bo\",\"last_name\":\"Lee\",\"mail\":\"bo@example.com\",\"phone\":\"\",\"ver\":\"1\",\"id\":\"cont-0000beef\"}");
        // A trigger on a property of the door node, added to the cloud's copy of that property, so
        // the reset has a trigger to clear.
        JsonObject trigger = new JsonObject();
        trigger.addProperty("trigger_type", "compare_absolute");
        trigger.addProperty("compare_type", ">=");
        trigger.addProperty("value", "1");
        trigger.addProperty("active", true);
        trigger.addProperty("device_nickname", "alarm");
        trigger.addProperty("property_nickname", "alarm");
        trigger.add("trigger_apps", new JsonArray());
        JsonArray triggers = new JsonArray();
        triggers.add(trigger);
        property(DOOR, "1_in_0x0500_0x0002").add("triggers", triggers);

        signInFromStart(EMAIL, PASSWORD);
        waitUntil("the nodes", () -> AylaAPIDevice.getNodes().size() == 5);
        debugSettings();
        click(R.id.debug_clear_all);
        // The busy indicator is checked right after the click, then the wait ends when it hides,
        // which marks the reset as finished.
        assertTrue(hub.isBusyIndicatorVisible());
        waitUntil("the reset", () -> !hub.isBusyIndicatorVisible());
        assertEquals(0, count("cont-"));
        assertEquals(0, property(DOOR, "1_in_0x0500_0x0002").getAsJsonArray("triggers").size());
    }

    /** The records of a Zigbee kind in the cloud that are not deleted. */
    private Set<String> ids(String key) {
        // Collects, under the cloud's lock, each record's id, or its binding_name for records
        // without an id such as bindings; records whose action is "delete" stay in the array but
        // are left out.
        Set<String> ids = new HashSet<>();
        synchronized (cloud) {
            for (JsonElement r : cloud.array(key)) {
                JsonObject o = r.getAsJsonObject();
                if (!"delete".equals(o.get("action").getAsString())) {
                    ids.add(o.has("id") ? o.get("id").getAsString() : o.get("binding_name").getAsString());
                }
            }
        }
        return ids;
    }

    @Test
    public void debugRemovesBindingsZigbeeGroupsAndCloudGroups() {
        home(true);
        // A binding from the remote's node to the plug, and below it a Zigbee group holding the
        // light, both marked created with success, put straight into the cloud's arrays under its
        // lock.
        JsonObject binding = new JsonObject();
        binding.addProperty("binding_name", "remote-00158D0000000105");
        binding.addProperty("from_id", "00158D0000000105");
        binding.addProperty("from_name", "1_out_0x0006_0x0000");
        binding.addProperty("to_id", "00158D0000000101");
        binding.addProperty("is_group", false);
        binding.addProperty("gateway_dsn", "AC000W000340001");
        binding.addProperty("action", "create");
        binding.addProperty("status", "success");
        JsonObject group = new JsonObject();
        group.addProperty("id", cloud.nextId());
        group.addProperty("group_name", "lamps");
        group.addProperty("gateway_dsn", "AC000W000340001");
        JsonArray members = new JsonArray();
        members.add("00158D0000000102");
        group.add("node_dsns", members);
        JsonObject node = new JsonObject();
        node.addProperty("dsn", "00158D0000000102");
        node.addProperty("action", "create");
        node.addProperty("status", "success");
        JsonArray nodes = new JsonArray();
        nodes.add(node);
        group.add("nodes", nodes);
        group.addProperty("action", "create");
        group.addProperty("status", "success");
        synchronized (cloud) {
            cloud.array("zigbee_bindings").add(binding);
            cloud.array("zigbee_groups").add(group);
        }
        // The default groups and the dashboard, made at the first sign-in.
        waitUntil("the app's groups", () -> count("group-") == 6);
        debugSettings();

        // The ids before removal; they are checked later by intersection, so groups the app makes
        // again under new ids do not fail the test.
        Set<String> groups = ids("zigbee_groups");
        click(R.id.debug_remove_bindings);
        assertTrue(hub.isBusyIndicatorVisible());
        waitUntil("the bindings and groups removed", () -> !hub.isBusyIndicatorVisible());
        // Both the toast and the empty binding list are needed: the toast alone would pass even if
        // the cloud kept a binding.
        assertEquals("All Bindings/Groups Removed", latestToast());
        assertTrue(ids("zigbee_bindings").isEmpty());
        // The models may make the Zigbee groups of the app's groups again.
        groups.retainAll(ids("zigbee_groups"));
        assertTrue(groups.isEmpty());

        click(R.id.debug_remove_groups);
        waitUntil("the cloud groups removed", () -> !hub.isBusyIndicatorVisible());
        assertEquals("All Ayla Groups Removed", latestToast());
        // After this removal any record that still names a group must be the Dashboard, the one
        // group kept.
        for (JsonElement d : userData()) {
            String value = d.getAsJsonObject().get("value").getAsString();
            assertTrue(value, !value.contains("group_name") || value.contains("\"group_name\":\"Dashboard\""));
        }

        // Left at once, before the cloud's replies: the removals go on and end with their toasts.
        JsonObject again = binding.deepCopy();
        again.addProperty("binding_name", "remote-00158D0000000105-2");
        again.addProperty("action", "create");
        again.addProperty("status", "success");
        synchronized (cloud) {
            cloud.array("zigbee_bindings").add(again);
        }
        // performClick runs only the listener, and the back press follows straight away, so the
        // debug screen is gone while the removal is still in flight.
        view(R.id.debug_remove_bindings).performClick();
        hub.onBackPressed();
        // The wait needs both the toast and the hidden indicator, since the toast text is the same
        // as the earlier run's.
        waitUntil("the bindings and groups removed", () -> "All Bindings/Groups Removed".equals(latestToast()) && !hub.isBusyIndicatorVisible());
        assertTrue(ids("zigbee_bindings").isEmpty());

        // The back press returned to Settings, so the debug screen is opened again before the
        // second removal.
        click(R.id.debug);
        waitFor(SettingsDebugFragment.class);
        // One more room group, so the second removal, started the same way before leaving, has a
        // cloud group to delete; one group record is left afterwards.
        addDatum("group-cellar01", "{\"is_room\":true,\"group_name\":\"Cellar\",\"id\":\"group-cellar01\"}");
        view(R.id.debug_remove_groups).performClick();
        hub.onBackPressed();
        waitUntil("the cloud groups removed", () -> "All Ayla Groups Removed".equals(latestToast()) && !hub.isBusyIndicatorVisible());
        assertEquals(1, count("group-"));
    }

    @Test
    public void debugClearsTheCacheAndSetsLanSignIn() {
        home(false);
        debugSettings();
        click(R.id.debug_clear_cache);
        assertEquals(string(R.string.cache_cleared), latestToast());
        // A checkbox without a click listener: the tap checks it, its change listener acts.
        view(R.id.debug_lan_login_toggle).performClick();
        assertTrue(((CheckBox) view(R.id.debug_lan_login_toggle)).isChecked());

        // Leaving debug returns to Settings, whose log-out leads to the sign-in screen where the
        // LAN setting now applies.
        hub.onBackPressed();
        waitFor(SettingsFragment.class);
        click(R.id.logout);
        waitFor(LoginFragment.class);
        // Out of the service's reach, sign-in goes the local network's way, which this build has
        // not enabled.
        String service = System.getProperty("aaml.serviceUrl");
        System.setProperty("aaml.serviceUrl", "http://127.0.0.1:1/");
        try {
            type(R.id.user_name, EMAIL);
            type(R.id.password, PASSWORD);
            click(R.id.action_sign_in);
            assertEquals(string(R.string.error_lan_mode_not_enabled), latestToast());
        } finally {
            System.setProperty("aaml.serviceUrl", service);
        }
    }

    @Test
    public void setupGuideFromTheHomeScreen() {
        home(false);
        // Waited for rather than asserted, so the check holds whether the button shows at once or
        // after the home screen loads.
        waitUntil("the setup guide button", () -> view(R.id.view_setup_guide).getVisibility() == View.VISIBLE);
        click(R.id.view_setup_guide);
        // The hub only starts an intent; Robolectric does not launch the activity, so the guide is
        // built by hand from the intent it started.
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(SetupGuideActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SetupGuideActivity> guide = Robolectric.buildActivity(SetupGuideActivity.class, started).setup();
        ViewPager pager = guide.get().findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        View led = guide.get().findViewById(R.id.redled2);
        // The light's visibility is sampled once and the wait ends when it changes, which shows
        // its blinking runs.
        int shown = led.getVisibility();
        waitUntil("the gateway's light to blink", () -> led.getVisibility() != shown);

        // Tapping the second page's radio button turns the pager to index 1 once the looper runs.
        guide.get().findViewById(R.id.page2).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // Turned, the guide is made again on the page it showed.
        guide = guide.recreate();
        // Looked up again, since recreate builds a new activity and the old pager belongs to the
        // destroyed one.
        pager = guide.get().findViewById(R.id.pager);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((RadioButton) guide.get().findViewById(R.id.page2)).isChecked());
        // Taken down in order so its blinking does not outlive the test.
        guide.pause().stop().destroy();
    }

    /** Nothing in the app opens the add-device guide; it is started as the system would. */
    @Test
    public void addGuidePagesAndIsMadeAgain() {
        ActivityController<AddGuideActivity> guide = Robolectric.buildActivity(AddGuideActivity.class).setup();
        View led = guide.get().findViewById(R.id.smartplugled2);
        int shown = led.getVisibility();
        waitUntil("the plug's light to blink", () -> led.getVisibility() != shown);
        guide.get().findViewById(R.id.page2).performClick();
        idle();
        assertEquals(1, ((ViewPager) guide.get().findViewById(R.id.pager)).getCurrentItem());
        // Checked both before and after recreate, so the second page's content must be there again
        // in the new activity.
        assertNotNull(guide.get().findViewById(R.id.magnetwand));
        guide = guide.recreate();
        idle();
        assertEquals(1, ((ViewPager) guide.get().findViewById(R.id.pager)).getCurrentItem());
        assertNotNull(guide.get().findViewById(R.id.magnetwand));
        guide.pause().stop().destroy();
    }

    /** The page the engine gets from this machine. */
    private static String fetch(String url) throws IOException {
        // Fails unless the response code is 200 and returns the body decoded as UTF-8; the
        // connection is released in finally whatever happens.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void shopShowsTheStorePageInTheApp() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address; it is read back below
        // to build the store's URL.
        HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request under /store gets the same small page with a link to a video file; its
        // length is sent in the headers before the body.
        store.createContext("/store", exchange -> {
            byte[] page = "<html><title>Store</title><a href=\"/demo.mp4\">Demo</a></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        store.start();
        String site = "http://127.0.0.1:" + store.getAddress().getPort();
        // The shop is pointed at the local server through this property, cleared in finally.
        System.setProperty(ShopInterstitialFragment.SHOP_URL_SETTING, site + "/store");
        try {
            home(false);
            // Wheel item 6 leads to the shop's interstitial screen, whose button opens the web
            // view.
            tapWheel(6);
            waitFor(ShopInterstitialFragment.class);
            click(R.id.visit_nexturn_store);
            waitFor(WebViewFragment.class);
            WebView page = view(R.id.webview);
            ShadowWebView engine = shadowOf(page);
            assertEquals(site + "/store", engine.getLastLoadedUrl());
            // Until the page has loaded, the indicator shows and the web view is hidden.
            assertTrue(hub.isBusyIndicatorVisible());
            assertEquals(View.GONE, page.getVisibility());

            // The engine gets the page and tells the app it is loaded.
            assertTrue(fetch(site + "/store").contains("Demo"));
            engine.getWebViewClient().onPageStarted(page, site + "/store", null);
            engine.getWebViewClient().onPageFinished(page, site + "/store");
            assertEquals(View.VISIBLE, page.getVisibility());
            assertFalse(hub.isBusyIndicatorVisible());
            assertEquals(string(R.string.shop_title), text(R.id.status_text));

            // A video link goes to the phone's video player.
            assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(page, site + "/demo.mp4"));
            Intent video = shadowOf(hub).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, video.getAction());
            assertEquals("video/*", video.getType());
        } finally {
            System.clearProperty(ShopInterstitialFragment.SHOP_URL_SETTING);
            // stop(0) closes the server at once, without waiting for open exchanges.
            store.stop(0);
        }
    }

    /**
     * Stores a room group in the user's data under the key id, with its name and device serials;
     * used to seed groups before sign-in, two of one name among them.
     */
    private void group(String id, String name, String... dsns) {
        JsonObject g = new JsonObject();
        g.addProperty("group_name", name);
        JsonArray list = new JsonArray();
        for (String dsn : dsns) {
            list.add(dsn);
        }
        g.add("device_dsns", list);
        g.addProperty("id", id);
        g.addProperty("is_room", true);
        addDatum(id, g.toString());
    }

    /** The devices of the group of this name in the cloud, or null without such a group. */
    private String members(String name) {
        // Parses each record's value as JSON and returns the device list of the first group with
        // this name, as JSON text; a group without a list gives "[]", so null means no such group.
        for (JsonElement d : userData()) {
            JsonObject g = JsonParser.parseString(d.getAsJsonObject().get("value").getAsString()).getAsJsonObject();
            if (g.has("group_name") && name.equals(g.get("group_name").getAsString())) {
                return g.has("device_dsns") ? g.get("device_dsns").toString() : "[]";
            }
        }
        return null;
    }

    @Test
    public void signInScansTheDevicesAndSyncsTheGroups() {
        account(EMAIL, PASSWORD);
        Devices.registerHouse(cloud, EMAIL);
        // Two groups share the name Kitchen; the checks below show the app keeps the first,
        // holding the plug.
        group("group-kitchen1", "Kitchen", PLUG);
        group("group-kitchen2", "Kitchen", LIGHT);
        signInFromStart(EMAIL, PASSWORD);
        waitUntil("the devices", () -> text(R.id.device_count).equals(
                hub.getResources().getQuantityString(R.plurals.device_count, 5, 5)));
        // A second group of a name is deleted; the default groups are made, each with its devices.
        waitUntil("the groups", () -> count("group-") == 7 && count("group-kitchen2") == 0);
        assertEquals("[\"" + PLUG + "\"]", members("Kitchen"));
        assertEquals("[\"" + PLUG + "\"]", members("Plugs"));
        assertEquals("[\"" + LIGHT + "\"]", members("Lights"));
        assertEquals("[\"" + DOOR + "\"]", members("Doors"));
        assertEquals("[\"00158D0000000104\"]", members("Motion Sensors"));
        assertEquals("[\"00158D0000000105\"]", members("Remotes"));

        tapWheel(3);
        waitFor(GroupsFragment.class);
        // The groups screen lists six names, the five device groups and Kitchen; the Dashboard
        // record counted in the seven is not among them.
        ListView list = view(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AylaGroup) list.getAdapter().getItem(i)).getName());
        }
        // Sorted, so the test does not depend on the adapter's order.
        Collections.sort(names);
        assertEquals(Arrays.asList("Doors", "Kitchen", "Lights", "Motion Sensors", "Plugs", "Remotes"), names);
    }

    @Test
    public void homeScreenShowsAChangeAtTheNextPoll() throws Exception {
        account(EMAIL, PASSWORD);
        Devices.registerHouse(cloud, EMAIL);
        // The plug in this group is what makes its tile appear on the home screen's grid.
        group("group-dashbord", "Dashboard", PLUG);
        signInFromStart(EMAIL, PASSWORD);
        // Waits for both the tile and a completed scan, so the starting state is settled before
        // the cloud changes.
        waitUntil("the plug's tile", () -> ((GridView) view(R.id.gridview)).getChildCount() > 0
                && AylaAPIDevice.getScanRegisteredDevicesState() == AylaAPIDevice.ScanDevicesState.Completed);
        assertFalse(tileSwitch("Smart_Plug"));

        // The user leaves the app: the polls stop and the client thread takes no commands.
        hubController.pause().stop();
        // The cloud changes while the app is stopped.
        Devices.setPropertyValue(cloud, PLUG, ON_OFF, "1");
        // Two seconds of the looper's clock, with real time for the client thread and the network.
        for (int i = 0; i < 20; i++) {
            idleFor(100);
            Thread.sleep(10);
        }
        // Still off, so nothing brought the change while the app was stopped.
        assertFalse(tileSwitch("Smart_Plug"));

        // Back in the app, the next poll brings the plug's state to its tile.
        hubController.restart().resume();
        waitUntil("the plug's tile on", () -> tileSwitch("Smart_Plug"));
    }

    /** A crash in a thread of the app: logged for support, then passed on as before. */
    @Test
    public void crashIsLoggedAndPassedOn() throws Exception {
        home(false);
        // Thrown on a plain thread so it reaches the uncaught-exception handler; join returns only
        // after the thread and its handler have run.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom in the app");
        }, "AppWorker");
        worker.start();
        worker.join();
        // On to the runtime, which on a phone ends the process.
        assertEquals("boom in the app", CRASHES.get(0).getMessage());

        // The mail path then serves to read the log, which must hold the crash's line.
        installMailApp();
        settings();
        String log = mailedLog();
        assertTrue(log, log.contains("T, Analytics, java.lang.IllegalStateException: boom in the app"));
        // A debug build keeps the verbose lines.
        assertTrue(log, log.contains("V, AylaClientThread, bkg: onStart"));
    }
}
