/*
 * Runs Wi‑Fi onboarding and registration through the Ayla setup library: it scans for new devices,
 * connects to one, scans the access points that device reports, sends the device onto a chosen
 * network (asking for a password when needed), confirms it reached the service, and registers or
 * unregisters it; it also handles the gateway join window and gateway node candidates. Each public
 * method starts an asynchronous library call and passes an anonymous Handler. That handler treats
 * msg.what == 0 as success, reads msg.obj as a JSON string or error text, parses it with Gson, and
 * reports either through AylaClientThread's notify methods or straight to the listener. Static
 * fields keep the scan states, the last device scan list and the library's last completed step
 * between calls, and the getters read them. The steps build on shared AylaSetup state:
 * connectToNewDevice stores a device scan entry in AylaSetup.newDevice, and the password dialog
 * writes the lan fields before connectToAccessPoint runs.
 */
package com.mitenia.nexturn.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceGateway;
import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.aaml.AylaHostScanResults;
import com.mitenia.aaml.AylaModule;
import com.mitenia.aaml.AylaModuleScanResults;
import com.mitenia.aaml.MiteNia;
import com.mitenia.aaml.AylaSetup;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.AylaWiFiStatus;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.BackgroundRunnable;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.models.RemoteModel;
import com.mitenia.nexturn.models.TriggerModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AylaAPIWifiSetup {
    private static final String LOG_TAG = AylaAPIWifiSetup.class.getSimpleName();

    /**
     * Copy of AylaSetup.lastMethodCompleted, taken after a device scan, after a connect to a new
     * device, and after a successful connect-to-service step.
     */
    static int mLastMethodCompleted;
    /**
     * Progress of the last device scan, moved to Started, then Completed or Error, by
     * startScanForNewDevices.
     */
    static ScanNewDevicesState mScanningForNewDevices = ScanNewDevicesState.NotStarted;
    /**
     * Last device scan list, replaced as a whole on each successful scan so getters and ID lookups
     * see one consistent list.
     */
    static ArrayList<AylaScanResults> mScanList = new ArrayList<>();
    static ScanAccessPointState mScanAccessPointState = ScanAccessPointState.NotStarted;
    /**
     * Access point list that getAccessPoints copies and getAccessPointById searches by identifier.
     */
    static ArrayList<AccessPointResults> mAccessPointList = new ArrayList<>();
    /**
     * Set to Started when connectToAccessPoint begins.
     */
    static ConnectToAccessPointState mConnectToAccessPointState = ConnectToAccessPointState.NotStarted;

    public static ScanAccessPointState getScanAccessPointState() {
        return mScanAccessPointState;
    }

    public static ArrayList<AccessPointResults> getAccessPoints() {
        // Returns a copy, so callers can change their list without touching the shared one.
        return new ArrayList<>(mAccessPointList);
    }

    /**
     * Linear search that returns the first entry with a matching identifier, or null if none
     * matches or the list is empty.
     */
    public static AccessPointResults getAccessPointById(long id) {
        AccessPointResults access_point = null;
        for (AccessPointResults iterator : mAccessPointList) {
            if (iterator.getIdentifier() == id) {
                access_point = iterator;
                break;
            }
        }

        return access_point;
    }

    /**
     * The scan result arrives later on the Handler; the listener is told once, through
     * notifyScanForAccessPointsCompleted, with either the list or an error text.
     */
    public static void startScanForAccessPoints(final AylaClientThreadListener listener) {
        Analytics.logVerbose(LOG_TAG, "ap: startScanForAccessPoints");

        // Marked Started before the library call, so a caller that polls getScanAccessPointState
        // sees the scan in progress at once.
        mScanAccessPointState = ScanAccessPointState.Started;
        try {
            // The try only covers exceptions thrown while starting the request; anything thrown
            // later inside handleMessage is not caught here.
            AylaSetup.getNewDeviceScanForAPs(new Handler() {

                public void handleMessage(Message msg) {
                    // The main activity instance supplies the Context used to build results and
                    // look up localized error strings.
                    Context context = AylaMainActivity.getInstance();
                    String errMsg;

                    String jsonResults = (String) msg.obj;
                    Analytics.logVerbose(LOG_TAG, "ap: " + jsonResults);
                    errMsg = null;

                    // Success needs both what == 0 and a JSON body; a what == 0 message with a
                    // null obj falls into the error branch below.
                    if (msg.what == 0 && jsonResults != null) {
                        // IDs start at 1 on every scan and go up by one per result, so three
                        // access points get 1, 2 and 3, and a later scan reuses the same numbers.
                        long id = 1;

                        ArrayList<AccessPointResults> aps = new ArrayList<>();
                        // Convert JSON response to response objects.
                        AylaModuleScanResults[] scanResults = AylaSystemUtils.gson.fromJson(jsonResults, AylaModuleScanResults[].class);

                        // Create an AccessPointResults object from each result
                        for (AylaModuleScanResults scanResult : scanResults) {
                            Analytics.logDebug(LOG_TAG, "ap: " + scanResult);

                            // Create corresponding AccessPointResults object.
                            AccessPointResults ap = new AccessPointResults(context, id++, scanResult);
                            aps.add(ap);
                        }

                        // State is set before the notify call, so a listener that reads
                        // getScanAccessPointState during the callback already sees Completed.
                        mScanAccessPointState = ScanAccessPointState.Completed;
                        AylaClientThread.getInstance().notifyScanForAccessPointsCompleted(aps, errMsg, listener);
                    } else {
                        // The error text comes from msg.obj; when it is null, for example what ==
                        // 0 with no body, the localized "no access points" string is used instead.
                        errMsg = (String) msg.obj;
                        if (errMsg == null) {
                            errMsg = context.getString(R.string.error_scan_no_access_points);
                        }
                        Analytics.logError(LOG_TAG, "ap: error [" + errMsg + "]");
                        // Error is set on both failure paths, from the handler and from a
                        // synchronous exception, and each path reports a null list with a message.
                        mScanAccessPointState = ScanAccessPointState.Error;
                        AylaClientThread.getInstance().notifyScanForAccessPointsCompleted(null, errMsg, listener);
                    }
                }
            });
        } catch (Exception ex) {
            // A synchronous failure to start the scan is reported through the same completion
            // callback, with the exception's localized message as the error.
            ex.printStackTrace();
            String errMsg = ex.getLocalizedMessage();
            Analytics.logError(LOG_TAG, "ap: error [" + errMsg + "]");
            mScanAccessPointState = ScanAccessPointState.Error;
            AylaClientThread.getInstance().notifyScanForAccessPointsCompleted(null, errMsg, listener);
        }
    }

    /**
     * Shows a dialog titled with the network name; Connect saves the entered credentials and calls
     * connectToAccessPoint, while Cancel reports a failure to the listener.
     */
    public static void connectToAccessPointWithPasswordPrompt(final Context context, final int finished_id, final AccessPointResults accessPointResults, final AylaClientThreadListener listener) {
        final String ssid = accessPointResults.getName();
        final String ssidSecurity = accessPointResults.getKeyManagement();
        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        View dialog_layout = inflater.inflate(R.layout.password_dialog, null);

        // Setup the 'Security' label.
        TextView security = (TextView) dialog_layout.findViewById(R.id.password_security_key);
        // The security label shows the access point's key management string as given.
        security.setText(ssidSecurity);

        // Setup the 'Network Password' input field.
        final TextView input = (TextView) dialog_layout.findViewById(R.id.password);


        // Setup the 'Show Password' checkbox.
        final CheckBox show = (CheckBox) dialog_layout.findViewById(R.id.password_show_label);
        show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows the password as plain text, and a new
                // PasswordTransformationMethod masks it again when the box is unchecked.
                input.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            }
        });

        alert.setTitle(ssid);
        alert.setView(dialog_layout);
        // The button label is built from an HTML string resource, so it can carry markup.
        alert.setPositiveButton(Html.fromHtml(context.getString(R.string.password_connect_html)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Password input is done.
                AylaSetup.lanSsid = ssid;
                AylaSetup.lanPassword = input.getText().toString();
                AylaSetup.lanSecurityType = ssidSecurity;
                connectToAccessPoint(context, accessPointResults, listener);
            }
        });

        alert.setNegativeButton(context.getString(R.string.password_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel calls the listener directly, not through AylaClientThread, with a null
                // record and a null message.
                listener.onConnectToAccessPointFailure(null, null);
            }
        });

        alert.show();
    }

    /**
     * Three asynchronous steps: connect the device to the service, confirm the connection, and on
     * a 404 read the device's Wi‑Fi status to find a better error. Each outcome ends in a
     * notifyConnectToAccessPoint call.
     */
    public static void connectToAccessPoint(final Context context, final AccessPointResults record, final AylaClientThreadListener listener) {
        Analytics.logVerbose(LOG_TAG, "ap: connectToAccessPoint [" + record.getName() + "]");
        mConnectToAccessPointState = ConnectToAccessPointState.Started;
        // Set again from the record, so the SSID stays correct even if connectToAccessPoint is
        // called without the password dialog.
        AylaSetup.lanSsid = record.getName();
        final Map<String, Object> callParams = new HashMap<>();
        // Fixed zero coordinates are passed as the location parameters of the connect call.
        callParams.put("latitude", 0.0);
        callParams.put("longitude", 0.0);

        AylaSetup.connectNewDeviceToService(new Handler() {

            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // The library's step counter is copied as soon as the connect step succeeds,
                    // before the confirmation starts.
                    mLastMethodCompleted = AylaSetup.lastMethodCompleted;
                    AylaSetup.confirmNewDeviceToServiceConnection(new Handler() {

                        public void handleMessage(Message msg) {
                            String jsonResults = (String) msg.obj;
                            AylaDevice aylaDevice;
                            Analytics.logVerbose(LOG_TAG, "ap: confirmNewDeviceToServiceConnection (what=" + msg.what + ") [" + jsonResults + "]");

                            if (msg.what == 0) {
                                // On confirmation the JSON body is a device record;
                                // getDeviceByAylaDevice turns it into the app's client device,
                                // which goes to the listener as the connected device.
                                aylaDevice = AylaSystemUtils.gson.fromJson(jsonResults, AylaDevice.class);

                                //create and return device
                                Analytics.logVerbose(LOG_TAG, "ap: OK device=" + aylaDevice);
                                AylaClientDevice device = AylaAPIDevice.getDeviceByAylaDevice(aylaDevice, true);
                                AylaClientThread.getInstance().notifyConnectToAccessPointCompleted(device, null, listener);
                            } else {
                                String errMsg;
                                // arg1 carries the HTTP-style response code of the failed
                                // confirmation; only 404 leads to the Wi‑Fi status lookup.
                                int responseCode = msg.arg1;

                                Analytics.logVerbose(LOG_TAG, "ap: ERROR responseCode=" + msg.arg1);
                                if (responseCode == 404) {
                                    // The status lookup runs asynchronously; its handler later
                                    // sends its own failure notice, with the most specific message
                                    // it finds.
                                    AylaSetup.getNewDeviceWiFiStatus(new Handler() {

                                        public void handleMessage(Message msg) {
                                            String errMsg;
                                            AylaWiFiStatus wiFiStatus = null;
                                            String wifiError;
                                            String jsonResults;

                                            // Default message, kept when the status cannot be
                                            // read, has no connect history, or maps to an empty
                                            // table entry.
                                            errMsg = context.getString(R.string.error_scan_device_failed_to_connect_with_service);

                                            jsonResults = (String) msg.obj;
                                            Analytics.logVerbose(LOG_TAG, "ap: getNewDeviceWiFiStatus [" + jsonResults + "]");
                                            if (msg.what == 0) {
                                                wiFiStatus = AylaSystemUtils.gson.fromJson(jsonResults, AylaWiFiStatus.class);
                                                if (wiFiStatus != null) {
                                                    if (wiFiStatus.connectHistory != null && wiFiStatus.connectHistory.length > 0) {
                                                        // Only the first connectHistory entry is read; the
                                                        // error code is used directly as an index into
                                                        // AML_wifiErrorMsg, so a code outside that table's
                                                        // range throws.
                                                        int error = wiFiStatus.connectHistory[0].error;
                                                        wifiError = MiteNia.AML_wifiErrorMsg[error];
                                                        if (!TextUtils.isEmpty(wifiError)) {
                                                            errMsg = wifiError;
                                                        }
                                                    }
                                                }
                                            } else {
                                                String msgDebug = "Failed to get new device wifi status: " + msg.obj;
                                                Analytics.logError(LOG_TAG, msgDebug);
                                                // When even the status read fails, setup mode is
                                                // exited before the failure is reported.
                                                AylaSetup.exit();
                                            }
                                            AylaClientThread.getInstance().notifyConnectToAccessPointFailure(null, errMsg, listener);
                                        }
                                    }); //end of getNewDeviceWiFiStatus

                                    // Sent at once, before the status lookup returns, so the
                                    // listener gets this "attempt" failure first and the
                                    // status-based failure after it.
                                    errMsg = context.getString(R.string.error_scan_device_failed_to_connect_with_service_attempt);
                                    AylaClientThread.getInstance().notifyConnectToAccessPointFailure(null, errMsg, listener);
                                } else {
                                    // Any confirmation error other than 404 ends with the generic
                                    // "unable to confirm" message and no further lookup.
                                    errMsg = context.getString(R.string.error_scan_unable_to_confirm_device_connected);
                                    AylaClientThread.getInstance().notifyConnectToAccessPointFailure(null, errMsg, listener);
                                }
                            }
                        }
                    }); //end of confirmNewDeviceToServiceConnection
                } else {

                    // Prompt for password.
                    String errMsg = (String) msg.obj;
                    // An "invalid key" error reopens the password dialog for the same record and
                    // replaces the raw text with a localized message; the failure below is still
                    // reported and setup mode exited either way.
                    if (errMsg.contains("invalid key")) {
                        connectToAccessPointWithPasswordPrompt(context, -1, record, listener);
                        errMsg = context.getString(R.string.error_invalid_key);
                    }
                    // Setup mode is exited on every connect-step failure, including the
                    // invalid-key case where the dialog was just reopened.
                    AylaSetup.exit();
                    // Unlike the confirmation failures, this one passes the access point record
                    // back, so the listener can tell which network failed.
                    AylaClientThread.getInstance().notifyConnectToAccessPointFailure(record, errMsg, listener);
                }
            }
        }, callParams); //end of connectNewDeviceToService
    }

    /**
     * Returns the progress of the last device scan, as set by startScanForNewDevices.
     */
    public static ScanNewDevicesState getScanNewDevicesState() {
        return mScanningForNewDevices;
    }

    /**
     * Returns a copy of the last successful device scan, or an empty list before any scan
     * completes.
     */
    public static ArrayList<AylaScanResults> getNewDevices() {
        return new ArrayList<>(mScanList);
    }

    /**
     * Finds an entry by the scan-assigned ID; because IDs restart at 1 each scan, an ID from an
     * older scan may now point to a different device.
     */
    public static AylaScanResults getScanResultsByID(long deviceID) {
        AylaScanResults result = null;
        for (AylaScanResults iterator : mScanList) {
            if (iterator.getIdentifier() == deviceID) {
                result = iterator;
                break;
            }
        }

        return result;
    }

    /**
     * Starts a scan for new devices near the phone; the result replaces mScanList and is reported
     * through notifyScanForNewDevicesCompleted.
     */
    public static void startScanForNewDevices(final AylaClientThreadListener listener) {
        Analytics.logVerbose(LOG_TAG, "devices: startScanForNewDevices");

        mScanningForNewDevices = ScanNewDevicesState.Started;
        AylaSetup.returnHostScanForNewDevices(new Handler() {

            public void handleMessage(Message msg) {
                String errMsg;
                AylaHostScanResults[] scanResults;
                Context context = AylaMainActivity.getInstance();

                String jsonResults = (String) msg.obj;
                Analytics.logVerbose(LOG_TAG, "devices: " + jsonResults);

                if (msg.what == 0) {
                    // Convert JSON response to response objects.
                    scanResults = AylaSystemUtils.gson.fromJson(jsonResults, AylaHostScanResults[].class);
                    // The library's last completed step is recorded on each successful scan.
                    mLastMethodCompleted = AylaSetup.lastMethodCompleted;
                    Analytics.logDebug(LOG_TAG, "scan: lastMethodCompleted=" + mLastMethodCompleted);

                    // IDs count from 1 in scan order; with two results, getScanResultsByID(1)
                    // returns the first and getScanResultsByID(2) the second.
                    long id = 1;
                    // Build the list of scanned devices.
                    ArrayList<AylaScanResults> list = new ArrayList<>();
                    for (AylaHostScanResults scanResult : scanResults) {
                        Analytics.logDebug(LOG_TAG, "scan: " + scanResult);

                        // Create corresponding AylaScanResults object.
                        AylaScanResults aylaScanResult = new AylaScanResults(context, id++, scanResult);

                        // Add item to list.
                        list.add(aylaScanResult);
                    }
                    // The whole list reference is swapped in, so readers never see a half-built
                    // list.
                    mScanList = list;

                    errMsg = null;
                    // An exact "[]" body counts as an empty success: the list is empty, the state
                    // becomes Completed, and a "no new devices" message goes with it.
                    if (jsonResults.compareTo("[]") == 0) {
                        errMsg = context.getString(R.string.error_scan_no_new_devices);
                    }
                    mScanningForNewDevices = ScanNewDevicesState.Completed;
                    AylaClientThread.getInstance().notifyScanForNewDevicesCompleted(list, errMsg, listener);
                } else {
                    errMsg = (String) msg.obj;
                    // A null error or one containing "DISABLED" is shown as a prompt to turn on
                    // Wi‑Fi; other library errors pass through unchanged.
                    if (errMsg == null || errMsg.contains("DISABLED")) {
                        errMsg = context.getString(R.string.error_scan_enable_wifi);
                    }
                    Analytics.logError(LOG_TAG, "scan: error [" + errMsg + "]");
                    mScanningForNewDevices = ScanNewDevicesState.Error;
                    AylaClientThread.getInstance().notifyScanForNewDevicesCompleted(null, errMsg, listener);
                }
            }
        }); //end of returnHostScanForNewDevices
    }

    /**
     * Connects the phone to the chosen scanned device; success returns a module record, and
     * failure returns null with a localized connection error.
     */
    public static void connectToNewDevice(AylaScanResults device, final AylaClientThreadListener listener) {
        Analytics.logVerbose(LOG_TAG, "connect: connectToNewDevice " + device);
        // The library call takes only a handler, so the chosen device's host scan result is passed
        // through this shared field.
        AylaSetup.newDevice.hostScanResults = device.getDevice();
        //connect
        AylaSetup.connectToNewDevice(new Handler() {

            public void handleMessage(Message msg) {
                String errMsg;
                AylaModule newDevice = null;
                Context context = AylaMainActivity.getInstance();

                String jsonResults = (String) msg.obj;
                Analytics.logVerbose(LOG_TAG, "connect: " + jsonResults);
                errMsg = null;

                if (msg.what == 0) {
                    // Save results.
                    AylaSetup.newDevice = AylaSystemUtils.gson.fromJson(jsonResults, AylaModule.class);
                    newDevice = AylaSetup.newDevice;
                    // The module record always gets identifier 1, since only one device is
                    // connected at a time here.
                    AylaClientModule record = new AylaClientModule(context, 1, newDevice);
                    mLastMethodCompleted = AylaSetup.lastMethodCompleted;
                    Analytics.logVerbose(LOG_TAG, "connect: " + newDevice);
                    AylaClientThread.getInstance().notifyConnectToNewDeviceCompleted(record, errMsg, listener);
                } else {
                    errMsg = context.getString(R.string.error_scan_connection);
                    AylaClientThread.getInstance().notifyConnectToNewDeviceCompleted(null, errMsg, listener);
                }
            }
        });
    }

    /**
     * Returns false without calling the listener when the device or its AylaDevice is missing;
     * returns false after a failure notice when starting the request throws; otherwise returns
     * true, and the outcome arrives later through notifyRegisterDeviceCompleted.
     */
    public static boolean registerDevice(AylaClientDevice device, final AylaClientThreadListener listener) {
        final Context context = AylaMainActivity.getInstance();
        if (device == null) {
            Analytics.logError(LOG_TAG, "ap: registerDevice requires device");
            return false;
        } else if (device.getDevice() == null) {
            Analytics.logError(LOG_TAG, "ap: registerDevice requires AylaDevice");
            return false;
        }

        Analytics.logVerbose(LOG_TAG, "ap: registerDevice [" + device.getName() + "]");
        final AylaClientDevice record = device;
        try {
            device.registerNewDevice(new Handler() {

                public void handleMessage(Message msg) {
                    String errMsg;
                    String jsonResults = (String) msg.obj;
                    Analytics.logVerbose(LOG_TAG, "ap: registerDevice jsonResults=[" + jsonResults + "]");

                    if (msg.what == 0) {
                        // Setup state is cleared on success, before the response is parsed.
                        AylaSetup.clear();
                        AylaDevice aylaDevice = AylaSystemUtils.gson.fromJson(jsonResults, AylaDevice.class);
                        Analytics.logVerbose(LOG_TAG, "ap: registerDevice device=[" + aylaDevice.dsn + "]");
                        AylaClientDevice device = AylaAPIDevice.getDeviceByAylaDevice(aylaDevice, true);
                        AylaClientThread.getInstance().notifyRegisterDeviceCompleted(device, null, listener);
                    } else {
                        Analytics.logVerbose(LOG_TAG, "ap: registerDevice msg.what=[" + msg.what + "]");
                        errMsg = null;

                        // arg2 names the failed stage, and it is read the same way as in
                        // registerGatewayCandidate; when arg2 is 1500, arg1 narrows it further.
                        if (msg.arg2 == 1500) {
                            if (msg.arg1 == 404) {
                                // A 1500 failure with any arg1 other than 404 or 1001 leaves
                                // errMsg null, so the listener gets a null device and a null
                                // message.
                                errMsg = context.getString(R.string.error_unsupported_registration_type);
                            }
                            if (msg.arg1 == 1001) {
                                errMsg = context.getString(R.string.error_no_setup_token_available);
                            }
                        }
                        if (msg.arg2 == 1501) {
                            // A 1501 failure on a "Button-Push" registration asks the user to
                            // press the device button; any other registration type gets the "no
                            // candidates" message.
                            if (record.getRegistrationType().equals("Button-Push")) {
                                errMsg = context.getString(R.string.error_button_press);
                            } else {
                                errMsg = context.getString(R.string.error_no_registration_candidates);
                            }
                        }
                        if (msg.arg2 == 1502) {
                            errMsg = context.getString(R.string.error_failed_to_connect_for_registration);
                        }
                        if (msg.arg2 == 1503) {
                            errMsg = context.getString(R.string.error_failed_to_register_device);
                        }

                        // Every failure reaches the listener with a null device, whether or not a
                        // message was mapped.
                        AylaClientThread.getInstance().notifyRegisterDeviceCompleted(null, errMsg, listener);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Analytics.logError(LOG_TAG, "ap: registerNewDevice " + ex.getLocalizedMessage());
            AylaClientThread.getInstance().notifyRegisterDeviceCompleted(null, ex.getLocalizedMessage(), listener);
            return false;
        }

        return true;
    }

    /**
     * Same guards and return values as registerDevice; the handler always passes the original
     * record back, adding an error only when what is not 0.
     */
    public static boolean unregisterDevice(AylaClientDevice device, final AylaClientThreadListener listener) {
        final Context context = AylaMainActivity.getInstance();
        if (device == null) {
            Analytics.logError(LOG_TAG, "ap: unregisterDevice requires device");
            return false;
        } else if (device.getDevice() == null) {
            Analytics.logError(LOG_TAG, "ap: unregisterDevice requires AylaDevice");
            return false;
        }

        Analytics.logVerbose(LOG_TAG, "ap: unregisterDevice [" + device.getName() + "]");
        final AylaClientDevice record = device;
        try {
            device.unregisterDevice(new Handler() {

                public void handleMessage(Message msg) {
                    String errMsg;
                    String jsonResults = (String) msg.obj;
                    Analytics.logVerbose(LOG_TAG, "ap: unregisterDevice jsonResults=[" + jsonResults + "]");
                    errMsg = null;

                    // Any nonzero result is reported with the generic unregister error; the
                    // response body is only logged.
                    if (msg.what != 0) {
                        errMsg = context.getString(R.string.error_failed_to_unregister_device);
                    }

                    AylaClientThread.getInstance().notifyUnregisterDeviceCompleted(record, errMsg, listener);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Analytics.logError(LOG_TAG, "ap: registerNewDevice " + ex.getLocalizedMessage());
            // When the request cannot be started, the listener gets a null device and the
            // exception's message.
            AylaClientThread.getInstance().notifyUnregisterDeviceCompleted(null, ex.getLocalizedMessage(), listener);
            return false;
        }

        return true;
    }

    /**
     * Queues the library's setup exit on AylaClientThread, so it runs off the UI thread, and then,
     * if a handler was given, calls it on the UI thread with what 0.
     */
    public static void exitSetup(final Handler handler) {
        BackgroundRunnable run = new BackgroundRunnable("exitSetup", "exitSetup", null) {
            public void run() {
                AylaSetup.exit();

                if (handler != null) {
                    AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // handleMessage is called directly with an obtained message, not sent
                            // through the handler's queue, and it runs inside the posted Runnable.
                            handler.handleMessage(Message.obtain(handler, 0));
                        }
                    });
                }
            }
        };
        AylaClientThread.getInstance().put(run);

    }

    /**
     * Device scan progress; Completed is also used for an empty result.
     */
    public enum ScanNewDevicesState {
        NotStarted,
        Started,
        Completed,
        Error
    }

    /**
     * Connect-to-access-point progress; connectToAccessPoint sets it to Started.
     */
    public enum ConnectToAccessPointState {
        NotStarted,
        Started,
        Completed,
        Error
    }

    /**
     * Access point scan progress, set by startScanForAccessPoints in both its handler and its
     * exception path.
     */
    public enum ScanAccessPointState {
        NotStarted,
        Started,
        Completed,
        Error
    }

    /**
     * A device that is not a gateway is reported as a join-window failure at once, with no request
     * sent.
     */
    public static void openGatewayJoinWindow(final AylaClientDevice gateway, final AylaClientThreadListener listener) {
        if (gateway.isGateway()) {
            AylaDeviceGateway aylaGateway = (AylaDeviceGateway) gateway.getDevice();
            Map<String, String> callParams = new HashMap<>();
            // The join window duration is sent as the string "240".
            callParams.put("duration", "240");
            aylaGateway.openRegistrationJoinWindow(new Handler() {

                public void handleMessage(Message msg) {
                    String jsonResults = (String) msg.obj;
                    if (msg.what == 0) {
                        String msgDebug = "openRegistrationJoinWindow [%s]";
                        Analytics.logPass(LOG_TAG, "fd: " + msgDebug, jsonResults);
                        //sleep 5
                        try {
                            // After a successful open the handler waits 5000 ms before reporting
                            // OK; an interruption during the wait is ignored and OK is still
                            // reported.
                            Thread.sleep(5000);
                        } catch (Exception e) {

                        }
                        AylaClientThread.getInstance().notifyOpenGatewayJoinWindow(gateway, AylaWifiSetupStatus.AylaWifiSetupStatus_OK, listener);
                    } else {
                        String msgDebug = "openRegistrationJoinWindow [%s]:%d:%d";
                        // The failure log records the response body, the what code and arg1; the
                        // listener only receives the status value.
                        Analytics.logFail(LOG_TAG, "fd: " + msgDebug, jsonResults, msg.what, msg.arg1);
                        AylaClientThread.getInstance().notifyOpenGatewayJoinWindow(gateway, AylaWifiSetupStatus.AylaWifiSetupError_GetPropertiesJoinWindowFailed, listener);
                    }
                }
            }, callParams);
        } else {
            AylaClientThread.getInstance().notifyOpenGatewayJoinWindow(gateway, AylaWifiSetupStatus.AylaWifiSetupError_GetPropertiesJoinWindowFailed, listener);
        }
    }

    /**
     * Sends the close request for gateways only; the result is ignored, and the listener is never
     * called for gateways or other devices.
     */
    public static void closeGatewayJoinWindow(AylaClientDevice gateway, final AylaClientThreadListener listener) {
        if (gateway.isGateway()) {
            AylaDeviceGateway aylaGateway = (AylaDeviceGateway) gateway.getDevice();
            aylaGateway.closeRegistrationJoinWindow(new Handler() {

                public void handleMessage(Message msg) {

                }
            }, null);
        }
    }

    /**
     * The request is sent with an empty parameter map; a device that is not a gateway only logs an
     * error, and the listener is not called.
     */
    public static void getGatewayRegistrationCandidates(final AylaClientDevice gateway, final AylaClientThreadListener listener) {

        Map<String, String> callParams = new HashMap<>();
        AylaDevice aylaDevice = gateway.getDevice();
        if (aylaDevice instanceof AylaDeviceGateway) {
            Analytics.logVerbose(LOG_TAG, "fd: getGatewayRegistrationCandidates >>>");
            final Context context = gateway.getContext();
            ((AylaDeviceGateway) aylaDevice).getRegistrationCandidates(new Handler() {

                public void handleMessage(Message msg) {
                    String jsonResults = (String) msg.obj;
                    Analytics.logVerbose(LOG_TAG, "fd: getGatewayRegistrationCandidates what=" + msg.what + ":" + msg.arg1 + ", msg=[" + jsonResults + "]");
                    if (msg.what == 0) {
                        ArrayList<AylaClientDevice> devices = new ArrayList<>();

                        // Every returned node is wrapped and added whether or not the user already
                        // owns it; ownership is only written to the log.
                        AylaDeviceNode[] aylaNodes = AylaSystemUtils.gson.fromJson(jsonResults, AylaDeviceNode[].class);
                        for (AylaDeviceNode node : aylaNodes) {
                            Analytics.logVerbose(LOG_TAG, "fd: candidate [" + node.dsn + "]");
                            if (node.amOwner()) {

                            }
                            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s:%s, %s", "I", "nexTurn", "DSN", node.dsn, "amOwner", node.amOwner(), "getGatewayCandidates");
                            AylaClientDevice acd = AylaClientDevice.create(context, node);
                            devices.add(acd);
                        }

                        // The listener is optional here: with a null listener the candidates are
                        // parsed and logged but not delivered.
                        if (listener != null) {
                            listener.onGatewayRegistrationCandidatesSuccess(gateway, devices);
                        }

                    } else {
                        int errCode = msg.arg1;
                        // Builds a comma-separated log line; arg1 404 with body "x" gives "F,
                        // nexTurn, error:404, x, getGatewayCandidates", and the same text is
                        // passed to the listener with arg1 as the code.
                        String errMsg = String.format(Locale.US, "%s, %s, %s:%d, %s, %s", "F", "nexTurn", "error", msg.arg1, msg.obj, "getGatewayCandidates");
                        AylaSystemUtils.saveToLog(errMsg);
                        if (listener != null) {
                            listener.onGatewayRegistrationCandidatesFailure(gateway, errMsg, errCode);
                        }

                    }
                }
            }, callParams);
        } else {
            Analytics.logError(LOG_TAG, "fd: getGatewayRegistrationCandidates requires AylaDeviceGateway");
        }
    }

    /**
     * Runs only when the gateway wraps an AylaDeviceGateway and the candidate wraps an
     * AylaDeviceNode; otherwise nothing is sent and the listener is not called.
     */
    public static void registerGatewayCandidate(final AylaClientDevice acdGateway, final AylaClientDevice acdNode, final AylaClientThreadListener listener) {

        AylaDevice aylaDevice = acdGateway.getDevice();
        AylaDevice aylaDeviceNode = acdNode.getDevice();
        if ((aylaDevice instanceof AylaDeviceGateway) && (aylaDeviceNode instanceof AylaDeviceNode)) {
            ((AylaDeviceGateway) aylaDevice).registerCandidate(new Handler() {
                public void handleMessage(Message msg) {
                    String jsonResults = (String) msg.obj;
                    if (msg.what == 0) {
                        AylaDeviceNode node = AylaSystemUtils.gson.fromJson(jsonResults, AylaDeviceNode.class);
                        // The registered node is marked Online locally before it is wrapped, so
                        // the new client device starts as connected.
                        node.connectionStatus = "Online";

                        String productName = node.getProductName();
                        Analytics.logVerbose(LOG_TAG, "log: registerGatewayCandidate registered [" + productName + "]");
                        Context context = AylaMainActivity.getInstance();
                        AylaClientDevice acd = AylaClientDevice.create(context, node);

                        // Remote switches go through RemoteModel with the gateway, door and motion
                        // sensors through TriggerModel, and any other node goes straight to the
                        // listener's success callback.
                        if (acd.isRemoteSwitch()) {
                            RemoteModel rm = RemoteModel.getInstance(context);
                            rm.initializeRemote(acdGateway, acd, listener);
                        } else if (acd.isDoorSensor() || acd.isMotionSensor()) {
                            TriggerModel tm = TriggerModel.getInstance(context);
                            tm.initializeDevice(acd, listener);
                        } else {
                            listener.onRegisterGatewayCandidateSuccess(node);
                        }
                    } else {
                        // The stage name stays empty for an unknown arg2, so the log ends in
                        // "registerGatewayCandidate." with nothing after the dot.
                        String subMethodFailure = "";
                        if (msg.arg2 == 1500) {
                            subMethodFailure = "getRegisterNewDevice";
                            if (msg.arg1 == 404) {

                            }
                            if (msg.arg1 == 1001) {

                            }
                        }
                        if (msg.arg2 == 1501) {
                            subMethodFailure = "getRegistrationCandidate";
                        }
                        if (msg.arg2 == 1502) {
                            subMethodFailure = "getModuleRegistrationCandidate";
                        }
                        if (msg.arg2 == 1503) {
                            subMethodFailure = "registerDevice";
                        }
                        // With arg2 1503, arg1 500 and body "err", the text is "F, nexTurn,
                        // error:500, err, registerGatewayCandidate.registerDevice".
                        String errMsg = String.format(Locale.US, "%s, %s, %s:%d, %s, %s.%s", "F", "nexTurn", "error", msg.arg1, msg.obj, "registerGatewayCandidate", subMethodFailure);
                        AylaSystemUtils.saveToLog(errMsg);
                        Log.e(LOG_TAG, "log: registerGatewayCandidate failed. " + errMsg);
                        listener.onRegisterGatewayCandidateFailure(errMsg);
                    }
                }
            }, (AylaDeviceNode) aylaDeviceNode);
        }
    }

    /**
     * Result codes for the gateway join-window steps; openGatewayJoinWindow reports only
     * AylaWifiSetupStatus_OK or AylaWifiSetupError_GetPropertiesJoinWindowFailed.
     */
    public enum AylaWifiSetupStatus {
        AylaWifiSetupStatus_OK,
        AylaWifiSetupError_GetPropertiesFailed,
        AylaWifiSetupError_CreateDataPointFailed,
        AylaWifiSetupError_JoinWindowNotOpen,
        AylaWifiSetupError_GetPropertiesJoinWindowFailed,
        AylaWifiSetupError_CreateDataPointOpenTimeFailed,
        AylaWifiSetupError_CreateDataPointJoinEnableFailed
    }
}
