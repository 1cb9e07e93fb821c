/*
 * Lets the user name a newly set up device, then add it to a room or the dashboard, or open the
 * camera screen for it. updateDevice reads the device id and proposed name from the arguments and
 * makes the name unique among other devices. It also picks the dashboard button text and adds the
 * device to its default group. It runs from onCreateView, onResume and updateArguments, with mArgs
 * carrying the same Bundle between them. updateName sends a productName update with an
 * UpdateDeviceNameHandler, which reads the outcome from the message it receives.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aaml.AylaCache;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This fragment lets the user set a device's user-friendly name before adding it to a group (if desired)
 *
 */
public class NameDeviceFragment extends Fragment implements AylaFragmentListener, MonitorDeviceListListener, MonitorStatusListener, View.OnClickListener {
    private static final int LAYOUT_RESOURCE = R.layout.name_device_fragment;

    public static final String FRAG_TAG = NameDeviceFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    private EditText mNameEditText;
    private View mView;
    private AylaActivityListener mListener;
    /**
     * Looked up from BUNDLE_DEVICE_ID in updateDevice; the name handler writes the new name into
     * it on success.
     */
    private AylaClientDevice mDevice;
    private long mDeviceId;
    /**
     * Arguments last shown; kept so onResume and a rebuilt view show the same device, and
     * addToRoom writes the typed name back into them.
     */
    private Bundle mArgs;
    private TextView mGroupText;
    private TextView mDashboardText;

    // ----------------------------------------------------------------------------------------
    //
    // Android fragment methods
    //
    // ----------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        mView.findViewById(R.id.camera).setOnClickListener(this);

        mGroupText = (TextView) mView.findViewById(R.id.device_added_to_group);
        mNameEditText = (EditText) mView.findViewById(R.id.name_device);
        mDashboardText = (TextView) mView.findViewById(R.id.action_add_to_dashboard);

        mView.findViewById(R.id.action_add_to_room).setOnClickListener(this);
        mDashboardText.setOnClickListener(this);

        // A Bundle given to updateArguments before the view exists wins over the original
        // arguments; onDestroyView clears mArgs, so a later rebuilt view falls back to
        // getArguments().
        mArgs = mArgs != null ? mArgs : getArguments();

        updateDevice(mArgs);

        return mView;
    }

    @Override
    public void onDestroyView() {
        mArgs = null;
        super.onDestroyView();
    }

    private void updateDevice(Bundle args) {

        // Stored first so a later onResume or addToRoom uses this same Bundle.
        mArgs = args;
        mNameEditText.setHint("nexTurn  Device");
        if (args != null) {
            String name = args.getString("BUNDLE_DEVICE_NAME");
            mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
            mDevice = AylaAPIDevice.getDeviceById(mDeviceId);
            // The device's own DSN lets the loop below skip the device itself, so its current name
            // never counts as a clash.
            String dsn = mDevice.getDSN();
            ArrayList<AylaClientDevice> devices = AylaAPIDevice.getDevices();

            // make sure the starting name does not match any existing device
            int nameIteration = 1;
            boolean existsName;
            // keep checking until we have a unique name
            do {
                existsName = false;
                for (AylaClientDevice d : devices) {
                    if (TextUtils.equals(d.getDSN(), dsn))
                        continue;
                    existsName = TextUtils.equals(name, d.getName());
                    if (existsName) {	// exists, so append a number
                        name += " " + nameIteration++;
                        break;	// and try again
                    }
                }
            } while (existsName);

            mNameEditText.setText(name);
            // figure out if we should add to groups
            AylaGroup dashboard = AylaAPIGroup.getDashboardGroup(null);
            // Fewer than 10 dashboard devices gives the go-to-dashboard text, so 9 gives go-to and
            // 10 gives add; a remote switch always gets go-to.
            boolean goTo = dashboard.getCount() < 10;
            if (mDevice.isRemoteSwitch())
                goTo = true;
            mDashboardText.setText(goTo ? R.string.device_go_to_dashboard : R.string.device_add_to_dashboard);
            // The variable is reused for the device's default group; because updateDevice runs on
            // every resume and argument update, addDevice is called each time it runs.
            dashboard = AylaAPIGroup.getDefaultGroupForDevice(mDevice, null);
            if (dashboard != null) {
                dashboard.addDevice(mDevice, null);
                mGroupText.setText(getString(R.string.device_added_to_group, dashboard.getName()));
            } else {
                // Only the second setText takes effect, so the label is left empty when there is
                // no default group.
                mGroupText.setText(getString(R.string.no_default_group));
                mGroupText.setText("");
            }
        } else {
            // With no arguments, only the field is cleared; mDevice and mDeviceId keep whatever
            // values they had.
            mNameEditText.setText("");
        }
    }

    /**
     * Opens the room picker as a modal with only the device id; the name is not sent to the server
     * here.
     */
    private void addToRoom() {
        // The typed name stays in the arguments, so this screen shows it again for Done to save.
        mArgs.putString("BUNDLE_DEVICE_NAME", mNameEditText.getText().toString());
        Bundle bundle = new Bundle();
        bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
        mListener.onLoadModalFragmentFromClass(AddDeviceToRoomFragment.class, AddDeviceToRoomFragment.FRAG_TAG, bundle);
    }

    /**
     * A remote switch skips the dashboard add and its busy indicator; in both cases the typed name
     * is then saved, and updateName's empty-name path or the name handler hides the indicator
     * again.
     */
    private void addToDashboard() {
        if (!mDevice.isRemoteSwitch()) {
            mListener.showBusyIndicator(true);
            AylaAPIGroup.addDeviceToDashboard(mDevice, null);
        }
        updateName();
    }


    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every click, before the chosen action runs.
        Utils.hideSoftKeyboard(this);
        switch (v.getId()) {
            case R.id.camera:
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
                mListener.onLoadFragmentFromClass(CameraFragment.class, CameraFragment.FRAG_TAG, true, bundle);
                break;
            case R.id.action_add_to_room:
                addToRoom();
                break;
            case R.id.action_add_to_dashboard:
                addToDashboard();
                break;
        }
    }

    /**
     * Receives the result of the productName update. It holds the fragment weakly, so a pending
     * reply does not keep a closed fragment alive. It keeps the name that was sent, because the
     * edit box may have changed since.
     */
    private static class UpdateDeviceNameHandler extends Handler {
        private WeakReference<NameDeviceFragment> nameDeviceFragmentRef;
        private String newName;

        public UpdateDeviceNameHandler(NameDeviceFragment nameDeviceFragment, String newName) {
            nameDeviceFragmentRef = new WeakReference<>(nameDeviceFragment);
            this.newName = newName;
        }

        @Override
        public void handleMessage(Message msg) {
            AylaMainActivity mainActivity = AylaMainActivity.getInstance();
            // Hidden before the fragment check, so the indicator comes down even when the fragment
            // is gone.
            mainActivity.showBusyIndicator(false);
            NameDeviceFragment nameDeviceFragment = nameDeviceFragmentRef.get();
            if (nameDeviceFragment == null) {
                return;
            }
            String errors = (String) msg.obj;
            // A what of 0 means success; otherwise an arg1 of 1004 gets a name-specific message
            // and anything else gets the generic one.
            if (msg.what == 0) { // success
                AylaClientDevice device = nameDeviceFragment.mDevice;
                // The local device takes the new name and the cache is cleared so later reads do
                // not return the old one; listeners are then told of the change.
                device.getDevice().productName = newName;
                AylaCache.clearAll();
                AylaClientThread.getInstance().notifyDeviceChanged(device, null);
                Toast.makeText(mainActivity, R.string.device_name_changed, Toast.LENGTH_SHORT).show();
                // Checked because the fragment may have been detached while the update was in
                // flight.
                if(nameDeviceFragment.mListener != null) {
                    nameDeviceFragment.mListener.onUnloadModalFragmentAndNavigateTo(1);
                }
            } else if (msg.arg1 == 1004) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "nexTurn", "errors", errors, "device.update");
                String errMsg;
                if (TextUtils.isEmpty(newName)) {
                    errMsg = mainActivity.getString(R.string.device_error_changing_name_blank);
                } else {
                    errMsg = mainActivity.getString(R.string.device_error_changing_name, newName);
                }
                Toast.makeText(mainActivity, errMsg, Toast.LENGTH_LONG).show();
            } else {	// generic error
                Toast.makeText(mainActivity, R.string.device_error_change_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves the edited name as the device's productName. Missing device data or a detached
     * fragment only logs and returns. An empty name closes the modal without any update.
     */
    private void updateName() {
        String newName = mNameEditText.getText().toString();
        if (mDevice == null) {
            Analytics.logError(LOG_TAG, "dev: no device!!!");
            return;
        }
        if (mDevice.getDevice() == null) {
            Analytics.logError(LOG_TAG, "dev: device has no AylaDevice!!!");
            return;
        }
        if (mListener == null) {
            Analytics.logError(LOG_TAG, "dev: no mListener!!!");
            return;
        }
        if (TextUtils.isEmpty(newName)) {
            mListener.showBusyIndicator(false);
            mListener.onUnloadModalFragment();
            return;
        }
        // update the device's product name
        UpdateDeviceNameHandler handler = new UpdateDeviceNameHandler(this, newName);

        Map<String, String> p = new HashMap<String, String>();
        p.put("productName", newName);
        try {
            // An exception here is only logged, so no reply reaches the handler and no toast
            // appears.
            mDevice.getDevice().update(handler, p);
        } catch (Exception ex) {
            Analytics.logError(LOG_TAG, "dev: couldn't update device! " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------------------------
    //
    // Android Activity Life Cycle Methods
    //
    // ----------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the container activity implements AylaActivityListener interface
        try {
            this.mListener = (AylaActivityListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so the failure says which host lacks the
            // interface.
            throw new ClassCastException(activity.toString() + " must implement AylaActivityListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        mListener = null;
    }


    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs updateDevice again after onCreateView already did, so returning from the room
        // picker or camera shows the name that addToRoom stored in mArgs.
        updateDevice(mArgs);
    }

    // ----------------------------------------------------------------------------------------
    //
    // AylaFragmentListener Methods
    //
    // ----------------------------------------------------------------------------------------
    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void setData(long id, Object data) {
    }


    @Override
    public void setData(String options, Object data) {
    }


    @Override
    public String getFragmentLabel(Resources res) {
        // No title or subtitle is supplied for this screen.
        return null;
    }


    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;
    }


    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
    }


    @Override
    public void onMonitorStatusChanged(AylaClientDevice device) {
    }

    @Override
    public void onMonitorDeviceListItemSelected(long id, AylaClientDevice result) {
    }


    @Override
    public void onMonitorDeviceListStatusItemSelected(long id, AylaClientDevice result) {
    }


    @Override
    public void onMonitorDeviceListItemRequestRemoval(long id, AylaClientDevice result) {
    }

    @Override
    public void updateArguments(Bundle args) {
        // New arguments replace the stored ones and the screen is refilled from them.
        mArgs = args;
        updateDevice(mArgs);
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
    }
}
