/*
 * Lets the user choose which devices a sensor's trigger turns on or off. The device id from the
 * arguments is resolved to the sensor once the view exists. The view then shows the sensor's name
 * and glyph, a two-entry list (door opens/closes or motion detected/stopped) and two buttons. Four
 * zigbee groups are cached, one for each pairing of list entry (open/close) and action (on/off).
 * The fragment registers as the application's add-devices listener, and those callbacks answer
 * from the group picked by the selected list entry and the last clicked button. Group-update
 * completions and trigger model changes both reload the cached groups and the button counts.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.zigbee.AylaDeviceZigbeeNode;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.AylaApplication;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.MenuListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AddDevicesListener;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MenuListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.listeners.TriggerModelListener;
import com.mitenia.nexturn.models.TriggerModel;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroupZigbee;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ManageTriggersFragment extends Fragment implements AylaFragmentListener,
    MonitorStatusListener, View.OnClickListener, AddDevicesListener, MenuListListener, TriggerModelListener {

    private static final int LAYOUT_RESOURCE = R.layout.manage_triggers_fragment;
    public static final String FRAG_TAG = ManageTriggersFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;
    /**
     * List entries for door sensors; position 0 maps to the open trigger and position 1 to the
     * close trigger wherever the code tests getSelectedIndex() == 0.
     */
    private static final Integer[] DOOR_SENSOR_ADAPTER_DATA = {
        R.string.trigger_door_opens,
        R.string.trigger_door_closes
    };
    /**
     * Motion sensor entries share that mapping, so "motion detected" at position 0 uses the open
     * groups and "motion stopped" the close groups.
     */
    private static final Integer[] MOTION_SENSOR_ADAPTER_DATA = {
        R.string.trigger_motion_detected,
        R.string.trigger_motion_stopped
    };

    /**
     * Arguments set through updateArguments take precedence over getArguments() in onCreateView;
     * cleared in onDestroyView so a recreated view reads them again.
     */
    private Bundle args = null;
    private ListView mListView;
    private AylaActivityListener mListener;
    private AylaClientDevice mDevice;
    /**
     * Stays 0 when no arguments were supplied; also passed on to the add-devices screen in
     * onClick.
     */
    private long mDeviceId;
    private TriggerModel mTriggerModel;
    private AylaClientThreadListener mUserListener;
    private Button mActionOn;
    private Button mActionOff;
    /**
     * Button last clicked; decides whether the add-devices callbacks use the turn-on or turn-off
     * group, and stays null until the first click.
     */
    private View mAction;
    /**
     * Groups bound to the sensor, one per trigger (open/close) and action (on/off), reloaded by
     * updateGroups; any may be null, which counts as zero devices.
     */
    private AylaGroupZigbee mOpenTurnOn;
    private AylaGroupZigbee mOpenTurnOff;
    private AylaGroupZigbee mCloseTurnOn;
    private AylaGroupZigbee mCloseTurnOff;
    private MenuListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // Builds the list and buttons and registers with the application, the client thread and the
       // trigger model; onDestroyView removes the client thread and trigger model listeners.
       Activity activity = getActivity();
        mTriggerModel = TriggerModel.getInstance(activity);

        View v = inflater.inflate(LAYOUT_RESOURCE, container, false);
        AylaApplication.setAddDevicesListener(this);

        mAdapter = new MenuListAdapter(activity, this);
        mListView = (ListView)v.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mActionOn = (Button)v.findViewById(R.id.action_turn_on);
        mActionOn.setOnClickListener(this);
        mActionOff = (Button)v.findViewById(R.id.action_turn_off);
        mActionOff.setOnClickListener(this);

        mUserListener = new GroupSensorCompletedListener(this);
        AylaClientThread.getInstance().addListener(mUserListener);
        mTriggerModel.addListener(this);

        // Arguments handed over by updateArguments win; only otherwise are the fragment's own
        // arguments read.
        if ( args == null ) {
            args = getArguments();
        }

        if ( args != null ) {
            mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The device is resolved here rather than in onCreateView because updateDevice leads to
        // updateView, which needs getView() to be non-null to fill in the name, glyph and list.
        AylaClientDevice device = AylaAPIDevice.getDeviceById(mDeviceId);

        if (null != device) {
            updateDevice(device);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters from the client thread, trigger model and device so none of them keeps
        // calling into a fragment whose view is gone.
        if ( null != mUserListener ) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }
        if ( null != mTriggerModel ) {
            mTriggerModel.removeListener(this);
        }
        mActionOn.setOnClickListener(null);
        mActionOff.setOnClickListener(null);

        if ( null != mDevice ) {
            mDevice.removeStatusListener(this);
        }
        AylaAPIDevice.setDeviceDebug(mDevice, false);
        // With args cleared, the next onCreateView falls back to getArguments() unless
        // updateArguments is called again first.
        args = null;
        super.onDestroyView();
    }

    /**
     * Implement {@link AddDevicesListener}
     */

    @Override
    public ArrayList<AylaClientDevice> getDevicesSelected() {
        // Returns the devices already in the group being edited: list position 0 picks the open
        // groups and any other position the close groups, while mAction picks on or off. nodeDsns
        // is used when non-null, else the nodes array. DSNs with no known device are logged and
        // skipped. With no group the list is empty.
        ArrayList<AylaClientDevice> nodes = new ArrayList<AylaClientDevice>();
        String[] nodeDsns = null;
        AylaDeviceZigbeeNode[] sensorNodes = null;

        if ( mAdapter.getSelectedIndex() == 0 ) {
            if ( mAction == mActionOn ) {
                if ( mOpenTurnOn != null ) {
                    nodeDsns = mOpenTurnOn.nodeDsns;
                    sensorNodes = mOpenTurnOn.nodes;
                }
            }
            else {
                if ( mOpenTurnOff != null ) {
                    nodeDsns = mOpenTurnOff.nodeDsns;
                    sensorNodes = mOpenTurnOff.nodes;
                }
            }
        } else {
            if ( mAction == mActionOn ) {
                if ( mCloseTurnOn != null ) {
                    nodeDsns = mCloseTurnOn.nodeDsns;
                    sensorNodes = mCloseTurnOn.nodes;
                }
            }
            else {
                if ( mCloseTurnOff != null ) {
                    nodeDsns = mCloseTurnOff.nodeDsns;
                    sensorNodes = mCloseTurnOff.nodes;
                }
            }
        }

        if ( nodeDsns != null ) {
            for ( String dsn : nodeDsns ) {
                AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(dsn);
                if (device == null) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG,
                        "getDeviceByDSN", "null", "getDevicesSelected");
                } else {
                    nodes.add(device);
                }
            }
        } else if ( sensorNodes != null ) {
            for ( AylaDeviceZigbeeNode node : sensorNodes ) {
                AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(node.dsn);
                if (device == null) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG,
                        "getDeviceByDSN", "null", "getDevicesSelected");
                } else {
                    nodes.add(device);
                }
            }
        }
        return nodes;
    }

    @Override
    public ArrayList<AylaClientDevice> getDeviceExclusionList() {
        // Same lookup as getDevicesSelected but with the action swapped: while the turn-on button
        // is pending it returns the turn-off group of the same trigger. For example, a device in
        // "door opens, turn off" is listed when editing "door opens, turn on".
        ArrayList<AylaClientDevice> nodes = new ArrayList<AylaClientDevice>();
        String[] nodeDsns = null;
        AylaDeviceZigbeeNode[] sensorNodes = null;

        if ( mAdapter.getSelectedIndex() == 0 ) {
            if ( mAction != mActionOn ) {
                if ( mOpenTurnOn != null ) {
                    nodeDsns = mOpenTurnOn.nodeDsns;
                    sensorNodes = mOpenTurnOn.nodes;
                }
            }
            else {
                if ( mOpenTurnOff != null ) {
                    nodeDsns = mOpenTurnOff.nodeDsns;
                    sensorNodes = mOpenTurnOff.nodes;
                }
            }
        } else {
            if ( mAction != mActionOn ) {
                if ( mCloseTurnOn != null ) {
                    nodeDsns = mCloseTurnOn.nodeDsns;
                    sensorNodes = mCloseTurnOn.nodes;
                }
            }
            else {
                if ( mCloseTurnOff != null ) {
                    nodeDsns = mCloseTurnOff.nodeDsns;
                    sensorNodes = mCloseTurnOff.nodes;
                }
            }
        }

        if ( nodeDsns != null ) {
            for ( String dsn : nodeDsns ) {
                AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(dsn);
                if (device == null) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG,
                        "getDeviceByDSN", "null", "getDevicesSelected");
                } else {
                    nodes.add(device);
                }
            }
        } else if ( sensorNodes != null ) {
            for ( AylaDeviceZigbeeNode node : sensorNodes ) {
                AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(node.dsn);
                if (device == null) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG,
                        "getDeviceByDSN", "null", "getDevicesSelected");
                } else {
                    nodes.add(device);
                }
            }
        }
        return nodes;
    }

    @Override
    public void onDevicesSelected(ArrayList<AylaClientDevice> deviceList) {
        // Maps the list position and the pending button to the open and turnOn flags; e.g.
        // position 1 with the turn-off button gives open=false, turnOn=false.
        if ( mAdapter.getSelectedIndex() == 0 ) {
            if ( mAction == mActionOn )
                nodeSelectionDidFinishWithNodes(deviceList, true, true);
            else
                nodeSelectionDidFinishWithNodes(deviceList, true, false);
        }
        else {
            if ( mAction == mActionOn )
                nodeSelectionDidFinishWithNodes(deviceList, false, true);
            else
                nodeSelectionDidFinishWithNodes(deviceList, false, false);
        }
    }

    /**
     * Implement {@link MenuListListener}
     */

    @Override
    public void onMenuListItemSelected(int position, long id) {
        // A different list entry selects a different pair of groups, so the button counts are
        // recomputed.
        updateOnOffButtons();
    }

    /**
     * Helper methods
     */

    private int getNodesCount(AylaGroupZigbee group) {
        // Counts the group's members, preferring the nodes array when non-empty and otherwise
        // nodeDsns, and subtracts one if the sensor's own DSN is among them; e.g. three nodes
        // including the sensor give 2. Only the first match is subtracted, and a null group gives
        // 0; a non-null group requires mDevice to be set.
        int count = 0;
        if ( group != null ) {
            String deviceDsn = mDevice.getDSN();
            if ( group.nodes != null && group.nodes.length > 0 ) {
                count = group.nodes.length;
                for (AylaDeviceZigbeeNode zn : group.nodes) {
                    String zdsn = zn.dsn;
                    if (TextUtils.equals(deviceDsn, zdsn)) {
                        count--;
                        break;
                    }
                }
            } else if ( group.nodeDsns != null && group.nodeDsns.length > 0 ) {
                count = group.nodeDsns.length;
                for (String zdsn : group.nodeDsns) {
                    if (TextUtils.equals(deviceDsn, zdsn)) {
                        count--;
                        break;
                    }
                }
            }
        }
        return count;
    }

    private void updateOnOffButtons() {
        int countOff;
        int countOn;
        if ( mAdapter.getSelectedIndex() == 0 ) {
            countOff = getNodesCount(mOpenTurnOff);
            countOn = getNodesCount(mOpenTurnOn);
        }
        else {
            countOff = getNodesCount(mCloseTurnOff);
            countOn = getNodesCount(mCloseTurnOn);
        }

        // Until the trigger model is ready both buttons are disabled and show the connecting text
        // instead of counts.
        boolean enableButtons = mTriggerModel.isReady();

        if ( enableButtons ) {
            Resources r = getResources();
            // The count is both the plural selector and the format argument, e.g. 1 picks the
            // singular form with 1 filled in; Html.fromHtml renders any markup in the plural
            // strings.
            String deviceQuantity = r.getQuantityString(R.plurals.turn_off_devices, countOff, countOff);
            Spanned label = Html.fromHtml(deviceQuantity);
            mActionOff.setText(label);
            deviceQuantity = r.getQuantityString(R.plurals.turn_on_devices, countOn, countOn);
            label = Html.fromHtml(deviceQuantity);
            mActionOn.setText(label);
        }
        else {
            mActionOff.setText(getString(R.string.connecting_to_service));
            mActionOn.setText(getString(R.string.connecting_to_service));
        }

        mActionOff.setEnabled(enableButtons);
        mActionOn.setEnabled(enableButtons);
    }

    private void updateGroups() {
        // Flags are (open, turnOn), the same order nodeSelectionDidFinishWithNodes passes to
        // updateGroupForSensor.
        mOpenTurnOn = AylaAPIGroupZigbee.groupBoundToNode(mDevice, true, true);
        mOpenTurnOff = AylaAPIGroupZigbee.groupBoundToNode(mDevice, true, false);
        mCloseTurnOn = AylaAPIGroupZigbee.groupBoundToNode(mDevice, false, true);
        mCloseTurnOff = AylaAPIGroupZigbee.groupBoundToNode(mDevice, false, false);
    }

    private void nodeSelectionDidFinishWithNodes(ArrayList<AylaClientDevice> nodes, boolean open, boolean turnOn) {
        // Completion is reported to mUserListener, whose callback reloads the groups and button
        // counts.
        AylaAPIGroupZigbee.updateGroupForSensor(mDevice, nodes, open, turnOn, mUserListener, null);
    }

    private void updateDevice(AylaClientDevice device) {
        // Detaches the status listener and debug mode from the previous device before switching,
        // so only the current device reports to this fragment.
        if ( null != mDevice ) {
            mDevice.removeStatusListener(this);
            mDevice.setDeviceDebug(false);
        }
        mDevice = device;
        if (null != mDevice) {
            mDevice.addStatusListener(this);
            updateGroups();
        }
        updateView();
    }

    private void updateView() {
        View v = getView();
        if ( v != null ) {
            if ( mDevice != null ) {
                TextView text = (TextView)v.findViewById(R.id.name);
                text.setText(mDevice.getName());
                // Only door and motion sensors load list entries; other types keep the adapter's
                // existing data, and an unmatched type (glyph 0) leaves the image unchanged.
                int glyph = 0;
                if ( mDevice.isDoorSensor() ) {
                    glyph = R.drawable.ic_action_door_white_100;
                    mAdapter.setData(DOOR_SENSOR_ADAPTER_DATA);
                }
                else if ( mDevice.isMotionSensor() ) {
                    glyph = R.drawable.ic_action_motionsensor_white_100;
                    mAdapter.setData(MOTION_SENSOR_ADAPTER_DATA);
                }
                else if ( mDevice.isRemoteSwitch() ) {
                    glyph = R.drawable.ic_action_remote_white_100;
                }
                else if ( mDevice.isLightSwitch() ) {
                    glyph = R.drawable.ic_action_lightbulb_white_100;
                }
                else if ( mDevice.isSmartPlug() ) {
                    glyph = R.drawable.ic_action_outlet_white_100;
                }
                if ( glyph != 0 ) {
                    ImageView image = (ImageView)v.findViewById(R.id.type_glyph);
                    image.setImageResource(glyph);
                }
            }
            // Runs even when mDevice is null, so the buttons still reflect the trigger model's
            // readiness.
            updateOnOffButtons();
        }
    }

    /**
     * Implement {@link View.OnClickListener}
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.action_turn_on:
            case R.id.action_turn_off: {
                // Remembered so the later add-devices callbacks know which action the selection
                // belongs to.
                mAction = (Button)v;

                boolean turnOn = id == R.id.action_turn_on;

                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
                bundle.putBoolean("BUNDLE_TURN_ON", turnOn);
                // The modal screen receives the sensor id and whether the turn-on button was
                // pressed.
                mListener.onLoadModalFragmentFromClass(AddDeviceToTriggerFragment.class,
                    AddDeviceToTriggerFragment.FRAG_TAG, bundle);
                break;
            }
        }
    }

    /**
     * Implement {@link AylaFragmentListener}
     */

    @Override
    public void onActivateFragment() {

    }

    /**
     * This and the following activation, data and device-list callbacks do nothing here, and both
     * labels are null.
     */
    @Override
    public void onDeactivateFragment() {

    }

    @Override
    public void setData(long l, Object o) {

    }

    @Override
    public void setData(String s, Object o) {

    }

    @Override
    public String getFragmentLabel(Resources resources) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources resources) {
        return null;
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> arrayList) {

    }

    /**
     * Only stores the bundle; it takes effect when onCreateView next runs.
     */
    @Override
    public void updateArguments(Bundle arguments) {
        args = arguments;
    }

    @Override
    public void deviceListComplete(final ArrayList<AylaClientDevice> deviceList) {
    }

    /**
     * Implement {@link MonitorStatusListener}
     */

    @Override
    public void onMonitorStatusChanged(AylaClientDevice device) {

    }

    /**
     * Implement {@link Fragment}
     *
     */

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException at attach time if the activity is not an AylaActivityListener,
        // which onClick calls through mListener.
        super.onAttach(activity);
        if (!(activity instanceof AylaActivityListener)) {
            throw new ClassCastException(activity.toString()
                + " must implement AylaActivityListener");
        }

        // Retrieve an instance of the listener interface
        mListener = (AylaActivityListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen to analytics each time the fragment starts.
        Analytics.sendView(this);
    }

    /**
     * Implement {@link TriggerModelListener}
     */

    @Override
    public void onTriggerModelDeviceAddComplete(int error) {

    }

    /**
     * Add and remove results are not used; this fragment refreshes only through
     * onTriggerModelChange and the group-sensor completion.
     */
    @Override
    public void onTriggerModelDeviceRemoveComplete(int error) {

    }

    @Override
    public void onTriggerModelChange() {
        // Groups are reloaded even without a view so they are current when it returns; labels are
        // updated only when a view exists.
        updateGroups();
        View v = getView();
        if ( null != v ) {
            updateOnOffButtons();
        }
    }

    /**
     * Nested class to handle completion from Create Group For Sensor
     */

    private static class GroupSensorCompletedListener extends AylaClientThreadListener {
        /**
         * Held weakly, so this listener's registration with the client thread does not by itself
         * keep the fragment reachable; once the fragment is collected the callback does nothing.
         */
        private WeakReference<ManageTriggersFragment> manageTriggersFragmentRef;

        public GroupSensorCompletedListener(ManageTriggersFragment manageTriggersFragment) {
            super();
            manageTriggersFragmentRef = new WeakReference<>(manageTriggersFragment);
        }

        @Override
        public void onCreateGroupForSensorCompleted(final AylaClientDevice sensor, AylaGroupZigbee group, int error, Object tag) {
            // Ignores the sensor, group, error and tag: on any completion it reloads all four
            // groups and the counts and hides the busy indicator, but only while the fragment's
            // view exists.
            final ManageTriggersFragment manageTriggersFragment = manageTriggersFragmentRef.get();

            if ( null != manageTriggersFragment ) {
                View v = manageTriggersFragment.getView();
                if ( v != null ) {
                    manageTriggersFragment.updateGroups();
                    manageTriggersFragment.updateOnOffButtons();
                    AylaMainActivity.getInstance().showBusyIndicator(false);
                }
            }
        }
    }
}
