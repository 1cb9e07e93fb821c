/*
 * Shows the devices of one group in a grid, with special tiles for adding a device and for
 * switching the whole group on or off. onCreateView reads the group id, builds the adapter,
 * registers a client-thread listener and calls updateGroup. updateGroup sets the page title, stops
 * polling, hands the group's devices to the adapter and resumes polling. Polling means registering
 * this fragment as a status listener on every real device; the static sIsPolling flag is shared by
 * all instances. mAdapter is created only in onCreateView, so onStart, onResume, onPause and
 * stopPolling depend on the view having been created first.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.zigbee.AylaDeviceZigbeeNode;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.aaml.zigbee.AylaZigbeeLibrary;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.MonitorDeviceListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.MonitorScanListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.models.TriggerModel;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaAPIGroupZigbee;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaGroup;
import com.mitenia.nexturn.server.SpecialIconContainer;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoFragment extends Fragment implements AylaFragmentListener,
        MonitorDeviceListListener, MonitorStatusListener {
    /**
     * Also reused as LOG_TAG and as the fragment transaction tag.
     */
    static public final String FRAG_TAG = GroupInfoFragment.class.getSimpleName();
    static private final int LAYOUT_RESOURCE = R.layout.group_info_fragment;
    static private final String LOG_TAG = FRAG_TAG;

    /**
     * Built in onCreateView; onStart, onResume, onPause and stopPolling dereference it, so they
     * rely on view creation having happened first.
     */
    private MonitorDeviceListAdapter mAdapter;

    // private data
    private long mGroupId;          // ID of the Group we are viewing
    /**
     * Assigned only by updateGroup. Also used as the monitor in onGroupChange and
     * removeDeviceFromGroupCompleted, so updates and removal completions on the same group object
     * are serialised.
     */
    private AylaGroup mGroup;     // Our Group object
    private MonitorScanListListener mMonitorListener;
    private View mView;
    private AylaActivityListener mListener;
    private GridView mListView;
    /**
     * Set in onCreateContextMenu and read later in onContextItemSelected, which carries the
     * long-pressed item between the two callbacks.
     */
    private AylaClientDevice mContextObject;
    private AylaClientThreadListener mUserListener;

    /**
     * Static, so the flag is shared across every instance of this fragment. It only stops
     * resumePolling from registering listeners twice.
     */
    static boolean sIsPolling;

    @Override
    public void onActivateFragment() {
        // nothing
    }

    @Override
    public void setData(long id, Object value) {
        // nothing
    }

    @Override
    public void setData(String id, Object value) {
        // nothing
    }

    @Override
    public void onDeactivateFragment() {
        // Deactivation releases device status listeners the same way onPause does.
        stopPolling();
    }

    @Override
    public String getFragmentLabel(Resources res) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;
    }

    // ================================================================================
    // Lifecycle
    // ================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // If the key is missing, getLong returns 0. If there are no arguments at all, no group
            // is loaded below.
            mGroupId = args.getLong("BUNDLE_GROUP_ID");
        }

        // Create our adapter
        mAdapter = new MonitorDeviceListAdapter(getActivity(), this, true);
        mListView = (GridView) mView.findViewById(R.id.gridview);
        mListView.setAdapter(mAdapter);
        mListView.setClickable(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AylaClientDevice obj = (AylaClientDevice) mListView.getItemAtPosition(position);
                // Special-icon tiles are handled here and never reach the activity. Of these, only
                // AddGroupContainer acts on a plain click; the on/off tile works through its
                // switch instead.
                if (obj.isSpecialIcon()) {
                    // Add Group Container
                    if (obj instanceof AddGroupContainer) {
                        Bundle bundle = new Bundle();
                        // Passes this group's id so the modal add screen knows which group to add
                        // the device to.
                        bundle.putLong("BUNDLE_GROUP_ID", mGroupId);
                        mListener.onLoadModalFragmentFromClass(AddDeviceToGroupFragment.class,
                                AddDeviceToGroupFragment.FRAG_TAG, bundle);
                    }
                } else {
                    // Real devices are forwarded to the hosting activity, which onAttach
                    // guarantees implements MonitorScanListListener.
                    mMonitorListener.onMonitorScanListItemSelected(id, obj);
                }
            }
        });
        // Without this registration a long press would not reach onCreateContextMenu.
        registerForContextMenu(mListView);

        // add a client listener so we can get updated devices
        mUserListener = new AylaClientThreadListener() {
            @Override
            public void onReachabilityChanged(AylaMainActivity.GatewayReachability reachability) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onGroupChange(AylaGroup record) {
                synchronized (mGroup) {
                    // This is an identity comparison, so only a change delivered on the exact
                    // object held in mGroup refreshes the grid. An equal copy of the group would
                    // be ignored.
                    if (record == mGroup) {
                        // our group changed, update the list
                        Analytics.logVerbose(
                                LOG_TAG,
                                "lan: onGroupChange ["
                                        + ((record == null) ? "null" : record.getName()) + "]");
                        updateGroup(record);
                    }
                }
            }

            @Override
            public void onDashboardChange(AylaGroup group) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDeviceDetailCompleted(AylaClientDevice record, String errMsg) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDevicePropertiesChanged(AylaClientDevice record) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDeviceChanged(AylaClientDevice record) {
                mAdapter.notifyDataSetChanged();
            }
        };
        // Paired with the removal in onDestroyView. The listener captures this fragment and its
        // adapter.
        AylaClientThread.getInstance().addListener(mUserListener);

        // Update the group with this ID from our previous screen
        if (args != null) {
            // Initial load: the group is fetched by identifier, and updateGroup fills the adapter
            // and starts polling.
            updateGroup(AylaAPIGroup.getGroupByIdentifier(mGroupId));
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Polling stops before the adapter's listeners are removed, so no device keeps a reference
        // to this fragment.
        stopPolling();
        if (mUserListener != null) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            // Nulling the field keeps a second onDestroyView from removing the listener again.
            mUserListener = null;
        }
        mAdapter.removeListeners();
        // Clears the title that updateGroup set from the group name.
        AylaMainActivity.getInstance().setPageTitleText(null);
        super.onDestroyView();
    }

    @Override
    public void updateArguments(Bundle arguments) {
    }

    /**
     * Detaches this fragment from every non-special device currently in the adapter. The flag is
     * cleared even when the list is null, which lets the next resumePolling run again.
     */
    public void stopPolling() {
        List<AylaClientDevice> list = mAdapter.getDevices();
        if (list != null) {
            Analytics.logDebug(LOG_TAG, "bkg: stopPolling");
            for (AylaClientDevice device : list) {
                if (!device.isSpecialIcon()) {
                    device.removeStatusListener(this);
                }
            }
        }
        sIsPolling = false;
    }

    /**
     * Only runs when nothing is registered yet and the fragment is attached to an activity.
     */
    public void resumePolling() {
        if (!sIsPolling && getActivity() != null) {
            List<AylaClientDevice> list = mAdapter.getDevices();
            if (list != null) {
                Analytics.logDebug(LOG_TAG, "bkg: resumePolling");
                for (AylaClientDevice device : list) {
                    if (!device.isSpecialIcon()) {
                        // Each device is reported once right away so the grid reflects its current
                        // status before any listener callback arrives.
                        onMonitorStatusChanged(device);
                        device.addStatusListener(this);
                        // The flag is set only if at least one real device exists. For an empty
                        // group or one with only special tiles it stays false, so a later call
                        // tries again.
                        sIsPolling = true;
                    }
                }
            }
        }
    }

    // ================================================================================
    // Context Menu
    // ================================================================================

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == mListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The device is resolved through the adapter by the pressed position and kept for
            // onContextItemSelected.
            mContextObject = mAdapter.getItem(info.position);
            if (!mContextObject.isSpecialIcon()) {
                menu.setHeaderTitle(mContextObject.getName());
                MenuInflater inflater = getActivity().getMenuInflater();
                // The default group gets the built-in menu resource, and every other group gets
                // the regular one. Special tiles get no menu at all.
                inflater.inflate(mGroup.isDefaultGroup() ? R.menu.group_device_context_menu_builtin :
                        R.menu.group_device_context_menu, menu);
            }
        }
    }

    /**
     * Called from the removal Handler. It re-runs updateGroup on the same group object so the grid
     * picks up the shortened device list and polling stopped by handleDeviceRemove resumes.
     */
    private void removeDeviceFromGroupCompleted() {
        synchronized (mGroup) {
            // We refreshed so update
            updateGroup(mGroup);
            AylaMainActivity.getInstance().showBusyIndicator(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays true for the three items handled here. Unknown items fall through to the
        // superclass result.
        boolean result = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.device_info:
                Bundle bundle = new Bundle();
                // Uses the device remembered at menu creation, not the menu info, to pick the
                // target.
                bundle.putLong("BUNDLE_DEVICE_ID", mContextObject.getIdentifier());
                mListener.onLoadModalFragmentFromClass(DeviceInfoFragment.class,
                        DeviceInfoFragment.FRAG_TAG, bundle);
                break;
            case R.id.device_rename:
                bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mContextObject.getIdentifier());
                mListener.onLoadModalFragmentFromClass(DeviceChangeNameFragment.class,
                        DeviceChangeNameFragment.FRAG_TAG, bundle);
                break;
            case R.id.device_remove:
                handleDeviceRemove(mContextObject);
                break;

            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Shared by the context menu and the adapter's removal request.
     */
    private void handleDeviceRemove(final AylaClientDevice device) {
        // Disable the list until we get confirmation
        AylaMainActivity.getInstance().showBusyIndicator(true);
        // Listeners are dropped before the group changes, so the removed device no longer calls
        // back into this fragment.
        stopPolling();
        // The Handler has no looper argument, so it binds to the calling thread's looper. Any
        // message it receives counts as completion, because the message content is not checked.
        mGroup.removeDevice(device, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                removeDeviceFromGroupCompleted();
            }
        });
    }

    // ================================================================================
    // UI Management
    // ================================================================================

    private void updateGroup(final AylaGroup group) {
        // Redraw this object's contents
        mGroup = group;
        // Set the title in the action bar
        AylaMainActivity.getInstance().setPageTitleText(mGroup.getName());
        // stopPolling runs before the adapter receives the new device list, so listeners come off
        // the old devices. resumePolling then attaches to the new ones.
        stopPolling();
        ArrayList<AylaClientDevice> list = mGroup.getDevices();
        boolean groupOnOff = false;
        // groupOnOff becomes true if any device is a node output. For example, devices [A not
        // output, B output] give true, and devices with no outputs give false.
        for (AylaClientDevice device : list) {
            if (device.isNodeOutput()) {
                groupOnOff = true;
            }
        }
        // The second argument is true for every group except the default one, and the third is the
        // output flag computed above.
        mAdapter.setGroup(mGroup, (!mGroup.isDefaultGroup()), groupOnOff);
        resumePolling();
    }

    /**
     * Tile with a null label. A click on it opens AddDeviceToGroupFragment for the current group.
     */
    public static class AddGroupContainer extends SpecialIconContainer {
        public AddGroupContainer(Context context) {
            super(context, null);
        }
    }

    /**
     * Switch tile that turns every node of the group on or off together through a Zigbee trigger.
     */
    public static class GroupSwitchContainer extends SpecialIconContainer {
        MonitorDeviceListAdapter mParent;
        AylaGroup mGroup;
        AylaGroupZigbee mGroupZ;
        TriggerModel mModel;

        public GroupSwitchContainer(Context context, MonitorDeviceListAdapter parent, AylaGroup group) {
            super(context, context.getString(R.string.group_on_off));
            mParent = parent;
            mGroup = group;
            // The Zigbee group is found by passing the group id to getGroupByName. This lookup may
            // return null, so isStatusOffline and toggleGroup retry it lazily.
            mGroupZ = AylaAPIGroupZigbee.getGroupByName(mGroup.getId());
            mModel = TriggerModel.getInstance(context);
        }

        @Override
        public boolean isAlarms() {
            return false;
        }

        @Override
        public boolean hasSwitch() {
            return true;
        }

        @Override
        public boolean isStatusOffline() {
            // Retries the lookup once per call; the tile is reported offline only while the Zigbee
            // group still cannot be found.
            if (mGroupZ == null) {
                Analytics.logError(LOG_TAG, "zg: no groupz [" +mGroup.getId() +"]" +", updating");
                mGroupZ = AylaAPIGroupZigbee.getGroupByName(mGroup.getId());
            }
            boolean result = (mGroupZ == null);
            if (result) {
                Analytics.logError(LOG_TAG, "zg: no groupz for [" + mGroup.getId() + "]");
            }
            return result;
        }

        @Override
        public boolean isSwitchChecked() {
            // The checked state comes from the group, not from the Zigbee object, so it does not
            // depend on the lookup succeeding.
            return mGroup.isGroupEnabled();
        }

        /**
         * Builds a comma-separated list of DSNs for the trigger log line, preferring nodeDsns over
         * nodes. For example, ["a","b"] gives "a,b", and the result is empty when both fields are
         * null.
         */
        private String showNodes() {
            StringBuilder result = new StringBuilder(512);
            if (mGroupZ.nodeDsns != null) {
                for (String dsn : mGroupZ.nodeDsns) {
                    if (result.length() > 0) {
                        result.append(",");
                    }
                    result.append(dsn);
                }
            } else if (mGroupZ.nodes != null) {
                for (AylaDeviceZigbeeNode node : mGroupZ.nodes) {
                    if (result.length() > 0) {
                        result.append(",");
                    }
                    result.append(node.dsn);
                }
            }
            return result.toString();
        }

        /**
         * Shown on the main activity, because the tile has no fragment of its own.
         */
        public void toggleGroupCompletedSuccess() {
            Toast.makeText(AylaMainActivity.getInstance(), R.string.group_toggle_success,
                    Toast.LENGTH_LONG).show();
        }

        public void toggleGroupCompletedFailure(String errMsg) {
            Activity p = AylaMainActivity.getInstance();
            AlertDialog.Builder ad = new AlertDialog.Builder(p);
            ad.setTitle(R.string.group_toggle_failure);
            ad.setPositiveButton(android.R.string.ok, null);
            ad.show();
        }

        /**
         * A missing Zigbee group is looked up once more. If it is still missing, the switch change
         * is logged and nothing is sent.
         */
        public void toggleGroup(boolean enabled) {
            if (mGroupZ == null) {
                Analytics.logError(LOG_TAG, "zg: no groupz [" +mGroup.getId() + "]" +", updating");
                mGroupZ = AylaAPIGroupZigbee.getGroupByName(mGroup.getId());
            }
            if (mGroupZ == null) {
                Analytics.logError(LOG_TAG, "zg: no groupz for [" + mGroup.getId() + "]");
            } else {
                // The switch state maps to ZCL boolean values: on becomes 1 and off becomes 0.
                Integer value = (enabled ? 1 : 0);
                Analytics.logVerbose(LOG_TAG, "zg: trigger [" + mGroup.getName() + ":" +
                        mGroupZ.groupName + "] value=" + value + " -> [" + showNodes() + "]");
                // Writes attribute 0x0000 of the OnOff cluster through the current Zigbee gateway.
                // The Handler receives the result asynchronously.
                mGroupZ.trigger(
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // A message with what == 0 is a completed call, but arg1 206 is
                                // still treated as a failure. For example, what=0 with arg1=206
                                // shows the failure dialog, while what=0 with any other arg1 shows
                                // the success toast.
                                if (msg.what == 0) {
                                    if (msg.arg1 == 206) {
                                        AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s",
                                                "F", "GroupAck", "error", msg.arg1, msg.obj,
                                                "toggleGroup");
                                        Analytics.logDebug(LOG_TAG, "zg: toggleGroup okAck206 [" + msg.obj + "]");
                                        toggleGroupCompletedFailure((String) msg.obj);
                                    } else {
                                        AylaSystemUtils.saveToLog("%s, %s, %s",
                                                "P", "GroupAck", "toggleGroup");
                                        Analytics.logDebug(LOG_TAG, "zg: toggleGroup okAck [" + msg.obj + "]");
                                        toggleGroupCompletedSuccess();
                                    }
                                } else {
                                    // Any nonzero what counts as failure, and it is logged with
                                    // arg1 and the message object.
                                    AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s",
                                            "F", LOG_TAG, "error", msg.arg1, msg.obj,
                                            "toggleGroup");
                                    Analytics.logDebug(LOG_TAG, "zg: toggleGroup failed [" + msg.obj + "]");
                                    toggleGroupCompletedFailure((String) msg.obj);
                                }
                            }
                        },
                        AylaAPIDevice.getZigbeeGateway().getZigbeeGateway(),
                        AylaZigbeeLibrary.AylaZigbeeClusterId.AylaZigbeeClusterId_OnOff,
                        "0x0000",
                        AylaZigbeeLibrary.AylaZigbeeAttribType.AylaZigbeeAttribType_ZCL_BOOL,
                        value);
            }
        }

        /**
         * Flipping the tile's switch sends the trigger directly. The checked state is read back
         * later from the group.
         */
        @Override
        public void setSwitchEnabled(boolean enabled) {
            toggleGroup(enabled);
        }
    }

    // ================================================================================
    // Activity Lifecycle
    // ================================================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement both listener interfaces, or attaching fails immediately
        // with ClassCastException.
        if (!(activity instanceof AylaActivityListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement AylaActivityListener");
        }
        mListener = (AylaActivityListener) activity;

        if (!(activity instanceof MonitorScanListListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement MonitorScanListListener");
        }
        mMonitorListener = (MonitorScanListListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The references are cleared on detach. mListener and mMonitorListener are used by click
        // and menu handlers, which expect an attached activity.
        mListener = null;
        mMonitorListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
        // Redraws the grid because device state may have changed while the fragment was stopped.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so device status listeners are registered only while the fragment
        // is in the foreground.
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If onCreateView already started polling, the static flag makes this a no-op.
        resumePolling();
    }

    // ================================================================================
    // Interface Implementation
    // ================================================================================

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> feed) {
        
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> feed) {
        
    }

    @Override
    public void onMonitorDeviceListItemSelected(long id, AylaClientDevice record) {
        
    }

    @Override
    public void onMonitorDeviceListStatusItemSelected(long id, AylaClientDevice record) {
        
    }

    @Override
    public void onMonitorDeviceListItemRequestRemoval(long id, AylaClientDevice record) {
        // The adapter's removal request follows the same busy, stop, remove and refresh path as
        // the context menu.
        handleDeviceRemove(record);
    }

    @Override
    public void onMonitorStatusChanged(AylaClientDevice device) {
        // Status changes only trigger a full redraw; the adapter reads each device's current state
        // when it rebinds.
        Analytics.logVerbose(LOG_TAG, "prp: onMonitorStatusChanged [" +device.getDSN() + "] input=" +device.mInputActive);
        mAdapter.notifyDataSetChanged();
    }
}
