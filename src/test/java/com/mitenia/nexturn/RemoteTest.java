package com.mitenia.nexturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitenia.cloud.Devices;
import com.mitenia.nexturn.fragments.DeviceInfoFragment;
import com.mitenia.nexturn.fragments.PairRemoteFragment;
import com.mitenia.nexturn.fragments.RemoteEditFragment;
import com.mitenia.nexturn.fragments.RemoteInfoFragment;

import org.junit.Test;

/**
 * The wireless remote, in the stand-in house registered to the user. The remote's
 * group and binding made as it is added through the app: OnboardingTest.
 */
public class RemoteTest extends AppTest {

    private static final String EMAIL = "ann@example.com";
    private static final String GATEWAY = "AC000W000340001";
    private static final String PLUG = "00158D0000000101";
    private static final String LIGHT = "00158D0000000102";
    private static final String REMOTE = "00158D0000000105";
    /**
     * remoteGroupMembers() finds the remote's group by this name and nothing else, so the name
     * ties the remote to its pairings.
     */
    private static final String REMOTE_GROUP = "remoteGroup-" + REMOTE;
    /**
     * The remote's output property: the binding starts from it, and pairsAndUnpairsAPlug sets it
     * to see the plug's input follow.
     */
    private static final String REMOTE_OUT = "1_out_0x0006_0x0000";

    /**
     * Signs in to the house with these devices on the dashboard. With paired null the remote
     * still waits to join; else it is registered with the group and binding its registration
     * through the app made (see OnboardingTest), the group holding the paired devices.
     */
    private void home(String[] paired, String... dashboard) {
        account(EMAIL, "secret1");
        Devices.registerHouse(cloud, EMAIL);
        // The dashboard datum lists the DSNs whose tiles the dashboard shows; the final wait in
        // this method counts on exactly that many tiles.
        JsonObject dash = new JsonObject();
        dash.addProperty("group_name", "Dashboard");
        dash.add("device_dsns", array(dashboard));
        dash.addProperty("id", "group-dashbord");
        dash.addProperty("version", "0.1");
        addDatum("group-dashbord", dash.toString());
        // A null paired takes the remote's owner away in the cloud, so it is not registered to the
        // user; an empty array instead still makes an empty group and binding, which
        // pairsAndUnpairsAPlug needs.
        if (paired == null) {
            Devices.device(cloud, REMOTE).remove("owner");
        } else {
            JsonObject group = new JsonObject();
            // The binding below names this group by id as the text "900", so the two values must
            // change together.
            group.addProperty("id", 900);
            group.addProperty("gateway_dsn", GATEWAY);
            group.addProperty("group_name", REMOTE_GROUP);
            group.add("node_dsns", array(paired));
            JsonArray nodes = new JsonArray();
            // Each paired node is marked as an update that succeeded, like the group itself.
            for (String dsn : paired) {
                JsonObject node = new JsonObject();
                node.addProperty("dsn", dsn);
                node.addProperty("action", "update");
                node.addProperty("status", "success");
                nodes.add(node);
            }
            group.add("nodes", nodes);
            group.addProperty("action", "update");
            group.addProperty("status", "success");
            cloud.array("zigbee_groups").add(group);
            JsonObject binding = new JsonObject();
            binding.addProperty("binding_name", "remote-" + REMOTE);
            binding.addProperty("gateway_dsn", GATEWAY);
            binding.addProperty("from_id", REMOTE);
            binding.addProperty("from_name", REMOTE_OUT);
            binding.addProperty("to_id", "900");
            binding.addProperty("to_name", REMOTE_GROUP);
            binding.addProperty("is_group", true);
            binding.addProperty("action", "create");
            binding.addProperty("status", "success");
            cloud.array("zigbee_bindings").add(binding);
        }
        signInFromStart(EMAIL, "secret1");
        // For example home(new String[0], PLUG, REMOTE) returns once the grid holds two tiles; the
        // tests tap tiles only after this.
        waitUntil("the tiles", () -> ((GridView) view(R.id.gridview)).getChildCount() == dashboard.length);
    }

    private static JsonArray array(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    /**
     * Returns the first object in the named cloud array whose key member's text equals name, or
     * null when none does, holding the cloud's lock so the scan can't interleave with other code
     * that locks the cloud.
     */
    private JsonObject record(String array, String key, String name) {
        synchronized (cloud) {
            for (JsonElement e : cloud.array(array)) {
                if (name.equals(e.getAsJsonObject().get(key).getAsString())) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * The group's node_dsns as compact JSON text, e.g. ["00158D0000000101"] for the plug alone or
     * [] once it is unpaired; the tests compare this text exactly, so order counts, and the nested
     * lock is the same reentrant one record() takes.
     */
    private String remoteGroupMembers() {
        synchronized (cloud) {
            return record("zigbee_groups", "group_name", REMOTE_GROUP).get("node_dsns").toString();
        }
    }

    /** The plug paired with the remote from its info screen (the remote's button then switches it), and unpaired. */
    @Test
    public void pairsAndUnpairsAPlug() {
        // The empty pairing list still gives the remote its group and binding, so pairing only has
        // to add the plug to that group.
        home(new String[0], PLUG, REMOTE);
        tapTile("Smart_Plug");
        waitFor(DeviceInfoFragment.class);
        // The button's enabled state is the test's sign that the remote's pairings have loaded, so
        // it waits on that before asserting the label.
        waitUntil("the remote's pairings", () -> view(R.id.action_pair_remote).isEnabled());
        assertEquals(string(R.string.action_pair_remote), text(R.id.action_pair_remote));
        click(R.id.action_pair_remote);
        waitFor(PairRemoteFragment.class);
        assertEquals(string(R.string.remote_pairing_instructions), text(R.id.label2));
        click(R.id.action_pair_remote);
        assertEquals(string(R.string.pairing_please_wait), text(R.id.action_pair_remote));
        waitUntil("the pairing", () -> text(R.id.action_pair_remote).startsWith("Paired"));
        assertEquals("[\"" + PLUG + "\"]", remoteGroupMembers());
        // Switching the remote's output to 1 in the cloud must reach the plug's matching input
        // through the binding and the group; this checks the pairing in the cloud, not just the
        // label.
        Devices.setPropertyValue(cloud, REMOTE, REMOTE_OUT, "1");
        assertEquals("1", propertyValue(PLUG, "1_in_0x0006_0x0000"));

        // The same button, now reading Paired, goes back to the plug's info screen, where it has
        // turned into the unpair action.
        click(R.id.action_pair_remote);
        waitFor(DeviceInfoFragment.class);
        assertEquals(string(R.string.action_unpair_remote), text(R.id.action_pair_remote));
        click(R.id.action_pair_remote);
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals(string(R.string.unpair_remote_alert),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog unpairs; the toast marks the end, after which the button offers
        // pairing again and the group still exists but is empty.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the unpairing", () -> string(R.string.unpair_remote_success).equals(latestToast()));
        assertEquals(string(R.string.action_pair_remote), text(R.id.action_pair_remote));
        assertEquals("[]", remoteGroupMembers());
    }

    /** With a remote that has no group yet, pairing the plug makes the remote's group, holding the plug. */
    @Test
    public void pairingMakesTheRemotesGroup() {
        // Sets up without home(), so no group or binding exists for the remote and the group
        // asserted at the end can only come from the pairing.
        account(EMAIL, "secret1");
        Devices.registerHouse(cloud, EMAIL);
        signInFromStart(EMAIL, "secret1");
        tapWheel(2);
        waitUntil("the plug's tile", () -> tile("Smart_Plug") != null);
        tapTile("Smart_Plug");
        waitFor(DeviceInfoFragment.class);
        waitUntil("the remote's pairings", () -> view(R.id.action_pair_remote).isEnabled());
        click(R.id.action_pair_remote);
        waitFor(PairRemoteFragment.class);
        click(R.id.action_pair_remote);
        waitUntil("the pairing", () -> text(R.id.action_pair_remote).startsWith("Paired"));
        assertEquals("[\"" + PLUG + "\"]", remoteGroupMembers());
    }

    /** The remote's screen counts its pairings; one is unpaired from the edit screen. */
    @Test
    public void unpairsFromTheRemotesScreen() {
        // The remote's group starts with both the plug and the light, so its screen counts two.
        home(new String[] { PLUG, LIGHT }, REMOTE);
        tapTile("Wireless_Switch");
        waitFor(RemoteInfoFragment.class);
        waitUntil("the pairings", () -> view(R.id.action_edit_pairings).isEnabled());
        assertEquals("Paired with 2 devices.", text(R.id.remote_info_label));
        click(R.id.action_edit_pairings);
        waitFor(RemoteEditFragment.class);
        ListView list = view(R.id.list);
        waitUntil("the paired devices", () -> list.getChildCount() == 2);
        // Taps only the plug's row, found by its name rather than its position, so saving leaves
        // the light alone in the group.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Smart_Plug".equals(((TextView) row.findViewById(R.id.node_name)).getText().toString())) {
                row.findViewById(R.id.node_item_container).performClick();
            }
        }
        click(R.id.action_save);
        waitFor(RemoteInfoFragment.class);
        // Saving returns to the remote's screen with both the count and the group down to the
        // light; one pairing reads "1 device", in the singular.
        assertEquals(string(R.string.unpair_remote_success), latestToast());
        assertEquals("Paired with 1 device.", text(R.id.remote_info_label));
        assertEquals("[\"" + LIGHT + "\"]", remoteGroupMembers());
    }

    /** With no remote yet, the pairing screen asks for one. */
    @Test
    public void pairingWithNoRemoteAsksForOne() {
        // A null pairing takes the remote's owner away and leaves it off the dashboard, so the
        // pairing screen shows the no-remote text and keeps its pair button disabled.
        home(null, PLUG);
        tapTile("Smart_Plug");
        waitFor(DeviceInfoFragment.class);
        click(R.id.action_pair_remote);
        waitFor(PairRemoteFragment.class);
        assertEquals(string(R.string.no_remote_found), text(R.id.label2));
        assertFalse(view(R.id.action_pair_remote).isEnabled());
        click(R.id.action_back_to_device);
        waitFor(DeviceInfoFragment.class);
    }
}
