package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.SimpleNodeListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.listeners.SimpleNodeListListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIWifiSetup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/******************************************************************************
 *
 *                            Find Device Fragment
 *
 * Purpose
 *
 * Scan for Devices. This Fragment is part of the new Gateway Device Setup.
 *
 ******************************************************************************/
public class FindDeviceFragment extends Fragment implements AylaFragmentListener, // Gateway Device Setup
		MonitorDeviceListListener, MonitorStatusListener, View.OnClickListener, // Simple Node List
		SimpleNodeListListener {

    private static final int LAYOUT_RESOURCE = R.layout.find_device_fragment;
    public static final String FRAG_TAG = FindDeviceFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;
    public static final String DEVICE_PREFIX = "nexTurn ";

    // device model -> default display name, built lazily in memory
    private Map<String, String> tags = null;

    private View mView;
    private ListView mListView;
    private SimpleNodeListAdapter mAdapter;
    private Button mFindView;
    private View mRegisterView;
    private AylaActivityListener mListener;

    enum FindState { NotStarted, Started, OpenJoinWindow, FindDevices, FoundDevices, Register, Error }

    private FindState mState = FindState.NotStarted;
    private AylaClientDevice mGateway;
    private boolean mGatewayOnline;
    private ArrayList<AylaClientDevice> mCandidates;
    private AylaClientDevice mRegisterCandidate;
    private AylaDeviceNode mRegisteredNode;
    private AylaClientThreadListener mUserListener;

    private Handler mHandler;
    private static final int MSG_RETRY_JOIN_WINDOW = 2;
    private static final int MSG_RETRY_JOIN_WINDOW_MS = 5000; // 5 seconds
    private static final int MSG_RETRY_GET_CANDIDATES = 3;
    private static final int MSG_RETRY_GET_CANDIDATES_MS = 5000; // 5 seconds


    /**
     * Handler for delayed retries. It holds the fragment only weakly, so a queued retry does not
     * keep a destroyed fragment alive; once the fragment is collected, pending messages are
     * dropped.
     */
    private static class FindDeviceHandler extends Handler {

        private WeakReference<FindDeviceFragment> findDeviceFragRef;


        public FindDeviceHandler(FindDeviceFragment findDeviceFrag) {
            super();
            findDeviceFragRef = new WeakReference<FindDeviceFragment>(findDeviceFrag);
        }

        @Override
        public void handleMessage(Message msg) {
            final FindDeviceFragment findDeviceFragment = findDeviceFragRef.get();
            // The fragment may already be gone when a delayed message fires; in that case nothing
            // is retried.
            if (findDeviceFragment == null) {
                return;
            }

            switch (msg.what) {
                case MSG_RETRY_JOIN_WINDOW:
                    Analytics.logVerbose(LOG_TAG, "fd: MSG_RETRY_JOIN_WINDOW");

                    // This failed once, put it back in retry state.
                    findDeviceFragment.mState = FindState.OpenJoinWindow;

                    AylaAPIWifiSetup.openGatewayJoinWindow(findDeviceFragment.mGateway, findDeviceFragment.mUserListener);
                    break;
                case MSG_RETRY_GET_CANDIDATES:
                    Analytics.logVerbose(LOG_TAG, "fd: MSG_RETRY_GET_CANDIDATES");

                    // State is set before the request so that a status change arriving meanwhile
                    // does not start a second scan from nextState().
                    findDeviceFragment.mState = FindState.FindDevices;
                    AylaAPIWifiSetup.getGatewayRegistrationCandidates(findDeviceFragment.mGateway, findDeviceFragment.mUserListener);
                    break;
            }
        }
    }

    @Override
    public void updateArguments(Bundle args) {

    }

    /**
     * Called to do initial creation of a fragment.
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     **/
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        mState = FindState.NotStarted;
        mGateway = AylaAPIDevice.getGateway();
        mGatewayOnline = false;

        //
        // How this fragment works.
        //
        // 1) The Select to Find Candidate Registration devices.
        // 2) If join status, let's scan, else open the join window.
        // 3) Wait for join status by watching the property monitor.  When set, scan for candidates.
        // 4) Once candidates are ready and scanned, show list.
        // 5) When a selection is made, selected candidate is held and register button is enabled.
        // 6) Tap register to register the selected node.
        //

        if (mGateway != null) {
            mGateway.addStatusListener(this);
            mGatewayOnline = mGateway.isStatusOnline();
        }

        mView = inflater.inflate(R.layout.find_device_fragment, container, false);

        mFindView = (Button) mView.findViewById(R.id.action_find_devices);
        mFindView.setOnClickListener(this);
        mFindView.setEnabled(true);

        mRegisterView = mView.findViewById(R.id.action_register);
        mRegisterView.setOnClickListener(this);
        mRegisterView.setEnabled(false);
        mRegisterView.setVisibility(View.GONE);

        mAdapter = new SimpleNodeListAdapter(getActivity(), this);

        mListView = (ListView) mView.findViewById(R.id.list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mAdapter);
        mListView.setClickable(true);
        mListView.setItemsCanFocus(false);

        mHandler = new FindDeviceHandler(this);

        mUserListener = new AylaClientThreadListener() {

            /**
             * This callback may be called while the fragment is not in the active so we need to check for
             * that or the getActivity() will return null and we're we're at it, the view will be null as well.
             **/

            @Override
            public void onReachabilityChanged(AylaMainActivity.GatewayReachability status) {

            }

            @Override
            public void onOpenGatewayJoinWindow(AylaClientDevice gateway, AylaAPIWifiSetup.AylaWifiSetupStatus status) {
                Analytics.logVerbose(LOG_TAG, "fd: UserListener onOpenGatewayJoinWindow " + status);

                final Activity activity = getActivity();
                if (activity != null) {
                    // Only an OK status advances the state machine; on failure the state stays
                    // OpenJoinWindow and the button stays disabled, showing "searching".
                    if (status == AylaAPIWifiSetup.AylaWifiSetupStatus.AylaWifiSetupStatus_OK) {
                        nextState();
                    } else {
                        showToast(getResources().getString(R.string.could_not_open_join_window));
                    }
                }
            }

            @Override
            public void onGatewayRegistrationCandidatesSuccess(AylaClientDevice gateway, final ArrayList<AylaClientDevice> candidates) {
                Analytics.logVerbose(LOG_TAG, "fd: UserListener onGatewayRegistrationCandidatesSuccess");
                // The list is stored from the callback thread but handed to the adapter on the UI
                // thread, since adapter changes must happen there.
                mCandidates = candidates;

                // We are getting a new candidate list now.
                final Activity activity = getActivity();
                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            mAdapter.setData(mCandidates);
                        }
                    });
                }
            }

            @Override
            public void onGatewayRegistrationCandidatesFailure(AylaClientDevice gateway, String error, int code) {
                Analytics.logVerbose(LOG_TAG, "fd: UserListener onGatewayRegistrationCandidatesFailure");
                final Activity activity = getActivity();
                // Retries are only scheduled while the fragment is attached and the handler
                // exists; onDestroyView nulls the handler so no retry outlives the view.
                if (activity != null && mHandler != null) {

                    // 412 is handled by reopening the join window after 5 seconds, and 404 by
                    // asking for candidates again after 5 seconds. Any other code ends the search
                    // and resets the button.
                    if (code == 412) {

                        Analytics.logVerbose(LOG_TAG, "fd: onGatewayRegistrationCandidatesFailure 412, reinvoke.");
                        mHandler.sendEmptyMessageDelayed(MSG_RETRY_JOIN_WINDOW, MSG_RETRY_JOIN_WINDOW_MS);
                    } else
                        if (code == 404) {

                            Analytics.logVerbose(LOG_TAG, "fd: onGatewayRegistrationCandidatesFailure 404, reinvoke.");
                            mHandler.sendEmptyMessageDelayed(MSG_RETRY_GET_CANDIDATES, MSG_RETRY_GET_CANDIDATES_MS);
                        } else {

                            onError(error);
                        }
                }
            }

            @Override
            public void onRegisterGatewayCandidateSuccess(AylaDeviceNode nodeCandidate) {
                Analytics.logVerbose(LOG_TAG, "fd: UserListener onRegisterGatewayCandidateSuccess");
                mRegisteredNode = nodeCandidate;

                final Activity activity = getActivity();
                if (activity != null) {
                    showToast(getString(R.string.registered_device));

                    // Rescan the registered devices to pick up the new node.
                    AylaAPIDevice.startScanForRegisteredDevices(mUserListener);
                }

            }

            @Override
            public void onRegisterGatewayCandidateFailure(String error) {
                Analytics.logVerbose(LOG_TAG, "fd: UserListener onRegisterGatewayCandidateFailure");
                onError(error);
            }

            /** onGetRegisteredDevicesCompleted will get called from onRegisterGatewayCandidateSuccess() **/

            @Override
            public void onGetRegisteredDevicesCompleted(ArrayList<AylaClientDevice> aylaClientDevices,
                                                        String errorMessage) {
                // Without a node from a successful registration, a completed device scan is only
                // logged and does not navigate.
                if (mRegisteredNode != null) {

                    AylaClientDevice clientDevice = AylaAPIDevice.getDeviceByAylaDevice(mRegisteredNode, true);
                    if (clientDevice != null) {
                        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "registeredNode", clientDevice.getName(), "onGetRegisteredDevicesCompleted");
                    } else {
                        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "registeredNode", "NotInDeviceList", "onGetRegisteredDevicesCompleted");
                    }

                    // Runs even when clientDevice is null, because the node was not found in the
                    // list.
                    loadNameDeviceFragment(clientDevice);   // proceed to entering device name
                } else {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "registeredNode", "null", "onGetRegisteredDevicesCompleted");
                }
            }
        };

        // Registered with the client thread here and removed in onDestroyView; both steps must
        // stay paired or callbacks reach a dead fragment.
        AylaClientThread.getInstance().addListener(mUserListener);
        // Polling is paused for the whole life of this view and resumed in onDestroyView.
        AylaMainActivity.getInstance().pollingPause(); // resume when navigating away from [Find Devices]

        return mView;
    }



    @Override
    public void onResume() {
        super.onResume();
        AylaMainActivity.getInstance().showNavigation(false);
    }

    /**
     * Called when the view previously created returned {@link onCreateView(LayoutInflater, ViewGroup, Bundle)} has been detached from the fragment.
     **/
    @Override
    public void onDestroyView() {
        Analytics.logVerbose(LOG_TAG, "fd: onDestroyView");

        if (mHandler != null) {
            // Drops pending join-window and candidate retries so none fire after the view is gone.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mGateway != null) {
            // The join window is closed and gateway debug turned off when leaving, whatever state
            // the search reached.
            AylaAPIWifiSetup.closeGatewayJoinWindow(mGateway, mUserListener);
            AylaAPIDevice.setDeviceDebug(mGateway, false);
            mGateway.removeStatusListener(this);
        }

        if (mUserListener != null) {
            // Nulling the listener here means callbacks that run later pass null to the API calls
            // they make.
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }

        AylaMainActivity.getInstance().pollingResume(); // resume polling when navigating away from [Find Devices]

        super.onDestroyView();
    }


    /**
     * Built on first use and kept for the fragment's life. Several model strings share one name,
     * for example "Motion_Sensor" and "Motion_Sens" both give "nexTurn Motion Sensor".
     */
    private Map<String, String> getDeviceTags() {

        if (tags == null) {
            tags = new HashMap<>();
            tags.put("Smart_Plug", DEVICE_PREFIX + "Plug");
            tags.put("4256050-ZHAC", DEVICE_PREFIX + "Plug");
            tags.put("Wireless_Switch", DEVICE_PREFIX + "Remote");
            tags.put("Smart_Bulb_Converter", DEVICE_PREFIX + "Light");
            tags.put("Motion_Sensor", DEVICE_PREFIX + "Motion Sensor");
            tags.put("Motion_Sens", DEVICE_PREFIX + "Motion Sensor");
            tags.put("Door_Sensor", DEVICE_PREFIX + "Door Sensor");
            tags.put("ZHA-DimmableLight", DEVICE_PREFIX + "Dimmable Light");
        }

        return tags;
    }


    /*
     * Once the device is registered, load the naming fragment.
     */

    void loadNameDeviceFragment(final AylaClientDevice clientDevice) {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {

            public void run() {
                // A model not in the map gives null, which is replaced just below by "nexTurn
                // Unknown".
                String tag = getDeviceTags().get(clientDevice.getDeviceModel());
                Analytics.logDebug(LOG_TAG, "log: loadNameDeviceFragment [%s] id=%s name=[%s] model=[%s]",
                        clientDevice.getDSN(),
                        clientDevice.getIdentifier() + "",
                        tag,
                        clientDevice.getDeviceModel());

                if (TextUtils.isEmpty(tag)) {
                    tag = DEVICE_PREFIX + "Unknown";
                }

                /** Launch naming fragment there **/

                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", clientDevice.getIdentifier());
                bundle.putString("BUNDLE_DEVICE_NAME", tag);

                // For door and motion sensors the warning dialog is shown before the naming
                // fragment loads.
                if (clientDevice.isDoorSensor() || clientDevice.isMotionSensor()) {
                    showMessage(getResources().getString(R.string.add_device_sensor_warning));
                }

                // The modal load clears the back stack, so Back will not return to this search
                // screen.
                mListener.onLoadModalFragmentFromClassClearBackStack(NameDeviceFragment.class, NameDeviceFragment.FRAG_TAG, bundle);
            }
        });
    }

    private void showMessage(String message) {
        AlertDialog alertDialog; // initialize alert dialog

        alertDialog = new AlertDialog.Builder(getActivity()).create();  // Setup the alert builder
        alertDialog.setTitle("Attention");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            } });
        alertDialog.show();
    }


    /**
     * getActivity() is not checked here; callers must make sure the fragment is attached.
     */
    private void showToast(final String string) {
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, string, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onError(final String error) {
        Analytics.logVerbose(LOG_TAG, "fd: error=[" + error + "]");
        // Errors that arrive after the view is destroyed are only logged.
        if (getView() == null)
            return;

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    // Returning to NotStarted makes later status callbacks no-ops in nextState()
                    // until the user taps Find again.
                    mState = FindState.NotStarted; // reset back
                    AylaMainActivity.getInstance().showBusyIndicator(false);
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    mFindView.setText(R.string.action_find_devices);
                    mFindView.setEnabled(true);
                }
            });
        }
    }

    // User selected an item from the list.
    public void onSimpleNodeListItemSelected(long id, AylaClientDevice clientDevice) {

        mRegisterCandidate = clientDevice;
        mRegisterView.setEnabled(true);
        mRegisterView.setVisibility(View.VISIBLE);
        Analytics.logDebug(LOG_TAG, "fd: " + id + " : " + clientDevice.getName());
    }

    // If the join window is open, scan, otherwise open the join window.
    private void nextState() {

        if (mState == FindState.Started) {

            // mGateway is not null-checked here; onFindDevices only reaches this with a gateway
            // set, but a status callback from onMonitorStatusChanged also calls this.
            if (mGateway.getPropertyJoinStatus()) {

                Analytics.logVerbose(LOG_TAG, "fd: nextState (JOIN_STATUS=true) getGatewayRegistrationCandidates");
                mState = FindState.FindDevices;
                AylaAPIWifiSetup.getGatewayRegistrationCandidates(mGateway, mUserListener);
            } else {

                // Join window is not open yet, open it.
                Analytics.logVerbose(LOG_TAG, "fd: nextState (JOIN_STATUS=false) openGatewayJoinWindow");
                mState = FindState.OpenJoinWindow;
                AylaAPIWifiSetup.openGatewayJoinWindow(mGateway, mUserListener);
            }
        } else
            if (mState == FindState.OpenJoinWindow) {

                Analytics.logVerbose(LOG_TAG, "fd: nextState getGatewayRegistrationCandidates");
                mState = FindState.FindDevices;
                AylaAPIWifiSetup.getGatewayRegistrationCandidates(mGateway, mUserListener);
            }
    }

    /**
     * Called when the find devices button is tapped.
     */
    private void onFindDevices() {
        Analytics.logDebug(LOG_TAG, "fd: onFindDevices ---");

        if (mGateway != null) {
            mFindView.setEnabled(false);
            mFindView.setText(R.string.searching);

            // let's try our state machine.
            mState = FindState.Started;
            nextState();
        } else {
            Analytics.logWarning(LOG_TAG, "fd: onFindDevices no gateway!");
        }
    }

    @Override
    public void onClick(View v) {
        // Re-reads the gateway before acting, because it may have changed or come online since the
        // view was built.
        if (!mGatewayOnline) {
            updateGateway();
        }

        switch (v.getId()) {
            case R.id.action_find_devices:
                onFindDevices();
                break;

            case R.id.action_register:
                // Got a pending handler to start registration, cancel it.
                mHandler.removeCallbacksAndMessages(null);
                AylaMainActivity.getInstance().showBusyIndicator(true);

                AylaAPIWifiSetup.registerGatewayCandidate(mGateway, mRegisterCandidate, mUserListener);
                break;
        }
    }

    /**
     * Rebinds the status listener when the current gateway object differs, so only one gateway
     * calls back into this fragment. When offline, candidates are dropped and an error is shown in
     * the list.
     */
    private void updateGateway() {
        AylaClientDevice gateway = AylaAPIDevice.getGateway();

        if (gateway != mGateway) {
            if (mGateway != null) {
                mGateway.removeStatusListener(this);
            }
            mGateway = gateway;
            if (mGateway != null) {
                mGateway.addStatusListener(this);
            }
        }

        if (mGateway != null) {
            mGatewayOnline = mGateway.isStatusOnline();
        }

        if (mGatewayOnline) {
            mAdapter.clearErrorMessage();
        } else {
            mCandidates = null;
            mAdapter.setErrorMessage(R.string.gateway_is_offline);
            Toast.makeText(getActivity(), getString(R.string.gateway_is_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the Fragment is visible to the user.
     **/
    @Override
    public void onActivateFragment() {

    }

    /**
     * Called when the Fragment is no longer resumed.
     **/
    @Override
    public void onDeactivateFragment() {

    }

    @Override
    public void setData(long id, Object result) {

    }

    @Override
    public void setData(String id, Object result) {

    }

    /**
     * Get called when someone wants the name of the Fragment.
     * <p/>
     * This is used for the Navigation label.
     * For fragments that have nothing to show, just return null.
     **/
    @Override
    public String getFragmentLabel(Resources resources) {
        return null;
    }

    /**
     * Get called when someone wants the name of the Fragment.
     * <p/>
     * This is used for the Navigation label.
     * For fragments that have nothing to show, just return null.
     **/
    @Override
    public String getFragmentSubLabel(Resources resources) {
        return null;
    }

    /**
     * Get called when the set of devices "changes" (could also be the results).
     * This means the listener list may have moved, added, removed or updated.
     * This is not get called for every property change.
     **/
    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> clientDevices) {
        if (!mGatewayOnline) {
            updateGateway();
        }
    }

    /**
     * Called when this fragment is attached to activity.
     **/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (AylaActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                                                 + " must implement AylaActivityListener"
            );
        }
        // Sets MonitorFragment as the activity default each time this fragment is attached.
        mListener.setDefaultFragment(MonitorFragment.class);
    }

    /**
     * Called when this fragment is detached from activity.
     **/
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called when the Fragment is visible to the user.
     **/
    @Override
    public void onStart() {
        super.onStart();
        Analytics.logVerbose(LOG_TAG, "fd: onStart");

        Analytics.sendView(this);

        // Selection state is cleared each time the fragment starts, so an earlier registration is
        // not reused.
        mCandidates = null;
        mRegisterCandidate = null;
        mRegisterView.setEnabled(false);
        mRegisterView.setVisibility(View.GONE);
        mRegisteredNode = null;

        updateGateway();
    }

    /**
     * Called when the device list is complete.
     **/
    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
        if (!mGatewayOnline) {
            updateGateway();
        }
    }

    @Override
    public void onMonitorStatusChanged(final AylaClientDevice device) {
        Analytics.logVerbose(LOG_TAG, "fd: onMonitorStatusChanged join_status=[" + (device == null ? "null" : device.mJoinStatus) + "]");
        Analytics.logDebug(LOG_TAG, "Monitor status changed: " + device);
        // Each gateway status change pushes the state machine; this is how a join window being
        // opened leads on to the candidate scan.
        nextState();
    }

    /**
     * Called when an item from the list is selected (not for status).
     **/
    @Override
    public void onMonitorDeviceListItemSelected(long id, AylaClientDevice clientDevice) {

    }

    /**
     * Called when an item from the list is selected for status (not the whole item).
     **/
    @Override
    public void onMonitorDeviceListStatusItemSelected(long id, AylaClientDevice aylaClientDevice) {

    }

    /**
     * Called when an item from the list has been set to be removed (long click).
     * User can undo from the UI so caller should wait some time before actually removing the item.
     **/
    @Override
    public void onMonitorDeviceListItemRequestRemoval(long id, AylaClientDevice clientDevice) {

    }


}
