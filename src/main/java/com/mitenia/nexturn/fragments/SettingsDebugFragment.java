/*
 * A debug settings screen with buttons that clear the Ayla cache, reset the whole Ayla client,
 * strip every Zigbee binding and then every Zigbee group from the gateway, or remove every Ayla
 * group except the one named dashboard, plus a switch that saves a LAN-mode login preference. Each
 * removal runs in the same steps: a button starts a fetch through an API class, handing it
 * mUserListener. Its callback calls a remove method that issues one delete per item and counts
 * both issued deletes and acknowledgements. When the two counts meet, a completion message goes to
 * mHandler. Finishing binding removal fetches Zigbee groups, so the group pass always runs after
 * the binding pass.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.mitenia.aaml.AylaCache;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.zigbee.AylaBindingZigbee;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaAPIBinding;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaAPIGroupZigbee;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsDebugFragment extends Fragment implements AylaFragmentListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Saved by name() under LAN_MODE_LOGIN_PREF_KEY and read back with valueOf, so a stored string
     * must match a constant name exactly.
     */
    public enum LanModeLogin {
        ENABLED,
        DISABLED;

        /**
         * Used as the fallback when no setting has been saved yet, so the toggle starts unchecked.
         */
        public static final LanModeLogin getDefault() {
            return DISABLED;
        }
    }

    public static final String LAN_MODE_LOGIN_PREF_KEY = "lanModeLogin";
    public static final String FRAG_TAG = SettingsDebugFragment.class.getSimpleName();

    private static final String LOG_TAG = FRAG_TAG;
    private static final int LAYOUT_RESOURCE = R.layout.settings_debug_fragment;

    //to handle user message
    private static final int MSG_REMOVE_BINDINGS_COMPLETE = 1;
    /**
     * The what codes that mHandler switches on; each one leads to the matching completion method.
     */
    private static final int MSG_REMOVE_GROUPS_COMPLETE = 2;
    private static final int MSG_REMOVE_AYLAGROUPS_COMPLETE = 3;

    /**
     * One listener is passed to every fetch and remove call here, so its callbacks are the only
     * route from finished API work back into the remove methods.
     */
    private AylaClientThreadListener mUserListener;
    private List<AylaClientDevice> mItems;
    private Handler mHandler;
    private AylaActivityListener mListener;

    /**
     * Each removal kind has three fields. The flag blocks a second pass while one is running, the
     * Removed count tracks deletes issued, and the Ack count tracks callbacks received. Completion
     * fires when Ack equals Removed; for example, three deletes finish on the third
     * acknowledgement.
     */
    private boolean mGroupRemoval = false;
    private int mGroupCountRemoved = 0;
    private int mGroupCountRemovedAck = 0;
    boolean mBindingRemoval = false;
    int mBindingCountRemoved = 0;
    int mBindingCountRemovedAck = 0;
    boolean mAylaGroupRemoval = false;
    int mAylaGroupCountRemoved = 0;
    int mAylaGroupCountRemovedAck = 0;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(LAYOUT_RESOURCE, container, false);

        //init view
        mItems = AylaAPIDevice.getDevices();

        view.findViewById(R.id.debug_clear_all).setOnClickListener(this);
        view.findViewById(R.id.debug_clear_cache).setOnClickListener(this);
        view.findViewById(R.id.debug_remove_bindings).setOnClickListener(this);
        view.findViewById(R.id.debug_remove_groups).setOnClickListener(this);
        final CompoundButton debugLanLoginToggle = (CompoundButton) view.findViewById(R.id.debug_lan_login_toggle);
        // valueOf throws IllegalArgumentException if the saved string is not ENABLED or DISABLED.
        final LanModeLogin currentLanMode =
                LanModeLogin.valueOf(AylaSystemUtils.loadSavedSetting(LAN_MODE_LOGIN_PREF_KEY, LanModeLogin.getDefault().name()));
        // The checked state is set before the listener is attached, so restoring it does not save
        // the setting again.
        debugLanLoginToggle.setChecked(LanModeLogin.ENABLED.equals(currentLanMode));
        debugLanLoginToggle.setOnCheckedChangeListener(this);

        // Created without a Looper, so it binds to the thread running onCreateView. Callers use
        // dispatchMessage, which runs handleMessage at once on the calling thread instead of
        // queueing it.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msgHndl) {
                switch (msgHndl.what) {
                    case MSG_REMOVE_BINDINGS_COMPLETE:
                        onRemoveBindingsComplete();
                        break;
                    case MSG_REMOVE_GROUPS_COMPLETE:
                        onRemoveGroupsComplete();
                        break;
                    case MSG_REMOVE_AYLAGROUPS_COMPLETE:
                        onRemoveAylaGroupsComplete();
                        break;
                }
            }
        };

        mUserListener = new AylaClientThreadListener() {
            @Override
            public void onGroupListChanged(AylaAPIGroup.ScanGroupsState what) {
                removeAylaGroups();
            }

            @Override
            public void onGroupListInitialized(AylaAPIGroup.ScanGroupsState what) {
                removeAylaGroups();
            }

            @Override
            public void onRemoveGroupCompleted(AylaGroup group, int what, Object tag) {
                removeGroupCompleted(group, what);
            }

            @Override
            public void onGetZigbeeGroupsCompleted(ArrayList<AylaGroupZigbee> what, int error) {
                removeGroups();
            }

            @Override
            public void onGetBindingsCompleted(ArrayList<AylaBindingZigbee> what, int error) {
                removeBindings();
            }

            @Override
            public void onUnregisterDeviceCompleted(AylaClientDevice availDevice, String errMsg) {
                // The busy indicator is hidden first, so it goes away on both the error and the
                // success path. An empty or null errMsg counts as success and returns the user to
                // the Home tab.
                AylaMainActivity.getInstance().showBusyIndicator(false);

                if (!TextUtils.isEmpty(errMsg)) {
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                }
                else {
                    mListener.rebaseLaunchTab(AylaMainActivity.LaunchTab.Home);
                }
            }
        };
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the listeners stops the view widgets from keeping a reference to this fragment
        // after its view is torn down.
        final View view = getView();

        view.findViewById(R.id.debug_clear_all).setOnClickListener(null);
        view.findViewById(R.id.debug_clear_cache).setOnClickListener(null);
        view.findViewById(R.id.debug_remove_bindings).setOnClickListener(null);
        view.findViewById(R.id.debug_remove_groups).setOnClickListener(null);
        ((CompoundButton) view.findViewById(R.id.debug_lan_login_toggle)).setOnCheckedChangeListener(null);
        super.onDestroyView();
    }

    /*
    **
    **  cleanup code
    **
     */
    private void onRemoveGroupsComplete() {
        Analytics.logVerbose(LOG_TAG, "lan: onRemoveGroupsComplete");

        Toast.makeText(AylaMainActivity.getInstance(), "All Bindings/Groups Removed", Toast.LENGTH_LONG).show();
        AylaMainActivity.getInstance().showBusyIndicator(false);
    }

    /**
     * Runs when every binding delete has been acknowledged, or when there were no bindings. It
     * clears mGroupRemoval so that removeGroups can start a fresh pass.
     */
    private void onRemoveBindingsComplete() {
        Analytics.logVerbose(LOG_TAG, "lan: onRemoveBindingsComplete");
        mGroupRemoval = false; //to arm for latter check active

        //chain
        AylaClientDevice gateway = AylaAPIDevice.getGateway();
        if (gateway == null) {
            Toast.makeText(AylaMainActivity.getInstance(), "No Gateway!", Toast.LENGTH_LONG).show();
            return;
        }

        //get group and remove
        AylaAPIGroupZigbee.getZigbeeGroups(true, mUserListener);
    }

    private void removeGroups() {

        AylaClientDevice gateway = AylaAPIDevice.getGateway();
        if (gateway == null) {
            Toast.makeText(AylaMainActivity.getInstance(), "No Gateway!", Toast.LENGTH_LONG).show();
            return;
        }

        // Returns early if a group pass is already running, which stops a repeated fetch callback
        // from issuing duplicate deletes.
        if (mGroupRemoval) {
            Analytics.logVerbose(LOG_TAG, "lan: removal in progress.");
            return;
        }
        mGroupRemoval = true;
        // The counters are reset before the loop, so acknowledgements from this pass are compared
        // only against deletes issued in this pass.
        mGroupCountRemovedAck = 0;
        mGroupCountRemoved = 0;


        List<AylaGroupZigbee> groups = AylaAPIGroupZigbee.getZigbeeGroups();
        if (groups != null && groups.size() > 0) {
            Analytics.logVerbose(LOG_TAG, "lan: check " + groups.size() + " groups.");

            // i only numbers the log lines.
            int i = 0;
            for (final AylaGroupZigbee group : groups) {
                i++;
                Analytics.logVerbose(LOG_TAG, "lan: " + i + ") del group ["+ group.groupName + "] (action=" + group.action + ", state=" + group.status + ")");
                // The count rises before deleteGroup is called, so an acknowledgement is always
                // measured against the deletes issued so far.
                mGroupCountRemoved++;
                // Each group gets its own handler so the log can name the group. what 0 means
                // success; any other value is logged with arg1 as the failure detail.
                Handler removeBindCompleteHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mGroupCountRemovedAck++;
                        if (msg.what == 0) {
                            Analytics.logVerbose(LOG_TAG, "lan: removed [" + group.groupName + "]");
                        }
                        else {
                            Analytics.logVerbose(LOG_TAG, "lan: failed [" + group.groupName + "] - "+ msg.arg1);
                        }
                        Analytics.logVerbose(LOG_TAG, "lan: ack " + mGroupCountRemovedAck + " of " + mGroupCountRemoved + " [" + group.groupName + "]");
                        // Only the acknowledgement that brings Ack level with Removed sends the
                        // completion message.
                        if (mGroupCountRemovedAck == mGroupCountRemoved) {
                            mHandler.dispatchMessage(mHandler.obtainMessage(MSG_REMOVE_GROUPS_COMPLETE, 0, 0, null));
                        }
                    }
                };
                if (!gateway.deleteGroup((removeBindCompleteHandler), group, null)) {
                    Analytics.logVerbose(LOG_TAG, "lan: can't [" + group.groupName + "]");
                }
            }
            Analytics.logVerbose(LOG_TAG, "lan: ack " + mGroupCountRemovedAck + " of " + mGroupCountRemoved);

            if (mGroupCountRemoved == 0) {
                mHandler.dispatchMessage(mHandler.obtainMessage(MSG_REMOVE_GROUPS_COMPLETE, 0, 0, null));
            }
        }
        else {
            Toast.makeText(AylaMainActivity.getInstance(), "No Groups!", Toast.LENGTH_LONG).show();
            // An empty or missing list still sends the completion message, so the user gets the
            // final toast and the busy indicator is hidden.
            mHandler.dispatchMessage(mHandler.obtainMessage(MSG_REMOVE_GROUPS_COMPLETE, 0, 0, null));
        }
    }

    /*
     **
     **  Remove Bindings code
     **
     */
    private void onRemoveBindings() {
        // Clearing the flag here allows a new pass even if an earlier one never finished.
        mBindingRemoval = false;

        //get gateway
        AylaClientDevice gateway = AylaAPIDevice.getGateway();
        if (gateway == null) {
            Toast.makeText(this.getActivity(), "No Gateway!", Toast.LENGTH_LONG).show();
            return;
        }

        // The busy indicator stays visible through both the binding pass and the group pass.
        // onRemoveGroupsComplete hides it.
        AylaMainActivity.getInstance().showBusyIndicator(true);
        //get current list
        AylaAPIBinding.getBindings(true, mUserListener);
    }

    private void removeBindings() {

        //get gateway
        AylaClientDevice gateway = AylaAPIDevice.getGateway();
        if (gateway == null) {
            Toast.makeText(AylaMainActivity.getInstance(), "No Gateway!", Toast.LENGTH_LONG).show();
            return;
        }

        // Works like the guard in removeGroups: while a pass is running, fetch callbacks are
        // ignored.
        if (mBindingRemoval) {
            Analytics.logVerbose(LOG_TAG, "lan: removal in progress.");
            return;
        }
        mBindingRemoval = true;
        mBindingCountRemovedAck = 0;
        mBindingCountRemoved = 0;

        //get current list
        ArrayList<AylaBindingZigbee> bindings = AylaAPIBinding.getBindings();
        if (bindings != null && bindings.size() > 0) {
            Analytics.logVerbose(LOG_TAG, "lan: check " + bindings.size() + " bindings.");

            int i = 0;
            for (final AylaBindingZigbee binding : bindings) {
                i++;
                Analytics.logVerbose(LOG_TAG, "lan: " + i + ") del bind ["+ binding.bindingName + "] (action=" + binding.action + ", status=" + binding.status + ")");
                mBindingCountRemoved++;
                // Each binding has its own acknowledgement handler, following the same counting
                // rule as the group handlers in removeGroups.
                Handler removeBindCompleteHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mBindingCountRemovedAck++;
                        if (msg.what == 0) {
                            Analytics.logVerbose(LOG_TAG, "lan: removed [" + binding.bindingName + "]");
                        }
                        else {
                            Analytics.logVerbose(LOG_TAG, "lan: failed [" + binding.bindingName + "] - "+ msg.arg1);
                        }
                        Analytics.logVerbose(LOG_TAG, "lan: ack " + mBindingCountRemovedAck + " of " + mBindingCountRemoved + " [" + binding.bindingName + "]");
                        if (mBindingCountRemovedAck == mBindingCountRemoved) {
                            // Finishing here chains into onRemoveBindingsComplete, which starts
                            // the Zigbee group fetch.
                            mHandler.dispatchMessage(mHandler.obtainMessage(MSG_REMOVE_BINDINGS_COMPLETE, 0, 0, null));
                        }
                    }
                };
                if (!gateway.deleteBinding((removeBindCompleteHandler), binding, null)) {
                    Analytics.logVerbose(LOG_TAG, "lan: can't [" + binding.bindingName + "]");
                }
            }
            Analytics.logVerbose(LOG_TAG, "lan: ack " + mBindingCountRemovedAck + " of " + mBindingCountRemoved);

            if (mBindingCountRemoved == 0) {
                // The list is known to be non-empty here and the loop raises the count once per
                // binding, so this branch only applies if that loop is changed.
                mHandler.dispatchMessage(mHandler.obtainMessage(MSG_REMOVE_BINDINGS_COMPLETE, 0, 0, null));
            }
        }
        else {
            Toast.makeText(AylaMainActivity.getInstance(), "No Bindings!", Toast.LENGTH_LONG).show();
            // With no bindings the chain still goes on to group removal through the completion
            // message.
            mHandler.dispatchMessage(mHandler.obtainMessage(MSG_REMOVE_BINDINGS_COMPLETE, 0, 0, null));
        }
    }

    /*
    **
    **  Remove AylaGroups code
    **
     */
    private void onRemoveAylaGroupsComplete() {
        Analytics.logVerbose(LOG_TAG, "lan: onRemoveAylaGroupsComplete");

        Toast.makeText(AylaMainActivity.getInstance(), "All Ayla Groups Removed", Toast.LENGTH_LONG).show();
        AylaMainActivity.getInstance().showBusyIndicator(false);
    }

    /**
     * Called once for each removeGroup callback. The result code what is not checked, so failed
     * removals count toward completion just like successful ones.
     */
    private void removeGroupCompleted(AylaGroup group, int what) {
        mAylaGroupCountRemovedAck++;

        Analytics.logVerbose(LOG_TAG, "lan: ack " + mAylaGroupCountRemovedAck + " of " + mAylaGroupCountRemoved + " [" + group.getName() + "]");
        if (mAylaGroupCountRemovedAck == mAylaGroupCountRemoved) {
            mHandler.dispatchMessage(mHandler.obtainMessage(MSG_REMOVE_AYLAGROUPS_COMPLETE, 0, 0, null));
        }
    }

    private void removeAylaGroups() {
        // If a pass is running, this returns before the list is read, so a list callback that
        // arrives during removal starts nothing.
        if (mAylaGroupRemoval) {
            return;
        }
        //get current list
        List<AylaGroup> groups = AylaAPIGroup.getGroupsComplete();
        // The flag is not set on this path, so a later list change can still start removal. The
        // busy indicator that onRemoveAylaGroups turned on is hidden here.
        if (groups == null || groups.size() == 0) {
            Toast.makeText(this.getActivity(), "No Ayla Groups", Toast.LENGTH_LONG).show();
            AylaMainActivity.getInstance().showBusyIndicator(false);
            return;
        }

        mAylaGroupRemoval = true;
        // The counters are reset only after the empty check, just before deletes are issued for
        // this pass.
        mAylaGroupCountRemovedAck = 0;
        mAylaGroupCountRemoved = 0;
        for (AylaGroup group : groups) {
            // Group names are compared in lower case with Locale.US, so "Dashboard" or "DASHBOARD"
            // is skipped as well. Skipped groups do not count, so no acknowledgement is waited for
            // on them.
            if (!TextUtils.isEmpty(group.getName()) && TextUtils.equals(group.getName().toLowerCase(Locale.US), "dashboard")) {
                Analytics.logVerbose(LOG_TAG, "lan: skip dash");
                continue;
            }
            mAylaGroupCountRemoved++;
            Analytics.logVerbose(LOG_TAG, "lan: " + mAylaGroupCountRemoved + ") del group ["+ group.getName() + "] ");
            // Each call reports back through onRemoveGroupCompleted on mUserListener, which
            // forwards to removeGroupCompleted.
            AylaAPIGroup.removeGroup(group, mUserListener, this);
        }
        //nothing to remove besides the dashboard group
        if (mAylaGroupCountRemoved == 0) {
            onRemoveAylaGroupsComplete();
        }
    }

    private void onRemoveAylaGroups() {
        // Resetting the flag allows a new pass. The groups themselves arrive through
        // onGroupListInitialized or onGroupListChanged.
        mAylaGroupRemoval = false;

        AylaMainActivity.getInstance().showBusyIndicator(true);
        //get current list
        AylaAPIGroup.getGroups(mUserListener);
    }

    /*
     **
     **  Events
     **
     */
    @Override
    public void onClick(final View v) {
        switch(v.getId()) {
            case R.id.debug_clear_cache:
                // Clears the cache synchronously and confirms with a short toast; no busy
                // indicator is needed.
                AylaCache.clearAll();
                Toast.makeText(AylaMainActivity.getInstance(), R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                break;
            case R.id.debug_clear_all:
                AylaMainActivity.getInstance().showBusyIndicator(true);
                //reset internal Ayla environment, hide the busy indicator once done
                AylaClientThread.getInstance().DEBUG_RESET_ALL(new Handler() {
                    public void handleMessage(Message msg) {
                        AylaMainActivity.getInstance().showBusyIndicator(false);
                    }
                });
                break;
            case R.id.debug_remove_bindings:
                // Starts the binding pass, and that pass chains into Zigbee group removal on its
                // own.
                onRemoveBindings();
                break;
            case R.id.debug_remove_groups:
                // Removes Ayla groups, which is separate from the Zigbee group removal that
                // follows binding removal.
                onRemoveAylaGroups();
                break;
        } // end switch

    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final int id = buttonView.getId();

        switch (id) {
            case R.id.debug_lan_login_toggle:
                // Saved by constant name, which is the format onCreateView reads back with
                // valueOf.
                final LanModeLogin lanModeLogin = isChecked ? LanModeLogin.ENABLED : LanModeLogin.DISABLED;
                AylaSystemUtils.saveSetting(LAN_MODE_LOGIN_PREF_KEY, lanModeLogin.name());
                break;
        }
    }


    /*
     **
     **  Session
     **
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes the host activity implement AylaActivityListener;
            // onUnregisterDeviceCompleted uses it to switch tabs.
            mListener = (AylaActivityListener) activity;
        } catch (ClassCastException e) {
            // The exception is thrown again with a message that names the activity that failed the
            // check.
            throw new ClassCastException(activity.toString()
                    + " must implement AylaActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer refers to the activity; any callback that
        // uses mListener after this point will find it null.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view to Analytics each time the fragment starts, including when it
        // becomes visible again.
        Analytics.sendView(this);
    }

    /*
     **
     **  Unused lifecycle
     **
     */
    @Override
    public void updateArguments(Bundle bundle) {
    }

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> newList) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> completeList) {
    }

    @Override
    public void setData(String name, Object data) {
    }

    @Override
    public void setData(long id, Object data) {
    }

    @Override
    public String getFragmentLabel(Resources res) {
        // Returns no title, and getFragmentSubLabel returns no subtitle either.
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;
    }

}
