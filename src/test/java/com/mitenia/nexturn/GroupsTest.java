/*
 * Drives the app through Robolectric, with the test's cloud behind it, to check the screens for
 * groups and rooms: listing and opening them, creating one, adding and removing members, switching
 * a group through its Zigbee group on the gateway, deleting one, and filtering All devices with
 * the group strip. Each test begins with home(), which signs in and waits until the nodes are in
 * their groups. The view helpers scroll to each position before reading it, so rows off screen are
 * reached too. The datum and Zigbee helpers read the cloud's stored records back, so the
 * assertions check what was saved, not only what is drawn.
 */
package com.mitenia.nexturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitenia.cloud.Devices;
import com.mitenia.nexturn.fragments.AddDeviceToGroupFragment;
import com.mitenia.nexturn.fragments.AddDeviceToRoomFragment;
import com.mitenia.nexturn.fragments.AllDevicesFragment;
import com.mitenia.nexturn.fragments.CreateNewGroupFragment;
import com.mitenia.nexturn.fragments.GroupInfoFragment;
import com.mitenia.nexturn.fragments.GroupsFragment;
import com.mitenia.nexturn.models.AlarmsModel;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaAPIGroupZigbee;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Groups and rooms. */
public class GroupsTest extends AppTest {

    private static final String EMAIL = "ann@example.com";
    /**
     * Device serial numbers of the registered house's plug, light and door sensor; sorted as
     * strings they come in the order PLUG, LIGHT, DOOR, which the members lists rely on.
     */
    private static final String PLUG = "00158D0000000101";
    private static final String LIGHT = "00158D0000000102";
    private static final String DOOR = "00158D0000000103";
    /**
     * The on/off property whose stored value, "1" or "0", the switch test reads on each node.
     */
    private static final String ON_OFF = "1_in_0x0006_0x0000";

    /**
     * Signed in with the house registered. With members given, the user made the room "Upstairs"
     * with them at an earlier sign-in.
     */
    private void home(String... upstairs) {
        account(EMAIL, "secret1");
        Devices.registerHouse(cloud, EMAIL);
        // With no members given, no room is stored, so the list holds only the app's own groups;
        // createGroupAndRoom relies on this to make "Upstairs" itself.
        if (upstairs.length > 0) {
            JsonObject group = new JsonObject();
            group.addProperty("is_room", true);
            group.addProperty("group_name", "Upstairs");
            JsonArray dsns = new JsonArray();
            for (String dsn : upstairs) {
                dsns.add(dsn);
            }
            group.add("device_dsns", dsns);
            // The id equals the datum key, which starts with "group-" so datum() finds it; the
            // gateway's Zigbee group for the room is named by this id.
            group.addProperty("id", "group-upstairs");
            addDatum("group-upstairs", group.toString());
        }
        // The room is stored before sign-in, so the app reads it as something the user made
        // earlier.
        signInFromStart(EMAIL, "secret1");
        // Waiting for both the 5 nodes and the single member of Plugs means later assertions on
        // lists and counts see the nodes already sorted into groups, not an earlier state.
        waitUntil("the nodes in their groups", () -> AylaAPIDevice.getNodes().size() == 5
                && AylaAPIGroup.getGroupWithName("Plugs") != null && AylaAPIGroup.getGroupWithName("Plugs").getCount() == 1);
    }

    /** The row or cell shown for an item of a list, a grid or the group strip. */
    private View child(AdapterView<?> list, int position) {
        // Scrolling makes the row get a view; getChildAt counts only rows on screen, hence the
        // offset, e.g. position 8 with first visible 5 is child 3.
        list.setSelection(position);
        idle();
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        if (v == null) {
            fail("no row " + position + " of " + list.getCount());
        }
        return v;
    }

    /** The position of the row or cell showing this text in the view with this id. */
    private int find(AdapterView<?> list, int textId, String text) {
        // Goes over the adapter's count, not the children on screen, and child() scrolls to each,
        // so a match below the fold is found; the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((TextView) child(list, i).findViewById(textId)).getText().toString())) {
                return i;
            }
        }
        // fail throws, so the return is never reached and exists only because the method must
        // return a value.
        fail("no " + text + " in " + texts(list, textId));
        return -1;
    }

    private List<String> texts(AdapterView<?> list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are read in adapter order, one scroll per position, so the list matches what a
            // user sees from top to bottom.
            out.add(((TextView) child(list, i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    private void tap(AdapterView<?> list, int position) {
        // Goes through the view's item-click listener with the row's own view and id, as a real
        // tap would, then idles so the result runs before the caller looks.
        list.performItemClick(child(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The groups screen, from the wheel. */
    private ListView groups() {
        // Entry 3 of the wheel opens the groups list, which the wait confirms before the list is
        // looked up.
        tapWheel(3);
        waitFor(GroupsFragment.class);
        return view(R.id.list);
    }

    /** A group's record in the cloud, or null. */
    private JsonObject datum(String name) {
        for (JsonElement e : userData()) {
            // Only keys starting with "group-" hold group records; other data of the account is
            // skipped.
            if (!e.getAsJsonObject().get("key").getAsString().startsWith("group-")) {
                continue;
            }
            // The record is stored as a JSON string inside the datum's value, so it is parsed a
            // second time.
            JsonObject group = JsonParser.parseString(e.getAsJsonObject().get("value").getAsString()).getAsJsonObject();
            if (group.get("group_name").getAsString().equals(name)) {
                return group;
            }
        }
        // Null when no group has this name; deleteGroup asserts this after the delete.
        return null;
    }

    private List<String> members(String name) {
        List<String> out = new ArrayList<>();
        JsonObject group = datum(name);
        if (group != null && group.has("device_dsns")) {
            for (JsonElement e : group.getAsJsonArray("device_dsns")) {
                out.add(e.getAsString());
            }
            // Sorted so tests can compare with a fixed list whatever order the app saved; no
            // record or no device_dsns gives an empty list, which the removal test waits for.
            out.sort(null);
        }
        return out;
    }

    @Test
    public void browseGroupsAndRooms() {
        home(PLUG, LIGHT);
        ListView list = groups();
        // The user's room comes first, then the app's own groups in alphabetical order.
        assertEquals(Arrays.asList("Upstairs", "Doors", "Lights", "Motion Sensors", "Plugs", "Remotes"), texts(list, R.id.menu_item));
        assertEquals("2 devices", ((TextView) child(list, 0).findViewById(R.id.count)).getText().toString());
        // The number of listeners before any group is opened, the baseline for the check after
        // leaving.
        int listeners = AlarmsModel.getInstance(hub).getListeners().size();

        tap(list, find(list, R.id.menu_item, "Plugs"));
        waitFor(GroupInfoFragment.class);
        assertEquals("Plugs", hub.getTitle().toString());
        GridView grid = view(R.id.gridview);
        find(grid, R.id.device_title, "Smart_Plug");

        // A group left, and opened and left again, leaves nothing listening to the models.
        hub.onBackPressed();
        waitFor(GroupsFragment.class);
        tap(view(R.id.list), find(view(R.id.list), R.id.menu_item, "Plugs"));
        waitFor(GroupInfoFragment.class);
        hub.onBackPressed();
        waitFor(GroupsFragment.class);
        assertEquals(listeners, AlarmsModel.getInstance(hub).getListeners().size());
    }

    @Test
    public void createGroupAndRoom() {
        home();
        // This wheel entry leads to a screen with the new group button, as the click below
        // requires.
        tapWheel(7);
        click(R.id.new_group);
        waitFor(CreateNewGroupFragment.class);
        // Saving with the name empty must give the no-name message and stay on the screen.
        click(R.id.action_save);
        assertEquals(string(R.string.group_no_name), latestToast());
        type(R.id.name_device, "Plugs");
        click(R.id.action_save);
        // "Plugs" is one of the app's own groups, so the name is refused as a duplicate.
        assertEquals(string(R.string.group_duplicate), latestToast());

        type(R.id.name_device, "Upstairs");
        // The glyph marks the new group as a room, which the stored is_room flag confirms below.
        click(R.id.room_glyph);
        click(R.id.action_save);
        waitUntil("the screen to close", () -> !(screen() instanceof CreateNewGroupFragment));
        assertTrue(datum("Upstairs").get("is_room").getAsBoolean());
        // The new room has no members yet and is listed first, before the app's groups.
        assertEquals("No devices", ((TextView) child(groups(), 0).findViewById(R.id.count)).getText().toString());
        assertEquals("Upstairs", ((TextView) child(view(R.id.list), 0).findViewById(R.id.menu_item)).getText().toString());
    }

    @Test
    public void removeDevicesFromGroup() {
        home(PLUG, LIGHT);
        ListView list = groups();
        tap(list, find(list, R.id.menu_item, "Upstairs"));
        waitFor(GroupInfoFragment.class);
        assertEquals("Upstairs", hub.getTitle().toString());
        GridView grid = view(R.id.gridview);

        child(grid, find(grid, R.id.device_title, "Smart_Plug")).findViewById(R.id.remove_item).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) latestDialog();
        // The click and 200 ms of the app's loop run while this thread holds the cloud's lock, so
        // cloud work taking the same lock waits until the screen has drawn.
        synchronized (cloud) {
            // The service answers after the screen has drawn.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(200);
        }
        // With the plug gone only the light is left in the stored room.
        waitUntil("the plug to leave the room", () -> members("Upstairs").equals(Arrays.asList(LIGHT)));
        waitUntil("the busy indicator to go", () -> !hub.isBusyIndicatorVisible());
        assertFalse(texts(grid, R.id.device_title).contains("Smart_Plug"));

        // The second removal goes through the cell's context menu; no confirmation is answered,
        // and the room must still end up empty.
        contextMenu(child(grid, find(grid, R.id.device_title, "ZHA-DimmableLight")), R.id.device_remove);
        waitUntil("the light to leave the room", () -> members("Upstairs").isEmpty());
        waitUntil("the busy indicator to go", () -> !hub.isBusyIndicatorVisible());
        assertFalse(texts(grid, R.id.device_title).contains("ZHA-DimmableLight"));
    }

    @Test
    public void addDevicesToGroup() {
        home(PLUG);
        ListView list = groups();
        // The room's context menu opens the screen that adds devices to it.
        contextMenu(child(list, find(list, R.id.menu_item, "Upstairs")), R.id.group_add);
        waitFor(AddDeviceToGroupFragment.class);
        ListView nodes = view(R.id.list);
        // Tapping a node's container marks it picked; two are picked here before Add.
        child(nodes, find(nodes, R.id.node_name, "ZHA-DimmableLight")).findViewById(R.id.node_item_container).performClick();
        child(nodes, find(nodes, R.id.node_name, "Door_Sensor")).findViewById(R.id.node_item_container).performClick();
        click(R.id.action_add);
        waitFor(GroupsFragment.class);
        // The sorted members are the plug already there plus the light and the door, in serial
        // order.
        waitUntil("the light and the door in the room", () -> members("Upstairs").equals(Arrays.asList(PLUG, LIGHT, DOOR)));
        // Looked up again, since the groups screen now shown may hold a new list view.
        list = view(R.id.list);
        assertEquals("3 devices", ((TextView) child(list, find(list, R.id.menu_item, "Upstairs")).findViewById(R.id.count)).getText().toString());
        waitUntil("the busy indicator to go", () -> !hub.isBusyIndicatorVisible());
    }

    @Test
    public void addDeviceToRoomsFromTheDevice() {
        home(LIGHT);
        tapWheel(2);
        waitFor(AllDevicesFragment.class);
        GridView grid = view(R.id.gridview);
        // From All devices, the plug's own context menu leads to picking its rooms and groups.
        contextMenu(child(grid, find(grid, R.id.device_title, "Smart_Plug")), R.id.device_room);
        waitFor(AddDeviceToRoomFragment.class);
        assertEquals("Smart_Plug", text(R.id.name));
        ListView list = view(R.id.list);
        List<String> offered = texts(list, R.id.menu_item);
        // Sorted so the check does not depend on the screen's order; Plugs, which already holds
        // the plug, is not offered.
        offered.sort(null);
        assertEquals(Arrays.asList("Doors", "Lights", "Motion Sensors", "Remotes", "Upstairs"), offered);
        // Add stays disabled until at least one group is picked.
        assertFalse(view(R.id.action_add).isEnabled());

        child(list, find(list, R.id.menu_item, "Upstairs")).findViewById(R.id.group_item_container).performClick();
        child(list, find(list, R.id.menu_item, "Lights")).findViewById(R.id.group_item_container).performClick();
        click(R.id.action_add);
        waitFor(AllDevicesFragment.class);
        // The plug joins Upstairs, which held the light, and Lights, which also holds the light.
        assertEquals(Arrays.asList(PLUG, LIGHT), members("Upstairs"));
        assertEquals(Arrays.asList(PLUG, LIGHT), members("Lights"));
        assertFalse(hub.isBusyIndicatorVisible());

        // Back at once after Add: the adds still land, and the busy indicator goes.
        grid = view(R.id.gridview);
        contextMenu(child(grid, find(grid, R.id.device_title, "Smart_Plug")), R.id.device_room);
        waitFor(AddDeviceToRoomFragment.class);
        list = view(R.id.list);
        child(list, find(list, R.id.menu_item, "Doors")).findViewById(R.id.group_item_container).performClick();
        // Back is pressed right after Add with nothing run between, the case the comment above
        // describes.
        view(R.id.action_add).performClick();
        hub.onBackPressed();
        waitUntil("the plug in Doors", () -> members("Doors").contains(PLUG));
        waitUntil("the busy indicator to go", () -> !hub.isBusyIndicatorVisible());
        // No crash may be recorded from the answers that arrive after the screen has gone.
        assertTrue(CRASHES.isEmpty());
        assertTrue(screen() instanceof AllDevicesFragment);
    }

    /**
     * Waits for the gateway's work, which takes seconds of the app's clock (the app polls for the
     * gateway's answers every 2 s), behind the client thread's queue.
     */
    private void waitLong(String what, BooleanSupplier cond) {
        // A longer limit and step than the plain wait, since each gateway answer comes only with
        // the app's poll.
        waitUntil(what, 60000, 1000, cond);
    }

    private List<JsonObject> zigbeeGroups() {
        List<JsonObject> out = new ArrayList<>();
        // The cloud's array is read under the cloud's lock so it is not walked while the cloud
        // changes it.
        synchronized (cloud) {
            for (JsonElement e : cloud.array("zigbee_groups")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The members of the gateway's Zigbee group of this name, once the gateway has them. */
    private List<String> zigbeeGroupMembers(String name) {
        List<String> out = new ArrayList<>();
        for (JsonObject group : zigbeeGroups()) {
            // Only groups the gateway has marked success count, so a pending update yields an
            // empty list; members of each matching group are merged.
            if (group.get("group_name").getAsString().equals(name) && group.get("status").getAsString().equals("success")) {
                for (JsonElement e : group.getAsJsonArray("node_dsns")) {
                    out.add(e.getAsString());
                }
            }
        }
        out.sort(null);
        return out;
    }

    /** The cell of the grid shown with this title. */
    private View cell(String title) {
        GridView grid = view(R.id.gridview);
        return child(grid, find(grid, R.id.device_title, title));
    }

    @Test
    public void switchGroupOnAndOff() {
        home(PLUG);
        // The app has made a Zigbee group on the gateway for each group (5 of its own, the
        // dashboard, Upstairs).
        waitLong("the gateway's groups", () -> AylaAPIGroupZigbee.getZigbeeGroups().size() == 7
                && AylaAPIGroupZigbee.getZigbeeGroups().stream().allMatch(g -> "update".equals(g.action) && "success".equals(g.status)));
        ListView list = groups();
        tap(list, find(list, R.id.menu_item, "Upstairs"));
        waitFor(GroupInfoFragment.class);
        GridView grid = view(R.id.gridview);
        // The grid's cell with an empty title is the add cell, which opens the add screen, as the
        // next wait shows.
        tap(grid, find(grid, R.id.device_title, ""));
        waitFor(AddDeviceToGroupFragment.class);
        ListView nodes = view(R.id.list);
        child(nodes, find(nodes, R.id.node_name, "ZHA-DimmableLight")).findViewById(R.id.node_item_container).performClick();
        click(R.id.action_add);
        waitFor(GroupInfoFragment.class);
        waitUntil("the light in the room", () -> members("Upstairs").equals(Arrays.asList(PLUG, LIGHT)));
        // The gateway's group for the room is named by its datum id, not its display name.
        waitLong("the light in the room's Zigbee group", () -> zigbeeGroupMembers("group-upstairs").equals(Arrays.asList(PLUG, LIGHT)));

        // The cell titled with the group switch string holds the switch for the whole group.
        cell(string(R.string.group_on_off)).findViewById(R.id.device_switch).performClick();
        waitUntil("the group switched", () -> string(R.string.group_toggle_success).equals(latestToast()));
        // Switching the group turns on every member: both the plug and the light read "1".
        assertEquals("1", propertyValue(PLUG, ON_OFF));
        assertEquals("1", propertyValue(LIGHT, ON_OFF));

        cell("ZHA-DimmableLight").findViewById(R.id.remove_item).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitLong("the light out of the room's Zigbee group", () -> zigbeeGroupMembers("group-upstairs").equals(Arrays.asList(PLUG)));
        // The switch shows the group on once the app has polled the plug.
        waitUntil("the group shown on", () -> ((Checkable) cell(string(R.string.group_on_off)).findViewById(R.id.device_switch)).isChecked());
        // Clearing the toasts means the next wait needs a new success message, not the one from
        // the first switch.
        ShadowToast.reset();
        cell(string(R.string.group_on_off)).findViewById(R.id.device_switch).performClick();
        waitUntil("the group switched", () -> string(R.string.group_toggle_success).equals(latestToast()));
        // Only the plug is switched off; the light, out of the Zigbee group by now, keeps "1".
        assertEquals("0", propertyValue(PLUG, ON_OFF));
        assertEquals("1", propertyValue(LIGHT, ON_OFF));
    }

    @Test
    public void deleteGroup() {
        home(PLUG);
        // Waits until the gateway holds the room's group, so its deletion can be checked at the
        // end.
        waitLong("the room's Zigbee group", () -> !zigbeeGroupMembers("group-upstairs").isEmpty());
        ListView list = groups();
        contextMenu(child(list, find(list, R.id.menu_item, "Upstairs")), R.id.group_remove);
        // The same list view is polled until the room's row has gone.
        waitUntil("the room gone from the list", () -> !texts(list, R.id.menu_item).contains("Upstairs"));
        assertFalse(hub.isBusyIndicatorVisible());
        // The stored record is removed along with the row.
        assertNull(datum("Upstairs"));
        waitLong("the room's Zigbee group deleted", () -> zigbeeGroups().stream().noneMatch(g -> g.get("group_name").getAsString().equals("group-upstairs")));
    }

    /**
     * The text size of a strip entry's name, which is how the strip marks the group shown.
     */
    private float nameSize(AdapterView<?> strip, int position) {
        return ((TextView) child(strip, position).findViewById(R.id.name)).getTextSize();
    }

    /** Real fonts, so the strip's names are as wide as on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void allDevicesByGroup() {
        home(PLUG, LIGHT);
        tapWheel(2);
        waitFor(AllDevicesFragment.class);
        AdapterView<?> strip = view(R.id.scene_list);
        GridView grid = view(R.id.gridview);
        // The user's room comes before All, then the app's own groups.
        assertEquals(Arrays.asList("Upstairs", "All", "Doors", "Lights", "Motion Sensors", "Plugs", "Remotes"), texts(strip, R.id.name));
        // The group shown is marked: its name is larger.
        assertTrue(nameSize(strip, 1) > nameSize(strip, 0));
        List<String> shown = texts(grid, R.id.device_title);
        shown.sort(null);
        assertEquals(Arrays.asList("Door_Sensor", "Motion_Sensor", "Smart_Plug", "Wireless_Switch", "ZHA-DimmableLight"), shown);

        tap(strip, find(strip, R.id.name, "Upstairs"));
        shown = texts(grid, R.id.device_title);
        shown.sort(null);
        assertEquals(Arrays.asList("Smart_Plug", "ZHA-DimmableLight"), shown);
        tap(strip, find(strip, R.id.name, "Doors"));
        assertEquals(Arrays.asList("Door_Sensor"), texts(grid, R.id.device_title));
        tap(strip, find(strip, R.id.name, "All"));
        // Back on All, the grid shows all five devices again.
        assertEquals(5, grid.getCount());

        // The last entry (Remotes), off screen until a swipe, stays in view once picked, marked.
        assertTrue(child(strip, 6).getLeft() >= strip.getWidth());
        long t = SystemClock.uptimeMillis();
        float y = strip.getHeight() / 2f;
        // A swipe from the right edge to the left edge over 150 ms scrolls the strip to its end.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, strip.getWidth() - 1, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, strip.getWidth() / 2f, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 0, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 0, y, 0));
        tap(strip, 6);
        idleFor(100);
        // After the tap the entry is still within the strip's width, and it is now the marked one,
        // larger than All.
        assertTrue(child(strip, 6).getLeft() < strip.getWidth());
        assertTrue(nameSize(strip, 6) > nameSize(strip, 1));
    }
}
