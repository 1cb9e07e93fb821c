/*
 * Shows a modal, multi-select list of all devices in which the members of one group start out
 * checked. onCreateView reads the group id from the arguments under "BUNDLE_GROUP_ID" and resolves
 * it to mGroup. onStart fills the adapter and preselects the group's current devices. Add hands
 * the checked devices to mGroup.addDevices, which gets a Handler that hides the busy indicator
 * when it receives a message. Every click closes the modal, whether or not anything was added.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.SimpleNodeListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.SimpleNodeListListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaGroup;

import java.util.ArrayList;

public class AddDeviceToGroupFragment extends Fragment
        implements AylaFragmentListener , View.OnClickListener,
                   SimpleNodeListListener {

    private static final int LAYOUT_RESOURCE = R.layout.add_device_to_group_fragment;
    public static final String FRAG_TAG = AddDeviceToGroupFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    private AylaActivityListener mListener;
    private SimpleNodeListAdapter mAdapter;

    /**
     * Stays 0 when the fragment has no arguments.
     */
    private long mGroupId;
    private AylaGroup mGroup;
    private ArrayList<AylaClientDevice> mItems;
    private View mView;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
        mView.findViewById(R.id.action_cancel).setOnClickListener(this);
        mView.findViewById(R.id.action_add).setOnClickListener(this);
        mAdapter = new SimpleNodeListAdapter(getActivity(), this);
        mAdapter.setNodeView(true);
        mAdapter.setMultiSelect(true);

        mListView = (ListView) mView.findViewById(R.id.list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mAdapter);  //populate the listView with adapter items
        mListView.setClickable(true);

        // getArguments() is null when the fragment was created without a bundle; mGroup then stays
        // null and updateView shows no preselection.
        Bundle args = getArguments();
        if (args != null) {
            mGroupId = args.getLong("BUNDLE_GROUP_ID");
            // The group is looked up once per view creation, not again on each start.
            updateGroup(AylaAPIGroup.getGroupByIdentifier(mGroupId));
        }

        return mView;
    }

    private void updateGroup(AylaGroup whichGroup) {
        if (mGroup != null) {
        }
        // Replaces the current group reference with the given one, which may be null.
        mGroup = whichGroup;
    }

    private void updateView() {
        // All devices are listed; this fragment applies no filter.
        mItems = AylaAPIDevice.getDevices();
        mAdapter.setData(mItems);

        if (mGroup != null) {
            ArrayList<AylaClientDevice> selected = mGroup.getDevices();
            // Preselects the group's current members, so the user starts editing membership from
            // what the group already holds.
            mAdapter.setSelected(selected);
        }
    }

    private void addSelectedItemsToGroup() {
        // onClick runs on the UI thread, so the Handler below is bound to that thread's looper and
        // handleMessage runs there.
        AylaMainActivity.getInstance().showBusyIndicator(true);
        ArrayList<AylaClientDevice> selectedItems = mAdapter.getSelected();
        // The busy indicator goes once the group has been saved (or found unchanged).
        mGroup.addDevices(selectedItems, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The content of msg is not inspected; any reply hides the indicator.
                AylaMainActivity.getInstance().showBusyIndicator(false);
            }
        });
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {

    }

    @Override
    public void onClick(View v) {
        // Only action_add does extra work; cancel and any other id fall through to the unload
        // below.
        switch(v.getId()) {
            case R.id.action_add:
                addSelectedItemsToGroup();
                break;
        }
        // The unload happens as soon as addDevices returns, not when the Handler fires. The
        // Handler uses AylaMainActivity.getInstance() rather than fragment state, so it can still
        // run after the fragment is gone.
        mListener.onUnloadModalFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (activity instanceof  AylaActivityListener) {
            mListener = (AylaActivityListener) activity;
        } else {
            // Fails at attach time when the host lacks the callback interface.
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
        // Runs after onCreateView, so mGroup is already resolved when the preselection is applied.
        updateView();
    }

    @Override
    public void onSimpleNodeListItemSelected(long jobid, AylaClientDevice listitem) {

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

    @Override
    public void updateArguments(Bundle args) {
    }

    @Override
    public void setData(long dataJobID, Object data) {
    }

    @Override
    public void setData(String key, Object data) {
    }
}
