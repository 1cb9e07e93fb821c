/*
 * Displays a horizontal strip of device groups above a grid of the devices in the selected group,
 * and keeps the grid current while the screen is visible. onCreateView builds both adapters and
 * subscribes to the shared client thread for reachability, group-list, device and add-group
 * events. It then picks the starting group from the BUNDLE_GROUP_ID argument. Every group change
 * goes through updateGroup, which detaches status listeners from the old devices, swaps the
 * adapter's group and reattaches to the new devices. Pause, resume and deactivation stop or
 * restart that polling, and device taps and the long-press menu hand work to modal screens through
 * the host activity.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.AllDevicesListAdapter;
import com.mitenia.nexturn.adapters.MonitorDeviceListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.MonitorScanListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaGroup;
import com.mitenia.nexturn.views.AylaHorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class AllDevicesFragment extends Fragment implements AylaFragmentListener,
        MonitorDeviceListListener, MonitorStatusListener, AdapterView.OnItemClickListener {
    public static final String FRAG_TAG                 = AllDevicesFragment.class.getSimpleName();
    private static final String LOG_TAG                 = FRAG_TAG;

    private static final int LAYOUT_RESOURCE            = R.layout.all_devices_fragment;

    private View                  mView;
    private GridView              mListView;
    /**
     * Grid adapter holding the devices of the current group; stopPolling and resumePolling read
     * their device list from it.
     */
    private MonitorDeviceListAdapter mAdapter;
    private AylaActivityListener  mListener;
    /**
     * The same host activity, cast so that tapped devices can be passed to it.
     */
    private MonitorScanListListener mMonitorListener;
    private AllDevicesListAdapter mGroupAdapter;
    /**
     * Subscription to the client thread, kept so that onDestroyView can remove it.
     */
    private AylaClientThreadListener mUserListener;

    /**
     * Group id from the arguments, or 0 when there are none. It is sent along when the add-device
     * entry is tapped, and selecting a group in the strip does not change it.
     */
    private long mGroupId;
    /**
     * Static, so it is shared by every instance of this fragment. It is true once status listeners
     * are attached to at least one device.
     */
    static boolean sIsPolling;
    private AylaHorizontalListView mGroupListView;
    private List<AylaGroup> mGroups;
    /**
     * Device the context menu was opened on. It is set in onCreateContextMenu, and
     * onContextItemSelected acts on it.
     */
    private AylaClientDevice mContextObject;
    private AylaGroup mGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The group list includes the "all" entry, first; the group adapter sorts its own copy.
        mGroups = AylaAPIGroup.getGroupsWithAll();

        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        mGroupAdapter = new AllDevicesListAdapter(getActivity());
        mGroupAdapter.setData(mGroups);

        mGroupListView = (AylaHorizontalListView)mView.findViewById(R.id.scene_list);
        mGroupListView.setAdapter(mGroupAdapter);
        mGroupListView.setOnItemClickListener(this);

        mAdapter = new MonitorDeviceListAdapter(getActivity(), this);
        mListView = (GridView)mView.findViewById(R.id.gridview);
        mListView.setAdapter(mAdapter);
        mListView.setClickable(true);
        mListView.setOnItemClickListener(this);
        registerForContextMenu(mListView);

        // Every callback only redraws the grid, rebuilds the group list or selects a group.
        // onDestroyView removes this listener before the views are released.
        AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener() {
            @Override
            public void onReachabilityChanged(AylaMainActivity.GatewayReachability status) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onGroupListChanged(AylaAPIGroup.ScanGroupsState state) {
                updateGroupList();
            }

            @Override
            public void onDeviceChanged(AylaClientDevice device) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAddGroupCompleted(AylaGroup group, int code, Object obj) {
                // Selects a newly created group if the adapter already holds it. An index of -1
                // from a failed lookup falls outside the bounds check in selectGroup and changes
                // nothing.
                int adapterIndex = getGroupAdapterIndexForGroup(group.getId());
                selectGroup(adapterIndex);
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            // getLong returns 0 when the key is absent, the same value used when there are no
            // arguments.
            mGroupId = args.getLong("BUNDLE_GROUP_ID");
        } else {
            mGroupId = 0L;
        }

        // Resolves the starting group and starts polling its devices before the view is returned.
        AylaGroup group = AylaAPIGroup.getGroupByIdentifier(mGroupId);
        updateGroup(group);
        // the strip marks the "all" entry, wherever the adapter sorted it, as the group shown
        mGroupAdapter.setSelectedIndex(getGroupAdapterIndexForGroup(mGroups.get(0).getId()));

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Set to null after removal, so a later teardown skips the removal.
        if (mUserListener != null) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }
        mAdapter.removeListeners();
        mGroupListView.setOnItemClickListener(null);
        mListView.setOnItemClickListener(null);
        super.onDestroyView();
    }

    //---------------------------------------------------------------
    // UI Management
    //---------------------------------------------------------------
    private void selectGroup(int index) {
        // The bound is checked against mGroups, the list last handed to the group adapter.
        if (index >= 0 && index < mGroups.size()) {
            mGroupAdapter.setSelectedIndex(index);
            // The group is read from the adapter rather than from mGroups, so it is the entry the
            // strip shows at that position.
            AylaGroup group = mGroupAdapter.getItem(index);
            if (group != null) {
                updateGroup(group);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int adapterViewId = parent.getId();
        // One listener serves both the group strip and the device grid; the parent view's id tells
        // them apart.
        if (adapterViewId == R.id.scene_list) {
            // Clicked on a group
            selectGroup(position);
        } else if (adapterViewId == R.id.gridview) {
            // Clicked on a device
            Analytics.logDebug(LOG_TAG, "click: " + position + ", " + id);
            AylaMainActivity main = AylaMainActivity.getInstance();
            // Device taps do nothing while the gateway reachability is None.
            if (main.getGatewayReachability() != AylaMainActivity.GatewayReachability.None) {
                // An item id of 0 opens the add-device screen for mGroupId. Any other id is
                // treated as a device and passed to the host together with its id.
                if (id == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("BUNDLE_GROUP_ID", mGroupId);
                    mListener.onLoadModalFragmentFromClass(AddDeviceToGroupFragment.class,
                            AddDeviceToGroupFragment.FRAG_TAG, bundle);
                } else {
                    AylaClientDevice device = (AylaClientDevice) mListView.getItemAtPosition(position);
                    mMonitorListener.onMonitorScanListItemSelected(id, device);
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only the grid was registered for a context menu; for any other view the menu keeps only
        // what the superclass added.
        if (view == mListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            mContextObject = mAdapter.getItem(info.position);
            menu.setHeaderTitle(mContextObject.getName());
            getActivity().getMenuInflater().inflate(R.menu.device_context_menu, menu);
            MenuItem item = menu.findItem(R.id.device_dashboard);
            // The dashboard item offers removal if the device is already in the dashboard, and
            // adding otherwise.
            item.setTitle(mContextObject.isInDashboard() ?
                    R.string.device_remove_from_dashboard :
                    R.string.device_add_to_dashboard);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Handled items return true; any other item returns whatever the superclass returns.
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.device_rename: {
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mContextObject.getIdentifier());
                mListener.onLoadModalFragmentFromClass(DeviceChangeNameFragment.class,
                        DeviceChangeNameFragment.FRAG_TAG, bundle);
                break;
            }
            case R.id.device_dashboard:
                // Toggles dashboard membership without passing a completion handler.
                if (mContextObject.isInDashboard()) {
                    AylaAPIGroup.removeDeviceFromDashboard(mContextObject, null);
                } else {
                    AylaAPIGroup.addDeviceToDashboard(mContextObject, null);
                }
                break;
            case R.id.device_room: {
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mContextObject.getIdentifier());
                mListener.onLoadModalFragmentFromClass(AddDeviceToRoomFragment.class,
                        AddDeviceToRoomFragment.FRAG_TAG, bundle);
                break;
            }
            case R.id.device_info: {
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mContextObject.getIdentifier());
                mListener.onLoadModalFragmentFromClass(DeviceInfoFragment.class,
                        DeviceInfoFragment.FRAG_TAG, bundle);
                break;
            }
            default:
                retValue = super.onContextItemSelected(item);
        }
        return retValue;

    }


    //---------------------------------------------------------------
    // Group management
    //---------------------------------------------------------------
    private int getGroupAdapterIndexForGroup(String groupId) {
        // Scans the adapter in order and returns the first position whose group id matches, or -1
        // if none does.
        int adapterIndex = -1;
        int count = mGroupAdapter.getCount();
        for (int i = 0; i < count; i++) {
            AylaGroup group = mGroupAdapter.getItem(i);
            // Calls equals on each group's id, so every group in the adapter needs a non-null id.
            if (group.getId().equals(groupId)) {
                adapterIndex = i;
                break;
            }
        }
        return adapterIndex;
    }

    private void updateGroupList() {
        // Fetches the groups again and gives them to the adapter; the group shown in the grid
        // stays as it was.
        mGroups = AylaAPIGroup.getGroupsWithAll();
        mGroupAdapter.setData(mGroups);
    }

    //---------------------------------------------------------------
    // Device management
    //---------------------------------------------------------------
    public void stopPolling() {
        // Detaches this fragment from every device except special-icon entries, then clears the
        // shared flag even when the list is null.
        List<AylaClientDevice> list = mAdapter.getDevices();
        if (list != null) {
            Analytics.logDebug(LOG_TAG, "bkg: stopPolling");
            for (AylaClientDevice d : list) {
                if (!d.isSpecialIcon()) {
                    d.removeStatusListener(this);
                }
            }
        }
        sIsPolling = false;
    }

    public void resumePolling() {
        // Skipped when polling is already on or when the fragment has no activity.
        if (!sIsPolling && getActivity() != null) {
            List<AylaClientDevice> list = mAdapter.getDevices();
            if (list != null) {
                Analytics.logDebug(LOG_TAG, "bkg: resumePolling");
                for (AylaClientDevice d : list) {
                    if (!d.isSpecialIcon()) {
                        // Redraws once for the device before listening, so its current state shows
                        // without waiting for a status change.
                        onMonitorStatusChanged(d);
                        d.addStatusListener(this);
                        // Set only inside the loop. A group with no ordinary devices leaves
                        // polling off, and the next resume tries again.
                        sIsPolling = true;
                    }
                }
            }
        }
    }

    private void updateGroup(AylaGroup group) {
        // Order matters. Stopping first detaches from the old group's devices while the adapter
        // still returns them, and resuming after setGroup attaches to the new group's devices.
        stopPolling();
        mGroup = group;
        mAdapter.setGroup(mGroup, false, false);
        resumePolling();
    }


    //---------------------------------------------------------------
    // Automatic Android mgmt
    //---------------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof AylaActivityListener))
            throw new ClassCastException(activity.toString() + " must implement AylaActivityListener");
        mListener = (AylaActivityListener) activity;
        // The host must also implement the scan-list listener that receives device taps.
        if (!(activity instanceof MonitorScanListListener))
            throw new ClassCastException(activity.toString() + " must implement MonitorScanListListener");
        mMonitorListener = (MonitorScanListListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mMonitorListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
        // Redraws the grid with the current device state each time the fragment starts.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are dropped on pause and attached again in onResume.
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePolling();
    }

    //---------------------------------------------------------------
    // AylaFragmentListener methods
    //---------------------------------------------------------------
    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
        // Deactivation also stops polling. onActivateFragment does not restart it; the next
        // onResume or group change does.
        stopPolling();
    }

    @Override
    public void setData(long id, Object data) {
    }

    @Override
    public void setData(String id, Object data) {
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
    public void deviceListChanged(ArrayList<AylaClientDevice> list) {
    }

    @Override
    public void onMonitorStatusChanged(AylaClientDevice device) {
        // Status callback for each polled device; any change redraws the whole grid.
        Analytics.logVerbose(LOG_TAG, "prp: onMonitorStatusChanged [" + device.getDSN() + "] input=" + device.mInputActive);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateArguments(Bundle bundle) {

    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {

    }


    //---------------------------------------------------------------
    // MonitorDeviceListListener methods
    //---------------------------------------------------------------
    @Override
    public void onMonitorDeviceListItemSelected(long id, AylaClientDevice device) {
    }

    @Override
    public void onMonitorDeviceListStatusItemSelected(long id, AylaClientDevice device) {
    }

    @Override
    public void onMonitorDeviceListItemRequestRemoval(long id, AylaClientDevice device) {
    }

    /**
     * Device subclass that adds nothing beyond building through the parent constructor with a
     * context.
     */
    public static class AddGroupContainer extends AylaClientDevice {
        public AddGroupContainer(Context context) {
            super(context);
        }
    }
}
