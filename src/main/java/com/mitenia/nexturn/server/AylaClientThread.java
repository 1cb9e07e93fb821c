package com.mitenia.nexturn.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mitenia.aaml.AylaAppNotification;
import com.mitenia.aaml.AylaApplicationTrigger;
import com.mitenia.aaml.AylaCache;
import com.mitenia.aaml.AylaDatum;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceNotification;
import com.mitenia.aaml.MiteNia;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaReachability;
import com.mitenia.aaml.AylaRestService;
import com.mitenia.aaml.AylaSchedule;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.AylaUser;
import com.mitenia.aaml.zigbee.AylaBindingZigbee;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.BackgroundRunnable;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;

public class AylaClientThread {
    /**
     * Written into the ver field by UserSettings.newInstance, so every settings datum created by
     * createUserSettingsSync carries this version string.
     */
    public static final String SETTINGS_VERSION = "0.2";
    /**
     * Key of the user datum whose value is the JSON form of UserSettings; fetchUserSettingsSync,
     * updateUserSettingsSync, createUserSettingsSync and the tail of updateOwnerTriggersSync all
     * read or write this same key.
     */
    public static final String SETTINGS_DATUM_KEY = "settings";
    public static final String SETTINGS_OWNER_ID_KEY = "ownerId";
    public static final String SETTINGS_EMERGENCY_NUMBER_KEY = "emerNum";
    public static final String SETTINGS_OWNER_NOTIFY_KEY = "ownerNtfy";

    /**
     * Per-install push datum keys are this prefix followed by Utils.sha1 of the registration id;
     * fetchPushNotificationHashesSync filters on this prefix plus "%" to list all of them for the
     * user.
     */
    public static final String PUSH_DATUM_PREFIX = "regid-";

    private static final String LOG_TAG = AylaClientThread.class.getSimpleName();

    /**
     * Chosen by setServiceType when the service type is 3; MiteNia is re-initialized with it only
     * when it differs from appId.
     */
    public static final String appIdStaging = "YOUR_STAGING_APP_ID";
    private static final String appSecretStaging = "YOUR_STAGING_APP_SECRET";
    /**
     * Passed to MiteNia.init; matches SSIDs that start with either of two prefixes followed by
     * exactly twelve hex digits, and with no end anchor a longer SSID with that start also
     * matches.
     */
    private static final String amlDeviceSsidRegex = "^Ayla-[0-9A-Fa-f]{12}|^T-Stat-[0-9A-Fa-f]{12}";

    private static final boolean USE_DEVELOPMENT_SERVICE = false;
    private static final boolean USE_STAGING_SERVICE = false;

    /**
     * Application id used by MiteNia.init in the constructor and by login, sign-up and user-info
     * updates; setServiceType does not reassign it.
     */
    public static String appId = "YOUR_APP_ID";
    private static String appSecret = "YOUR_APP_SECRET";
    /**
     * Written to the library log once, when the constructor runs.
     */
    private static final String appVersion = "1.0_alpha1";

    private static final boolean ENABLE_LOGGING = true;

    // Email template IDs
    public static final String NEXTURN_RESET_EMAIL_TEMPLATE_ID = "nexturn_password_reset_template";
    public static final String NEXTURN_EMAIL_TEMPLATE_SIGN_UP = "nexturn_confirmation_email_template";

    /**
     * Last path segment of a deep-link URI that handleOpenUri routes to the sign-up confirmation
     * flow.
     */
    private static final String AYLA_USER_SIGNUP_TOKEN = "user_sign_up_token";

    /**
     * Last path segment of a deep-link URI that handleOpenUri routes to the password-reset prompt.
     */
    private static final String AYLA_USER_RESET_PASSWORD_TOKEN = "user_reset_password_token";

    /**
     * Passed to PushNotification.init in the constructor together with the remembered user name
     * and appId.
     */
    public static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Read in the constructor with a default of true, so on a first run the stored user name and
     * password are loaded if present.
     */
    public static final String PREFS_REMEMBER_ME = "remember_me";

    public static final String PREFS_USER_NAME = "user_name";

    public static final String PREFS_PASSWORD = "password";

    public static final String PREFS_RUN_COUNT = "run_count";

    /**
     * Stored by setServiceType and copied into AylaSystemUtils.serviceType by the constructor,
     * defaulting to 0 when never saved.
     */
    public static final String PREFS_SERVICE_TYPE = "serviceType";

    public static final String PREFS_GATEWAY_NOTIFICATIONS = "gatewayNotifications";

    /**
     * Assigned as the first step of the constructor, so the most recently constructed instance
     * wins and getInstance returns null until newInstance has run once.
     */
    private static AylaClientThread sInstance;


    public static AylaClientThread newInstance(Context context, String number, String code,
            String emailAddress) {
        return new AylaClientThread(context, number, code, emailAddress);
    }

    /**
     * Returns the last instance built by newInstance; putCommand calls this to check the login
     * state, so the queue depends on an instance having been constructed.
     */
    public static AylaClientThread getInstance() {
        return sInstance;
    }

    private final static int MSG_SOME_EVENT         = 1;

    /**
     * Codes forwarded to the running command's interrupt(int); interrupt() with no argument passes
     * INTERRUPT_CANCEL.
     */
    public static final int INTERRUPT_FINISH    = 1;
    public static final int INTERRUPT_CANCEL    = 2;

    /**
     * Set by pause and cleared by resume; while set, putCommand refuses every command, including
     * the quit command queued by interrupt.
     */
    private boolean mPaused;

    private Context mContext;

    /**
     * Created in onStart and reassigned to Thread.currentThread() when the loop begins, where it
     * is also given its thread name.
     */
    private Thread mThread = null;
    private BackgroundRunnable mRunnable = null;
    /**
     * Reset to 0 by onStart and stamped with the current time by interrupt(int).
     */
    private long mStopTick = 0;
    /**
     * The quit command clears mGoing only while this is 0; it starts at 0 and this class never
     * assigns it.
     */
    private long mPollingTick = 0;
    /**
     * The command the worker is executing, or null between commands; written and read under the
     * mRunnable lock by the worker loop and putCommand.
     */
    private BackgroundRunnable mCommand = null;
    /**
     * Created lazily by getListeners() as a CopyOnWriteArraySet, so notification loops iterate a
     * snapshot while listeners are added or removed.
     */
    private Set<AylaClientThreadListener> mListeners = null;
    /**
     * Unbounded PriorityBlockingQueue, so commands are taken in BackgroundRunnable's natural
     * ordering rather than strictly first-in-first-out, and put never blocks.
     */
    private BlockingQueue<BackgroundRunnable> mCommands = new PriorityBlockingQueue<>();
    private Handler mHandler;

    /**
     * Phone number and country code come from the constructor arguments; getCountryCode
     * substitutes "1" when the code is null.
     */
    private String mPhoneNumber, mCountryCode, mOwnerID;
    private boolean mRememberMe, mConnected;
    /**
     * Loaded from preferences only when remember-me is on; setUserName and setPassword write them
     * back only when the value changes.
     */
    private String mUserName, mPassword;

    /**
     * Last settings read from or written to the server; null until fetchUserSettingsSync,
     * updateUserSettingsSync or createUserSettingsSync has run, and the owner-trigger and
     * alarm-sound code reads the owner id and bits from it.
     */
    private UserSettings mUserSettings;
    /**
     * Keys of the user's push datums as last fetched; replaced wholesale by
     * fetchPushNotificationHashesSync and edited locally by enablePushNotificationsSync, and null
     * before the first successful fetch.
     */
    private ArrayList<String> mPushHashes;

    /**
     * Builds the instance and its worker loop but does not start a thread; onStart must be called
     * before queued commands run.
     */
    private AylaClientThread(Context context,  String number, String code, String emailAddress) {
        sInstance = this;

        mContext = context;

        // When remember-me is off the stored credentials are ignored and both fields start as
        // null, even if values remain in preferences.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        mRememberMe = settings.getBoolean(PREFS_REMEMBER_ME, true);
        if (mRememberMe) {
            mUserName = settings.getString(PREFS_USER_NAME, null);
            mPassword = settings.getString(PREFS_PASSWORD, null);
        } else {
            mPassword = null;
            mUserName = null;
        }

        mPhoneNumber = number;
        mCountryCode = code;

        // The library is initialized with the SSID regex and appId before the service type, LAN
        // mode and logging fields below are assigned on it.
        MiteNia.init(context, amlDeviceSsidRegex, appId);

        // A saved service type replaces the library's current one; with nothing saved it becomes
        // 0.
        AylaSystemUtils.serviceType = Utils.getPreferencesInt(mContext, PREFS_SERVICE_TYPE, 0);

        // When the activity's LAN-mode flag is off, the library's LAN mode is forced to DISABLED;
        // otherwise its current state is left as is.
        if (!AylaMainActivity.LAN_MODE_ENABLED)
            AylaSystemUtils.lanModeState = MiteNia.lanMode.DISABLED;

        // Logging is switched on and initialized before the level is raised to 7 and the first
        // entry is written.
        AylaSystemUtils.loggingEnabled = 1;
        AylaSystemUtils.loggingInit();
        AylaSystemUtils.loggingLevel = 7;
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "nexTurn", "version", appVersion,
                "onCreate");
        AylaSystemUtils.saveCurrentSettings();
        AylaDevice.getDevices();

        // Push registration uses the remembered user name, which is null when remember-me is off;
        // the id logged below is whatever PushNotification.registrationId holds once init returns.
        PushNotification pushNotification = new PushNotification();
        pushNotification.init(SENDER_ID, mUserName, appId);
        Analytics.logDebug(LOG_TAG, "Push notification registration ID: " + PushNotification.registrationId);

        // A Handler built with no Looper binds to the constructing thread's Looper, so the
        // constructor has to run on a thread that has one, such as the main thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SOME_EVENT:
                        break;
                }
            }
        };

        // The worker loop: takes one command at a time, runs it, reports completion to listeners,
        // and repeats until a quit command clears mGoing.
        mRunnable = new BackgroundRunnable() {

            @Override
            public void run() {
                // Prepares a Looper on the worker so code running there can create Handlers
                // without the no-Looper exception; Looper.loop is not called, so messages posted
                // to such Handlers are not dispatched.
                Looper.prepare();

                mThread = Thread.currentThread();
                mThread.setName("AylaUserBT");

                Analytics.logVerbose(LOG_TAG, "bkg: thread >>>");

                // mGoing is set to true in onStart before the thread starts and cleared only by
                // the quit command, so the loop ends after that command finishes.
                while (mGoing) {
                    try {
                        // Blocks until a command is queued; an interrupt of the worker while
                        // waiting lands in the InterruptedException handler below.
                        final BackgroundRunnable cmd = mCommands.take();

                        int sz;
                        // Locks on mRunnable, the same monitor putCommand uses, so its log
                        // snapshot of the current command and queue size is consistent with the
                        // values set here.
                        synchronized (mRunnable) {
                            // Queue size after the take; sz > 0 is later passed to listeners as
                            // the flag that more commands were waiting when this one began.
                            sz = mCommands.size();
                            mCommand = cmd;
                            if (cmd != null) {
                                mBusy = true;
                                cmd.setRunning(AylaClientThread.this);
                            }
                        }

                        if (cmd != null) {
                            Analytics.logVerbose(LOG_TAG,
                                    "bkg: run >>> " + (cmd.mIsForeground ? "Foreground" : "Background") +
                                            " command '" + cmd.mDescription + "'" + ", seq = " + cmd.mSequence);

                            // An exception thrown by the command is stored on it with setException
                            // and logged, and the loop carries on to the next command instead of
                            // ending.
                            try {
                                cmd.run();
                                cmd.setFinished();
                            } catch (Exception ex) {
                                cmd.setException(ex);
                                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG,
                                        cmd.mDescription, ex.getLocalizedMessage(), "BackgroundRunnable");
                                Analytics.logError(LOG_TAG,
                                        "bkg: run *** " + (cmd.mIsForeground ? "Foreground" : "Background") +
                                                " Command '" + cmd.mDescription + "'" + " exception [" +
                                                ex.getLocalizedMessage() + "]");
                                ex.printStackTrace();
                            }

                            Analytics.logVerbose(LOG_TAG,
                                    "bkg: run <<< " + (cmd.mIsForeground ? "Foreground" : "Background") +
                                            " command '" + cmd.mDescription + "'" + ", seq = " + cmd.mSequence);

                            // getListeners adds the command's own listener to the registered set,
                            // so a command queued with a listener notifies it as well as everyone
                            // registered.
                            for (final AylaClientThreadListener l : getListeners(cmd.mListener))
                                l.controllerCommandCompleted(cmd, sz > 0);
                        }
                    }
                    catch (final InterruptedException e) {
                        Analytics.sendException(LOG_TAG, "bkg: interrupted", e, false);
                        if (mCommand != null)
                            mCommand.setInterrupted();
                    } catch (Exception ex) {
                        Analytics.sendException(LOG_TAG, "bkg: exception", ex, false);
                        if (mCommand != null) {
                            mCommand.setException(ex);

                            for (final AylaClientThreadListener l : getListeners(mCommand.mListener))
                                l.controllerCommandFailed(mCommand, !mCommands.isEmpty());
                        }
                    }
                    // The current command and busy flag are cleared after every iteration, whether
                    // the command succeeded, threw or was interrupted.
                    synchronized (mRunnable) {
                        mCommand = null;
                        mBusy = false;
                    }
                }

                Analytics.logVerbose(LOG_TAG, "bkg: thread <<<");

                // Commands still queued when the loop ends are counted in the log and dropped
                // without running.
                if (!mCommands.isEmpty()) {
                    Analytics.logVerbose(LOG_TAG, "bkg: discarded " +
                            mCommands.size() + " background commands.");
                    mCommands.clear();
                }
            }
        };
    }


    /**
     * Picks the application id for the service type: for type 3, id becomes appIdStaging and
     * differs from appId, so MiteNia.init runs again; for any other type, id equals appId and no
     * re-init happens. The type is then set on the library and persisted under PREFS_SERVICE_TYPE
     * for the next constructor run.
     */
    public void setServiceType(int serviceType, String loc) {
        String id = AylaClientThread.appId;
        // Staging service
        if (serviceType == 3) {
            id = appIdStaging;
        }

        if (!TextUtils.equals(id, appId)) {
            Analytics.logInfo(LOG_TAG, "init appId=" + id);
            MiteNia.init(mContext, amlDeviceSsidRegex, id);
        }

        Analytics.logInfo(LOG_TAG, "setServiceType=" + serviceType);
        AylaSystemUtils.serviceType = serviceType;
        Utils.setPreferencesInt(mContext, PREFS_SERVICE_TYPE, serviceType);
    }


    /**
     * Asks every known device to pause polling; any exception from the device list or a device is
     * printed and swallowed so pause and logout still complete.
     */
    private void stopPollingDevices() {


        try {
            ArrayList<AylaClientDevice> list = AylaAPIDevice.getDevices();

            if (list != null && list.size() > 0)
                for (AylaClientDevice d : list)
                    d.pausePollingAsNeeded();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Stops device polling without touching mPaused, so commands can still be queued afterwards.
     */
    public void onLogout() {
        stopPollingDevices();
    }


    /**
     * Sets mPaused before stopping polling, so from this point putCommand rejects new commands
     * until resume is called.
     */
    public void pause() {
        mPaused = true;

        stopPollingDevices();
    }


    /**
     * Clears mPaused and resumes polling on every known device; as in stopPollingDevices, failures
     * are printed and swallowed.
     */
    public void resume() {
        mPaused = false;


        try {
            ArrayList<AylaClientDevice> list = AylaAPIDevice.getDevices();

            if (list != null && list.size() > 0)
                for (AylaClientDevice d : list)
                    d.resumePollingAsNeeded();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Queues a command that deletes all contact datums and then destroys every property trigger on
     * every device; the handler, if given, receives an AML_ERROR_OK message on the UI thread
     * whatever the individual deletions returned.
     */
    public void DEBUG_RESET_ALL(final Handler handler) {
        put(new BackgroundRunnable("DEBUG_RESET_ALL", "DEBUG_RESET_ALL", null) {
            @Override
            public void run() {
                DEBUGclearContactsListSync();
                DEBUGresetAllTriggersSync();

                if (handler != null) {
                    AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Message result = new Message();
                            result.what = MiteNia.AML_ERROR_OK;
                            handler.handleMessage(result);
                        }
                    });
                }
            }
        });
    }


    /**
     * Contacts are stored as user datums keyed by their contact ID, so deleting a datum with that
     * key removes the contact; each result is only logged.
     */
    void DEBUGclearContactsListSync() {
        AylaUser user = getAylaUser();
        for (AylaContact contact : AylaAPIContact.getContacts()) {
            AylaDatum datum = new AylaDatum();
            datum.key = contact.getContactID();
            Analytics.logVerbose(LOG_TAG, "Deleting datum: " + datum.key);

            AylaRestService rs = user.deleteDatum(datum);
            Message result = rs.execute();
            Analytics.logVerbose(LOG_TAG, "Result: " + result.obj);
        }

    }


    /**
     * Walks every device and property, fetching triggers from the server for each property, and
     * destroys each trigger in turn, logging success or the failure object.
     */
    void DEBUGresetAllTriggersSync() {
        for (final AylaClientDevice d : AylaAPIDevice.getDevices()) {
            AylaDevice ad = d.getDevice();

            AylaProperty props[] = ad.properties;
            Message msg;
            String json;

            // When the device has no cached property array, the properties are fetched and parsed
            // for this loop only; the parsed array is not stored on the device.
            if (props == null) {
                AylaRestService rs = ad.getProperties();
                msg = rs.execute();
                json = (String) msg.obj;
                props = AylaSystemUtils.gson.fromJson(json, AylaProperty[].class);
            }

            for (AylaProperty prop : props) {
                AylaRestService rs = prop.getTriggers(null);
                msg = rs.execute();
                json = (String) msg.obj;
                AylaPropertyTrigger[] triggers =
                        AylaSystemUtils.gson.fromJson(json, AylaPropertyTrigger[].class);
                for (AylaPropertyTrigger trigger : triggers) {
                    msg = trigger.destroyTrigger().execute();
                    if (msg.what == MiteNia.AML_ERROR_OK)
                        Analytics.logDebug(LOG_TAG, "Destroyed trigger: " + trigger
                                .propertyNickname + " on property: " + prop.name);
                    else
                        Analytics.logDebug(LOG_TAG, "Failed to destroy trigger: " + msg.obj);
                }
            }
        }
    }


    /**
     * mStopTick is reset and mGoing set before the thread starts, so the loop condition is true on
     * its first check.
     */
    public void onStart() {
        Analytics.logVerbose(LOG_TAG, "bkg: onStart");

        mStopTick = 0;

        mRunnable.mGoing = true;
        mThread = new Thread(mRunnable);
        mThread.start();
    }

    /**
     * Cancels the running command and queues a quit command; the worker exits after taking that
     * command, and only if putCommand accepts it, which requires being unpaused and logged in.
     */
    public void onStop() {
        Analytics.logVerbose(LOG_TAG, "bkg: onStop");

        interrupt();
    }


    /**
     * Receives the sign-up confirmation result; on success it parses the returned user for the
     * welcome toast and clears the saved current user and page number, and on failure it shows an
     * alert whose message depends on msg.arg1.
     */
    private Handler signUpConfirmationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String jsonResults = (String) msg.obj;
            if (msg.what == MiteNia.AML_ERROR_OK) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "nexTurn",
                        "userSignUpConfirmation", "Successful", "userSignUpConfirmation_handler");
                AylaUser aylaUser = AylaSystemUtils.gson.fromJson(jsonResults,
                        AylaUser.class);
                String firstName = aylaUser.firstname;
                String toastMessage = mContext.getString(R.string.welcome_new_account,
                        firstName);
                Toast.makeText(AylaMainActivity.getInstance(), toastMessage, Toast.LENGTH_LONG)
                        .show();

                // Clear current user JSON and page number
                AylaSystemUtils.saveSetting("currentUser", "");
                AylaSystemUtils.saveSetting("currentPageNo", 0);
            } else {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "nexTurn",
                        "userSignUpConfirmation", "Failed", "userSignUpConfirmation_handler");

                int resID;
                // An arg1 of 422 selects the invalid-token message; any other failure code gets
                // the generic confirmation-failed text.
                if (msg.arg1 == 422)
                    resID = R.string.error_invalid_token;
                else
                    resID = R.string.error_account_confirm_failed;

                AlertDialog.Builder ad = new AlertDialog.Builder(
                        AylaMainActivity.getInstance());
                ad.setTitle(R.string.error_sign_up_title);
                ad.setMessage(resID);
                ad.setPositiveButton(android.R.string.ok, null);
                ad.show();
            }
        }
    };

    /**
     * Confirms a sign-up only while the current user's auth header contains "none", meaning no one
     * is signed in; otherwise it shows the sign-out-first toast and sends nothing.
     */
    private void handleUserSignupToken(String token) {
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "nexTurn", "signUpToken", token,
                "handleOpenUrl");

        if (AylaUser.user.getauthHeaderValue().contains("none")) {
            Map<String, String> callParams = new HashMap<String, String>();
            callParams.put("confirmation_token", token);
            AylaUser.signUpConfirmation(signUpConfirmationHandler, callParams);
        } else
            Toast.makeText(MiteNia.appContext, R.string.error_sign_out_first,
                    Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands the token to the main activity, which prompts for a new password and later calls
     * updatePasswordWithToken.
     */
    private void handleUserResetPasswordToken(String token) {
        AylaMainActivity.getInstance().promptForPasswordChangeWithToken(token);
    }

    /**
     * The same new password fills both the password and password_confirmation parameters, so a
     * confirmation mismatch cannot occur here.
     */
    public void updatePasswordWithToken(String newPassword, String token, Handler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("reset_password_token", token);
        params.put("password", newPassword);
        params.put("password_confirmation", newPassword);
        AylaUser.resetPasswordWithToken(handler, params);
    }


    public void changePassword(final String oldPassword, final String newPassword,
            final Handler handler) {
        AylaUser.changePassword(handler, oldPassword, newPassword);
    }


    /**
     * Compares the new phone with the current user's phone before anything changes, updates the
     * owner contact datum, and only if that succeeds updates the user info; the handler receives
     * whichever result came last, on the UI thread.
     */
    public void updateUserInfo(final Map<String, String> params, final Handler handler) {
        // We need to first check and see if the phone number has changed - this will require an
        // update on the owner triggers as well
        put(new BackgroundRunnable("updateUserInfo", "updateUserInfo", null) {
            @Override
            public void run() {
                boolean updateSMSTriggers = false;

                AylaUser aylaUser = getAylaUser();
                String newPhone = params.get("phone");

                if (!TextUtils.equals(newPhone, aylaUser.phone)) {
                    // We have a change - update the SMS triggers once the user info is changed.
                    updateSMSTriggers = true;
                }

                // Update the user contact name and phone number; the fetch loads the user
                // settings and contacts (making the settings and owner contact if there are none)
                AylaAPIContact.fetchUserContactsSync();
                // The owner contact is found through the owner ID in the cached user settings,
                // which the fetch on the line above has just loaded.
                AylaContact ownerContact = AylaAPIContact.getContactByID(getUserSettings().getOwnerID());
                ownerContact.setPhone(newPhone);
                AylaDatum datum = new AylaDatum();
                // The contact is written back as a datum keyed by its contact ID with the
                // contact's JSON as value, the same layout DEBUGclearContactsListSync deletes by.
                datum.key = ownerContact.getContactID();
                datum.value = AylaSystemUtils.gson.toJson(ownerContact, AylaContact.class);

                AylaRestService rs = datum.update(getAylaUser());
                Message result = rs.execute();
                if (result.what == MiteNia.AML_ERROR_OK) {
                    // Contact info updated, now go ahead and update the user info
                    result = updateUserInfoSync(params, updateSMSTriggers);
                }

                // Copied to a final local so the UI-thread Runnable can capture whichever Message
                // the steps above produced.
                final Message msg = result;
                if (handler != null) {
                    // Update the main handler
                    AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleMessage(msg);
                        }
                    });
                }
            }
        });
    }

    /**
     * Updates the user info; when that succeeds and the phone changed, it runs
     * updateOwnerTriggersSync("sms", false, true), which rewrites the phone and country code on
     * existing SMS app triggers and leaves the notify bits unchanged because enable is false and
     * updateInfoOnly is true.
     */
    private Message updateUserInfoSync(final Map<String, String> params, boolean updateSMSTriggers) {
        AylaRestService rs = AylaUser.updateInfo(params, appId, appSecret);
        Message result = rs.execute();
        if (result.what == MiteNia.AML_ERROR_OK && updateSMSTriggers) {
            result = updateOwnerTriggersSync("sms", false, true);
        }
        return result;
    }

    /**
     * Fetch the user settings from the server
     * @param handler Message returned to the handler will be status of the fetch.
     *                Data returned obtainable via getUserSettings()
     */
    public void fetchUserSettings(final Handler handler) {
        put(new BackgroundRunnable("fetchUserSettings", "fetchUserSettings", null) {
            @Override
            public void run() {
                // Runs on the worker; the handler is called on the UI thread and can read the new
                // values through getUserSettings().
                final Message result = fetchUserSettingsSync();
                if (handler != null) {
                    AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleMessage(result);
                        }
                    });
                }
            }
        });
    }

    // Synchronously fetch the user settings from the server
    Message fetchUserSettingsSync() {
        // The server returns a datum wrapper whose value is itself JSON, so the response is parsed
        // twice: first into AylaDatum, then its value into UserSettings. On failure mUserSettings
        // keeps its previous value.
        AylaRestService rs = getAylaUser().getDatumWithKey(SETTINGS_DATUM_KEY);
        Message msg = rs.execute();
        if (msg.what == MiteNia.AML_ERROR_OK) {
            String json = (String) msg.obj;
            AylaDatum rData = AylaSystemUtils.gson.fromJson(json, AylaDatum.class);
            json = rData.value;

            mUserSettings = AylaSystemUtils.gson.fromJson(json, UserSettings.class);
            Analytics.logDebug(LOG_TAG, "User settings: " + mUserSettings);
        }
        return msg;
    }

    /**
     * Returns the cached object itself, so callers that modify it, such as updateOwnerTriggersSync
     * and createOwnerContactSync, change the shared copy directly.
     */
    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    /**
     * Update the user settings on the server
     * @param userSettings UserSettings object with the new settings
     * @param shouldUpdateAppTriggers flag indicating we should also update the appNotification
     *                                alarm sound
     * @param handler Status of updating the user settings
     */
    public void updateUserSettings(final UserSettings userSettings,
                                   final boolean shouldUpdateAppTriggers,
                                   final Handler handler) {
        // The settings object serves as the command's description tag; a failed settings update is
        // reported at once and skips the alarm-sound pass.
        put(new BackgroundRunnable("updateUserSettings", userSettings, null) {
            @Override
            public void run() {
                Message result = updateUserSettingsSync(userSettings);
                if (result.what != MiteNia.AML_ERROR_OK) {
                    notify(result);
                } else {
                    // With shouldUpdateAppTriggers set, the reported result becomes that of the
                    // alarm-sound pass over all devices instead of the settings update.
                    if (shouldUpdateAppTriggers) {
                        result = updateAlarmSoundForAllDevicesSync(userSettings.getAlarmSound());
                    }
                    notify(result);
                }
            }

            // Posts the result to the UI thread; the null check on handler happens there, so a
            // null handler still costs one posted Runnable.
            public void notify(final Message notifyResult) {
                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.handleMessage(notifyResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * Iterates through all the devices for the user and sets the alarm sound for push_android
     * application triggers to alarmSound
     * @param alarmSound String AlarmSound value to set for all push_android types
     */
    private Message updateAlarmSoundForAllDevicesSync(final String alarmSound) {
        // Walks every device and owner-trigger property, loading any missing trigger arrays into
        // the cached objects, and sets pushSound on each push_android application trigger. The
        // first error of any kind ends the whole pass, with later devices left untouched; with no
        // devices, returnValue stays null and a synthetic OK is returned.
        Message returnValue = null;

        for (AylaClientDevice device : AylaAPIDevice.getDevices()) {
            // Properties are fetched when none are cached so that getProperty below can find the
            // owner-trigger properties.
            if (!device.hasProperties()) {
                AylaAPIDevice.getPropertiesExecute(device, device.getPropertiesParams(), null);
            }
            for (String propName : AylaClientDevice.OWNER_TRIGGER_PROPERTIES) {
                AylaProperty prop = device.getProperty(propName);
                // Unlike updateOwnerTriggersSync, which skips a missing property, a device lacking
                // one of the owner-trigger properties fails the whole pass here.
                if (prop == null) {
                    Analytics.logError(LOG_TAG, "No property called \"" + propName +
                            "\" found on device " + device.getSSID());
                    Message errResult = new Message();
                    errResult.what = MiteNia.AML_ERROR_FAIL;
                    errResult.obj = "Could no find property trigger named " + propName;
                    returnValue = errResult;
                    return returnValue;
                }
                // Trigger arrays fetched here are kept on the property object, so later passes and
                // updateOwnerTriggersSync reuse them without another request.
                if (prop.propertyTriggers == null) {
                    returnValue = prop.getTriggers(null).execute();
                    if (returnValue.what != MiteNia.AML_ERROR_OK) {
                        Analytics.logError(LOG_TAG, "Failed to get property triggers: " +
                                returnValue.obj);
                        return returnValue;
                    }
                    String json = (String) returnValue.obj;
                    prop.propertyTriggers = AylaSystemUtils.gson.fromJson(json,
                            AylaPropertyTrigger[].class);
                }

                for (AylaPropertyTrigger propTrigger : prop.propertyTriggers) {
                    if (propTrigger.applicationTriggers == null) {
                        returnValue = propTrigger.getTriggers(null).execute();
                        if (returnValue.what != MiteNia.AML_ERROR_OK) {
                            String errorMessage = "Failed to get application triggers: " +
                                    returnValue.obj;
                            Analytics.logError(LOG_TAG, errorMessage);
                            return returnValue;
                        }
                        String json = (String) returnValue.obj;
                        propTrigger.applicationTriggers =
                                AylaSystemUtils.gson.fromJson(json, AylaApplicationTrigger[].class);
                    }

                    for (AylaApplicationTrigger appTrigger :
                            propTrigger.applicationTriggers) {
                        // Only application triggers named push_android get the new sound; email
                        // and SMS triggers on the same property trigger are skipped.
                        if (appTrigger.name.equals("push_android")) {
                            appTrigger.pushSound = alarmSound;
                            returnValue = appTrigger.updateTrigger(propTrigger).execute();
                            if (returnValue.what != MiteNia.AML_ERROR_OK) {
                                Analytics.logError(LOG_TAG,
                                        "Failed to update application trigger " +
                                                appTrigger.name + "for device: " + device.getName()
                                                + " on property " + propTrigger.propertyNickname +
                                                ":" + returnValue.obj);
                                return returnValue;
                            }
                        }
                    }
                }
            } // each owner property

            // Now update the device notifications for this device
            if (isPushNotificationEnabled()) {
                returnValue = updateDeviceNotificationAlarmSoundSync(device);
                if (returnValue.what != MiteNia.AML_ERROR_OK) {
                    Analytics.logError(LOG_TAG, "Failed to update alarm sound for " +
                            "device notifications: " + returnValue.obj);
                    return returnValue;
                }
            }
        } // each device

        // returnValue is null only when no request was made at all, for example when the device
        // list is empty.
        if (returnValue == null) {
            returnValue = new Message();
            returnValue.what = MiteNia.AML_ERROR_OK;
        }

        return returnValue;
    }

    /**
     * Loads the device's notifications and their app lists into the cached AylaDevice objects when
     * absent, then writes the device-notification alarm sound from the user settings into each
     * push_android app notification and saves it. It returns the last request's Message, or the
     * first failure.
     */
    private Message updateDeviceNotificationAlarmSoundSync(AylaClientDevice device) {
        Message returnValue = null;
        AylaDevice d = device.getDevice();
        if (d.deviceNotifications == null) {
            returnValue = d.getNotifications(null).execute();
            if (returnValue.what != MiteNia.AML_ERROR_OK) {
                Analytics.logError(LOG_TAG, "Failed to get device notifications for " +
                        device.getName() + ": " + returnValue.obj);
                return returnValue;
            }

            String json = (String) returnValue.obj;
            d.deviceNotifications = AylaSystemUtils.gson.fromJson(json,
                    AylaDeviceNotification[].class);
        }

        // A failure loading the app list of one notification breaks out of this loop, so later
        // notifications are not processed and that failure is returned.
        for (AylaDeviceNotification deviceNotification : d.deviceNotifications) {
            if (deviceNotification.appNotifications == null) {
                returnValue = deviceNotification.getApps(null).execute();
                if (returnValue.what != MiteNia.AML_ERROR_OK) {
                    Analytics.logError(LOG_TAG, "Failed to get apps for device notification: " +
                    returnValue.obj);
                    break;
                }
                String json = (String) returnValue.obj;
                deviceNotification.appNotifications = AylaSystemUtils.gson.fromJson(json,
                        AylaAppNotification[].class);
            }

            for (AylaAppNotification appNotification : deviceNotification.appNotifications) {
                // The sound comes from getAlarmSoundForDeviceNotifications, which maps the user's
                // setting onto the values used for device notifications rather than copying it.
                if (appNotification.appType.equals("push_android")) {
                    appNotification.notificationAppParameters.pushSound = getUserSettings()
                            .getAlarmSoundForDeviceNotifications();
                    returnValue = deviceNotification.updateApp(appNotification).execute();
                    if (returnValue.what != MiteNia.AML_ERROR_OK) {
                        Analytics.logError(LOG_TAG, "Failed to update alarm sound for " +
                                "AylaAppNotification: " + returnValue.obj);
                        return returnValue;
                    }
                }
            }
        }
        return returnValue;
    }

    // Synchronously update the user settings on the server
    private Message updateUserSettingsSync(UserSettings userSettings) {
        String json = AylaSystemUtils.gson.toJson(userSettings, UserSettings.class);
        AylaDatum datum = new AylaDatum();
        datum.key = SETTINGS_DATUM_KEY;
        datum.value = json;
        AylaRestService rs = getAylaUser().updateDatum(datum);
        Message result = rs.execute();
        if (result.what == MiteNia.AML_ERROR_OK) {
            json = (String) result.obj;
            AylaDatum rData = AylaSystemUtils.gson.fromJson(json, AylaDatum.class);
            json = rData.value;

            mUserSettings = AylaSystemUtils.gson.fromJson(json, UserSettings.class);
        }
        return result;
    }

    public void deleteAccount(final Handler handler) {
        AylaUser.delete(handler);
    }


    /**
     * Routes a deep link by its last path segment and requires the query to be exactly one
     * key=value pair with key token. Example: a query of "token=abc" splits into ["token", "abc"]
     * and passes "abc" on, while "token=abc&x=1" splits into three parts and shows the open-URI
     * error toast.
     */
    public void handleOpenUri(Uri uri) {
        String path = uri.getLastPathSegment();
        String query = uri.getEncodedQuery();
        String[] parts = null;
        if (query != null) {
            parts = query.split("=");
        }

        if (path.equals(AYLA_USER_SIGNUP_TOKEN)) {
            if (parts != null && parts.length == 2 && parts[0].equals("token")) {
                handleUserSignupToken(parts[1]);
            } else {
                Toast.makeText(AylaMainActivity.getInstance(), R.string.error_open_uri,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (path.equals(AYLA_USER_RESET_PASSWORD_TOKEN)) {
            if (parts != null && parts.length == 2 && parts[0].equals("token")) {
                handleUserResetPasswordToken(parts[1]);
            } else {
                Toast.makeText(AylaMainActivity.getInstance(), R.string.error_open_uri,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Analytics.log(LOG_TAG, "Unknown URI: " + uri);
        }
    }

    /**
     * The current user is held by AylaUser's static current slot, so this object and the library
     * share the same user.
     */
    public AylaUser getAylaUser() {
        return AylaUser.getCurrent();
    }

    public void setAylaUser(AylaUser user) {
        AylaUser.setCurrent(user);
    }

    public boolean getRememberMe() {
        return mRememberMe;
    }

    /**
     * Only a change is persisted; the constructor reads this flag on the next launch to decide
     * whether to load the stored credentials.
     */
    public void setRememberMe(boolean value) {
        if (mRememberMe != value) {
            mRememberMe = value;
            Utils.setPreferencesBoolean(mContext, PREFS_REMEMBER_ME, mRememberMe);
        }
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting null when already null writes
     * nothing.
     */
    public void setUserName(String value) {
        if (!TextUtils.equals(mUserName, value)) {
            mUserName = value;
            Utils.setPreferencesString(mContext, PREFS_USER_NAME, mUserName);
        }
    }


    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String value) {
        if (!TextUtils.equals(mPassword, value)) {
            mPassword = value;
            Utils.setPreferencesString(mContext, PREFS_PASSWORD, mPassword);
        }
    }


    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String value) {
        mPhoneNumber = value;
    }

    /**
     * Falls back to "1" when no country code was supplied to the constructor or setPhoneNumber
     * left it unset.
     */
    public String getCountryCode() {
        return mCountryCode == null ? "1" : mCountryCode;
    }

    /**
     * An empty or null number is shown as the localized none string; otherwise PhoneNumberUtils
     * formats it for display.
     */
    public String getPhoneNumberFormatted() {
        return TextUtils.isEmpty(mPhoneNumber) ? mContext.getString(R.string.none)
                : PhoneNumberUtils.formatNumber(mPhoneNumber);
    }

    public void setConnected(boolean value) {
        mConnected = value;
    }

    public boolean getConnected() {
        return mConnected;
    }

    // Synchronously enable/disable push notifications
    private Message enablePushNotificationsSync(boolean enable) {
        String datumName = getPushNotificationString();
        Message result;
        if (datumName == null) {
            Analytics.logError(LOG_TAG, "enablePushNotifications: Push notifications are not " +
                    "set up on this device");
            result = new Message();
            result.what = MiteNia.AML_ERROR_FAIL;

        } else {
            AylaDatum datum = new AylaDatum();
            datum.key = datumName;
            datum.value = "1";

            if (enable) {
                mPushHashes.add(datumName);
                getAylaUser().createDatum(datum).execute();
            } else {
                mPushHashes.remove(datumName);
                getAylaUser().deleteDatum(datum).execute();
            }

            result = updateOwnerTriggersSync("push_android", enable, false);
        }

        return result;
    }

    /**
     * Enable or disable push notifications for the current user
     * @param enable boolean enable/disable
     * @param handler status of enabling/disabling push
     */
    public void enablePushNotifications(final boolean enable,final Handler handler) {
        put(new BackgroundRunnable("enablePushNotifications",
                String.valueOf(enable),
                null) {
            @Override
            public void run() {
                final Message result = enablePushNotificationsSync(enable);
                if (handler != null) {
                    AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleMessage(result);
                        }
                    });
                }
            }
        });
    }

    // Check to see if push notifications are enabled for the current device and user.
    // Note that this does only a local check of the last fetch from the server, so it's possible
    // to get a stale result.
    public boolean isPushNotificationEnabled() {
        // Returns false when there is no registration id; otherwise the check depends on
        // mPushHashes having been fetched.
        String pushHash = getPushNotificationString();
        if (pushHash == null)
            return false;

        return mPushHashes.contains(pushHash);
    }

    /**
     * Attempt to fetch all the push notification hash strings from the server for this
     * device/user combo. This is done in the background and the status of the fetch is returned
     * in the handler
     * @param handler status of fetch
     */
    public void fetchPushNotificationHashes(final Handler handler) {
        put(new BackgroundRunnable("fetchPushNotificationHashes", "fetchPushNotificationHashes",
                null) {
            @Override
            public void run() {
                if (handler != null) {
                    final Message result = fetchPushNotificationHashesSync();
                    handler.handleMessage(result);
                }
            }
        });
    }

    /**
     * Return the string that identifies this user / instance of the app for push notifications
     * @return String value that matches the datum saved on the server
     */
    public String getPushNotificationString() {
        return PushNotification.registrationId == null ? null :
                PUSH_DATUM_PREFIX + Utils.sha1(PushNotification.registrationId);
    }

    // Synchronously fetch the push notification hashes from the server and update the local array
    public Message fetchPushNotificationHashesSync() {
        // The request parameters map a field name to a list of values, matching the shape getDatum
        // takes.
        Map<String, ArrayList<String>> params = new HashMap<>();

        // Add in the "filters" field, which filters down to keys that start with PUSH_DATUM_PREFIX
        ArrayList<String> filters = new ArrayList<>();
        filters.add(PUSH_DATUM_PREFIX + "%");
        params.put("filters", filters);

        AylaRestService rs = getAylaUser().getDatum(params);
        Message result = rs.execute();
        if (result.what == MiteNia.AML_ERROR_OK) {
            String json = (String) result.obj;
            AylaDatum[] hashes = AylaSystemUtils.gson.fromJson(json, AylaDatum[].class);
            // The list is rebuilt from the server response, so hashes added locally by
            // enablePushNotificationsSync are replaced by the server's view; on failure the
            // previous list is kept.
            mPushHashes = new ArrayList<>(hashes.length);
            for (AylaDatum hash : hashes) {
                mPushHashes.add(hash.key);
                Analytics.logDebug(LOG_TAG, hash.key);
            }
        } else {
            Analytics.logError(LOG_TAG, "Failed to get push hash data!");
        }

        return result;
    }

    public void startMonitoringDevice(final AylaClientDevice record,
            final AylaClientThreadListener listener) {
        // Runs on the worker; when the command reports it is not running it logs and returns,
        // otherwise it reports onCommandCompleted(0, 0) to the registered listeners and the given
        // one, on the worker thread.
        put(new BackgroundRunnable("startMonitoringDevice", record, listener) {
            @Override
            public void run() {
                if (!isRunning()) {
                    Analytics.logVerbose(LOG_TAG, "bkg: " + getDescription() + " not running.");
                    return;
                }



                notifyCommandCompleted(0, 0, listener);
            }
        });
    }

    public void stopMonitoringDevice(final AylaClientDevice record,
            final AylaClientThreadListener listener) {

    }


    public void sampleCommand(final Object tag, final AylaClientThreadListener listener) {
        // Same pattern as startMonitoringDevice: an isRunning check, then onCommandCompleted(0, 0)
        // to the listeners on the worker thread.
        put(new BackgroundRunnable("sampleCommand", tag, listener) {
            @Override
            public void run() {
                if (!isRunning()) {
                    Analytics.logVerbose(LOG_TAG, "bkg: " + getDescription() + " not running.");
                    return;
                }


                notifyCommandCompleted(0, 0, listener);
            }
        });
    }

    /**
     * Builds the alert against the main activity instance with a fixed login-failed title and a
     * single OK button that only closes it.
     */
    public void showLoginFailedMessage(int messageId) {
        AlertDialog.Builder ad = new AlertDialog.Builder(AylaMainActivity.getInstance());
        ad.setTitle(R.string.error_title_login_failed);
        ad.setMessage(messageId);
        ad.setPositiveButton(android.R.string.ok, null);
        ad.show();
    }

    public void showLoginFailedMessage(String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(AylaMainActivity.getInstance());
        ad.setTitle(R.string.error_title_login_failed);
        ad.setMessage(message);
        ad.setPositiveButton(android.R.string.ok, null);
        ad.show();
    }


    /**
     * Logged in means a current user exists and its auth header is neither empty nor containing
     * "none"; signOut sets the header to "none", so after it this returns false.
     */
    public boolean isLoggedIn() {
        return getAylaUser() != null
                && getAylaUser().getauthHeaderValue().length() != 0
                && !getAylaUser().getauthHeaderValue().contains("none");
    }

    /**
     * Every branch ends in the same AylaUser.login call with appId and appSecret, which reports
     * its outcome to handler; the saved current-user JSON only decides which branch is taken.
     */
    public void loginUser(final String username, final String password, final Handler handler) {
        String jsonUser = AylaSystemUtils.loadSavedSetting("currentUser", "");

        if (!jsonUser.equals("")) {

            // Attempt to log in with the same user
            if (username.equals(getUserName()) && password.equals(getPassword())) {
                // Parse the cached user
                AylaUser user = AylaSystemUtils.gson.fromJson(jsonUser, AylaUser.class);
                AylaUser.login(handler, username, password, appId, appSecret);
            } else {
                // Log in as a new user
                AylaUser.login(handler, username, password, appId, appSecret);
            }
        } else {
            AylaUser.login(handler, username, password, appId, appSecret);
        }
    }

    /**
     * Sends the current user's access token; a null current user fails here before any request is
     * made.
     */
    public void fetchUserInfo(final Handler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", getAylaUser().getAccessToken());

        AylaUser.getInfo(handler, params);
    }


    /**
     * Disables LAN mode, then sets the auth header to "none" and clears caches. When the service
     * is reachable it also sends a logout request whose handler repeats that cleanup and clears
     * the saved current user once the response arrives; otherwise cleanup happens immediately.
     */
    public void signOut() {
        final Handler logoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                getAylaUser().setauthHeaderValue("none");
                AylaSystemUtils.saveSetting("currentUser", "");
                if (AylaSystemUtils.clearAllCaches == 1)
                    AylaCache.clearAll();
                AylaAPIDevice.clearCache();
            }
        };

        AylaAPIDevice.lanModeDisable();

        int serviceReachability = AylaReachability.getConnectivity();
        // Service is reachable
        if (serviceReachability == 0) {
            // Make service call to attempt to delete the server-side session
            Map<String, String> callParams = new HashMap<String, String>();
            callParams.put("access_token", getAylaUser().getAccessToken());
            AylaUser.logout(logoutHandler, callParams);
            // The header is set to "none" right after the logout request is sent, so isLoggedIn
            // turns false before the response arrives.
            getAylaUser().setauthHeaderValue("none");
        } else {
            getAylaUser().setauthHeaderValue("none");
            if (AylaSystemUtils.clearAllCaches == 1)
                AylaCache.clearAll();
            AylaAPIDevice.clearCache();
        }
    }

    /**
     * Adds the sign-up email template id to the caller's map, so the map passed in is modified.
     */
    public void createAccount(final Map<String, String> params, final Handler handler) {
        params.put("emailTemplateId", NEXTURN_EMAIL_TEMPLATE_SIGN_UP);

        AylaUser.signUp(handler, params, appId, appSecret);
    }

    /**
     * Sends the reset-password template id and a localized subject; the reset link leads back to
     * handleOpenUri with the reset-password path.
     */
    public void resetPassword(final String emailAddress, final Handler handler) {
        Map<String, String> params = new HashMap<>();
        String emailSubject = AylaMainActivity.getInstance().getResources()
                .getString(R.string.reset_email_subject);
        params.put("emailTemplateId", NEXTURN_RESET_EMAIL_TEMPLATE_ID);
        params.put("emailSubject", emailSubject);

        AylaUser.resetPassword(handler, emailAddress, params);
    }


    /**
     * Reuses the sign-up template id, so the resent email has the same form as the original
     * confirmation.
     */
    public void resendConfirmation(final String emailAddress, final Handler handler) {
        Map<String, String> params = new HashMap<>();
        String emailSubject = AylaMainActivity.getInstance().getResources()
                .getString(R.string.confirmation_email_subject);
        params.put("emailTemplateId", NEXTURN_EMAIL_TEMPLATE_SIGN_UP);
        params.put("emailSubject", emailSubject);

        AylaUser.resendConfirmation(handler, emailAddress, params);
    }

    //
    // COMMAND QUEUE
    //

    public void putCommand(final BlockingQueue<BackgroundRunnable> queue,
                           final BackgroundRunnable runnable) {
        if (mPaused || !AylaClientThread.getInstance().isLoggedIn()) {
            Log.e(LOG_TAG, "bkg: putCommand while paused [" + runnable.mDescription + "] ***");
            int zero = 0;
            try {
                // Deliberate exception to log the caller's stack trace
                int i = zero / zero;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        int sq = 0;
        long time = 0;
        int sz;
        String name = null;
        // Snapshots the current command's running time, description and sequence under the
        // worker's lock, for the log line only.
        synchronized (mRunnable) {
            sz = mCommands.size();
            if (mCommand != null) {
                time = mCommand.getRunningTime();
                name = mCommand.mDescription;
                sq = mCommand.mSequence;
            }
        }

        if (name != null)
            Analytics
                    .logVerbose(LOG_TAG, "bkg: putCommand current=[" + name + ":" + sq + "], time="
                            + time + ", sz=" + sz);

        Exception exception = null;
        for (int retries = 10; retries > 0; retries--) {
            try {
                // The attempt number r counts up from 1: with retries at 10 it logs r=1, with
                // retries at 1 it logs r=10.
                Analytics.logVerbose(LOG_TAG, "bkg: putCommand ok [" + runnable.mDescription
                        + "] r=" + (10 - retries + 1));
                // The command is marked in-queue before put, so it already carries that state when
                // the worker takes it.
                runnable.setInqueue();
                queue.put(runnable);
                return;
            } catch (InterruptedException ie) {
                exception = ie;
            } catch (Exception ex) {
                exception = ex;
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
            }
        }

        Analytics.logVerbose(LOG_TAG, "bkg: putCommand [" + runnable.mDescription + "] failed "
                + exception.getLocalizedMessage());
        runnable.setInqueueFailed(exception);
        throw new Error(exception);
    }


    /*
     * REACHABILITY THREAD METHODS
     */
    public void notifyReachabilityChanged(final AylaMainActivity.GatewayReachability status,
                                          final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.logDebug(LOG_TAG, "reach: notifyReachabilityChanged "
                        + String.valueOf(status));

                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onReachabilityChanged(status);
                }
            }
        });
    }

    /**
     * Like the other runOnUiThread-based notifiers, this one needs AylaMainActivity.getInstance()
     * to be non-null when it is called.
     */
    public void notifyDeviceChanged(final AylaClientDevice record,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onDeviceChanged(record);
                }
            }
        });
    }

    public void notifyDevicePropertiesChanged(final AylaClientDevice record,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onDevicePropertiesChanged(record);
                }
            }
        });
    }

    public void notifyGetPropertiesForAllDevicesCompleted(final boolean status,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onGetPropertiesForAllDevicesCompleted(status);
                }
            }
        });
    }

    /**
     * Same callback as notifyGetRegisteredDevicesCompleted but called directly on the caller's
     * thread, for callers that are already on the thread the listeners expect.
     */
    public void notifyGetRegisteredDevicesCompletedNoRun(final ArrayList<AylaClientDevice> list,
            final String errMsg, final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onGetRegisteredDevicesCompleted(list, errMsg);
        }
    }

    /**
     * Posted variant: listeners run later on the UI thread, and the list they receive is the same
     * object the caller holds.
     */
    public void notifyGetRegisteredDevicesCompleted(final ArrayList<AylaClientDevice> list,
            final String errMsg, final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onGetRegisteredDevicesCompleted(list, errMsg);
                }
            }
        });
    }

    /**
     * The scan, connect, register, detail, reachability, command and address-book notifiers from
     * here on call listeners synchronously on the caller's thread, often the worker.
     */
    public void notifyScanForNewDevicesCompleted(final ArrayList<AylaScanResults> list,
            final String errMsg, final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onScanForNewDevicesCompleted(list, errMsg);
        }
    }

    public void notifyConnectToNewDeviceCompleted(final AylaClientModule module, final String errMsg,
            final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onConnectToNewDeviceCompleted(module, errMsg);
        }
    }

    public void notifyScanForAccessPointsCompleted(final ArrayList<AccessPointResults> list,
            final String errMsg, final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onScanForAccessPointsCompleted(list, errMsg);
        }
    }

    public void notifyConnectToAccessPointFailure(final AccessPointResults record,
            final String errMsg, final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onConnectToAccessPointFailure(record, errMsg);
        }
    }

    public void notifyConnectToAccessPointCompleted(final AylaClientDevice record,
            final String errMsg, final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onConnectToAccessPointCompleted(record, errMsg);
        }
    }

    public void notifyRegisterDeviceCompleted(final AylaClientDevice record, final String errMsg,
            final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onRegisterDeviceCompleted(record, errMsg);
        }
    }

    public void notifyUnregisterDeviceCompleted(final AylaClientDevice record, final String errMsg,
            final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onUnregisterDeviceCompleted(record, errMsg);
        }
    }

    public void notifyDeviceDetailCompleted(final AylaClientDevice record,
            final String errMsg, final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onDeviceDetailCompleted(record, errMsg);
        }
    }

    public void notifyReachabilityCompleted(final boolean reach, final String message,
            final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onReachabiltyCompleted(reach, message);
        }
    }

    /**
     * Used by startMonitoringDevice and sampleCommand, so for those commands it runs on the worker
     * thread.
     */
    public void notifyCommandCompleted(final int arg1, final int arg2,
            final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onCommandCompleted(arg1, arg2);
        }
    }

    public void notifyAddressBookFetchCompleted(final ArrayList<AylaContact>contacts, final String errMsg,
                                                final AylaClientThreadListener listener) {
        for (final AylaClientThreadListener l : getListeners(listener)) {
            l.onAddressBookFetchCompleted(contacts, errMsg);
        }
    }


    /*
     * Ayla Listener helpers
     */

    public void notifyOpenGatewayJoinWindow(final AylaClientDevice gateway, final AylaAPIWifiSetup.AylaWifiSetupStatus code,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onOpenGatewayJoinWindow(gateway, code);
                }
            }
        });
    }

    public void notifyGroupListInitialized(final AylaAPIGroup.ScanGroupsState state,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onGroupListInitialized(state);
                }
            }
        });
    }

    public void notifyGroupListChanged(final AylaAPIGroup.ScanGroupsState state,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onGroupListChanged(state);
                }
            }
        });
    }

    public void notifyGroupChange(final AylaGroup group, final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onGroupChange(group);
                }
            }
        });
    }

    public void notifyDashboardChange(final AylaGroup group, final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onDashboardChange(group);
                }
            }
        });
    }

    /**
     * The tag is passed through untouched so a caller can match a completion to the request that
     * produced it.
     */
    public void notifyRemoveGroupCompleted(final AylaGroup group, final int what,
            final AylaClientThreadListener listener, final Object tag) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onRemoveGroupCompleted(group, what, tag);
                }
            }
        });
    }

    public void notifyAddGroupCompleted(final AylaGroup group, final int what,
            final AylaClientThreadListener listener, final Object tag) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onAddGroupCompleted(group, what, tag);
                }
            }
        });
    }

    public void notifyGetZigbeeGroupsCompleted(final ArrayList<AylaGroupZigbee>list,
            final int what, final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onGetZigbeeGroupsCompleted(list, what);
                }
            }
        });
    }

    public void notifyUpdateZigbeeGroupsCompleted(final ArrayList<AylaGroupZigbee> list,
            final int what, final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onUpdateZigbeeGroupsCompleted(list, what);
                }
            }
        });
    }

    /**
     * Carries both the device and the group plus the caller's tag; the what code is handed to
     * listeners as given.
     */
    public void notifyAddDeviceToZigbeeGroupCompleted(final AylaClientDevice device,
            final AylaGroupZigbee group,
            final int what,
            final AylaClientThreadListener listener,
            final Object tag) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onAddDeviceToZigbeeGroupCompleted(device, group, what, tag);
                }
            }
        });
    }

    public void notifyRemoveDeviceFromZigbeeGroupCompleted(final AylaClientDevice device,
            final AylaGroupZigbee group,
            final int what,
            final AylaClientThreadListener listener,
            final Object tag) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onRemoveDeviceFromZigbeeGroupCompleted(device, group, what, tag);
                }
            }
        });
    }

    public void notifyRemoveDevicesFromZigbeeGroupCompleted(final AylaGroupZigbee group,
            final int what,
            final AylaClientThreadListener listener,
            final Object tag) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onRemoveDevicesFromZigbeeGroupCompleted(group, what, tag);
                }
            }
        });
    }

    public void notifyCreateGroupForSensorCompleted(final AylaClientDevice device,
            final AylaGroupZigbee group,
            final int what,
            final AylaClientThreadListener listener,
            final Object tag) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onCreateGroupForSensorCompleted(device, group, what, tag);
                }
            }
        });
    }

    public void notifyCreateGroupForGroupCompleted(final AylaGroup group,
            final AylaGroupZigbee groupz,
            final int what,
            final AylaClientThreadListener listener,
            final Object tag) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onCreateGroupForGroupCompleted(group, groupz, what, tag);
                }
            }
        });
    }

    public void notifyCreateZigbeeGroupCompleted(final AylaGroupZigbee group, final int what,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onCreateZigbeeGroupCompleted(group, what);
                }
            }
        });
    }

    public void notifyZigbeeGroupStateChange(final AylaAPIGroupZigbee.ScanGroupsState state,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onZigbeeGroupStateChange(state);
                }
            }
        });
    }

    public void notifyBindingStateChange(final AylaAPIBinding.ScanBindingState state,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onBindingStateChange(state);
                }
            }
        });
    }

    public void notifyDeleteZigbeeGroupCompleted(final AylaGroupZigbee group, final int what,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onDeleteZigbeeGroupCompleted(group, what);
                }
            }
        });
    }

    public void notifyFetchBindingsCompleted(final ArrayList<AylaBindingZigbee>list,
            final int what, final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onGetBindingsCompleted(list, what);
                }
            }
        });
    }

    /**
     * names and list are passed through together so listeners can tell which property names were
     * requested and what came back.
     */
    public void notifyGetPropertiesCompleted(final AylaClientDevice device,
            final String names,
            final int what,
            final AylaProperty[] list,
            final AylaClientThreadListener listener) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onGetPropertiesCompleted(device, names, what, list);
                }
            }
        });
    }

    public void notifyGetSchedulesCompleted(final AylaClientDevice device, final int what,
            final AylaClientThreadListener listener,
            final Object tag) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onGetSchedulesCompleted(device, what, tag);
                }
            }
        });
    }

    public void notifyUpdateScheduleCompleted(final AylaClientDevice device,
            final AylaSchedule schedule,
            final int what,
            final AylaClientThreadListener listener,
            final Object tag) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AylaClientThreadListener l : getListeners(listener)) {
                    l.onUpdateScheduleCompleted(device, schedule, what, tag);
                }
            }
        });
    }

    /*
     * Command Queue Services.
     */

    public void put(final BackgroundRunnable runnable) {
        putCommand(mCommands, runnable);
    }

    public void interrupt() {
        interrupt(INTERRUPT_CANCEL);
    }

    /**
     * Stamps mStopTick, forwards the code to the running command if there is one, and queues a
     * quit command; mCommand is read here without the mRunnable lock.
     */
    public void interrupt(final int cmd) {
        mStopTick = System.currentTimeMillis();
        if (mCommand != null)
            mCommand.interrupt(cmd);
        quitCommand();
    }

    public void quitCommand() {
        // The quit command runs on the worker like any other command, so the loop stops only after
        // the commands ordered ahead of it in the priority queue have run.
        put(new BackgroundRunnable("quit", null, null) {
            @Override
            public void run() {
                if (mPollingTick == 0) {
                    Analytics.logVerbose(LOG_TAG, "bkg: mGoing = false");
                    mRunnable.mGoing = false;
                }
            }
        });
    }


    /*
     *
     * LISTENERS
     *
     */

    public void addListener(final AylaClientThreadListener l) {
        // Adds to the shared copy-on-write set, so adding the same listener twice has no effect.
        this.getListeners().add(l);
    }

    public void removeListener(final AylaClientThreadListener l) {
        this.getListeners().remove(l);
    }

    /**
     * Synchronizing on this makes the lazy creation happen once; afterwards the
     * CopyOnWriteArraySet lets notifier loops iterate while other threads add or remove listeners.
     */
    public Set<AylaClientThreadListener> getListeners() {
        synchronized (this) {
            if (mListeners == null)
                mListeners = new CopyOnWriteArraySet<AylaClientThreadListener>();
            return mListeners;
        }
    }

    /**
     * With no extra listener the shared set itself is returned; otherwise a HashSet copy with the
     * extra one added is returned, so the shared set is not changed. Example: registered {A} and
     * extra B gives {A, B}; registered {A} and extra A gives {A}, so A is called once.
     */
    public Set<AylaClientThreadListener> getListeners(final AylaClientThreadListener listener) {
        Set<AylaClientThreadListener> listeners;
        if (listener == null) {
            listeners = this.getListeners();
        } else {
            listeners = new HashSet<>(getListeners());
            listeners.add(listener);
        }

        return listeners;
    }

    /**
     * Replaces mUserSettings with defaults before the server call, creates the settings datum, and
     * if that succeeds creates the owner contact, whose step saves the owner ID into the settings
     * again; the result is that of the last step run.
     */
    Message createUserSettingsSync() {
        Analytics.logDebug(LOG_TAG, "createUserSettingsSync");
        mUserSettings = UserSettings.newInstance();
        String json = AylaSystemUtils.gson.toJson(mUserSettings, UserSettings.class);
        AylaDatum datum = new AylaDatum();
        datum.key = SETTINGS_DATUM_KEY;
        datum.value = json;
        Message result = getAylaUser().createDatum(datum).execute();
        if (result.what != MiteNia.AML_ERROR_OK) {
            Analytics.logError(LOG_TAG, "Failed to create user settings datum: " +
                    result.obj);
        } else {
            result = createOwnerContactSync();
        }
        return result;
    }

    // Create an "owner" contact to be used for identifying the user with owner-related
    // application triggers
    private Message createOwnerContactSync() {
        Analytics.logDebug(LOG_TAG, "createOwnerContactSync");
        // First fetch user info
        AylaUser aUser = null;
        Map<String, String> params = new HashMap<>();
        params.put("access_token", getAylaUser().getAccessToken());
        Message msg = AylaUser.getInfo(params).execute();
        if (msg.what == MiteNia.AML_ERROR_OK) {
            String json = (String) msg.obj;
            aUser = AylaSystemUtils.gson.fromJson(json, AylaUser.class);
        }

        if (aUser == null) {
            Analytics.logError(LOG_TAG, "Failed to get user info! " +
                    msg.obj);
        } else {
            AylaContact ownerContact = new AylaContact();
            ownerContact.setFirstName(aUser.firstname);
            ownerContact.setLastName(aUser.lastname);
            ownerContact.setPhone(aUser.phone);
            ownerContact.setEmail(aUser.email);
            Message result = AylaAPIContact.addContactSync(ownerContact);
            Analytics.logDebug(LOG_TAG, "createOwnerContactSync: Contact ID is " +
                    ownerContact.getContactID());

            if (result.what == MiteNia.AML_ERROR_OK) {
                // Record the owner contact ID in the user settings
                UserSettings settings = getUserSettings();
                // Writes into the shared settings object, so this requires mUserSettings to be
                // loaded or freshly created before this method runs.
                settings.setOwnerID(ownerContact.getContactID());
                result = updateUserSettingsSync(settings);
            }
            msg = result;
        }

        return msg;
    }

    /**
     * Update the owner triggers for the given application trigger type specified. If enable
     * is true, set up application triggers and contact phone/email info; otherwise, remove
     * any application triggers that match the appTriggerName.
     * @param appTriggerName String 'email', 'sms', or "push_android"
     * @param enable boolean indicating that the trigger should be set up (when true) for the
     *               user contact.
     * @param handler Status of update command
     */
    public void updateOwnerTriggers(final String appTriggerName,
                                    final boolean enable,
                                    final Handler handler) {
        // The trigger kind is the command's description tag; enabling or disabling runs with
        // updateInfoOnly false, so the notify bits follow the enable flag.
        put(new BackgroundRunnable("updateOwnerTriggers", appTriggerName, null) {
            @Override
            public void run() {
                final Message result = updateOwnerTriggersSync(appTriggerName, enable, false);
                if (handler != null) {
                    AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleMessage(result);
                        }
                    });
                }
            }
        });
    }


    /**
     * Validate the owner triggers based on the notifications the user has enabled for email/SMS.
     * This will ensure that the server copies of the triggers are up-to-date based on our local
     * information; this can be required if the user has updated their contact information (phone
     * number, etc) outside of the app.
     * @param handler Status of trigger updates
     */
    public void validateOwnerTriggers(Handler handler) {
        // The handler null check happens inside the posted Runnable, so a Runnable is posted even
        // when no handler is given.
        put(new BackgroundRunnable("validateOwnerTriggers", "validateOwnerTriggers", null) {
            @Override
            public void run() {
                final Message result = validateOwnerTriggersSync();

                // Update the main handler
                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.handleMessage(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reloads contacts, settings and push hashes in that order, stopping at the first failure,
     * then reapplies the email, SMS and push trigger states from them. Example: with only the SMS
     * bit set and no matching push hash, email triggers are removed, SMS triggers are ensured and
     * push triggers are removed.
     */
    private Message validateOwnerTriggersSync() {
        // Ensure we have up-to-date user contacts
        Message result = AylaAPIContact.fetchUserContactsSync();
        if (result.what != MiteNia.AML_ERROR_OK) {
            Analytics.logError(LOG_TAG, "validateOwnerTriggersSync: Failed to fetch user contacts: " +
                    result.obj);
            return result;
        }

        // Get the latest user settings
        result = fetchUserSettingsSync();
        if (result.what != MiteNia.AML_ERROR_OK) {
            Analytics.logError(LOG_TAG, "validateOwnerTriggersSync: Failed to fetch user settings: " +
                    result.obj);
            return result;
        }

        // Get the push notification state
        result = fetchPushNotificationHashesSync();
        if (result.what != MiteNia.AML_ERROR_OK) {
            Analytics.logError(LOG_TAG, "validateOwnerTriggersSync: Failed to fetch push hashes: " +
                    result.obj);
            return result;
        }

        int ownerNotify = getUserSettings().getOwnerNotify();
        boolean pushEnabled = isPushNotificationEnabled();

        // The bits tested here are the same constants that updateOwnerTriggersSync sets and clears
        // at its end.
        boolean smsEnabled = (ownerNotify & AylaAPIContact.NOTIFY_SMS) != 0;   // SMS notify bit
        boolean emailEnabled = (ownerNotify & AylaAPIContact.NOTIFY_EMAIL) != 0; // email notify bit

        // Update email triggers
        result = updateOwnerTriggersSync("email", emailEnabled, false);
        if (result.what != MiteNia.AML_ERROR_OK) {
            Analytics.logError(LOG_TAG, "validateOwnerTriggersSync: Failed to update email triggers: " +
                    result.obj);
            return result;
        }

        // Update SMS triggers
        result = updateOwnerTriggersSync("sms", smsEnabled, false);
        if (result.what != MiteNia.AML_ERROR_OK) {
            Analytics.logError(LOG_TAG, "validateOwnerTriggersSync: Failed to update SMS triggers: " +
                    result.obj);
            return result;
        }

        // Update push app triggers
        result = updateOwnerTriggersSync("push_android", pushEnabled, false);
        if (result.what != MiteNia.AML_ERROR_OK) {
            Analytics.logError(LOG_TAG, "validateOwnerTriggersSync: Failed to update push triggers: " +
                    result.obj);
            return result;
        }

        return result;
    }

    /**
     * Synchronously update the owner triggers for the given application trigger type specified.
     * If enable is true, set up application triggers and contact phone/email info; otherwise,
     * remove any application triggers that match the appTriggerName.
     * @param appTriggerName String 'email', 'sms', or "push_android"
     * @param enable boolean indicating that the trigger should be set up (when true) for the
     *               user contact.
     * @param updateInfoOnly If set, then we will not enable or disable triggers/notifications,
     *                      but we will update the trigger information (phone number)
     */
    private Message updateOwnerTriggersSync(final String appTriggerName,
                                            final boolean enable,
                                            final boolean updateInfoOnly) {
        Message result;
        String json; // Temporary object for converting messages

        // Ensure we have an owner contact ID
        String ownerID = getUserSettings().getOwnerID();
        // With no owner ID yet, the owner contact is created first; its step stores the new ID in
        // the cached settings, which is why the ID is read again afterwards.
        if (ownerID == null) {
            result = createOwnerContactSync();
            if (result.what != MiteNia.AML_ERROR_OK)
                return result;
            ownerID = getUserSettings().getOwnerID();
        }

        // Get the owner contact
        AylaContact ownerContact = AylaAPIContact.getContactByID(ownerID);
        if (ownerContact == null) {
            result = AylaAPIContact.fetchUserContactsSync();
            ownerContact = AylaAPIContact.getContactByID(ownerID);
            if (ownerContact == null) {
                Analytics.logError(LOG_TAG, "Owner information is not set up!");
                return result;
            }
        }

        // Update the owner triggers on each device
        for (AylaClientDevice device : AylaAPIDevice.getDevices()) {
            // Fetch the latest properties for the device
            AylaAPIDevice.fetchDevicePropertiesSync(device, true, false);

            // Ensure the device notifications for this device match the requested state
            result = AylaAPIDevice.ensureDeviceNotificationsSync(device, appTriggerName, enable, updateInfoOnly);
            // A failure to align device notifications is only logged; the owner-trigger work below
            // still runs for this device.
            if (result.what != MiteNia.AML_ERROR_OK) {
                Analytics.logError(LOG_TAG, "Failed to ensure device notifications for " +
                        appTriggerName + " result: " + result.obj);
            }

            for (String propName : AylaClientDevice.OWNER_TRIGGER_PROPERTIES) {
                AylaProperty prop = device.getProperty(propName);

                // Fetch new device properties if the prop is null
                if (prop == null) {
                    result = AylaAPIDevice.fetchDevicePropertiesSync(device, true, false);
                    if (result.what != MiteNia.AML_ERROR_OK) {
                        String errorMessage = "Failed to fetch device properties: " + result.obj;
                        Analytics.logError(LOG_TAG, errorMessage);
                        return result;
                    }

                    prop = device.getProperty(propName);
                    if (prop == null) {
                        String errorMessage = "Failed (2) to fetch device properties!";
                        Analytics.logError(LOG_TAG, errorMessage);
                        // This FAIL result is overwritten by later requests and at the latest by
                        // the settings update at the end, so a missing property alone does not
                        // fail the call.
                        result = new Message();
                        result.what = MiteNia.AML_ERROR_FAIL;
                        result.obj = errorMessage;
                        // Not every device has every trigger property (a gateway has none of them)
                        continue;
                    }
                }

                // Check and see if this property already has the trigger set up
                if (prop.propertyTriggers == null) {
                    result = prop.getTriggers(null).execute();
                    if (result.what != MiteNia.AML_ERROR_OK) {
                        String errorMessage = "Failed to get property triggers for " + propName +
                                " on device " + device.getName();
                        Analytics.logError(LOG_TAG, errorMessage);
                        return result;
                    }
                    json = (String) result.obj;
                    prop.propertyTriggers =
                            AylaSystemUtils.gson.fromJson(json, AylaPropertyTrigger[].class);
                }

                // Try and find the owner trigger for the owner
                AylaPropertyTrigger ownerPropTrigger = null;
                // The owner's trigger is recognized by a propertyNickname equal to the owner
                // contact ID; other triggers on the same property, such as those of other users,
                // are left alone.
                for (AylaPropertyTrigger propTrigger : prop.propertyTriggers) {
                    if (propTrigger.propertyNickname != null &&
                            propTrigger.propertyNickname.equals(ownerID)) {
                        ownerPropTrigger = propTrigger;
                        break;
                    }
                }

                // If necessary, create a trigger for this property so app triggers can be added
                // to it. There may have already been one for another user.
                if (ownerPropTrigger == null) {
                    Analytics.logDebug(LOG_TAG, "Creating property trigger [" + propName +
                            "] for owner ID: " + ownerID);
                    // A new owner trigger fires when the property value is at least 1, and its
                    // nickname is set to the owner contact ID so that the search above finds it
                    // next time.
                    ownerPropTrigger = new AylaPropertyTrigger();
                    ownerPropTrigger.propertyNickname = ownerContact.getContactID();
                    ownerPropTrigger.triggerType = "compare_absolute";
                    ownerPropTrigger.compareType = ">=";
                    ownerPropTrigger.value = "1";
                    ownerPropTrigger.deviceNickname = device.getSummary();

                    result = prop.createTrigger(null, ownerPropTrigger, true).execute();

                    if (result.what != MiteNia.AML_ERROR_OK) {
                        String errorMessage = "Failed to create the property trigger for " +
                                propName + ": " + result.obj;
                        Analytics.logError(LOG_TAG, errorMessage);
                        return result;
                    }
                    json = (String) result.obj;
                    ownerPropTrigger =
                            AylaSystemUtils.gson.fromJson(json, AylaPropertyTrigger.class);

                    // Add the new one to our list
                    ArrayList<AylaPropertyTrigger> list;
                    if (prop.propertyTriggers == null) {
                        list = new ArrayList<>();
                    } else {
                        list = new ArrayList<>(Arrays.asList(prop.propertyTriggers));
                    }
                    list.add(ownerPropTrigger);
                    prop.propertyTriggers = list.toArray(new AylaPropertyTrigger[list.size()]);
                }

                // Only enable with updateInfoOnly false adds triggers; every other combination,
                // including the ("sms", false, true) call from updateUserInfoSync, goes to the
                // remove or update branch.
                if (enable && !updateInfoOnly) {
                    AylaApplicationTrigger appTrigger = new AylaApplicationTrigger();
                    appTrigger.name = appTriggerName;
                    appTrigger.message = "test message";

                    String email = ownerContact.getEmail();
                    // The owner's phone is split into a country code and number, and the number is
                    // reduced to digits before being put on an SMS trigger.
                    Utils.PhoneNumberParts parts = Utils.parsePhoneNumber(ownerContact.getPhone());
                    String phone = Utils.stripNonNumeric(parts.phoneNumber);
                    String countryCode = parts.countryCode;

                    // An existing app trigger of this kind for the owner contact on this property
                    // is left as it is, which makes repeated enables idempotent.
                    if (device.hasAppTriggerForContact(propName, appTriggerName,
                            ownerContact)) {
                        Analytics.logDebug(LOG_TAG, "Device already has an app trigger set " +
                                "for the owner for " + appTriggerName);
                    } else {
                        AylaRestService rs;
                        // Add the applicationTrigger
                        if (appTriggerName.equals("email")) {
                            // A missing email or phone returns AML_ERROR_FAIL at once, so later
                            // properties, later devices and the final settings update are skipped.
                            if (email == null) {
                                Analytics.logDebug(LOG_TAG,
                                        "No email address to create email app trigger");
                                return Message.obtain(null, MiteNia.AML_ERROR_FAIL);
                            }
                            appTrigger.emailAddress = ownerContact.getEmail();
                            rs = ownerPropTrigger.createEmailApplicationTrigger(appTrigger);
                        } else if (appTriggerName.equals("sms")) {
                            if (phone == null) {
                                Analytics.logDebug(LOG_TAG,
                                        "No phone number to create SMS app trigger");
                                return Message.obtain(null, MiteNia.AML_ERROR_FAIL);
                            }
                            appTrigger.phoneNumber = phone;
                            appTrigger.countryCode = countryCode;
                            rs = ownerPropTrigger.createSMSApplicationTrigger(appTrigger);
                        } else if (appTriggerName.equals("push_android")) {
                            // A push trigger carries the user's alarm sound and this install's
                            // registration id, which the disable branch later matches on.
                            appTrigger.pushSound = getUserSettings().getAlarmSound();
                            appTrigger.registrationId = PushNotification.registrationId;
                            rs = ownerPropTrigger.createPushApplicationTrigger(appTrigger);
                        } else {
                            String errorMessage = "Unknown application trigger: " +
                                    appTriggerName;
                            Analytics.logError(LOG_TAG, errorMessage);
                            result = new Message();
                            result.what = MiteNia.AML_ERROR_FAIL;
                            result.obj = errorMessage;
                            return result;
                        }
                        result = rs.execute();

                        // We will create the trigger first, and then fill in the
                        // application trigger array if it's currently null
                        if (result.what != MiteNia.AML_ERROR_OK) {
                            String errorMessage = "Failed to create " + appTriggerName +
                                    " trigger: " + result.obj;
                            Analytics.logError(LOG_TAG, errorMessage);
                            return result;
                        }

                        // The server's copy of the new application trigger is appended to the
                        // cached array on the owner trigger.
                        json = (String) result.obj;
                        appTrigger = AylaSystemUtils.gson.fromJson(json,
                                AylaApplicationTrigger.class);

                        // Update our array of application triggers
                        ArrayList<AylaApplicationTrigger> listNew;
                        if (ownerPropTrigger.applicationTriggers == null) {
                            listNew = new ArrayList<>();
                        } else {
                            listNew = new ArrayList<>(
                                    Arrays.asList(ownerPropTrigger.applicationTriggers));
                        }
                        listNew.add(appTrigger);
                        ownerPropTrigger.applicationTriggers = listNew
                                .toArray(new AylaApplicationTrigger[listNew.size()]);

                        Analytics.logDebug(LOG_TAG, "Created application trigger: " + appTrigger);
                    }
                } else {
                    // Remove or update the matching app triggers
                    if (ownerPropTrigger.applicationTriggers == null) {
                        result = ownerPropTrigger.getTriggers(null).execute();
                        if (result.what != MiteNia.AML_ERROR_OK) {
                            String errorMessage = "Failed to fetch application triggers for " +
                                    ownerPropTrigger;
                            Analytics.logError(LOG_TAG, errorMessage);

                            // Only bail out here if we require the application trigger objects
                            if (updateInfoOnly && appTriggerName.equals("push_android")) {
                                continue;
                            }
                            return result;
                        }
                        json = (String) result.obj;
                        ownerPropTrigger.applicationTriggers =
                                AylaSystemUtils.gson.fromJson(json, AylaApplicationTrigger[].class);
                    }

                    // Collect the deleted app triggers
                    ArrayList<AylaApplicationTrigger> deletedTriggers = new ArrayList<>();

                    for (AylaApplicationTrigger appTrigger :
                            ownerPropTrigger.applicationTriggers) {
                        result = null;
                        if (appTrigger.name.equals(appTriggerName)) {
                            // In info-only mode only SMS triggers are rewritten, with the owner's
                            // current phone and country code; other kinds leave result null, so
                            // the check below does not fire for them.
                            if (updateInfoOnly) {
                                // Check to see if the trigger needs to be updated
                                if (appTriggerName.equals("sms")) {
                                    Utils.PhoneNumberParts parts =
                                            Utils.parsePhoneNumber(
                                                    ownerContact.getPhone());
                                    appTrigger.phoneNumber = Utils.stripNonNumeric(
                                            parts.phoneNumber);
                                    appTrigger.countryCode = Utils.stripNonNumeric(
                                            parts.countryCode);

                                    result = appTrigger.updateTrigger(ownerPropTrigger).execute();
                                }
                            } else {
                                // Push triggers are destroyed only when their registration id
                                // equals this install's, so other installs of the same user keep
                                // theirs.
                                if (appTrigger.name.equals("push_android")) {
                                    // Make sure it's the same trigger
                                    if (appTrigger.registrationId.equals(
                                            PushNotification.registrationId)) {
                                        Analytics.logDebug(LOG_TAG, "Destroying push app trigger: "
                                                + appTrigger.registrationId);

                                        result = appTrigger.destroyTrigger().execute();
                                        if (result.what == MiteNia.AML_ERROR_OK) {
                                            deletedTriggers.add(appTrigger);
                                        } else {
                                            Analytics.logError(LOG_TAG, "Failed to destroy push " +
                                                    "app trigger: " + result.obj);
                                        }
                                    }
                                } else {
                                    result = appTrigger.destroyTrigger().execute();
                                    if (result.what == MiteNia.AML_ERROR_OK) {
                                        deletedTriggers.add(appTrigger);
                                    } else {
                                        Analytics.logError(LOG_TAG, "Failed to destroy " +
                                                appTriggerName + " app trigger: " + result.obj);
                                    }
                                }
                            }

                            // Only check when a destroy or update was actually issued
                            if (result != null && result.what != MiteNia.AML_ERROR_OK) {
                                String errorMessage = "Failed to destroy / update app trigger: "
                                    + appTriggerName;
                                Analytics.logError(LOG_TAG, errorMessage);
                                return result;
                            }

                        }
                    }

                    // Rebuild our appTrigger array to remove all deleted app triggers
                    ArrayList<AylaApplicationTrigger> triggerList = new ArrayList<>(Arrays.asList(
                            ownerPropTrigger.applicationTriggers));

                    for (AylaApplicationTrigger deletedTrigger : deletedTriggers) {
                        triggerList.remove(deletedTrigger);
                    }
                    ownerPropTrigger.applicationTriggers = triggerList.toArray(new AylaApplicationTrigger[triggerList.size()]);
                }
            } // Each owner property
        }

        // Now that we've added/removed device triggers (if needed), update the user settings
        // object with the new owner triggers value
        UserSettings userSettings = getUserSettings();
        int notifications = userSettings.getOwnerNotify();
        int changed = 0;
        if (appTriggerName.equals("email")) {
            changed = AylaAPIContact.NOTIFY_EMAIL; // email notify bit
        } else if (appTriggerName.equals("sms")) {
            changed = AylaAPIContact.NOTIFY_SMS; // SMS notify bit
        }
        if (enable)
            notifications |= changed;
        else if (!updateInfoOnly)
            notifications &= ~changed;

        userSettings.setOwnerNotify(notifications);
        json = AylaSystemUtils.gson.toJson(userSettings, UserSettings.class);
        AylaDatum datum = new AylaDatum();
        datum.key = SETTINGS_DATUM_KEY;
        datum.value = json;

        // The local settings object already holds the new bits before this write, so a failed
        // update leaves the cache and the server out of step until the next fetch.
        result = getAylaUser().updateDatum(datum).execute();
        if (result.what != MiteNia.AML_ERROR_OK) {
            String errorMessage = "Failed to update user settings with new notify bits!";
            Analytics.logError(LOG_TAG, errorMessage);
        }

        return result;
    }

    /*
     * Special LAN mode methods in AylaClientThread
     */
    private Message fetchMonitorStatusSync(AylaClientDevice device) {
        Analytics.logDebug(LOG_TAG, "lan: fetchMonitorStatusSync [" + device.getName() + "] "
                + device.getConnectionStatus());

        Message msg = device.getPropertiesExecute();
        if (msg.what == MiteNia.AML_ERROR_OK) {
            String json = (String) msg.obj;
            AylaProperty[] props = AylaSystemUtils.gson.fromJson(json, AylaProperty[].class);
            device.parseProperties(props);
        } else {
            Analytics.logError(LOG_TAG, "lan: fetchMonitorStatusSync ["
                    + device.getName() + "] failed=" + msg.what + ":" + msg.arg1 + ":["
                    + msg.obj + "]");
        }

        return msg;
    }


    /**
     * The command description includes the device DSN and its tag is the device name; the handler
     * is called on the UI thread with no null check, so callers must pass one.
     */
    public void fetchMonitorStatus(final AylaClientDevice device, final Handler handler) {
        put(new BackgroundRunnable("fetchMonitorStatus." + device.getDSN(), device.getName(), null) {
            @Override
            public void run() {
                final Message result = fetchMonitorStatusSync(device);

                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleMessage(result);
                    }
                });
            }
        });
    }

    /**
     *  UserSettings object used for storing user preferences to Ayla.
     */
    public static class UserSettings {
        /**
         * Default copied into emerNum by newInstance; it is a mutable static, so changing it
         * changes the default for all later instances.
         */
        public static String DEFAULT_EMERGENCY_NUMBER = "911";

        // Unique owner contact ID
        @Expose
        @SerializedName(SETTINGS_OWNER_ID_KEY)
        private String ownerId;

        // Version of the settings the user has
        @Expose
        @SerializedName("ver")
        private String ver;

        // Emergency phone number
        @Expose
        @SerializedName(SETTINGS_EMERGENCY_NUMBER_KEY)
        private String emerNum;

        // Notification bitfield for the owner: 1 = SMS, 2 = email
        @Expose
        @SerializedName(SETTINGS_OWNER_NOTIFY_KEY)
        private int ownerNtfy;

        // Alarm sound to use for push notification app triggers
        @Expose
        @SerializedName("alarmSound")
        private String alarmSound;

        /**
         * New settings start with no owner ID, so the first owner-trigger or settings-creation
         * pass will create the owner contact; both SMS and email bits are on and the alarm sound
         * is "default".
         */
        public static UserSettings newInstance() {
            UserSettings us = new UserSettings();
            us.ownerId = null;
            us.ver = SETTINGS_VERSION;
            us.emerNum = DEFAULT_EMERGENCY_NUMBER;
            // Set our default notification to both SMS and email notifications for new sensors
            us.ownerNtfy = AylaAPIContact.NOTIFY_SMS | AylaAPIContact.NOTIFY_EMAIL;
            us.alarmSound = "default";
            return us;
        }

        public String getOwnerID() {
            return ownerId;
        }
        public void setOwnerID(String id) { ownerId = id; }
        public String getVersion() {
            return ver;
        }
        public void setVersion(String v) { ver = v; }

        public String getEmergencyNumber() { return emerNum; }
        public void setEmergencyNumber(String num) {emerNum = num; }

        public int getOwnerNotify() { return ownerNtfy; }
        public void setOwnerNotify(int notifications) { ownerNtfy = notifications; }

        public String getAlarmSound() { return alarmSound; }

        /**
         * Maps the user's alarm sound onto the device-notification value: null gives "default",
         * "none" gives "-", and anything else, for example "chime", also gives "default".
         */
        public String getAlarmSoundForDeviceNotifications() {
            if (alarmSound == null) {
                return "default";
            } else if (alarmSound.equals("none")) {
                // Silent for device notifications
                return "-";
            } else {
                return "default";
            }
        }
        public void setAlarmSound(String alarmSound) { this.alarmSound = alarmSound; }

        /**
         * alarmSound is not included, so log lines built from this string do not show the sound
         * setting.
         */
        @Override
        public String toString() {
            return "emerNum: " + emerNum + " ownerNtfy: " +
                    ownerNtfy + " ownerId: " + ownerId + " ver: " + ver;
        }
    }
}
