/*
 * Shows a modal, multi-select list of devices that report themselves as alarmable and that the
 * application's add-devices listener does not already hold as selected. The hosting activity must
 * implement AylaActivityListener, which onAttach checks. onStart rebuilds the list each time
 * through getAlarmableDevicesList. The Add button passes the checked devices back to that same
 * listener and closes the modal. Cancel just closes it.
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
import android.widget.Toast;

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

public class AddDeviceToAlarmsFragment extends Fragment
        implements AylaFragmentListener , View.OnClickListener, SimpleNodeListListener {

    private static final int LAYOUT_RESOURCE = R.layout.add_device_to_alarms_fragment;
    public static final String FRAG_TAG = AddDeviceToAlarmsFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    /**
     * Set in onAttach and cleared in onDetach, so the click handlers that call it work only while
     * the fragment is attached.
     */
    private AylaActivityListener mListener;
    private SimpleNodeListAdapter mAdapter;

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
        // The adapter gets this fragment as its SimpleNodeListListener, and multi-select lets
        // several rows stay checked until getSelected() reads them back.
        mAdapter = new SimpleNodeListAdapter(getActivity(), this);
        mAdapter.setNodeView(true);
        mAdapter.setMultiSelect(true);

        mListView = (ListView) mView.findViewById(R.id.list);
        // A null divider together with zero height removes the separator lines between rows.
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mAdapter);  //populate the listView with adapter items
        mListView.setClickable(true);
        return mView;
    }

    /**
     * Keeps the order of AylaAPIDevice.getDevices() and drops any device already in the listener's
     * selection or not alarmable. Example: devices [A, B, C], greylist [B], with A and B alarmable
     * and C not, gives [A].
     */
    public static ArrayList<AylaClientDevice> getAlarmableDevicesList() {
        ArrayList<AylaClientDevice> greylist = AylaApplication.getAddDevicesListener().getDevicesSelected();
        ArrayList<AylaClientDevice> devicesArray = AylaAPIDevice.getDevices();
        ArrayList<AylaClientDevice> alarmableDevices = new ArrayList<>();
        for (AylaClientDevice device : devicesArray) {
            // contains() compares by AylaClientDevice.equals, so a device counts as already chosen
            // whenever it is equal to a greylist entry.
            if (!greylist.contains(device) && device.isNodeAlarmable()) {
                alarmableDevices.add(device);
            }
        }

        return alarmableDevices;
    }

    private void updateView() {
        // This is rebuilt on every start, so devices handed to the listener in an earlier pass
        // drop out of the list.
        mItems = getAlarmableDevicesList();
        mAdapter.setData(mItems);
    }

    private void addSelectedItemsToGroup() {

        // With nothing checked, a toast appears and the modal stays open.
        if (mAdapter.getSelected().size() > 0) {
            AylaMainActivity.getInstance().showBusyIndicator(true);
            ArrayList<AylaClientDevice> selectedItems = mAdapter.getSelected();
            // The listener receives the selection before the modal is unloaded.
            AylaApplication.getAddDevicesListener().onDevicesSelected(selectedItems);
            mListener.onUnloadModalFragment();
        } else {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.alarm_selection_missing), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Device list updates are ignored here; the list refreshes only in onStart.
     */
    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {

    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id do nothing.
        switch(v.getId()) {
            case R.id.action_cancel:
                mListener.onUnloadModalFragment();
                break;
            case R.id.action_add:
                addSelectedItemsToGroup();
                break;
        }

    }

    /**
     * Throws ClassCastException when the host does not implement AylaActivityListener, so a wrong
     * host fails at attach time instead of at the first button press.
     */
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
        // onStart runs after onCreateView, so mAdapter already exists when updateView fills it.
        Analytics.sendView(this);
        updateView();
    }

    @Override
    public void onSimpleNodeListItemSelected(long jobid, AylaClientDevice listitem) {

    }

    /**
     * Returns null for both labels, so this fragment supplies no title text.
     */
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
