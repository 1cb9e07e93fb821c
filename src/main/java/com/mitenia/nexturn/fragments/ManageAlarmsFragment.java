/*
 * Shows whether the alarm is enabled and which devices are assigned to it, and lets the user flip
 * the alarm, add devices, or remove one by tapping its row. All state lives in the shared
 * AlarmsModel singleton, not in the fragment. Each click starts a model operation and turns on the
 * busy indicator. Each model callback redraws the switch and list from the model and hides the
 * indicator again. Devices picked in AddDeviceToAlarmsFragment come back through
 * onDevicesSelected, because the fragment registers itself with AylaApplication as the add-devices
 * listener.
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
import com.mitenia.nexturn.adapters.RemoveNodeListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AddDevicesListener;
import com.mitenia.nexturn.listeners.AlarmsModelListener;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.listeners.SimpleNodeListListener;
import com.mitenia.nexturn.models.AlarmsModel;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.views.AylaToggleButton;

import java.util.ArrayList;

/**
 * ManageAlarmsFragment
 *
 * Fragment to turn on/off alarms, and assign devices to the alarm
 *
 */
public class ManageAlarmsFragment extends Fragment implements AylaFragmentListener, MonitorStatusListener, View.OnClickListener, SimpleNodeListListener, AddDevicesListener, AlarmsModelListener {
    private static final int LAYOUT_RESOURCE = R.layout.manage_alarms_fragment;
    public static final String FRAG_TAG = ManageAlarmsFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    /**
     * Set in onAttach and cleared in onDetach; the add-sensor branch of onClick uses it without a
     * null check.
     */
    private AylaActivityListener mListener = null;
    private View mView;
    private AylaToggleButton mSwitchView;
    private RemoveNodeListAdapter mAdapter;
    private ListView mListView;
    private AylaClientThreadListener mUserListener;

    /**
     * Shared model instance, fetched again each time the view is created.
     */
    AlarmsModel mModel;

    public ManageAlarmsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering here and removing in onDestroyView ties model callbacks, which call
        // updateView, to the lifetime of the views they touch.
        mModel = AlarmsModel.getInstance(AylaMainActivity.getInstance());
        mModel.addListener(this);

        // Notify AylaApplication we want to receive device selection results
        AylaApplication.setAddDevicesListener(this);

        // Inflate the layout for this fragment
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        // Hook up our switch view
        mSwitchView = (AylaToggleButton) mView.findViewById(R.id.notification_toggle);
        // The toggle does not store state itself: onClick asks the model to flip it, and
        // updateView later sets the switch to the model's value.
        mSwitchView.setOnClickListener(this);

        // Our list adapter and view
        mAdapter = new RemoveNodeListAdapter(getActivity(), this);
        // The adapter gets this fragment as its SimpleNodeListListener, so selecting a row leads
        // to onSimpleNodeListItemSelected, which removes that device.
        mListView = (ListView) mView.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);

        // Hook up the add alarm button
        mView.findViewById(R.id.action_add_alarm_sensor).setOnClickListener(this);

        // Update the view to reflect the current devices used with the alarm
        updateView();

        return mView;
    }

    @Override
    public void onDestroyView() {
        if (mUserListener != null) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }

        if (mModel != null) {
            mModel.removeListener(this);
        }
        super.onDestroyView();
    }

    /**
     * Each model callback below follows the same pattern: redraw from the model, then hide the
     * busy indicator that onClick or onSimpleNodeListItemSelected showed before starting the
     * operation.
     */
    @Override
    public void onAlarmsModelListChange() {
        // Got an update to the list; refresh the view to display them
        updateView();
        AylaMainActivity.getInstance().showBusyIndicator(false);
    }

    @Override
    public void onAlarmsModelEnabledChange() {
        // Mark the switch properly
        updateView();
        AylaMainActivity.getInstance().showBusyIndicator(false);
    }

    @Override
    public void onAlarmsModelToggleCompleted() {
        // The alarm has been enabled or disabled
        updateView();
        AylaMainActivity.getInstance().showBusyIndicator(false);
    }

    @Override
    public void onAlarmsModelAddDeviceCompleted(AylaClientDevice aylaClientDevice) {
        // We have added a device to the alarm
        updateView();
        AylaMainActivity.getInstance().showBusyIndicator(false);
    }

    @Override
    public void onAlarmsModelRemoveDeviceCompleted(AylaClientDevice aylaClientDevice) {
        // We have removed a device from the alarm
        updateView();
        AylaMainActivity.getInstance().showBusyIndicator(false);
    }

    // Returns the list of devices that will be applied to the alarm
    @Override
    public ArrayList<AylaClientDevice> getDevicesSelected() {
        // The alarm's current devices, handed to the selection screen as the already chosen set.
        return mModel.getDevices();
    }

    @Override
    public ArrayList<AylaClientDevice> getDeviceExclusionList() {
        // No exclusion list is supplied; null is returned rather than an empty list.
        return null;
    }

    @Override
    public void onDevicesSelected(ArrayList<AylaClientDevice> list) {
        // Only forwards the picks to the model; nothing is redrawn here, so the list changes when
        // a model callback calls updateView.
        mModel.addDevices(list);
    }

    private void updateView() {
        // Model callbacks can arrive after the fragment has left its activity; this check keeps
        // the views from being updated with no activity behind them.
        if (getActivity() == null) {
            return;
        }
        // Whatever state the click left the switch in, it is set here to the model's value.
        mSwitchView.setChecked(mModel.isAlarmsEnabled());
        mAdapter.setData(mModel.getDevices());
    }

    private void onSaveNotificationSettings() {
        if (mSwitchView.isChecked()) {
        }
        mListener.onUnloadModalFragment();
    }

    /***************************************************************************
     * UI callbacks
     **************************************************************************/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notification_toggle: {
                AylaMainActivity.getInstance().showBusyIndicator(true);
                // The new state comes from the model, not from the switch's checked state: if the
                // model reports enabled as true, toggleAlarms(false) is sent however the click
                // changed the widget.
                boolean enabled = mModel.isAlarmsEnabled();
                mModel.toggleAlarms(!enabled);
                break;
            }

            case R.id.action_add_alarm_sensor:
                // When no device can be added, a short toast is shown instead of opening an empty
                // picker.
                ArrayList<AylaClientDevice> addable = AddDeviceToAlarmsFragment.getAlarmableDevicesList();
                if (addable.size() > 0) {
                    // The picker's result comes back through onDevicesSelected, because
                    // onCreateView registered this fragment with AylaApplication.
                    mListener.onLoadModalFragmentFromClass(AddDeviceToAlarmsFragment.class, AddDeviceToAlarmsFragment.FRAG_TAG, null);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.alarm_none_available), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // To be able to control the parent activity
        if (activity instanceof AylaActivityListener) {
            mListener = (AylaActivityListener) activity;
        } else {
            // Fails at attach time when the host activity does not implement AylaActivityListener,
            // rather than later on a click.
            throw new ClassCastException(activity.toString()
                    + " must implement AylaActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the activity be released after detach.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Report the view to analytics when the fragment starts
        Analytics.sendView(this);
    }

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void setData(long deviceLanModuleId, Object object) {
    }

    @Override
    public void setData(String componentId, Object object) {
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
    public void deviceListChanged(ArrayList<AylaClientDevice> list) {
    }

    @Override
    public void updateArguments(Bundle args) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> list) {
    }

    @Override
    public void onMonitorStatusChanged(AylaClientDevice device) {
    }

    /***************************************************************************
     * SimpleNodeListListener
     **************************************************************************/

    @Override
    public void onSimpleNodeListItemSelected(long position, AylaClientDevice record) {
        // Removal is asynchronous; the row stays in the list until a model callback redraws it and
        // hides the indicator.
        Analytics.logVerbose(LOG_TAG, "alarm: remove ["+position+":"+record.getName()+"]");
        AylaMainActivity.getInstance().showBusyIndicator(true);
        mModel.removeDevice(record);
    }
}
