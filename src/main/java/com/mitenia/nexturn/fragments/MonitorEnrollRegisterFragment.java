/*
 * Lets the user register a monitor with their account over the local wifi network, as one page in
 * the main activity's tab flow. onCreateView builds an instruction text switcher, picks the device
 * to register and creates the listener that receives the registration result. The device comes
 * from the argument's device id, or else from the known device list, or else from a new client
 * registration. The register button then sends that device and listener to
 * AylaAPIWifiSetup.registerDevice. Cancel, and a successful result, both return to the Home launch
 * tab.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIWifiSetup;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

/**
 * Dialog page for registering an enrolled monitor within the local wifi network.
 */
public class MonitorEnrollRegisterFragment extends Fragment
                                           implements AylaFragmentListener, View.OnClickListener {

    /**
     * Public tag for finding this fragment; the log tag reuses it.
     */
    public static final String FRAG_TAG = MonitorEnrollRegisterFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    private static final int LAYOUT_RESOURCE = R.layout.monitor_enroll_register_fragment;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the cancel button navigates through
     * it.
     */
    private AylaActivityListener mListener;

    private View mView;
    /**
     * Switcher whose text shows the current step, and any error returned by registration.
     */
    private TextSwitcher mInstructionTextView;

    /** Device to register */
    private AylaClientDevice mDevice;

    /** Listener for registration results */
    private AylaClientThreadListener mUserListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        // Setup our click handlers
        mView.findViewById(R.id.action_cancel).setOnClickListener(this);
        mView.findViewById(R.id.action_register).setOnClickListener(this);

        // Instruction message
        final Context context = getActivity();
        mInstructionTextView = (TextSwitcher) mView.findViewById(R.id.instructions);
        // The factory must be set before the first setText, because the switcher builds its child
        // text views from it.
        mInstructionTextView.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.LEFT|Gravity.CENTER_VERTICAL);
                tv.setLayoutParams(lp);
                tv.setTextAppearance(context, android.R.attr.textAppearanceMedium);
                tv.setTextColor(context.getResources().getColor(R.color.title_text));
                return tv;
            }
        });

        mInstructionTextView.setText(getString(R.string.text_enroll_register));

        // Send the queued service log messages
        AylaSystemUtils.sendQueuedLogServiceMessages();

        // Use the device id passed in the arguments, if any
        Bundle bundle = getArguments();
        // A missing "BUNDLE_DEVICE_ID" key reads as 0, so it behaves like no argument and falls
        // through to the list scan below.
        if (bundle != null) {
            long deviceId = bundle.getLong("BUNDLE_DEVICE_ID");

            // If the lookup returns null, mDevice stays null and the list scan below still runs.
            if (deviceId > 0) {
                mDevice = AylaAPIDevice.getDeviceById(deviceId);
            }
            Analytics.logVerbose(LOG_TAG, "enroll: auto-register deviceId="
                    + deviceId + ", device=" + mDevice);
        }

        // The scan runs only when the arguments gave no usable device.
        if (mDevice == null) {

            ArrayList<AylaClientDevice> items = AylaAPIDevice.getDevices();
            if (items != null && items.size() > 0) {

                Analytics.logVerbose(LOG_TAG, "device: " + items.size() + " entries.");

                // The loop never breaks, so the last qualifying entry wins; with three entries
                // that are Offline, Online, Offline, the third is chosen.
                for (AylaClientDevice device: items) {

                    // Entries with identifier 0 are passed over and are never chosen.
                    if (device.getIdentifier() == 0)
                        continue;

                    AylaDevice newDevice = device.getDevice();

                    // Entries with no underlying device are logged and skipped, since their status
                    // can't be read.
                    if (newDevice == null) {
                        Analytics.logVerbose(LOG_TAG, "device: [" + device.getName()
                                + "], [" + newDevice + "]");
                        continue;
                    }

                    Analytics.logVerbose(LOG_TAG, "device: ["
                            + device.getName() + "] " + newDevice.connectionStatus
                            + ", dsn=" + newDevice.dsn);

                    // Any status other than exactly "Online", including null, makes the entry a
                    // candidate for enrollment.
                    if (!TextUtils.equals(newDevice.connectionStatus, "Online")) {
                        mDevice = device;
                    }

                }
            }

            // With no arguments and no candidate in the list, a new client device is created with
            // the "Button-Push" name.
            if (mDevice == null) {
                mDevice = AylaClientDevice.register(getActivity(), "Button-Push");
            }
        }

        Analytics.logVerbose(LOG_TAG, "enroll: device=[" + mDevice + "]");

        // Create a new user thread handler
        mUserListener = new AylaClientThreadListener() {

            // Both branches can run for one result: an error text is shown first, and a non-null
            // device still returns to Home.
            @Override
            public void onRegisterDeviceCompleted(AylaClientDevice device, String errMsg) {
                Analytics.logError(LOG_TAG, "ap: onRegisterDeviceCompleted"
                        + " errMsg=[" + errMsg + "]");

                if (!TextUtils.isEmpty(errMsg)) {
                    mInstructionTextView.setText(errMsg);
                    Toast.makeText(AylaMainActivity.getInstance(), errMsg, Toast.LENGTH_LONG).show();
                }
                if (device != null) {

                    // Successful registration. Return to the home tab
                    // The page may have been rebuilt (the phone turned) while the service answered.
                    AylaMainActivity.getInstance().rebaseLaunchTab(AylaMainActivity.LaunchTab.Home);
                }
            }

        };

        return mView;
    }

    /**
     * Called only from the register button; the user must press it before any registration request
     * is sent.
     */
    private void registerNewDevice() {
        Analytics.logError(LOG_TAG, "ap: registerDevice");
        // A device without an underlying device object can't be registered, so the user sees both
        // a toast and an error dialog, and no request is sent.
        if (mDevice == null || !mDevice.hasDevice()) {
            Toast.makeText(getActivity(), getString(R.string.enroll_no_available_device),
                    Toast.LENGTH_LONG).show();

            AylaMainActivity.showErrorDialog(getActivity(),
                    getString(R.string.enroll_no_available_device));
            return;
        }

        // The format only passes the literal through, giving exactly the quoted sentence.
        String aMsg = String.format("%s", "Tap the setup button on the monitor to enroll it in your account.");
        mInstructionTextView.setText(aMsg);

        // The result arrives later through mUserListener's onRegisterDeviceCompleted.
        AylaAPIWifiSetup.registerDevice(mDevice, mUserListener);
    }

    /**
     * Handles the cancel and register buttons.
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        Analytics.logError(LOG_TAG, "ap: onClick " + v.getId());
        switch (v.getId()) {
            case R.id.action_cancel:
                // Relies on mListener from onAttach; it is null after onDetach.
                mListener.rebaseLaunchTab(AylaMainActivity.LaunchTab.Home);
                break;

            case R.id.action_register:
                registerNewDevice();
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement AylaActivityListener fails at attach time instead of at
        // the first click.
        if (activity instanceof AylaActivityListener)
            mListener = (AylaActivityListener) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implement AylaActivityListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The data, activation and device-list callbacks are left empty, so this page ignores them.
     */
    @Override
    public void setData(long key, Object data) {
    }

    @Override
    public void setData(String key, Object data) {
    }

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    /**
     * Title and subtitle strings for the page header, read from the caller's resources.
     */
    @Override
    public String getFragmentLabel(Resources resources) {
        return resources.getString(R.string.title_enroll_new_monitor);
    }

    @Override
    public String getFragmentSubLabel(Resources resources) {
        return resources.getString(R.string.requires_working_wifi);
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
    }

    @Override
    public void updateArguments(Bundle args) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a view event each time the fragment starts, so returning to the page is counted
        // again.
        Analytics.sendView(this);
    }

}
