/*
 * Shows the devices list as a grid, with a coloured status light and text for the gateway
 * connection, or a welcome and setup view when there is nothing to list. onCreateView registers an
 * AylaClientThread listener whose callbacks reload the list through onDashboardListChanged. That
 * method picks cached nodes when the cloud service is unavailable and dashboard devices otherwise,
 * moves this fragment's status listener onto the new devices, and ends in updateView. updateView
 * chooses between the welcome view and the monitor view, then refreshes the status light, adapter
 * data and counts. Status listeners stay attached only between resume and pause, tracked by the
 * static sIsPolling flag.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.aaml.AylaNotify;
import com.mitenia.aaml.AylaReachability;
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
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, touch, grid-item and device-status listener, so every callback lands in
 * this class. The hosting activity must implement AylaActivityListener and
 * MonitorScanListListener, which onAttach checks.
 */
public class MonitorFragment extends Fragment implements AylaFragmentListener, MonitorDeviceListListener,
        MonitorStatusListener, View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnTouchListener {

    /**
     * Key under which the device identifier goes into the argument bundles for the device info,
     * room and rename fragments.
     */
    public final static String BUNDLE_DEVICE_ID = "BUNDLE_DEVICE_ID";
    public final static String BUNDLE_DEVICE_NAME = "BUNDLE_DEVICE_NAME";
    public final static String FRAG_TAG = MonitorFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;
    private static final int LAYOUT_RESOURCE = R.layout.monitor_fragment;
    /**
     * Static, so it is shared by every instance. It is set once any status listener is installed
     * and cleared by stopPolling, and resumePolling does nothing while it is true.
     */
    static boolean sIsPolling;
    private ImageButton mConnectButton;
    private TextView mConnectLabel;
    private Button mViewSetupGuide;

    private LinearLayout mWelcomeView;
    private RelativeLayout mMonitorView;
    private ImageView mStatusImageView;
    private TextView mStatusTextView;
    private TextView mDeviceCount;
    private MonitorDeviceListAdapter mAdapter;
    private GridView mListView;
    private List<AylaClientDevice> mItems;
    private AylaActivityListener mListener;
    private MonitorScanListListener mMonitorListener;
    /**
     * Keeps the gateway-offline dialog from showing more than once. It is cleared when the gateway
     * is seen online and in onDestroyView.
     */
    private boolean mOfflineAlert = false;
    private AylaClientThreadListener mUserListener;
    /**
     * Stays null unless the activity also implements ListVisibilityHandler, and updateView checks
     * for that before calling it.
     */
    private ListVisibilityHandler visibilityHandler;
    /**
     * Device under the last long-press, set in onCreateContextMenu and read by
     * onContextItemSelected, so the menu must have been built from the grid first.
     */
    AylaClientDevice mContextObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_RESOURCE, container, false);

        View noDevices = v.findViewById(R.id.no_devices);
        noDevices.setOnClickListener(this);

        mWelcomeView = (LinearLayout)v.findViewById(R.id.activity_root_welcome);

        mConnectLabel = (TextView)v.findViewById(R.id.label);
        mConnectButton = (ImageButton)v.findViewById(R.id.connect_button);
        mConnectButton.setOnTouchListener(this);
        
        mViewSetupGuide = (Button)v.findViewById(R.id.view_setup_guide);
        mViewSetupGuide.setOnClickListener(this);

        mMonitorView = (RelativeLayout)v.findViewById(R.id.activity_root);

        mStatusImageView = (ImageView)v.findViewById(R.id.status_light);
        mStatusTextView = (TextView)v.findViewById(R.id.status_text);

        mDeviceCount = (TextView)v.findViewById(R.id.device_count);
        // Left blank until updateView writes the plural device count.
        mDeviceCount.setText(null);

        // The adapter receives this fragment as its callback target for cell and status taps.
        mAdapter = new MonitorDeviceListAdapter(getActivity(), this);
        mListView = (GridView)v.findViewById(R.id.gridview);
        mListView.setAdapter(mAdapter);

        mListView.setClickable(true);
        mListView.setOnItemClickListener(this);

        // A long-press on a grid cell opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);

        // The listener is kept in mUserListener so onDestroyView can unregister it. Property and
        // list events reload the device list, while single-device changes only redraw the grid.
        AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener() {

            @Override
            public void onReachabilityChanged(AylaMainActivity.GatewayReachability status) {
                updateGatewayConnectionStatus();
            }

            @Override
            public void onDashboardChange(AylaGroup group) {
                onDashboardListChanged(false);
            }

            @Override
            public void onGroupListChanged(AylaAPIGroup.ScanGroupsState state) {
                onDashboardListChanged(false);
            }

            @Override
            public void onDeviceChanged(AylaClientDevice record) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onGetPropertiesForAllDevicesCompleted(boolean changed) {
                getDeviceList();
            }

        });

        // Forced first load, which fills mItems before onResume calls updateView, which reads
        // mItems without a null check.
        getDeviceList();

        return v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        boolean handled = false;

        switch (v.getId()) {

            case R.id.connect_button:
                ImageButton image = (ImageButton)v;
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    image.setColorFilter(getResources().getColor(R.color.selected));
                    handled = true;
                } else if (me.getAction() == MotionEvent.ACTION_UP) {
                    image.setColorFilter(null);
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    mListener.onLoadFragmentFromClass(GatewayFragment.class, GatewayFragment.FRAG_TAG, true, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        switch (l.getId()) {
            case R.id.gridview:
                Analytics.logDebug(LOG_TAG, "click: " + position + ", " + id);
                AylaMainActivity.GatewayReachability status = AylaMainActivity.getInstance()
                        .getGatewayReachability();
                // Taps are ignored only when reachability is None. Unknown, Device and Cloud still
                // pass the device on.
                if (status != AylaMainActivity.GatewayReachability.None) {
                    AylaClientDevice record = (AylaClientDevice)mListView.getItemAtPosition(position);
                    mMonitorListener.onMonitorScanListItemSelected(id, record);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {

        mOfflineAlert = false;

        if (mUserListener != null) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }
        mAdapter.removeListeners();

        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the grid has a menu registered, and info.position indexes the adapter's current
        // data.
        if (v == mListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            mContextObject = mAdapter.getItem(info.position);

            // Special icons get no header and no inflated items, so an empty menu results.
            if (!mContextObject.isSpecialIcon()) {
                menu.setHeaderTitle(mContextObject.getName());

                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.device_context_menu, menu);

                MenuItem item = menu.findItem(R.id.device_dashboard);
                item.setVisible(!mContextObject.isSpecialIcon());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.device_info:
                {
                    Bundle args = new Bundle();
                    args.putLong(BUNDLE_DEVICE_ID, mContextObject.getIdentifier());
                    mListener.onLoadModalFragmentFromClass(DeviceInfoFragment.class, DeviceInfoFragment.FRAG_TAG, args);
                }
                break;

            // Toggles dashboard membership with a null callback. The grid refreshes later through
            // the client-thread dashboard callbacks.
            case R.id.device_dashboard:
                if (mContextObject.isInDashboard()) {
                    AylaAPIGroup.removeDeviceFromDashboard(mContextObject, null);
                } else {
                    AylaAPIGroup.addDeviceToDashboard(mContextObject, null);
                }
                break;

            case R.id.device_room:
                {
                    Bundle args = new Bundle();
                    args.putLong(BUNDLE_DEVICE_ID, mContextObject.getIdentifier());
                    mListener.onLoadModalFragmentFromClass(AddDeviceToRoomFragment.class, AddDeviceToRoomFragment.FRAG_TAG,
                            args);
                }
                break;

            case R.id.device_rename:
                {
                    Bundle args = new Bundle();
                    args.putLong(BUNDLE_DEVICE_ID, mContextObject.getIdentifier());
                    mListener.onLoadModalFragmentFromClass(DeviceChangeNameFragment.class, DeviceChangeNameFragment.FRAG_TAG,
                            args);
                }
                break;

            default:
                // Items this fragment does not own go to the default handling, and its result is
                // returned.
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Order matters: a missing gateway is checked first, then offline status, and only an online
     * gateway looks at reachability. For example, an online gateway with Cloud reachability gives
     * connected_to_cloud and ledgreen, while a null gateway gives no_gateway and ledred without
     * any dialog.
     */
    private void updateGatewayConnectionStatus() {

        AylaClientDevice deviceGateway = AylaAPIDevice.getGateway();

        int imageRes = 0;
        int statusRes = 0;
        if (deviceGateway == null) {
            statusRes = R.string.no_gateway;
            imageRes = R.drawable.ledred;
        }
        else if (deviceGateway.isStatusOffline()) {
            statusRes = R.string.not_connected_to_gateway;
            imageRes = R.drawable.ledred;
        } else {

            AylaMainActivity.GatewayReachability status = deviceGateway.getGatewayReachability();
            // Resetting here lets a later offline transition raise the dialog again.
            mOfflineAlert = false;

            switch (status) {

                case Device:
                    statusRes = R.string.connected_to_gateway;
                    imageRes = R.drawable.ledblue;
                    break;

                case Cloud:
                    statusRes = R.string.connected_to_cloud;
                    imageRes = R.drawable.ledgreen;
                    break;

                case Unknown:
                case None:
                    statusRes = R.string.not_connected_to_network;
                    imageRes = R.drawable.ledred;
                    break;

                default:
                    break;
            }

        }

        mStatusTextView.setText(statusRes);
        mStatusImageView.setImageResource(imageRes);

        // Redraws the grid on every status refresh, not just when the gateway changes.
        mAdapter.notifyDataSetChanged();

        // Needs an existing, offline gateway and no dialog shown yet. Two offline updates in a row
        // therefore produce one dialog.
        if ((deviceGateway != null) && deviceGateway.isStatusOffline() && (mOfflineAlert == false)) {

            mOfflineAlert = true;

            String message = getString(R.string.gateway_offline);

            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            ad.setTitle(R.string.gateway_offline_title);
            ad.setMessage(message);
            ad.setPositiveButton(android.R.string.ok, null);
            ad.show();
        }
    }

    /**
     * Returns early without a view or activity listener. Example: ready with an empty mItems
     * leaves show false, so the welcome view is visible with its connect label, button and
     * setup-guide button, and the monitor view is gone.
     */
    private void updateView() {

        View view = getView();
        if (view == null) {
            Analytics.logError(LOG_TAG, "log: no view!");
            return;
        }

        if (mListener == null) {
            Analytics.logError(LOG_TAG, "log: no listener!");
            return;
        }

        // Clear the flag indicating that we are waiting for
        // the dashboard, if the dashboard has been retrieved
        // from the server.

        if (AylaAPIGroup.getScanGroupsState() == AylaAPIGroup.ScanGroupsState.Completed) {
            // Same completion check as on the forced path of onDashboardListChanged.
            AylaMainActivity.getInstance().onDeviceOnDashboard();
        }

        boolean show = false;

        // Show the dashboard if
        //   a. We are connected, but not to Cloud service.
        //   b. We are connected to cloud service and the dashboard has been retrieved.
        //   c. We are not connected, but we have a device list.

        boolean ready = (AylaMainActivity.getInstance().isDeviceOnDashboard() || !AylaReachability.isCloudServiceAvailable());

        if (ready == true) {

            // Navigation is only re-enabled while the fragment is visible. A hidden instance
            // leaves it as onAttach set it.
            if (this.isVisible()) {
                mListener.showNavigation(true);
            }

            if (mItems.isEmpty() == false) {

                show = true;
            }

        }

        mWelcomeView.setVisibility(show ? View.GONE : View.VISIBLE);
        // The handler hears about state only while this fragment is visible.
        if ((visibilityHandler != null) && this.isVisible()) {
            if (show) {
                visibilityHandler.onVisibleState();
            } else {
                visibilityHandler.onInvisibleState();
            }
        }

        // These prompts are only ever made visible here and are not hidden again by this method.
        if (ready == true) {
            if (mItems.isEmpty() == true) {
                mConnectLabel.setText(getString(R.string.click_to_setup_gateway));
                mConnectLabel.setVisibility(View.VISIBLE);
                mConnectButton.setVisibility(View.VISIBLE);
                mViewSetupGuide.setVisibility(View.VISIBLE);
            }
        }

        mMonitorView.setVisibility(show ? View.VISIBLE : View.GONE);

        updateGatewayConnectionStatus();
        // Fresh data goes to the adapter after the status refresh, so nCount below reflects
        // mItems.
        mAdapter.setData(mItems);

        // Compute the number of devices in the dashboard.
        
        int nCount = mAdapter.getCount();
        // nCount counts grid entries, while dCount is the node count. For example, dCount 3 and
        // nCount 0 shows the no-devices box with the add-to-dashboard text and hides the grid.
        int dCount = AylaAPIDevice.getNodeCount();

        mDeviceCount.setText(getResources().getQuantityString(R.plurals.device_count, dCount, dCount));

        // Properly set the label and visibility for no devices.

        View noDevices = view.findViewById(R.id.no_devices_container);
        noDevices.setVisibility(nCount == 0 ? View.VISIBLE : View.GONE);

        TextView clickHereText = (TextView)view.findViewById(R.id.click_here_to_add);
        clickHereText.setText(dCount > 0 ? R.string.click_here_to_add_to_dashboard : R.string.click_here_to_add);

        GridView gridView = (GridView)view.findViewById(R.id.gridview);
        int v = nCount > 0 ? View.VISIBLE : View.GONE;
        gridView.setVisibility(v);
    }

    /**
     * Detaches this fragment from each real device and clears the shared flag, even when mItems is
     * null.
     */
    public void stopPolling() {
        if (mItems != null) {
            Analytics.logDebug(LOG_TAG, "bkg: stopPolling");
            for (AylaClientDevice d: mItems) {
                if (d.isSpecialIcon() == false) {
                    d.removeStatusListener(this);
                }
            }
        }
        MonitorFragment.sIsPolling = false;
    }

    /**
     * The notify argument is ignored. Each listed device triggers onMonitorStatusChanged, so n
     * devices cause n adapter redraws.
     */
    public void pulsePolling(AylaNotify notify) {
        if ((getActivity() != null) && (mItems != null)) {
            for (AylaClientDevice d: mItems) {
                onMonitorStatusChanged(d);
            }
        }
    }

    /**
     * Skipped while already polling. Each real device is redrawn once before listening. A list
     * holding only special icons leaves sIsPolling false.
     */
    public void resumePolling() {
        if ((MonitorFragment.sIsPolling == false) && (getActivity() != null) && (mItems != null)) {
            Analytics.logDebug(LOG_TAG, "bkg: resumePolling");
            for (AylaClientDevice d: mItems) {
                if (d.isSpecialIcon() == false) {
                    onMonitorStatusChanged(d);
                    d.addStatusListener(this);
                    MonitorFragment.sIsPolling = true;
                }
            }
        }
    }

    /**
     * Always a forced reload, so status listeners are reinstalled even when the list is unchanged,
     * and then the busy indicator is hidden.
     */
    private void getDeviceList() {
        onDashboardListChanged(true);
        AylaMainActivity.getInstance().showBusyIndicator(false);
    }

    // OnClickListener
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.view_setup_guide:
                
                AylaMainActivity.getInstance().showSetupGuide(mViewSetupGuide);
                break;
                
            case R.id.no_devices: {

                    // When nodes exist, the tap switches to navigation page 2. Otherwise it opens
                    // device discovery with the back stack cleared.
                    int deviceCount = AylaAPIDevice.getNodeCount();

                    if (deviceCount > 0) {
                        AylaMainActivity.getInstance().selectNavigationPage(2);
                    }
                    else { 
                        mListener.onLoadModalFragmentFromClassClearBackStack(FindDeviceFragment.class, FindDeviceFragment.FRAG_TAG, null);
                    }

                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onMonitorDeviceListItemSelected(long id, AylaClientDevice record) {
        Analytics.logVerbose(LOG_TAG, "device: [" + record.getName() + "] list selected");
    }

    @Override
    public void onMonitorDeviceListItemRequestRemoval(long id, AylaClientDevice record) {
    }

    @Override
    public void onMonitorDeviceListStatusItemSelected(long id, AylaClientDevice record) {

        Analytics.logVerbose(LOG_TAG, "device: [" + record.getName() + "] status selected");

        // Among special icons, only the alarms entry reacts. Any other special icon tap is
        // ignored.
        if (record.isSpecialIcon()) {
            if (record.isAlarms()) {
                mListener.onLoadFragmentFromClass(ManageAlarmsFragment.class, ManageAlarmsFragment.FRAG_TAG, true, null);
            }
        }
        else {

            Bundle args = new Bundle();
            args.putLong(BUNDLE_DEVICE_ID, record.getIdentifier());
            mListener.onLoadFragmentFromClass(DeviceInfoFragment.class, DeviceInfoFragment.FRAG_TAG, true, args);
        }

    }

    /********************************************************************************************
     * Activity events
     *******************************************************************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so a hidden instance contributes no items.
        menu.clear();
        if (!isHidden()) {
            Analytics.logDebug(LOG_TAG, "menu: onCreateOptionsMenu (visible)");
            inflater.inflate(R.menu.monitor, menu);
        } else {
            Analytics.logDebug(LOG_TAG, "menu: onCreateOptionsMenu (hidden)");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast so later calls through mListener and mMonitorListener cannot hit the wrong
        // type.
        if (!(activity instanceof AylaActivityListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement AylaActivityListener");
        }
        mListener = (AylaActivityListener) activity;

        // Navigation stays hidden until the activity records that the dashboard was received.
        if (!AylaMainActivity.getInstance().isDeviceOnDashboard()) {
            mListener.showNavigation(false);
        }

        if (!(activity instanceof MonitorScanListListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement MonitorScanListListener");
        }
        mMonitorListener = (MonitorScanListListener)activity;
        if (activity instanceof ListVisibilityHandler) {
            visibilityHandler = (ListVisibilityHandler)activity;
        }

        // Runs before onCreateView, so getView() is still null and updateView returns at its first
        // check.
        updateView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that updateView stops at its listener check after detach.
        mListener = null;
        mMonitorListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners come off while paused, and onResume reinstalls them through resumePolling.
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePolling();
        updateView();
    }

    /********************************************************************************************
     * AylaFragmentListener implementation
     *******************************************************************************************/

    @Override
    public void onActivateFragment() {
        // Same sequence as onResume, used when the activity switches back to this fragment.
        resumePolling();
        updateView();
    }

    @Override
    public void onDeactivateFragment() {
        stopPolling();
    }

    @Override
    public void updateArguments(Bundle arguments) {
    }

    @Override
    public void setData(long id, Object arguments) {
    }

    @Override
    public void setData(String key, Object arguments) {
    }

    @Override
    public String getFragmentLabel(Resources res) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;
    }

    /********************************************************************************************
     * Implementations
     *******************************************************************************************/

    private void onDashboardListChanged(boolean forcedChange) {

        if (mAdapter == null) {
            Analytics.logError(LOG_TAG, "log: no device adapter!");
            return;
        }

        List<AylaClientDevice> list = null;

        if (!AylaReachability.isCloudServiceAvailable()) {

            // Display as much device information as we can from the cached
            // information.

            list = AylaAPIDevice.getNodes();
        } else {

            // Show only the devices that are in the dashboard.

            list = AylaAPIGroup.getDashboardDevices(true);
        }

        // Reinstall the status listeners when forced or when the device
        // list has changed.

        if (forcedChange == true || AylaAPIDevice.hasDeviceListChanged(list, mItems)) {
            // Remove the status listener.

            if ((mItems != null) && (mItems.size() > 0)) {
                // Old devices must be detached before mItems is replaced, or dropped devices would
                // keep calling onMonitorStatusChanged.
                for (AylaClientDevice d: mItems) {
                    if (!d.isSpecialIcon()) {
                        d.removeStatusListener(this);
                    }
                }
            }

            // Save the device list.

            mItems = list;

            // Install a status listener while the screen is resumed. Otherwise resumePolling
            // installs it.

            for (AylaClientDevice d: mItems) {
                // isResumed() is false during onCreateView, so the first load installs nothing and
                // onResume's resumePolling does it instead.
                if ((d.isSpecialIcon() == false) && isResumed()) {
                    d.addStatusListener(this);
                    MonitorFragment.sIsPolling = true;
                }
            }
        }

        // Clear the flag indicating that we are waiting for
        // the dashboard.

        if (forcedChange == true) {
            // Only forced reloads mark the dashboard as received.
            if (AylaAPIGroup.getScanGroupsState() == AylaAPIGroup.ScanGroupsState.Completed) {
                AylaMainActivity.getInstance().onDeviceOnDashboard();
            }
        }

        updateView();
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
        getDeviceList();
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
        getDeviceList();
    }

    @Override
    public void onMonitorStatusChanged(AylaClientDevice monitor) {
        // Every status change redraws the whole grid rather than a single cell.
        Analytics.logVerbose(LOG_TAG, "prp: onMonitorStatusChanged [" + monitor.getDSN() + "] input=" + monitor.mInputActive);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Optional activity callback for whether the device list is shown. updateView calls only
     * onVisibleState and onInvisibleState.
     */
    public interface ListVisibilityHandler {

        public void onVisibleState();
        public void onInvisibleState();
        public void onInvisibleStateFull();

    }

}
