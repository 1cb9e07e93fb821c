/*
 * Settings screen that shows the app version, the service the SDK points at, and the gateway's DSN
 * and IP. Each row tap goes to a modal fragment, a log-email dialog, a stored preference, logout
 * or gateway unregistration. Unregistering is a chain of asynchronous steps: a confirm dialog
 * calls unregisterGateway, which asks the gateway to factory reset; UnregisterGatewayHandler then
 * unregisters the device; UnregisterDeviceHandler removes it locally and starts
 * unregisterGatewayTimer. The timer re-arms itself through FactoryResetDelayHandler every ten
 * seconds until thirty seconds have passed, then checks whether any devices remain. The steps
 * share mUnregisterTicks, mUnregisterScanStarted and the unregister button, and each handler drops
 * its work once the fragment it holds weakly is gone.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.AylaApplication;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Reaches the host activity only through mListener, which is set in onAttach and cleared in
 * onDetach, so click handling needs an attached fragment.
 */
public class SettingsFragment extends Fragment implements AylaFragmentListener, View.OnClickListener {
    private static final int LAYOUT_RESOURCE = R.layout.settings_fragment;

    public static final String FRAG_TAG =
                    SettingsFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    /**
     * Delay in milliseconds between timer ticks; unregisterGatewayTimer posts itself again after
     * this much time while the wait lasts.
     */
    private static final int FACTORY_RESET_INC      = 10000;
    /**
     * Elapsed time from mUnregisterTicks after which the single scan for registered devices
     * starts, at about the third tick.
     */
    private static final int FACTORY_RESET_SCAN_TIME = 1 * 20 * 1000;   // miliseconds
    /**
     * Elapsed time from mUnregisterTicks after which the timer stops polling and checks the device
     * list.
     */
    private static final int FACTORY_RESET_WAIT_TIME = 1 * 30 * 1000;   // miliseconds

    private AylaActivityListener            mListener;

    /**
     * Points to this fragment while its view exists and is cleared in onDestroyView; being static,
     * it holds at most one instance.
     */
    private static SettingsFragment         sSelf;


    /**
     * Wall-clock time at which the device unregister succeeded; every timer tick measures its
     * elapsed span from this value.
     */
    private long                            mUnregisterTicks;
    /**
     * Keeps the registered-device scan to at most one run per unregister attempt; it is reset in
     * unregisterGateway.
     */
    private boolean                         mUnregisterScanStarted;
    /**
     * Hidden together with its separator once the wait ends, and shown again when a factory reset
     * result leads on to unregistering.
     */
    private View                            mUnregisterButton;
    private View                            mUnregisterButtonSeparator;

    /**
     * The what code that unregisterGatewayTimer posts and that FactoryResetDelayHandler matches.
     */
    private static final int    MSG_FACTORY_RESET_DELAY = 2;
    /**
     * Holds the fragment weakly, so a pending timer message does not keep a destroyed fragment
     * alive; a message that arrives after the fragment is collected is only logged.
     */
    private Handler sHandler = new FactoryResetDelayHandler(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        sSelf = this;

        View view = inflater.inflate(LAYOUT_RESOURCE, container, false);

		/*
		 * Set up text views.
		 */
        TextView version = (TextView) view.findViewById(R.id.version);
        // Fills the version number into the settings_version string resource.
        version.setText(getString(R.string.settings_version,
                AylaApplication.CURRENT_VERSION));
        StringBuilder sb = new StringBuilder(128);
        // Each service type value from 0 to 4 picks its own label; any other value leaves the
        // service text empty.
        switch (AylaSystemUtils.serviceType) {
        case 0:
            sb.append(getString(R.string.service_device));
            break;
        case 1:
            sb.append(getString(R.string.service_field));
            break;
        case 2:
            sb.append(getString(R.string.service_production));
            break;
        case 3:
            sb.append(getString(R.string.service_staging));
            break;
        case 4:
            sb.append(getString(R.string.service_demo));
            break;
        }
        version = (TextView) view.findViewById(R.id.service_type);
        version.setText(sb.toString());

        /*
         * Update profile click handler.
         */
        view.findViewById(R.id.update_profile).setOnClickListener(this);

        /*
         * Email logs click handler.
         */
        view.findViewById(R.id.email_logs).setOnClickListener(this);

        mUnregisterButton = view.findViewById(R.id.action_unregister_gateway);
        mUnregisterButton.setOnClickListener(this);
        mUnregisterButtonSeparator =
                    view.findViewById(R.id.action_unregister_gateway_separator);
        view.findViewById(R.id.cancel_account).setOnClickListener(this);

        /*
         * Debug menu.
         */
        view.findViewById(R.id.debug).setOnClickListener(this);
        // The debug row and its separator appear only in non-release builds.
        view.findViewById(R.id.debug).setVisibility(
                AylaApplication.IS_RELEASE ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.debug_separator).setVisibility(
                AylaApplication.IS_RELEASE ? View.GONE : View.VISIBLE);

        /*
         * Logout click handler.
         */
        view.findViewById(R.id.logout).setOnClickListener(this);

        final CompoundButton cb = (CompoundButton)
                        view.findViewById(R.id.gateway_notifications);
        // The checkbox starts from the stored gatewayNotifications preference, default false, and
        // onClick writes it back on each tap.
        cb.setChecked(
                Utils.getPreferencesBoolean(getActivity(), "gatewayNotifications", false));
        cb.setOnClickListener(this);


        // With no gateway, the DSN and IP rows are hidden rather than showing empty values.
        AylaClientDevice gtwDevice = AylaAPIDevice.getGateway();
        if (gtwDevice != null) {
            String text = getString(R.string.settings_dsn, gtwDevice.getDSN());
            TextView tv = (TextView) view.findViewById(R.id.dsntext);
            tv.setText(text);
            text = getString(R.string.settings_ip, gtwDevice.getIP());
            tv = (TextView) view.findViewById(R.id.iptext);
            tv.setText(text);
        } else {
            view.findViewById(R.id.dsntext).setVisibility(View.GONE);
            view.findViewById(R.id.iptext).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sSelf = null;
    }


    /**
     * Polls after a successful unregister. While less than FACTORY_RESET_WAIT_TIME has passed
     * since mUnregisterTicks, it shows a progress toast and posts itself again after
     * FACTORY_RESET_INC. For example, ticks land at about 0, 10, 20 and 30 seconds: the third tick
     * has a span of at least 20000 and starts the scan, and the fourth goes on to the final device
     * check.
     */
    private void unregisterGatewayTimer() {
        long span = System.currentTimeMillis() - mUnregisterTicks;
        if (span < FACTORY_RESET_WAIT_TIME) {
            Toast.makeText(AylaMainActivity.getInstance(),
                    R.string.unregister_in_progress_toast, Toast.LENGTH_LONG).show();

            sHandler.sendEmptyMessageDelayed(MSG_FACTORY_RESET_DELAY,
                            FACTORY_RESET_INC);

            // The flag is set before the scan starts, so later ticks past 20 seconds do not start
            // it again.
            if (!mUnregisterScanStarted && span >= FACTORY_RESET_SCAN_TIME) {
                mUnregisterScanStarted = true;
                AylaAPIDevice.startScanForRegisteredDevices(null);
            }
        } else {
            // The wait is over, so the unregister controls are hidden whatever the outcome.
            mUnregisterButton.setVisibility(View.GONE);
            mUnregisterButtonSeparator.setVisibility(View.GONE);

            final ArrayList<AylaClientDevice> devices = AylaAPIDevice.getDevices();

            // An empty device list ends the flow at the dashboard; any remaining device brings up
            // a failure dialog offering cancel or try again.
            if (devices.isEmpty()) {
                AylaMainActivity.getInstance().resetToDashboard();
            } else {
                // Undoes the disabled button and the busy indicator set by unregisterGateway, so
                // the dialog can start a new attempt.
                mUnregisterButton.setEnabled(true);
                AylaMainActivity.getInstance().showBusyIndicator(false);

                AlertDialog.Builder ad = new AlertDialog.Builder(AylaMainActivity.getInstance());
                ad.setTitle(R.string.action_unregister_gateway);
                ad.setMessage(R.string.factory_unregister_gateway_failure);
                ad.setNegativeButton(R.string.action_cancel, null);
                ad.setPositiveButton(R.string.action_try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Looks the gateway up at click time instead of reusing the earlier
                        // device; with no gateway it resets to the dashboard.
                        AylaClientDevice device = AylaAPIDevice.getGateway();
                        if (device != null) {
                            unregisterGateway(device);
                        } else {
                            AylaMainActivity.getInstance().resetToDashboard();
                        }
                    }
                });
                ad.show();
            }
        }
    }

    /**
     * Receives the factory reset result, where what 0 counts as success. Success, or a failure
     * whose arg1 is 401, goes on to unregisterDevice. Any other failure shows an error, clears the
     * busy indicator and re-enables the button. For example, what=1 with arg1=500 stops here,
     * while what=1 with arg1=401 still unregisters.
     */
    private static class UnregisterGatewayHandler extends Handler {
        private AylaClientDevice device;
        private WeakReference<SettingsFragment> settingsFragmentRef;

        public UnregisterGatewayHandler(AylaClientDevice device, SettingsFragment settingsFragment) {
            super();
            this.device = device;
            settingsFragmentRef = new WeakReference<SettingsFragment>(settingsFragment);
        }

        public void handleMessage(Message msg) {
            final SettingsFragment settingsFragment = settingsFragmentRef.get();
            if (settingsFragment != null) {
                boolean unregister = true;

                if (msg.what == 0) {
                    Analytics.logPass(LOG_TAG, "unregisterGateway [%s] factoryReset [%s]",
                                    device.getDSN(), msg.obj);
                } else {
                    Analytics.logFail(LOG_TAG, "unregisterGateway [%s] factoryReset [%s]:%d:%d",
                                    device.getDSN(), msg.obj, msg.what, msg.arg1);

                    // A failed reset lets unregistering go ahead only when arg1 equals 401.
                    unregister = msg.arg1 == 401;
                }

                if (unregister) {
                    settingsFragment.mUnregisterButton.setVisibility(View.VISIBLE);
                    settingsFragment.mUnregisterButtonSeparator.setVisibility(View.VISIBLE);

                    /*
                     * Factory reset succeeded or failed with 401: unregister the device.
                     */
                    device.unregisterDevice(new UnregisterDeviceHandler(device, settingsFragment));
                } else {
                    Toast.makeText(AylaMainActivity.getInstance(),
                            R.string.error_failed_to_unregister_device, Toast.LENGTH_LONG).show();
                    AylaMainActivity.getInstance().showBusyIndicator(false);
                    settingsFragment.mUnregisterButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Receives the unregister result. On success (what 0) it removes the device from the local
     * list, clears it from the dashboard, records the start time and runs the first timer tick. On
     * failure it restores the button and busy state the same way the reset handler does.
     */
    private static class UnregisterDeviceHandler extends Handler {
        private AylaClientDevice device;
        private WeakReference<SettingsFragment> settingsFragmentRef;

        public UnregisterDeviceHandler(AylaClientDevice device, SettingsFragment settingsFragment) {
            this.device = device;
            settingsFragmentRef = new WeakReference<SettingsFragment>(settingsFragment);
        }

        public void handleMessage(Message msg) {
            final SettingsFragment settingsFragment = settingsFragmentRef.get();
            if (settingsFragment != null) {
                if (msg.what == 0) {
                    Analytics.logPass(LOG_TAG, "unregisterGateway [%s] unregisterDevice [%s]",
                                    device.getDSN(), msg.obj);
                    AylaAPIDevice.removeDevice(device);
                    AylaMainActivity.getInstance().clearDeviceOnDashboard();
                    // Must be set before the timer call, because the timer measures its span from
                    // this value.
                    settingsFragment.mUnregisterTicks = System.currentTimeMillis();
                    settingsFragment.unregisterGatewayTimer();
                } else {
                    Analytics.logFail(LOG_TAG, "unregisterGateway [%s] unregisterDevice [%s]:%d:%d",
                                    device.getDSN(), msg.obj, msg.what, msg.arg1);
                    Toast.makeText(AylaMainActivity.getInstance(),
                            R.string.error_failed_to_unregister_device, Toast.LENGTH_LONG).show();
                    AylaMainActivity.getInstance().showBusyIndicator(false);
                    settingsFragment.mUnregisterButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Starts one attempt: it disables the button to block a second start while this one runs,
     * shows the busy indicator, and asks the device to factory reset. The result arrives in
     * UnregisterGatewayHandler.
     */
    private void unregisterGateway(final AylaClientDevice device) {

        // A retry from the failure dialog comes through here, so resetting the flag lets that
        // attempt scan again.
        mUnregisterScanStarted = false;     // always reset this

        mUnregisterButton.setEnabled(false);
        AylaMainActivity.getInstance().showBusyIndicator(true);
        Toast.makeText(AylaMainActivity.getInstance(),
                R.string.unregister_in_progress, Toast.LENGTH_LONG).show();

        device.factoryReset(new UnregisterGatewayHandler(device, this), null);
    }

    /**
     * Entry point for the unregister row: it asks the user to confirm before any reset. With no
     * gateway it only shows a toast and logs an error.
     */
    private void unregisterGatewayClicked() {
        final AylaClientDevice device = AylaAPIDevice.getGateway();
        if (device != null) {

            Analytics.logDebug(LOG_TAG, "log: unregisterGatewayClicked");

            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            ad.setTitle(R.string.action_unregister_gateway);
            ad.setMessage(R.string.factory_unregister_gateway_alert);
            ad.setNegativeButton(android.R.string.no, null);
            ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    unregisterGateway(device);
                }
            });
            ad.show();
        } else {
            Toast.makeText(AylaMainActivity.getInstance(),
                    R.string.unregister_gateway_no_gateway, Toast.LENGTH_LONG).show();
            Analytics.logError(LOG_TAG, "log: unregisterGatewayClicked no gateway device");
        }
    }

    /**
     * After the user confirms, asks AylaSystemUtils for an email intent carrying the logs and
     * starts it. A null intent shows an error toast and writes an error line to the log instead.
     */
    private void emailLogs() {
        final AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(R.string.email_logs);
        ad.setMessage(R.string.email_logs_instructions);
        ad.setNegativeButton(android.R.string.no, null);
        ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent emailIntent =
                    AylaSystemUtils.emailLogsToSupport(
                            "example-support-id"
                    );
                if (emailIntent != null) {
                    startActivity(emailIntent);
                } else {
                    Toast.makeText(AylaMainActivity.getInstance(),
                        R.string.error_email_account_not_available,
                            Toast.LENGTH_LONG).show();
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s",
                            "E",
                            "nexTurn",
                            "emailIntent", "null", "settings.emailLogs");
                }
            }
        });
        ad.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Cancel account, update profile and debug open modal fragments
        // through the host listener.
        switch (v.getId()) {
        case R.id.cancel_account:
            mListener.onLoadModalFragmentFromClass(SettingsCancelAccountFragment.class,
                    SettingsCancelAccountFragment.FRAG_TAG, null);
            break;
        case R.id.update_profile:
            mListener.onLoadModalFragmentFromClass(EditProfileFragment.class,
                    EditProfileFragment.FRAG_TAG, null);
            break;
        case R.id.email_logs:
            emailLogs();
            break;
        case R.id.action_unregister_gateway:
            unregisterGatewayClicked();
            break;
        case R.id.debug:
            mListener.onLoadModalFragmentFromClass(SettingsDebugFragment.class,
                    SettingsDebugFragment.FRAG_TAG, null);
            break;
        case R.id.gateway_notifications: {
            final CompoundButton cb = (CompoundButton) v;
            // The stored value is the checkbox state after this tap has toggled it.
            Utils.setPreferencesBoolean(getActivity(), "gatewayNotifications", cb.isChecked());
            break;
        }
        case R.id.logout:
            mListener.onLogout();
            break;
        }
    }

    /**
     * Device list callbacks are ignored; the gateway rows are filled only once, in onCreateView.
     */
    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement AylaActivityListener fails at attach time, with the
            // activity named in the rethrown exception.
            mListener = (AylaActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implemenet AylaActivityListener");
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
        // Reports a screen view each time the fragment starts.
        Analytics.sendView(this);
    }


    /**
     * The remaining AylaFragmentListener hooks do nothing, and the label methods return null.
     */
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
    public void setData(long id, Object data) {
    }

    @Override
    public void setData(String key, Object data) {
    }

    @Override
    public String getFragmentLabel(Resources res) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;
    }


    /**
     * Runs the next timer tick on MSG_FACTORY_RESET_DELAY and ignores any other what code.
     */
    private static class FactoryResetDelayHandler extends Handler {
        private WeakReference<SettingsFragment> settingsFragmentRef;

        public FactoryResetDelayHandler(SettingsFragment settingsFragment) {
            settingsFragmentRef = new WeakReference<SettingsFragment>(settingsFragment);
        }

        public void handleMessage(Message msg) {
            final SettingsFragment settingsFragment = settingsFragmentRef.get();
            if (settingsFragment != null) {
                switch (msg.what) {
                    case MSG_FACTORY_RESET_DELAY:
                    {
                        Analytics.logDebug(LOG_TAG, "log: MSG_FACTORY_RESET_DELAY");
                        settingsFragment.unregisterGatewayTimer();
                        break;
                    }
                }
            } else {
                Analytics.logError(LOG_TAG, "log: MSG_FACTORY_RESET_DELAY no SettingsFragment");
            }
        }
    }
}
