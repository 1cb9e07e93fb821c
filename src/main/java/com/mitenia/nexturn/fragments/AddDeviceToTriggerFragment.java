/*
 * Shows a modal, multi-select list of devices for which isNodeOutput() is true, minus any device
 * on the add-devices listener's exclusion list. Devices that listener already holds as selected
 * start out checked. BUNDLE_TURN_ON picks which instruction text appears. Arguments passed to
 * updateArguments before the view is built take precedence over getArguments(). Add hands the
 * checked devices back to the listener and closes the modal; Cancel only closes it.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.nexturn.AylaApplication;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.SimpleNodeListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.SimpleNodeListListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceToTriggerFragment extends Fragment
        implements AylaFragmentListener , View.OnClickListener,
        SimpleNodeListListener {

    private static final int LAYOUT_RESOURCE = R.layout.add_device_to_trigger_fragment;
    public static final String FRAG_TAG = AddDeviceToTriggerFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    /**
     * Argument key for a boolean; when the key is absent, Bundle returns false and the turn-off
     * instruction is shown.
     */
    public static final String BUNDLE_TURN_ON = "BUNDLE_TURN_ON";

    private AylaActivityListener mListener;
    private SimpleNodeListAdapter mAdapter;

    private long mDeviceId;
    private boolean mTurnOn;
    private AylaClientDevice mDevice;
    /**
     * Set by updateArguments and read in onCreateView ahead of getArguments().
     */
    private Bundle args;
    private List<AylaClientDevice> mItems;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_RESOURCE, container, false);
        v.findViewById(R.id.action_cancel).setOnClickListener(this);
        v.findViewById(R.id.action_add).setOnClickListener(this);
        mAdapter = new SimpleNodeListAdapter(getActivity(), this);
        mAdapter.setNodeView(true);
        mAdapter.setMultiSelect(true);

        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mAdapter);  //populate the listView with adapter items
        mListView.setClickable(true);

        // Falls back to the fragment arguments only when updateArguments has not supplied a
        // bundle.
        if (args == null) {
            args = getArguments();
        }

        if (args != null) {
            // Missing keys give Bundle defaults: 0 for the id and false for the flag.
            mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
            mTurnOn = args.getBoolean(AddDeviceToTriggerFragment.BUNDLE_TURN_ON);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        TextView instructions = (TextView)view.findViewById(R.id.instructions);
        instructions.setText(mTurnOn ? R.string.trigger_devices_turn_on: R.string.trigger_devices_turn_off);
        // This fills the list once, and onStart fills it again, so a first showing builds it
        // twice.
        updateDevice(AylaAPIDevice.getDeviceById(mDeviceId));
    }

    private void updateDevice(AylaClientDevice whichDevice) {
        // Stores the device and then refreshes the list.
        mDevice = whichDevice;
        updateView();
    }

    /**
     * Example: devices [A, B, C], exclusion [C], with A an output and B not, gives [A], in the
     * order of getDevices().
     */
    private void updateView() {
        List<AylaClientDevice> devicesArray = AylaAPIDevice.getDevices();
        List<AylaClientDevice> alarmableDevices = new ArrayList<>();
        List<AylaClientDevice> excList = AylaApplication.getAddDevicesListener().getDeviceExclusionList();
        for (AylaClientDevice ac : devicesArray) {
            // A null exclusion list means no device is excluded.
            if (excList != null && excList.contains(ac)) {
                /* skip exclusion list */
                continue;
            }
            if (ac.isNodeOutput()) {
                alarmableDevices.add(ac);
            }
        }
        mItems = alarmableDevices;
        // Preselecting the listener's current choices keeps earlier picks checked when the modal
        // is reopened.
        mAdapter.setData(mItems, AylaApplication.getAddDevicesListener().getDevicesSelected());
    }

    private void addSelectedItemsToGroup() {
        AylaMainActivity.getInstance().showBusyIndicator(true);
        ArrayList<AylaClientDevice> selectedItems = mAdapter.getSelected();
        // Unlike the alarm picker, an empty selection is passed on without a warning.
        AylaApplication.getAddDevicesListener().onDevicesSelected(selectedItems);
        mListener.onUnloadModalFragment();
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {

    }

    @Override
    public void onClick(View v) {
        // Other view ids do nothing.
        switch(v.getId()) {
            case R.id.action_cancel:
                mListener.onUnloadModalFragment();
                break;
            case R.id.action_add:
                addSelectedItemsToGroup();
                break;
        }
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
        // Rebuilding on every start picks up changes to the device list or the exclusion list made
        // while the fragment was stopped.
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
        // Only stores the bundle; it takes effect at the next onCreateView.
        this.args = args;
    }

    @Override
    public void setData(long dataJobID, Object data) {
    }

    @Override
    public void setData(String key, Object data) {
    }
}
