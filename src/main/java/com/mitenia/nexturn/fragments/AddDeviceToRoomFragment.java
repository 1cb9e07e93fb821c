/*
 * Shows one device, with its name and a type icon, above a multi-select list of all groups in
 * which the device's current groups start out checked. The device comes from mArgs or, if that is
 * null, from the fragment's arguments under "BUNDLE_DEVICE_ID". Add calls addDevice on each
 * checked group with its own Handler. Replies are counted in mAckCount against mAddCount, and the
 * modal closes only when all have arrived. A client-thread listener is registered in onCreateView
 * and removed in onDestroyView.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.GroupListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.GroupListListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaGroup;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceToRoomFragment extends Fragment
        implements AylaFragmentListener , View.OnClickListener,
        GroupListListener {

    private static final int LAYOUT_RESOURCE = R.layout.add_device_to_room_fragment;
    public static final String FRAG_TAG = AddDeviceToRoomFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    private AylaActivityListener mListener;
    /**
     * The same instance is kept so that onDestroyView can remove exactly what onCreateView
     * registered.
     */
    private AylaClientThreadListener mUserListener;

    private GroupListAdapter mAdapter;

    private long mDeviceId;
    private AylaClientDevice mDevice;
    private ArrayList<AylaGroup> mGroups;
    private ListView mListView;
    /**
     * Checked before getArguments() in onCreateView; while it is null, the fragment's own
     * arguments are used.
     */
    private Bundle mArgs = null;

    /**
     * mAddCount is the number of groups asked to add the device and mAckCount is the number of
     * Handler replies so far. Both are reset on each Add.
     */
    private int mAddCount;
    private int mAckCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_RESOURCE, container, false);
        v.findViewById(R.id.action_add).setOnClickListener(this);
        v.findViewById(R.id.action_cancel).setOnClickListener(this);
        mAdapter = new GroupListAdapter(getActivity(), this);
        mAdapter.setMultiSelect(true);

        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mAdapter);  //populate the listView with adapter items
        mListView.setClickable(true);

        // The registration is paired with removal in onDestroyView, so the listener lives exactly
        // as long as the view.
        AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener() {
            @Override
            public void onReachabilityChanged(final AylaMainActivity.GatewayReachability status) {
            }
        });

        updateDevice(mArgs != null ? mArgs : getArguments());
        return v;
    }

    @Override
    public void onDestroyView() {
        if (mUserListener != null) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            // Clearing the field keeps a second onDestroyView from trying to remove the listener
            // again.
            mUserListener = null;
        }
        super.onDestroyView();
    }

    private void addDeviceToSelectedGroupsCompleted() {
        // getActivity() returns null once the fragment is detached. A late acknowledgement then
        // only hides the busy indicator.
        Activity activity = getActivity ();
        if (activity == null) {
            AylaMainActivity.getInstance().showBusyIndicator(false);
            return;
        }
        // runOnUiThread runs the Runnable at once when it is already on the UI thread, and posts
        // it otherwise.
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    AylaMainActivity.getInstance().showBusyIndicator(false);
                    // mListener is read when the Runnable runs, not when it is created.
                    mListener.onUnloadModalFragment();
                }
            }
        );
    }

    private void addDeviceToSelectedGroups() {
        Analytics.logInfo(LOG_TAG, "addDeviceToSelectedGroups");
        mListener.showBusyIndicator(true);

        List<AylaGroup> selectedItems = mAdapter.getSelected();
        // Example: with three groups checked, mAddCount is 3 and the third reply triggers
        // completion.
        mAddCount = selectedItems.size();
        mAckCount = 0;

        for (AylaGroup group : selectedItems) {
            // The anonymous Handler can capture only a final local, so the loop variable is
            // copied.
            final AylaGroup _group = group;
            Analytics.logInfo(LOG_TAG ,"addDeviceToSelectedGroups [" + mDevice.getDSN() + "] group [" + _group.getName() + "]");
            // Each Handler is created on the UI thread during the click, so all replies are
            // counted on that thread and the increments do not interleave.
            _group.addDevice(mDevice, new Handler() {
                @Override
                public void handleMessage(Message message) {
                    mAckCount ++;
                    Analytics.logInfo(LOG_TAG ,"addDeviceToSelectedGroups [" + mDevice.getDSN() + "] group [" + _group.getName() + "] arg=" + message.what);
                    // message.what is only logged, so failed and successful replies both count.
                    // Completion waits for the last reply in whatever order the replies arrive.
                    if (mAckCount == mAddCount) {
                        addDeviceToSelectedGroupsCompleted();
                    }
                }
            });
        }
    }

    /**
     * A null bundle leaves mDeviceId and mDevice unchanged. If getDeviceById finds nothing,
     * mDevice is null and updateView skips all drawing.
     */
    private void updateDevice(Bundle args) {
        if (args != null) {
            mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
            mDevice = AylaAPIDevice.getDeviceById(mDeviceId);
        }
    }

    private void updateView() {
        // With no device, the header keeps its layout defaults and the group list stays empty.
        if (mDevice != null) {
            View v = getView();
            mDevice.getDevice();

            TextView textView = (TextView) v.findViewById(R.id.name);
            textView.setText(mDevice.getName());

            Resources res = getResources();
            Drawable glyph = null;
            // The first matching type wins. If none matches, glyph stays null and the layout's own
            // image is kept.
            if (mDevice.isDoorSensor()) {
                glyph = res.getDrawable(R.drawable.ic_action_door_white_100);

            } else if (mDevice.isRemoteSwitch()) {
                glyph = res.getDrawable(R.drawable.ic_action_remote_white_100);

            } else if (mDevice.isLightSwitch()) {
                glyph = res.getDrawable(R.drawable.ic_action_lightbulb_white_100);

            } else if (mDevice.isSmartPlug()) {
                glyph = res.getDrawable(R.drawable.ic_action_outlet_white_100);

            } else if (mDevice.isMotionSensor()) {
                glyph = res.getDrawable(R.drawable.ic_action_motionsensor_white_100);
            }


            if (glyph != null) {
                ((ImageView)v.findViewById(R.id.type_glyph)).setImageDrawable(glyph);
            }

            mGroups = AylaAPIGroup.getGroups();
            // Shows all groups, with the groups that already contain this device passed in as the
            // preselection.
            mAdapter.setData(mGroups, AylaAPIGroup.getDeviceGroups(mDevice),true);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.action_cancel:
                mListener.onUnloadModalFragment();
                break;
            case R.id.action_add:
                addDeviceToSelectedGroups();
                break;
        }
    }

    @Override
    public void onGroupListItemSelected(long groupId, AylaGroup group) {
        // Make sure the Add button is enabled only when items are selected
        View v = getView();
        // Runs on every selection change, so Add is disabled whenever the selection count drops to
        // zero.
        v.findViewById(R.id.action_add).setEnabled(mAdapter.getSelectedCount() > 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (activity instanceof  AylaActivityListener) {
            mListener = (AylaActivityListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement AylaActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
        // onStart runs after the view exists, so getView() inside updateView is not null.
        updateView();
    }

    @Override
    public String getFragmentLabel(Resources res) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;
    }

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    /**
     * Does nothing here; only mArgs or the fragment arguments feed updateDevice.
     */
    @Override
    public void updateArguments(Bundle args) {
    }

    @Override
    public void setData(long dataJobID, Object data) {
    }

    @Override
    public void setData(String key, Object data) {
    }

    /**
     * Device list callbacks are ignored; the view is redrawn only on start.
     */
    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {

    }
}
