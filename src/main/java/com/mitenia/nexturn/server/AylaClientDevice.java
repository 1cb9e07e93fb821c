/*
 * Wraps one Ayla device, gateway or Zigbee node for the app. It classifies the device by model
 * string, picks the property names to request, and parses fetched values into cached state fields.
 * When that state changes it tells registered MonitorStatusListeners on the UI thread. create
 * keeps one wrapper per DSN in a static map, so each later fetch refreshes the same object through
 * updateDevice and parseProperties. While listeners exist and LAN mode is off, a Timer polls
 * monitor status; the class also caches alarm and contact triggers, schedules with their actions,
 * and a blurred background image.
 */
package com.mitenia.nexturn.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.mitenia.aaml.AylaApplicationTrigger;
import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaDatum;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceGateway;
import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaRegistration;
import com.mitenia.aaml.AylaRestService;
import com.mitenia.aaml.AylaSchedule;
import com.mitenia.aaml.AylaScheduleAction;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.zigbee.AylaBindingZigbee;
import com.mitenia.aaml.zigbee.AylaDeviceZigbeeGateway;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.listeners.UpdatePropertyListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AylaClientDevice {

    /**
     * Read by startExec as the Timer period, which scheduleAtFixedRate takes in milliseconds, so
     * polling repeats every PROPERTY_UPDATE_FREQUENCY ms after an immediate first run.
     */
    public static final int PROPERTY_UPDATE_FREQUENCY = 30000; // 30 seconds

    /**
     * Property names joined below into the space-separated lists sent as the "names" request
     * parameter; the join and host-version names are also matched by parseProperties to fill
     * mJoinStatus, mJoinEnable and mOEMHostVersion.
     */
    public static final String PROPERTY_ATTR_SET_CMD = "attr_set_cmd";
    public static final String PROPERTY_ATTR_SET_RESULT = "attr_set_result";
    public static final String PROPERTY_ATTR_READ_DATA = "attr_read_data";
    public static final String PROPERTY_ATTR_READ_RESULT = "attr_read_result";
    public static final String PROPERTY_CONN_STATUS = "conn_status";
    public static final String PROPERTY_JOIN_ENABLE = "join_enable";
    public static final String PROPERTY_JOIN_STATUS = "join_status";

    // read host mcu software version
    public static final String PROPERTY_OEM_HOST_VERSION = "oem_host_version";

    // lan mode run
    public static final String PROPERTY_GROUP_TRIGGER_CMD = "group_trigger_cmd";
    public static final String PROPERTY_GROUP_TRIGGER_RESULT = "group_trigger_result";

    /**
     * Several of these constants share one string: SMART_PLUG, INPUT, LIGHT_SWITCH and
     * MOTION_SENSOR_FAKE are identical. So lookups and the parseProperties branches can't tell
     * them apart, and all of them land in the PROPERTY_ZB_INPUT branch. DOOR_SENSOR and
     * REMOTE_SWITCH alias OUTPUT, and MOTION_SENSOR aliases INPUT.
     */
    public static final String PROPERTY_ZB_SMART_PLUG = "1_in_0x0006_0x0000";
    public static final String PROPERTY_ZB_POWER_USAGE = "1_in_0x0702_0x0000";
    public static final String PROPERTY_ZB_INPUT = "1_in_0x0006_0x0000";
    public static final String PROPERTY_ZB_OUTPUT = "1_out_0x0006_0x0000";
    public static final String PROPERTY_ZB_BATTERY_LEVEL = "1_in_0x0001_0x0021";
    public static final String PROPERTY_ZB_LIGHT_SWITCH = "1_in_0x0006_0x0000";
    public static final String PROPERTY_ZB_DIMMABLE_LIGHT = "1_in_0x0008_0x04";
    public static final String PROPERTY_ZB_DIMMABLE_LIGHT_LEVEL = "1_in_0x0008_0x0000";
    public static final String PROPERTY_ZB_DOOR_SENSOR = PROPERTY_ZB_OUTPUT;
    public static final String PROPERTY_ZB_MOTION_SENSOR = PROPERTY_ZB_INPUT;
    public static final String PROPERTY_ZB_REMOTE_SWITCH = PROPERTY_ZB_OUTPUT;

    /**
     * The IAS input name is shared by the door and motion sensor aliases;
     * getObservablePropertyName tries it before the plain input/output names for those two sensor
     * types.
     */
    public static final String PROPERTY_ZB_INPUT_IAS = "1_in_0x0500_0x0002";
    public static final String PROPERTY_ZB_DOOR_SENSOR_IAS = PROPERTY_ZB_INPUT_IAS;
    public static final String PROPERTY_ZB_MOTION_SENSOR_IAS = PROPERTY_ZB_INPUT_IAS;

    public static final String PROPERTY_ZB_MOTION_SENSOR_FAKE = "1_in_0x0006_0x0000";

    public static final String PROPERTY_NOTIFICATIONS = "notifications";

    // Constants that fake up IAS clusters
    public static final String ZB_IAS_OPEN_TURN_ON = "2_out_0x0006_0x0000";
    public static final String ZB_IAS_OPEN_TURN_OFF = "3_out_0x0006_0x0000";
    public static final String ZB_IAS_CLOSE_TURN_ON = "4_out_0x0006_0x0000";
    public static final String ZB_IAS_CLOSE_TURN_OFF = "5_out_0x0006_0x0000";

    /**
     * Kept as one space-separated string so that sStandardPropertyNames can split it once; static
     * fields initialize in textual order, so this value already exists when the split further down
     * runs. Repeated values in the list are harmless for the membership test in
     * isStandardPropertyName.
     */
    static String STANDARD_PROPERTY_NAMES = PROPERTY_ATTR_SET_CMD
            + " " + PROPERTY_ATTR_SET_RESULT + " " + PROPERTY_ATTR_READ_DATA
            + " " + PROPERTY_JOIN_ENABLE + " " + PROPERTY_JOIN_STATUS
            + " " + PROPERTY_ZB_POWER_USAGE + " " + PROPERTY_ZB_BATTERY_LEVEL
            + " " + PROPERTY_ZB_DIMMABLE_LIGHT + " " + PROPERTY_ZB_DIMMABLE_LIGHT_LEVEL
            + " " + PROPERTY_ZB_INPUT + " " + PROPERTY_ZB_INPUT_IAS
            + " " + PROPERTY_ZB_OUTPUT + " " + ZB_IAS_OPEN_TURN_ON
            + " " + ZB_IAS_OPEN_TURN_OFF + " " + ZB_IAS_CLOSE_TURN_ON
            + " " + ZB_IAS_CLOSE_TURN_OFF;

    // Property name lists requested per device type (cloud and LAN mode)
    static String DEFAULT_PROPERTY_NAMES = PROPERTY_ATTR_SET_CMD
            + " " + PROPERTY_ATTR_SET_RESULT + " " + PROPERTY_ATTR_READ_DATA
            + " " + PROPERTY_ATTR_READ_RESULT + " " + PROPERTY_CONN_STATUS + " ";
    /**
     * DEFAULT_PROPERTY_NAMES ends with a space, so each per-type cloud list appends its own names
     * straight after it. The result is a single string passed as the "names" parameter by
     * getPropertiesParams.
     */
    static String GATEWAY_PROPERTY_NAMES = DEFAULT_PROPERTY_NAMES
            + "host_sw_version " + PROPERTY_JOIN_ENABLE + " " + PROPERTY_JOIN_STATUS;
    /**
     * LAN-mode lists leave out the default attribute names and ask only for each type's state
     * properties; the gateway list adds the group trigger command and result.
     */
    static String GATEWAY_LANMODE_PROPERTY_NAMES = PROPERTY_JOIN_ENABLE
            + " " + PROPERTY_JOIN_STATUS + " " + PROPERTY_GROUP_TRIGGER_CMD
            + " " + PROPERTY_GROUP_TRIGGER_RESULT;
    /**
     * Door sensors request both the plain output name and its IAS alias plus battery and the four
     * IAS-faking outputs, so either reporting style is covered.
     */
    static String DOOR_SENSOR_PROPERTY_NAMES = DEFAULT_PROPERTY_NAMES
            + PROPERTY_ZB_DOOR_SENSOR + " " + PROPERTY_ZB_DOOR_SENSOR_IAS
            + " " + PROPERTY_ZB_BATTERY_LEVEL + " " + ZB_IAS_OPEN_TURN_ON
            + " " + ZB_IAS_OPEN_TURN_OFF + " " + ZB_IAS_CLOSE_TURN_ON
            + " " + ZB_IAS_CLOSE_TURN_OFF;
    static String DOOR_SENSOR_LANMODE_PROPERTY_NAMES = PROPERTY_ZB_DOOR_SENSOR
            + " " + PROPERTY_ZB_DOOR_SENSOR_IAS;
    /**
     * MOTION_SENSOR and MOTION_SENSOR_FAKE hold the same string, so that name is sent twice in
     * this list.
     */
    static String MOTION_SENSOR_PROPERTY_NAMES = DEFAULT_PROPERTY_NAMES
            + PROPERTY_ZB_MOTION_SENSOR + " " + PROPERTY_ZB_MOTION_SENSOR_FAKE
            + " " + PROPERTY_ZB_MOTION_SENSOR_IAS + " " + PROPERTY_ZB_BATTERY_LEVEL
            + " " + ZB_IAS_OPEN_TURN_ON + " " + ZB_IAS_OPEN_TURN_OFF
            + " " + ZB_IAS_CLOSE_TURN_ON + " " + ZB_IAS_CLOSE_TURN_OFF;
    static String MOTION_SENSOR_LANMODE_PROPERTY_NAMES = PROPERTY_ZB_MOTION_SENSOR
            + " " + PROPERTY_ZB_MOTION_SENSOR_IAS;
    /**
     * Only the dimmable list asks for both dimmable names; getPropertiesParams checks
     * isDimmableLightSwitch before isLightSwitch so dimmable lights get this longer list.
     */
    static String DIMMABLE_LIGHT_PROPERTY_NAMES = DEFAULT_PROPERTY_NAMES
            + PROPERTY_ZB_DIMMABLE_LIGHT + " " + PROPERTY_ZB_DIMMABLE_LIGHT_LEVEL
            + " " + PROPERTY_ZB_LIGHT_SWITCH;
    static String LIGHT_PROPERTY_NAMES = DEFAULT_PROPERTY_NAMES + PROPERTY_ZB_LIGHT_SWITCH;
    static String LIGHT_LANMODE_PROPERTY_NAMES = PROPERTY_ZB_LIGHT_SWITCH;
    static String SMART_PLUG_PROPERTY_NAMES = DEFAULT_PROPERTY_NAMES
            + PROPERTY_ZB_SMART_PLUG + " " + PROPERTY_ZB_POWER_USAGE;
    static String SMART_PLUG_LANMODE_PROPERTY_NAMES = PROPERTY_ZB_SMART_PLUG;
    static String REMOTE_SWITCH_PROPERTY_NAMES = DEFAULT_PROPERTY_NAMES
            + PROPERTY_ZB_REMOTE_SWITCH + " " + PROPERTY_ZB_BATTERY_LEVEL;
    static String REMOTE_SWITCH_LANMODE_PROPERTY_NAMES = PROPERTY_ZB_REMOTE_SWITCH;

    /**
     * Datum key under which the background image is kept as Base64 JPEG bytes: handleUpdates reads
     * it and setBackgroundImage creates or updates it.
     */
    public static final String DATUM_DEVICE_IMAGE = "devimg";

    /**
     * Model strings matched with case-sensitive equals against the node's model by the isXxx type
     * checks; motion sensors and smart plugs each accept two spellings.
     */
    public static final String MODEL_MOTION_SENSOR = "Motion_Sensor";
    public static final String MODEL_MOTION_SENSOR_2 = "Motion_Sens";
    public static final String MODEL_SMART_PLUG = "Smart_Plug";
    public static final String MODEL_SMART_PLUG_2 = "4256050-ZHAC";
    public static final String MODEL_SMART_BULB = "Smart_Bulb_Converter";
    public static final String MODEL_DIMMABLE_LIGHT = "ZHA-DimmableLight";
    public static final String MODEL_DOOR_SENSOR = "Door_Sensor";
    public static final String MODEL_REMOTE_SWITCH = "Wireless_Switch";
    /**
     * Compared with oemModel rather than model in isDevkit; the devkit property names serve only
     * as observable property names.
     */
    public static final String DEVICE_OEM_DEVKIT = "ledevb";
    public static final String PROPERTY_DEVKIT_DOOR_SENSOR = "Blue_button";
    public static final String PROPERTY_DEVKIT_LIGHT_SWITCH = "Green_LED";

    /**
     * Connection status values; getConnectionStatus reports Offline with no device and Online when
     * the status field is empty.
     */
    public static final String DEVICE_STATUS_PENDING = "Pending";
    public static final String DEVICE_STATUS_ONLINE = "Online";
    public static final String DEVICE_STATUS_OFFLINE = "Offline";

    /**
     * Application trigger names; for APP_TRIGGER_PUSH, hasAppTriggerForContact also requires the
     * trigger's registration id to match this install's push registration id.
     */
    public static final String APP_TRIGGER_PUSH = "push_android";
    public static final String APP_TRIGGER_SMS = "sms";
    public static final String APP_TRIGGER_EMAIL = "email";

    public static final int DEVICE_NOTIFICATION_THRESHOLD = 60*60;
    public static final String[] DEVICE_NOTIFICATION_TYPES = {
            "on_connection_lost",
            "on_connection_restore"
    };

    // Motion/Door triggers
    public static final String[] TRIGGER_PROPERTIES = {
            PROPERTY_ZB_OUTPUT,
            PROPERTY_ZB_INPUT,
            PROPERTY_ZB_INPUT_IAS
    };
    /**
     * Holds the same three names as TRIGGER_PROPERTIES, which is the list the contact and trigger
     * helpers in this class walk.
     */
    public static final String[] OWNER_TRIGGER_PROPERTIES = {
            PROPERTY_ZB_OUTPUT,
            PROPERTY_ZB_INPUT,
            PROPERTY_ZB_INPUT_IAS
    };

    private static final String LOG_TAG = AylaClientDevice.class.getSimpleName();

    /**
     * sId is the next identifier handed out by create, starting at 1; register and the
     * context-only constructor leave id 0. sIdMap is keyed by the raw DSN, not the lowercased
     * getKey value, so DSNs differing in case get separate wrappers. Both are reset by onLogout.
     */
    private static int sId = 1;
    private static HashMap<String, AylaClientDevice> sIdMap = new HashMap<>();
    private static final String EMPTY_STRING = "";

    /**
     * Progress of getSchedules: Connecting is set while a fetch is out and makes another call
     * report -1 at once instead of starting a second fetch.
     */
    public static enum ScheduleState {
        NotStarted,
        Connecting,
        Failure,
        Success
    };

    /**
     * mLoadBackground marks that handleUpdates has already attempted the datum load;
     * mLoadBackgroundFromDatum marks that the datum exists, so setBackgroundImage updates instead
     * of creating it.
     */
    private boolean mLoadBackground;
    private boolean mLoadBackgroundFromDatum;
    private BitmapDrawable mBackground;

    /**
     * Mirror the join properties; parseProperties overwrites them and flags a change when they
     * differ.
     */
    public boolean mJoinStatus;
    public int mJoinEnable;

    /**
     * The mHasXxx flags record that a value was seen for the property; the values are filled by
     * parseProperties and lazily by the hasXxx methods. mPowerUsage holds the raw reading divided
     * by 100.
     */
    public int mPowerUsage;
    public boolean mHasPowerUsage;
    public int mBatteryLevel;
    public boolean mHasBatteryLevel;
    public int mDimmableLightLevel;
    public boolean mHasDimmableLevel;
    /**
     * mInputActive is fed by both the input and the IAS input property, and by updateInputProperty
     * on success; mOutputActive is fed by the output property.
     */
    public boolean mInputActive;
    public boolean mOutputActive;
    /**
     * Cached trigger whose deviceNickname is "alarm"; getAlarmTrigger fills it and
     * removeAlarmTrigger clears it, so later reads skip the scan.
     */
    AylaPropertyTrigger mAlarmTrigger;
    public boolean mDeviceDebug = false;
    /**
     * Only stored and returned here; setGatewayReachability notifies nobody.
     */
    private AylaMainActivity.GatewayReachability mConnectivity = AylaMainActivity.GatewayReachability.Unknown;

    /**
     * mId only decides equality between wrappers that both have no device; mDeviceUpdate is the
     * detail copy from updateDeviceDetails, read only as a fallback for version strings.
     */
    private long mId;
    private Context mContext;
    private AylaDevice mDevice;
    private AylaDevice mDeviceUpdate;

    // LAN mode
    public String mOEMHostVersion;
    /**
     * When true, polling is stopped and addStatusListener does not start it.
     */
    private boolean mLanModeEnabled;

    /**
     * A HashSet, so adding the same listener twice keeps one entry; the set is iterated on the UI
     * thread by the notification runnables.
     */
    private Set<MonitorStatusListener> mStatusListeners = new HashSet<>();
    private Handler mPollHandler = null;
    /**
     * Whether the current Timer thread has prepared a Looper; startExec resets it because each new
     * Timer runs its tasks on a new thread.
     */
    private boolean mTimerTaskInitialized = false;

    private DeviceUpdateTimerTask mTimerTask;
    private Timer mTimer;

    /**
     * Counters for one getSchedules run: mScheduleCount is the number of schedules,
     * mSchedulePending the action fetches still out, and mScheduleSuccess and mScheduleError the
     * finished ones; success must equal count for the Success state.
     */
    private int mSchedulePending;
    private int mScheduleSuccess;
    private int mScheduleError;
    private int mScheduleCount;
    private ScheduleState mScheduleState = ScheduleState.NotStarted;

    /**
     * Returns the wrapper already registered for this DSN, refreshed with the new device data, or
     * builds one with the next id and registers it. Callers thus share one object per DSN, so
     * listeners, timers and cached state survive refetches.
     */
    public static AylaClientDevice create(Context context, AylaDevice device) {
        AylaClientDevice acd;
        String key = device.dsn;
        if (sIdMap.containsKey(key)) {
            acd = sIdMap.get(key);
            acd.updateDevice(device);
        } else {
            acd = new AylaClientDevice(context, sId++, device);
            sIdMap.put(key, acd);
        }
        return acd;
    }

    /**
     * Clears the static registries so the next account's devices get fresh wrappers numbered from
     * 1 and no schedules cached under old DSNs.
     */
    public static void onLogout() {
        sId = 1;
        sIdMap.clear();
        mScheduleMap.clear();
    }

    /**
     * Builds a throwaway wrapper around an empty device that carries only the registration type;
     * it has id 0 and no DSN, so getKey returns "" and the wrapper is not put in sIdMap.
     */
    public static AylaClientDevice register(Context context, String deviceType) {
        // create a blank device for registration.
        AylaDevice d = new AylaDevice();
        d.registrationType = deviceType;
        d.dsn = null;
        return new AylaClientDevice(context, 0, d);
    }

    /**
     * Leaves mDevice null and mId 0, so name, summary and status getters fall back to "none" or
     * Offline.
     */
    public AylaClientDevice(Context context) {
        mContext = context;
    }

    AylaClientDevice(Context context, long id, AylaDevice device) {
        mContext = context;
        mId = id;
        mDevice = device;
    }

    public void setGatewayReachability(AylaMainActivity.GatewayReachability status) {
        if (status != mConnectivity) {
            mConnectivity = status;
        }
    }

    public AylaMainActivity.GatewayReachability getGatewayReachability() {
        return mConnectivity;
    }

    public void setDeviceDebug(boolean value) {
        mDeviceDebug = value;
    }

    /**
     * Two wrappers are similar when their lowercased DSNs match. When this one has no device, they
     * are similar only if the other has none too and the ids are equal. If this one has a device
     * but the other has none, the other's key is "", so they match only when this DSN is empty.
     */
    public boolean isSimilar(Object o, boolean verbose) {
        boolean result = false;
        if (o != null) {
            if (o instanceof AylaClientDevice) {
                AylaClientDevice devThat = (AylaClientDevice) o;
                AylaDevice thisDevice = getDevice();
                AylaDevice thatDevice = devThat.getDevice();
                if (thisDevice == null) {
                    if (thatDevice == null) {
                        result = mId == devThat.mId;
                    } else if (verbose) {
                        Analytics.logVerbose(LOG_TAG, "diff: 1-no device, 2-device");
                    }
                } else {
                    result = TextUtils.equals(getKey(), devThat.getKey());
                }
            }
        }
        return result;
    }

    /**
     * Walks seven device fields in a fixed order and logs only the first difference when verbose;
     * the result is true only when all seven match. Two wrappers without devices compare by id
     * instead.
     */
    public boolean compare(Object o, boolean verbose) {
        boolean result = false;
        if (o != null) {
            if (o instanceof AylaClientDevice) {
                AylaClientDevice devThat = (AylaClientDevice) o;
                AylaDevice userX = getDevice();
                AylaDevice userY = devThat.getDevice();
                if (userX == null) {
                    if (userY == null) {
                        result = mId == devThat.mId;
                    } else if (verbose) {
                        Analytics.logVerbose(LOG_TAG, "diff: 1-no device, 2-device");
                    }
                } else {
                    if (!TextUtils.equals(userX.deviceName, userY.deviceName)) {
                        String str = "diff: deviceName [" + userX.deviceName + "] != [" + userY.deviceName + "]";
                        if (verbose) {
                            Analytics.logVerbose(LOG_TAG, str);
                        }
                    } else if (!TextUtils.equals(userX.mac, userY.mac)) {
                        if (verbose) {
                            Analytics.logVerbose(LOG_TAG, "diff: mac [" + userX.mac + "] != [" + userY.mac + "]");
                        }
                    } else if (!TextUtils.equals(userX.dsn, userY.dsn)) {
                        if (verbose) {
                            Analytics.logVerbose(LOG_TAG, "diff: dsn [" + userX.dsn + "] != [" + userY.dsn + "]");
                        }
                    } else if (!TextUtils.equals(userX.connectionStatus, userY.connectionStatus)) {
                        if (verbose) {
                            Analytics.logVerbose(LOG_TAG, "diff: connectionStatus [" + userX.connectionStatus + "] != [" + userY.connectionStatus + "]");
                        }
                    } else if (!TextUtils.equals(userX.connectedAt, userY.connectedAt)) {
                        if (verbose) {
                            Analytics.logVerbose(LOG_TAG, "diff: connectedAt [" + userX.connectedAt + "] != [" + userY.connectedAt + "]");
                        }
                    } else if (!TextUtils.equals(userX.productName, userY.productName)) {
                        if (verbose) {
                            Analytics.logVerbose(LOG_TAG, "diff: productName [" + userX.productName + "] != [" + userY.productName + "]");
                        }
                    } else if (!TextUtils.equals(userX.model, userY.model)) {
                        if (verbose) {
                            Analytics.logVerbose(LOG_TAG, "diff: model [" + userX.model + "] != [" + userY.model + "]");
                        }
                    } else {
                        if (verbose) {
                            Analytics.logVerbose(LOG_TAG, "diff: no diff [" + userX.deviceName + "]");
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Equality follows compare, so wrappers with different ids but the same seven device fields
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        return compare(o, false);
    }

    /**
     * Sums the hash codes of the same seven fields compare checks, with null counting as 0, so
     * objects equal under compare get equal hashes.
     */
    @Override
    public int hashCode() {
        AylaDevice du = getDevice();
        int sum = 0;
        if (du != null) {
            sum += du.deviceName == null ? 0 : du.deviceName.hashCode();
            sum += du.mac == null ? 0 : du.mac.hashCode();
            sum += du.dsn == null ? 0 : du.dsn.hashCode();
            sum += du.connectionStatus == null ? 0 : du.connectionStatus.hashCode();
            sum += du.connectedAt == null ? 0 : du.connectedAt.hashCode();
            sum += du.productName == null ? 0 : du.productName.hashCode();
            sum += du.model == null ? 0 : du.model.hashCode();
        }
        return sum;
    }

    public Context getContext() {
        return mContext;
    }

    public long getIdentifier() {
        return mId;
    }

    public boolean hasDevice() {
        return mDevice != null;
    }

    public AylaDevice getDevice() {
        return mDevice;
    }

    /**
     * Membership is decided by AylaAPIGroup, not by any state kept here.
     */
    public boolean isInDashboard() {
        return AylaAPIGroup.isDeviceInDashboard(this);
    }

    /**
     * Prefers productName and falls back to model when productName is empty.
     */
    public String getName() {
        String result;
        if (mDevice == null) {
            result = mContext.getString(R.string.none);
        } else {
            result = mDevice.productName;
            if (TextUtils.isEmpty(result)) {
                result = mDevice.model;
            }
        }
        return result;
    }

    /**
     * Formats connectedAt with Utils.shortFormat; with no device or no timestamp it returns the
     * "none" resource string.
     */
    public String getLastChanged() {
        String result;
        if (mDevice == null || TextUtils.isEmpty(mDevice.connectedAt)) {
            result = mContext.getString(R.string.none);
        } else {
            result = Utils.shortFormat(mDevice.connectedAt);
        }
        return result;
    }

    public String getSummary() {
        String result;
        if (mDevice == null) {
            result = mContext.getString(R.string.none);
        } else {
            result = mDevice.dsn;
        }
        return result;
    }

    public String getRegistrationType() {
        String result = null;
        if (mDevice != null) {
            result = mDevice.registrationType;
        }
        return result;
    }

    /**
     * Lowercases with Locale.US so the key doesn't change with the phone's default locale; both a
     * missing device and an empty DSN give "".
     */
    public String getKey() {
        String result = EMPTY_STRING;
        if (mDevice != null) {
            if (TextUtils.isEmpty(mDevice.dsn)) {
                result = EMPTY_STRING;
            } else {
                result = mDevice.dsn.toLowerCase(Locale.US);
            }
        }
        return result;
    }

    public String getDSN() {
        String result = null;
        if (mDevice != null) {
            result = mDevice.dsn;
        }
        return result;
    }

    public String getIP() {
        String result = null;
        if (mDevice != null) {
            result = mDevice.lanIp;
        }
        return result;
    }

    public String getSSID() {
        String result = null;
        if (mDevice != null) {
            result = mDevice.ssid;
        }
        return result;
    }

    public boolean isDevice() {
        if (mDevice == null) {
            return false;
        }

        return mDevice.isDevice();
    }

    public boolean isGateway() {
        if (mDevice == null) {
            return false;
        }
        return mDevice.isGateway();
    }

    /**
     * isGateway runs first so the cast is only applied to gateway objects.
     */
    public boolean isZigbeeGateway() {
        if (!isGateway()) {
            return false;
        }
        AylaDeviceGateway gateway = (AylaDeviceGateway) mDevice;
        return gateway.isZigbeeGateway();
    }

    public boolean isNode() {
        if (mDevice == null) {
            return false;
        }

        return mDevice.isNode();
    }

    public boolean isWifi() {
        if (mDevice == null) {
            return false;
        }

        return mDevice.isWifi();
    }

    /**
     * Unchecked cast: callers must already know the device is a node, or a ClassCastException is
     * thrown.
     */
    public AylaDeviceNode getDeviceNode() {
        return (AylaDeviceNode)mDevice;
    }

    /**
     * Returns the first child node of this gateway whose DSN matches exactly, case included; null
     * for an empty DSN or a gateway without nodes.
     */
    public AylaDeviceNode getDeviceByDSN(String dsn) {
        if (TextUtils.isEmpty(dsn)) {
            return null;
        }

        // cast the device to AylaDeviceGateway
        AylaDeviceGateway gateway = (AylaDeviceGateway)mDevice;
        if ((gateway == null) || (gateway.nodes == null) || (gateway.nodes.length == 0)) {
            return null;
        }

        // find first device with proper dsn and return it
        for (AylaDeviceNode node : gateway.nodes) {
            if (node.dsn.equals(dsn)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Groupings by model: triggerable covers light switches, smart plugs and motion sensors,
     * alarmable covers door and motion sensors, and output covers plugs and lights.
     */
    public boolean isNodeTriggerable() {
        return (isLightSwitch() || isSmartPlug() || isMotionSensor());
    }

    public boolean isNodeAlarmable() {
        return (isDoorSensor() || isMotionSensor());
    }

    public boolean isNodeOutput() {
        return (isSmartPlug() || isLightSwitch());
    }

    /**
     * Once a power property has been seen, the flag stays true and later calls return at once
     * without re-reading. On the first hit the reading is parsed and cached as in parseProperties.
     */
    public boolean hasPowerUsage() {
        if (!isNode()) {
            return false;
        }
        if (mHasPowerUsage) {
            return true;
        }

        AylaProperty prop = getProperty(PROPERTY_ZB_POWER_USAGE);

        // Set from the property's presence, before and regardless of whether its value parses.
        mHasPowerUsage = (prop != null);

        if (prop != null) {
            String valueString = prop.datapoint.value();
            Analytics.logDebug(LOG_TAG, "lan: [" + getDSN() + "] PROPERTY_ZB_POWER_USAGE " +
                    valueString + " (" + mPowerUsage + ")");

            // -1 stays when parsing fails, so an unreadable reading shows as -1 while
            // mHasPowerUsage is true.
            int value = -1;
            try {
                // Values are returned in the format "0x000004E8" or "1256"
                if (valueString.startsWith("0x")) {
                    // Hex readings keep the "0x" prefix and are parsed base 16; either way the
                    // result is divided by 100 with integer truncation, e.g. "1256" gives 12 and
                    // "0x00000064" gives 100/100 = 1.
                    value = Integer.parseInt(valueString.substring(2), 16) / 100;
                } else {
                    value = Integer.parseInt(valueString) / 100;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            if (value != mPowerUsage) {
                Analytics.logDebug(LOG_TAG, "lan: POWER_USAGE=[" + valueString + "] int=" + value);
                mPowerUsage = value;
            }
        }

        return mHasPowerUsage;
    }

    public int getPowerUsage() {
        return mPowerUsage;
    }

    /**
     * Unlike hasPowerUsage, the flag turns true only when the value is a parsable number. An empty
     * or unparsable value leaves it false and resets mBatteryLevel to 0, so the next call looks
     * again.
     */
    public boolean hasBatteryLevel() {
        if (!isNode()) {
            return false;
        }
        if (mHasBatteryLevel) {
            return true;
        }

        AylaProperty prop = getProperty(PROPERTY_ZB_BATTERY_LEVEL);
        if (prop != null) {
            String valueS = prop.datapoint.value();
            Analytics.logDebug(LOG_TAG, "lan: [" + getDSN() + "] PROPERTY_ZB_BATTERY_LEVEL [" +
                    valueS + "] (" + mBatteryLevel + ")");

            int value = 0;
            try {
                if (!TextUtils.isEmpty(valueS)) {
                    value = Integer.parseInt(valueS);
                    mHasBatteryLevel = true;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            if (value != mBatteryLevel) {
                Analytics.logDebug(LOG_TAG, "lan: BATTERY_LEVEL=[" + valueS + "] int=" + value);
                mBatteryLevel = value;
            }
        }

        return mHasBatteryLevel;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getBatteryLevelAsString() {
        return mBatteryLevel + "%";
    }

    /**
     * Reads the LEVEL property, while parseProperties fills the same fields from
     * PROPERTY_ZB_DIMMABLE_LIGHT. Whichever sets mHasDimmableLevel first makes later calls return
     * without reading.
     */
    public boolean hasDimmableLevel() {
        if (!isNode()) {
            return false;
        }
        if (mHasDimmableLevel) {
            return true;
        }

        AylaProperty prop = getProperty(PROPERTY_ZB_DIMMABLE_LIGHT_LEVEL);
        if (prop != null) {
            String valueS = prop.datapoint.value();
            Analytics.logDebug(LOG_TAG, "lan: [" + getDSN() + "] PROPERTY_ZB_DIMMABLE_LIGHT_LEVEL [" +
                    valueS + "] (" + mDimmableLightLevel + ")");

            int value = 0;
            try {
                if (!TextUtils.isEmpty(valueS)) {
                    value = Integer.parseInt(valueS);
                    mHasDimmableLevel = true;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            if (value != mDimmableLightLevel) {
                Analytics.logDebug(LOG_TAG, "lan: LIGHT_LEVEL=[" + valueS + "] int=" + value);
                mDimmableLightLevel = value;
            }
        }

        return mHasDimmableLevel;
    }

    public int getDimmableLevel() {
        return mDimmableLightLevel;
    }

    /**
     * Maps a 0–255 style level to a percentage by dividing by 2.55 and rounding, with 0 raised to
     * 1: 255 gives "100%", 128 gives 50.196, so "50%"; 1 and 0 both give "1%".
     */
    public static String getDimmableLevelAsString(int level) {
        int value = (int)Math.round(level / 2.55);
        if (value == 0)
            value = 1;
        return value + "%";
    }

    public String getDimmableLevelAsString() {
        return getDimmableLevelAsString(mDimmableLightLevel);
    }

    /**
     * Returns the literal string "null" when this is not a node, while getNodeModel returns a real
     * null in the same case.
     */
    public String getDeviceModel() {
        String model = "null";

        if (isNode()) {
            AylaDeviceNode device = (AylaDeviceNode)mDevice;
            if (device != null) {
                model = device.model;
            }
        }

        return model;
    }

    /**
     * Each model check requires isNode first, so gateways and Wi-Fi devices never match a node
     * type even if their model string matched.
     */
    public boolean isMotionSensor() {
        boolean result = false;
        if (isNode()) {
            AylaDeviceNode device = (AylaDeviceNode)mDevice;
            if (device != null) {
                if (MODEL_MOTION_SENSOR.equals(device.model)) {
                    result = true;
                } else if (MODEL_MOTION_SENSOR_2.equals(device.model)) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isSmartPlug() {
        boolean result = false;
        if (isNode()) {
            AylaDeviceNode device = (AylaDeviceNode) mDevice;
            if (device != null) {
                if (MODEL_SMART_PLUG.equals(device.model)) {
                    result = true;
                } else if (MODEL_SMART_PLUG_2.equals(device.model)) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isLightSwitch() {
        boolean result = false;
        if (isNode()) {
            AylaDeviceNode device = (AylaDeviceNode) mDevice;
            if (device != null) {
                if (MODEL_SMART_BULB.equals(device.model)) {
                    result = true;
                } else if (MODEL_DIMMABLE_LIGHT.equals(device.model)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * A dimmable light also counts as a light switch in isLightSwitch, so code that must tell them
     * apart tests this one first.
     */
    public boolean isDimmableLightSwitch() {
        boolean result = false;
        if (isNode()) {
            AylaDeviceNode device = (AylaDeviceNode) mDevice;
            if (device != null) {
                if (MODEL_DIMMABLE_LIGHT.equals(device.model)) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isDoorSensor() {
        boolean result = false;
        if (isNode()) {
            AylaDeviceNode device = (AylaDeviceNode) mDevice;
            if (device != null) {
                if (MODEL_DOOR_SENSOR.equals(device.model)) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isRemoteSwitch() {
        boolean result = false;
        if (isNode()) {
            AylaDeviceNode device = (AylaDeviceNode) mDevice;
            if (device != null) {
                if (MODEL_REMOTE_SWITCH.equals(device.model)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Constant false; getPropertiesExecute still consults it before fetching.
     */
    public boolean isSpecialIcon() {
        return false;
    }

    public boolean isAlarms() {
        return false;
    }

    /**
     * Matches oemModel, so it applies to any device type, not only nodes;
     * getObservablePropertyName checks it last.
     */
    public boolean isDevkit() {
        boolean result = false;
        AylaDevice device = mDevice;
        if (device != null) {
            if (!TextUtils.isEmpty(device.oemModel)) {
                if (DEVICE_OEM_DEVKIT.equals(device.oemModel)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public String getNodeModel() {
        String model = null;
        if (isNode()) {
            AylaDeviceNode device = (AylaDeviceNode)mDevice;
            if (device != null) {
                model = device.model;
            }
        }
        return model;
    }

    /**
     * Prefers the main device's version and falls back to the detail copy from
     * updateDeviceDetails; "" when neither has one.
     */
    public String getSoftwareVersion() {
        if ((mDevice != null) && (!TextUtils.isEmpty(mDevice.swVersion))) {
            return mDevice.swVersion;
        } else if ((mDeviceUpdate != null) && (!TextUtils.isEmpty(mDeviceUpdate.swVersion))) {
            return mDeviceUpdate.swVersion;
        }
        return EMPTY_STRING;
    }

    /**
     * Reads a property literally named "version", first on the main device and then on the detail
     * copy; it does not use mOEMHostVersion from parseProperties.
     */
    public String getHostMcuSoftwareVersion() {
        if (mDevice != null) {
            AylaProperty property = mDevice.findProperty("version");
            if (property != null) {
                if (!TextUtils.isEmpty(property.value)) {
                    return property.value;
                }
            }
        }
        if (mDeviceUpdate != null) {
            AylaProperty property = mDeviceUpdate.findProperty("version");
            if (property != null) {
                if (!TextUtils.isEmpty(property.value)) {
                    return property.value;
                }
            }
        }
        return EMPTY_STRING;
    }

    /**
     * A null device counts as Offline and an empty status as Online, so the isStatusXxx checks
     * never see null.
     */
    public String getConnectionStatus() {
        return mDevice == null ?
                DEVICE_STATUS_OFFLINE : (TextUtils.isEmpty(mDevice.connectionStatus) ? DEVICE_STATUS_ONLINE : mDevice.connectionStatus);
    }

    /**
     * Picks the property whose value represents the device's on/off or open/closed state, checked
     * in this order of types. Sensors prefer the IAS name when the device has that property. For a
     * door sensor the fallback chain is IAS, then output, then input. The input is the motion
     * sensor name; if none exists the last name tried is still returned.
     */
    public String getObservablePropertyName() {
        String propertyName = null;
        if (isLightSwitch()) {
            propertyName = PROPERTY_ZB_LIGHT_SWITCH;
        } else if (isSmartPlug()) {
            propertyName = PROPERTY_ZB_SMART_PLUG;
        } else if (isDoorSensor()) {
            propertyName = PROPERTY_ZB_DOOR_SENSOR_IAS;

            AylaProperty property = getProperty(propertyName);
            if (property == null) {
                propertyName = PROPERTY_ZB_DOOR_SENSOR;
                property = getProperty(propertyName);
            }

            if (property == null) {
                propertyName = PROPERTY_ZB_MOTION_SENSOR;
                property = getProperty(propertyName);
            }
        } else if (isMotionSensor()) {
            // Motion sensors fall back from the IAS name to the plain input name when the IAS
            // property is absent.
            propertyName = PROPERTY_ZB_MOTION_SENSOR_IAS;

            AylaProperty property = getProperty(propertyName);
            if (property == null) {
                propertyName = PROPERTY_ZB_MOTION_SENSOR;
                property = getProperty(propertyName);
            }
        } else if (isRemoteSwitch()) {
            propertyName = PROPERTY_ZB_REMOTE_SWITCH;
        } else if (isDevkit()) {
            propertyName = PROPERTY_DEVKIT_DOOR_SENSOR;
        } else {
            // Unknown types get null, so getObservableProperty and findObservableProperty return
            // null.
            Analytics.logError(LOG_TAG, "unknown device type " + mDevice.model);
        }
        return propertyName;
    }

    public AylaProperty getObservableProperty() {
        String propertyName = getObservablePropertyName();
        return TextUtils.isEmpty(propertyName) ? null : getProperty(propertyName);
    }

    /**
     * Same result as getObservableProperty when a device exists, since getProperty delegates to
     * findProperty; this one requires a non-null device.
     */
    public AylaProperty findObservableProperty() {
        String propertyName = getObservablePropertyName();
        return TextUtils.isEmpty(propertyName) ? null : mDevice.findProperty(propertyName);
    }

    /**
     * Returns the cached alarm trigger, filling it on first use from the property's trigger array.
     * If several triggers are nicknamed "alarm", the last one wins. With no match there, the
     * single propertyTrigger field is used if it is nicknamed "alarm". Once cached it is not
     * rescanned until removeAlarmTrigger clears it.
     */
    public AylaPropertyTrigger getAlarmTrigger() {
        if (mAlarmTrigger == null) {
            AylaProperty property = getObservableProperty();
            if (property != null) {
                if (property.propertyTriggers != null && property.propertyTriggers.length > 0) {
                    for (AylaPropertyTrigger propertyTrigger: property.propertyTriggers) {
                        if (TextUtils.equals(propertyTrigger.deviceNickname, "alarm")) {
                            mAlarmTrigger = propertyTrigger;
                        }
                    }
                }
                if ((mAlarmTrigger == null) && (property.propertyTrigger != null)) {
                    if (TextUtils.equals(property.propertyTrigger.deviceNickname, "alarm")) {
                        mAlarmTrigger = property.propertyTrigger;
                    }
                }
            }
        }
        return mAlarmTrigger;
    }

    /**
     * With a property, rebuilds its trigger array without any "alarm" entries and clears the
     * cache; with null, only the cache is cleared. The assignment inside the loop is overwritten
     * by the final null.
     */
    public void removeAlarmTrigger(AylaProperty property) {
        if (property == null) {
            if (mAlarmTrigger != null) {
                mAlarmTrigger = null;
            }
        } else {
            ArrayList<AylaPropertyTrigger> list = new ArrayList<>();
            if (property.propertyTriggers != null) {
                for (AylaPropertyTrigger propertyTrigger : property.propertyTriggers) {
                    if (TextUtils.equals(propertyTrigger.deviceNickname, "alarm")) {
                        mAlarmTrigger = propertyTrigger;
                    } else {
                        list.add(propertyTrigger);
                    }
                }
            }
            // The property's array is replaced rather than edited, so holders of the old array
            // still see the old triggers.
            property.propertyTriggers = list.toArray(new AylaPropertyTrigger[list.size()]);
            mAlarmTrigger = null;
        }
    }

    /**
     * Asynchronous fetch that refreshes the property's triggers and the cached alarm trigger (unless
     * the cache changed while the fetch was out: its reply is then older than the cache, and the
     * listener hears the cache).
     * Returns false at once when there is no observable property. The listener receives null on a
     * failed fetch.
     */
    public boolean getAlarmTrigger(final AylaClientThreadListener listener) {
        AylaProperty property = getObservableProperty();
        if (property == null) {
            String errorMessage = "";
            if (mDevice == null) {
                errorMessage = "no device";
            } else if (mDevice.properties == null || mDevice.properties.length == 0) {
                errorMessage = "no properties";
            }
            Analytics.logVerbose(LOG_TAG, "alarm: no observable property for [" + getName() + "] " + errorMessage);
            return false;
        }

        Analytics.logVerbose(LOG_TAG, "alarm: get triggers for " + getName());
        // Snapshot of the cache when the request starts; the callback compares against it by
        // reference to notice a change made while waiting.
        final AylaPropertyTrigger cachedTrigger = mAlarmTrigger;
        property.getTriggers(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AylaPropertyTrigger alarmTrigger = null;
                String jsonResults = (String) msg.obj;
                if (msg.what == 0) {
                    // A successful reply replaces the property's whole trigger array; the last
                    // "alarm" entry becomes the new cache candidate.
                    property.propertyTriggers = AylaSystemUtils.gson.fromJson(jsonResults, AylaPropertyTrigger[].class);
                    for (AylaPropertyTrigger propertyTrigger: property.propertyTriggers) {
                        if (TextUtils.equals(propertyTrigger.deviceNickname, "alarm")) {
                            alarmTrigger = propertyTrigger;
                        }
                    }
                }
                String message = (alarmTrigger == null) ? "no" : "has";
                Analytics.logVerbose(LOG_TAG, "alarm: [" + AylaClientDevice.this.getName() + "] " + message + " alarm trigger");
                // Only overwrite the cache if nobody changed it meanwhile; a failed fetch leaves
                // alarmTrigger null, so an unchanged cache is cleared and the listener receives
                // null.
                if (mAlarmTrigger == cachedTrigger) {
                    mAlarmTrigger = alarmTrigger;
                }
                listener.onGetAlarmTrigger(AylaClientDevice.this, mAlarmTrigger);
            }
        }, null);
        return true;
    }

    /**
     * Flips the active flag on the cached trigger object first, then pushes it with a blocking
     * execute. The local flag keeps the new value whatever the result code. Nothing happens when
     * the device has no observable property or no cached alarm trigger.
     */
    public void enableAlarmTrigger(boolean enable) {
        AylaProperty property = getObservableProperty();
        if (property != null) {
            if (mAlarmTrigger != null) {
                mAlarmTrigger.active = enable;
                Message msg = property.updateTrigger(mAlarmTrigger).execute();
                Analytics.logVerbose(LOG_TAG, "alarm: update trigger for [" + getName() + "] : what=" + msg.what);
                if (msg.what == 0) {
                }
            } else {
                Analytics.logVerbose(LOG_TAG, "alarm: no alarm trigger for [" + getName() + "]");
            }
        }
    }

    /**
     * Collects the contacts behind the triggers on the three trigger properties, leaving out the
     * account owner. It reads each trigger's propertyNickname as a contact ID. A HashSet is used
     * so a contact met on several properties is listed once, as far as AylaContact's equals and
     * hashCode allow.
     */
    public ArrayList<AylaContact> getContacts() {
        // Get all contacts other than the owner associated with a device
        Set<AylaContact> contacts = new HashSet<>();
        for (String propName : TRIGGER_PROPERTIES) {
            AylaProperty prop = getProperty(propName);
            if (prop != null) {
                String ownerID = AylaClientThread.getInstance().getUserSettings().getOwnerID();
                if (prop.propertyTriggers != null) {
                    for (AylaPropertyTrigger trigger : prop.propertyTriggers) {
                        AylaContact foundContact = AylaAPIContact.getContactByID(trigger.propertyNickname);
                        if ((foundContact != null) && (!foundContact.getContactID().equals(ownerID))) {
                            contacts.add(foundContact);
                        }
                    }
                }
            }
        }
        return new ArrayList<>(contacts);
    }

    /**
     * Returns the application triggers of the first trigger on this property whose
     * propertyNickname equals the contact's ID, or null if the property or a match is missing.
     */
    public AylaApplicationTrigger[] getApplicationTriggersForContact(String propertyName,
                                                             AylaContact contact) {
        AylaProperty prop = getProperty(propertyName);
        if ((prop != null) && (prop.propertyTriggers != null)) {
            for (AylaPropertyTrigger propertyTrigger : prop.propertyTriggers) {
                if (propertyTrigger.propertyNickname.equals(contact.getContactID())) {
                    return propertyTrigger.applicationTriggers;
                }
            }
        }
        return null;
    }

    /**
     * Gathers every trigger for the contact across the three trigger properties; the result may
     * hold several triggers and is empty, not null, when none match.
     */
    public AylaPropertyTrigger[] getPropertyTriggersForContact(AylaContact contact) {
        ArrayList<AylaPropertyTrigger> foundTriggers = new ArrayList<>();
        for (String propName : AylaClientDevice.TRIGGER_PROPERTIES) {
            AylaProperty prop = getProperty(propName);
            if ((prop != null) && (prop.propertyTriggers != null)) {
                for (AylaPropertyTrigger propTrigger : prop.propertyTriggers) {
                    if (propTrigger.propertyNickname.equals(contact.getContactID())) {
                        foundTriggers.add(propTrigger);
                    }
                }
            }
        }

        return foundTriggers.toArray(new AylaPropertyTrigger[foundTriggers.size()]);
    }

    /**
     * These compare against the normalized status from getConnectionStatus, so a blank status
     * counts as online.
     */
    public boolean isStatusOnline() {
        return getConnectionStatus().equals(DEVICE_STATUS_ONLINE);
    }

    public boolean isStatusOffline() {
        return getConnectionStatus().equals(DEVICE_STATUS_OFFLINE);
    }

    public boolean isStatusPending() {
        return getConnectionStatus().equals(DEVICE_STATUS_PENDING);
    }

    /**
     * Each of these returns null without a device, and the handler is then never called.
     */
    public AylaRestService registerNewDevice(Handler handle) {
        return (mDevice == null) ? null : AylaRegistration.registerNewDevice(handle, mDevice);
    }

    public AylaRestService unregisterDevice(Handler handle) {
        return (mDevice == null) ? null : AylaRegistration.unregisterDevice(handle, mDevice);
    }

    public AylaRestService getDeviceDetail(Handler handle) {
        return (mDevice == null) ? null : mDevice.getDeviceDetail(handle);
    }

    /**
     * Stores the detail copy separately; only the version getters read it, and mDevice is left
     * unchanged.
     */
    public void updateDeviceDetails(AylaDevice device) {
        mDeviceUpdate = device;
    }

    /**
     * Replaces the wrapped device and, if it carries properties, runs them through
     * parseProperties. That merges each one into the new device's array and may notify listeners
     * on the UI thread.
     */
    public void updateDevice(AylaDevice device) {
        mDevice = device;
        if (device.properties != null) {
            parseProperties(device.properties);
        }
    }

    private static int id = 1;

    /**
     * Static schedule cache keyed by DSN, shared by all wrappers and cleared in onLogout;
     * updateScheduleMap also stores the same array on the device.
     */
    private static HashMap<String, AylaSchedule[]> mScheduleMap = new HashMap<>();

    static String[] sStandardPropertyNames = STANDARD_PROPERTY_NAMES.split(" ");

    /**
     * Replaces the cached array for this DSN and points mDevice.schedules at the same array
     * object, so later in-place edits show through both references.
     */
    private void updateScheduleMap(AylaSchedule[] schedules) {
        if (schedules == null) {
            Log.e(LOG_TAG, "schd: updateScheduleMap to null!");
        }
        String key = getDSN();
        if (mScheduleMap.containsKey(key)) {
            mScheduleMap.remove(key);
        }
        mScheduleMap.put(key, schedules);
        mDevice.schedules = schedules;
    }

    /**
     * Reads only the cache; returns null until getSchedules has stored something for this DSN.
     */
    private AylaSchedule[] getSchedules() {
        String key = getDSN();
        AylaSchedule[] value = null;
        if (mScheduleMap.containsKey(key)) {
            value = mScheduleMap.get(key);
        }
        return value;
    }

    public ScheduleState getScheduleState() {
        return mScheduleState;
    }

    /**
     * Fetches all schedules, caches them, then fetches each schedule's actions in parallel.
     * Completion is reported once through notifyGetSchedulesCompleted, either when the list
     * request fails or when the last action fetch returns. The state becomes Success only if every
     * action fetch succeeded. Example: 3 schedules with one failing action fetch end with pending
     * 0 and success 2, so the state is Failure.
     */
    public void getSchedules(final AylaClientThreadListener listener, final Object tag) {
        // A fetch already in flight is not restarted; the caller is told at once with code -1.
        if (mScheduleState == ScheduleState.Connecting) {
            AylaClientThread.getInstance().notifyGetSchedulesCompleted(this, -1, listener, tag);
        } else {
            mScheduleState = ScheduleState.Connecting;
            mScheduleError = 0;
            mScheduleSuccess = 0;

            mDevice.getAllSchedules(new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    if (msg.what == 0) {
                        Analytics.logVerbose(LOG_TAG, "schd: getSchedules [" + getDSN() + "] success [" + msg.obj + "]");
                        AylaSchedule[] schedules = AylaSystemUtils.gson.fromJson((String) msg.obj, AylaSchedule[].class);
                        // Every schedule gets one action request, so pending starts at the
                        // schedule count and each callback decrements it.
                        mScheduleCount = mSchedulePending = schedules.length;

                        // The schedules are cached before their actions arrive; each callback then
                        // fills scheduleActions on those same cached objects.
                        updateScheduleMap(schedules);

                        for (final AylaSchedule schedule : schedules) {
                            Analytics.logVerbose(LOG_TAG, "schd: getSchedules [" + getDSN() + "] : schedule [" + schedule.name + "] getAllActions");

                            Map<String, String> callParams = new HashMap<>();
                            schedule.getAllActions(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    mSchedulePending--;
                                    if (msg.what == 0) {
                                        Analytics.logVerbose(LOG_TAG, "schd: getAllActions success [" + msg.obj + "]");
                                        mScheduleSuccess++;
                                        // JSON result with scheduleActions
                                        schedule.scheduleActions = AylaSystemUtils.gson.fromJson((String) msg.obj, AylaScheduleAction[].class);
                                    } else {
                                        Analytics.logError(LOG_TAG, "schd: getAllActions error");
                                        mScheduleError++;
                                    }

                                    // Only the callback that brings pending to zero reports
                                    // completion, passing its own arg1 as the result code.
                                    if (mSchedulePending <= 0) {
                                        mScheduleState = (mScheduleCount == mScheduleSuccess) ?
                                                ScheduleState.Success : ScheduleState.Failure;
                                        AylaClientThread.getInstance().notifyGetSchedulesCompleted(AylaClientDevice.this, msg.arg1, listener, tag);
                                    }
                                }
                            },callParams);
                        }

                        // With no schedules no action callback ever fires, so completion is
                        // reported here; 0 equals 0 successes, giving Success.
                        if (mScheduleCount == 0) {
                            mScheduleState = (mScheduleCount == mScheduleSuccess) ?
                                    ScheduleState.Success : ScheduleState.Failure;
                            AylaClientThread.getInstance().notifyGetSchedulesCompleted(AylaClientDevice.this, msg.arg1, listener, tag);
                        }
                    } else {
                        Analytics.logError(LOG_TAG, "schd: getSchedules [" + getDSN() + "] failed [" + msg.obj + "] arg1=" + msg.arg1);
                        mScheduleState = ScheduleState.Failure;
                        AylaClientThread.getInstance().notifyGetSchedulesCompleted(AylaClientDevice.this, msg.arg1, listener, tag);
                    }
                }
            }, null);
        }
    }

    /**
     * Returns the first cached schedule whose name contains the given text as a substring, e.g.
     * "wake" matches "wake_up"; unnamed schedules are skipped and nothing is fetched.
     */
    public AylaSchedule findSchedule(String scheduleName) {
        if (TextUtils.isEmpty(scheduleName)) {
            return null;
        }

        AylaSchedule[] schedules = getSchedules();
        if (schedules != null) {
            for (AylaSchedule schedule : schedules) {
                if (TextUtils.isEmpty(schedule.name))
                    continue;
                if (schedule.name.contains(scheduleName)) {
                    Analytics.logVerbose(LOG_TAG, "schd: findSchedule [" + scheduleName + "] = [" + schedule.name + "]");
                    return schedule;
                }
            }
        } else {
            Analytics.logVerbose(LOG_TAG, "schd: findSchedule [" + getDSN() + "] no schedules!");
        }
        return null;
    }

    /**
     * Sends the schedule with its actions (null for none) and, on success, swaps the reply into
     * the cached array in place for every entry with the same exact name.
     */
    public void updateSchedule(final AylaSchedule schedule, AylaScheduleAction[] actions,
                               final AylaClientThreadListener listener, final Object tag) {
        Analytics.logVerbose(LOG_TAG, "schd: updateSchedule [" + getDSN() + "] actions=" + Arrays.toString(actions));
        mDevice.updateSchedule(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Analytics.logVerbose(LOG_TAG, "schd: updateSchedule success [" + msg.obj + "]");

                    AylaSchedule scheduleUpdate = AylaSystemUtils.gson.fromJson((String) msg.obj, AylaSchedule.class);

                    AylaSchedule[] schedules = getSchedules();
                    if (schedules == null) {
                        Analytics.logError(LOG_TAG, "schd: updateSchedule [" + getDSN() + "] calling getSchedules.");
                        // Without a cache the full reload runs instead, and the caller is told
                        // through the get-schedules notification, not the update one.
                        getSchedules(listener, tag);
                    } else {
                        // update schedules
                        for (int i = 0; i < schedules.length; ++i) {
                            // Entries are matched by exact name; if no cached name matches, the
                            // cache stays as it was but the update is still reported complete.
                            if (schedules[i].name.compareTo(scheduleUpdate.name) == 0) {
                                schedules[i] = scheduleUpdate;
                                Analytics.logVerbose(LOG_TAG, "schd: updated [" + scheduleUpdate.name + "]");
                            }
                        }

                        AylaClientThread.getInstance().notifyUpdateScheduleCompleted(AylaClientDevice.this, schedule, msg.arg1, listener, tag);
                    }
                } else {
                    Analytics.logError(LOG_TAG, "schd: updateSchedule failed " + msg.arg1 + " [" + msg.obj + "]");
                    AylaClientThread.getInstance().notifyUpdateScheduleCompleted(AylaClientDevice.this, schedule, msg.arg1, listener, tag);
                }
            }
        }, schedule, actions);
    }

    /**
     * Creation goes through the same update call as an existing schedule; nothing here
     * distinguishes the two.
     */
    public void createSchedule(final AylaSchedule schedule, AylaScheduleAction[] actions,
                               final AylaClientThreadListener listener, final Object tag) {
        updateSchedule(schedule, actions, listener, tag);
    }

    public void updateSchedule(AylaSchedule schedule, final AylaClientThreadListener listener, final Object tag) {
        updateSchedule(schedule, null, listener, tag);
    }

    /**
     * A message with what 1 stands for failure, because every caller here treats what 0 as
     * success.
     */
    public Message failedMessage() {
        Message msg = new Message();
        msg.what = 1;
        return msg;
    }

    public boolean hasProperties() {
        return !(mDevice == null || mDevice.properties == null || mDevice.properties.length == 0);
    }

    /**
     * Linear scan of the split standard list; null or unlisted names give false.
     */
    public static boolean isStandardPropertyName(String value) {
        boolean result = false;
        for (String propName : sStandardPropertyNames) {
            if (propName.equals(value)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Chooses the short LAN-mode name list for the device type; unknown types get an empty "names"
     * value rather than no parameter. Dimmable lights fall under isLightSwitch here, so they get
     * the light list.
     */
    public Map<String, String> getLanModePropertiesParams() {
        String names = EMPTY_STRING;

        if (isGateway()) {
            names = GATEWAY_LANMODE_PROPERTY_NAMES;
        } else if (isDoorSensor()) {
            names = DOOR_SENSOR_LANMODE_PROPERTY_NAMES;
        } else if (isMotionSensor()) {
            names = MOTION_SENSOR_LANMODE_PROPERTY_NAMES;
        } else if (isLightSwitch()) {
            names = LIGHT_LANMODE_PROPERTY_NAMES;
        } else if (isSmartPlug()) {
            names = SMART_PLUG_LANMODE_PROPERTY_NAMES;
        } else if (isRemoteSwitch()) {
            names = REMOTE_SWITCH_LANMODE_PROPERTY_NAMES;
        } else {
            Analytics.logVerbose(LOG_TAG, "lan: [" + getName() + "] " + getDeviceModel() + " unknown properties.");
        }

        Map<String, String> callParams = new HashMap<>();
        callParams.put("names", names);
        return callParams;
    }

    /**
     * Chooses the full cloud name list by type; the dimmable check comes before the plain light
     * check so dimmable lights get their longer list.
     */
    public Map<String, String> getPropertiesParams() {
        String names = EMPTY_STRING;

        if (isGateway()) {
            names = GATEWAY_PROPERTY_NAMES;
        } else if (isDoorSensor()) {
            names = DOOR_SENSOR_PROPERTY_NAMES;
        } else if (isMotionSensor()) {
            names = MOTION_SENSOR_PROPERTY_NAMES;
        } else if (isDimmableLightSwitch()) {
            names = DIMMABLE_LIGHT_PROPERTY_NAMES;
        } else if (isLightSwitch()) {
            names = LIGHT_PROPERTY_NAMES;
        } else if (isSmartPlug()) {
            names = SMART_PLUG_PROPERTY_NAMES;
        } else if (isRemoteSwitch()) {
            names = REMOTE_SWITCH_PROPERTY_NAMES;
        } else {
            Analytics.logVerbose(LOG_TAG, "lan: [" + getName() + "] " + getDeviceModel() + " unknown properties.");
        }

        Map<String, String> callParams = new HashMap<>();
        callParams.put("names", names);
        return callParams;
    }

    /**
     * Blocking fetch of the type's properties. It fails early, with what 1, when there is no
     * device or when the device key is missing or reading it throws. The returned message is not
     * parsed here; callers handle it.
     */
    public Message getPropertiesExecute() {
        Message msg;
        if ((mDevice == null) || isSpecialIcon()) {
            msg = failedMessage();
        } else {
            try {
                Number key = mDevice.getKey();
                if (key == null) {
                    Analytics.logError(LOG_TAG, "lan: getPropertiesExecute [" + getName() + "] has no key!");
                    return failedMessage();
                }
                Analytics.logDebug(LOG_TAG, "lan: getPropertiesExecute [" + getName() + "] has key [" + key + "]");
            } catch (Exception ex) {
                Analytics.logError(LOG_TAG, "lan: getPropertiesExecute [" + getName() + "] has no key!");
                ex.printStackTrace();
                return failedMessage();
            }
            // The request uses the cloud name list from getPropertiesParams, not the LAN-mode
            // list.
            msg = getDevice().getProperties(getPropertiesParams()).execute();
        }
        return msg;
    }

    public AylaProperty[] getProperties() {
        return mDevice == null ? null : mDevice.properties;
    }

    /**
     * Asynchronous fetch of the given space-separated names. On success the parsed properties are
     * merged through parseProperties. The listener is then notified with the result code, and
     * properties is null on failure.
     */
    public void getProperties(final String names, final AylaClientThreadListener listener) {
        Map<String, String> callParams = new HashMap<>();
        callParams.put("names", names);

        mDevice.getProperties(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AylaProperty[] properties = null;
                String jsonResults = (String) msg.obj;
                if (msg.what == 0) {
                    properties = AylaSystemUtils.gson.fromJson(jsonResults, AylaProperty[].class);
                    parseProperties(properties);
                }
                AylaClientThread.getInstance().notifyGetPropertiesCompleted(AylaClientDevice.this, names, msg.arg1, properties, listener);
            }
        }, callParams, false);
    }


    /**
     * Empty names give null; with a device the lookup goes through findProperty.
     */
    public AylaProperty getProperty(String propertyName) {
        if (TextUtils.isEmpty(propertyName)) {
            return null;
        }

        if (mDevice != null) {
            return mDevice.findProperty(propertyName);
        }

        // Reached only when there is no device, in which case getProperties returns null and so
        // does this.
        AylaProperty properties[] = getProperties();
        if (properties == null) {
            return null;
        }

        for (AylaProperty property : properties) {
            if (propertyName.equals(property.name())) {
                return property;
            }
        }
        return null;
    }

    /**
     * Turns a property into on/off. A non-empty value string is parsed as an integer and anything
     * non-zero is on. Without a value string the datapoint's numeric value is used. Missing
     * properties, datapoints or numbers, or text like "on" that doesn't parse, all give false
     * after logging. E.g. "1" is on, "0" is off.
     */
    private boolean getPropertyBoolean(AylaProperty prop, String propertyName) {
        boolean isOn = false;
        if (prop == null) {
            if (mDevice != null && mDevice.properties != null) {
                Analytics.logVerbose(LOG_TAG, "dev: [" + mDevice.dsn + "] no property '" + propertyName + "'");
                for (AylaProperty p : getProperties()) {
                    Analytics.logVerbose(LOG_TAG, "dev: [" + mDevice.dsn + "] property '" + p.name() + "'");
                }
            } else {
                Analytics.logVerbose(LOG_TAG, "dev: [" + (mDevice == null ? "null" : mDevice.dsn) + "] no properties at all '" + propertyName + "'");
            }
        } else {
            String value = prop.value;
            if (TextUtils.isEmpty(value)) {
                if (prop.datapoint == null) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "F", LOG_TAG, "prop.datapoint", "null", "getObservablePropertyBoolean");
                    Analytics.logVerbose(LOG_TAG, "dev: getObservablePropertyBoolean prop [" + prop.name + "] null datapoint on device [" + getDSN() + "]");
                } else if (prop.datapoint.nValue() == null) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "F", LOG_TAG, "prop.datapoint.nValue", "null", "getObservablePropertyBoolean");
                    Analytics.logVerbose(LOG_TAG, "dev: getObservablePropertyBoolean prop [" + prop.name + "] null nValue (" + prop.datapoint.value() + ") on device [" + getDSN() + "]");
                } else {
                    isOn = prop.datapoint.nValue().intValue() == 0 ? false : true;
                }
            } else {
                try {
                    isOn = Integer.parseInt(value) == 0 ? false : true;
                } catch (NumberFormatException ex) {
                    Analytics.logError(LOG_TAG, "dev: couldn't parse [" + value + "] as integer");
                }
            }
        }
        return isOn;
    }

    /**
     * Reads the named property's state; false when there is no device or no such property.
     */
    public boolean getPropertyBoolean(String propertyName) {
        boolean isOn = false;
        if (mDevice == null) {
            Analytics.logVerbose(LOG_TAG, "dev: no device for " + mId);
        } else {
            AylaProperty prop = getProperty(propertyName);
            isOn = getPropertyBoolean(prop, propertyName);
        }
        return isOn;
    }

    /**
     * Same as above but for the type's observable property, so light, plug, sensor and devkit
     * states are read the same way.
     */
    public boolean getObservablePropertyBoolean() {
        boolean isOn = false;
        if (mDevice == null) {
            Analytics.logVerbose(LOG_TAG, "dev: no device for " + mId);
        } else {
            AylaProperty prop = getObservableProperty();
            isOn = getPropertyBoolean(prop, getObservablePropertyName());
        }
        return isOn;
    }

    /**
     * Fetches the latest count datapoints for a property and stores them on the property before
     * telling the listener. Without a listener it only logs; with a missing device or property the
     * listener gets failure code 0 at once.
     */
    public void getDataPoints(final String propertyName, int count, final AylaClientThreadListener listener) {
        if (listener == null) {
            Analytics.logVerbose(LOG_TAG, "dev: no listener!");
        } else if (mDevice == null) {
            Analytics.logVerbose(LOG_TAG, "dev: no device for " + mId);
            listener.onGetDataPointsFailure(this, 0);
        } else {
            final AylaProperty prop = getProperty(propertyName);
            if (prop == null) {
                Analytics.logVerbose(LOG_TAG, "dev: [" + mDevice.dsn + "] no property '" + propertyName + "'");
                listener.onGetDataPointsFailure(this, 0);
            } else {
                Map<String, String> callParams = new HashMap<>();
                callParams.put("count", Integer.toString(count));

                prop.getDatapointsByActivity(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String jsonResults = (String) msg.obj;
                        if (msg.what == 0) {
                            prop.datapoints = AylaSystemUtils.gson.fromJson(jsonResults, AylaDatapoint[].class);
                            listener.onGetDataPointsSuccess(AylaClientDevice.this, prop, jsonResults);
                        } else {
                            listener.onGetDataPointsFailure(AylaClientDevice.this, msg.arg1);
                        }
                    }
                }, callParams );
            }
        }
    }

    /**
     * Runs on the Timer's own thread, which has no Looper; pollStatus builds a Handler, and a
     * Handler built without a Looper throws. Looper.prepare may be called only once per thread,
     * hence the flag.
     */
    class DeviceUpdateTimerTask extends TimerTask {
        public void run() {
            if (!mTimerTaskInitialized) {
                Looper.prepare();
                mTimerTaskInitialized = true;
            }

            pollStatus();
        }
    }

    /**
     * Stops the timer instead of polling when the main activity is paused, and also when a poll
     * throws, so a failing poll does not repeat every period.
     */
    void pollStatus() {
        if (AylaMainActivity.getInstance().isPaused()) {
            Analytics.logVerbose(LOG_TAG, "bkg: pollStatus [" + getDSN() + ":" + getName() + "] ***");
            stopExec();
        } else {
            try {
                if (mDeviceDebug) {
                    Analytics.logVerbose(LOG_TAG, "bkg: fetchMonitorStatus [" + getName() + "] >>>");
                }
                // The handler only logs the round trip; the status itself arrives through
                // fetchMonitorStatus.
                AylaClientThread.getInstance().fetchMonitorStatus(this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (mDeviceDebug) {
                            Analytics.logVerbose(LOG_TAG, "bkg: fetchMonitorStatus [" + getName() + "] <<<");
                        }
                    }
                });
            } catch (Exception ex) {
                Analytics.logError(LOG_TAG, "bkg: pollStatus failed " + ex.getLocalizedMessage());
                ex.printStackTrace();
                stopExec();
            }
        }
    }

    /**
     * Stops any running timer first so at most one Timer polls this device. A cancelled Timer
     * can't be rescheduled, so a new Timer and task are made each time. The zero delay gives an
     * immediate first poll.
     */
    void startExec() {
        stopExec();
        Analytics.logVerbose(LOG_TAG, "bkg: startExec [" + getDSN() + "]");
        mTimer = new Timer();
        mTimerTask = new DeviceUpdateTimerTask();
        mTimerTaskInitialized = false;
        try {
            mTimer.scheduleAtFixedRate(mTimerTask, 0, PROPERTY_UPDATE_FREQUENCY);
        } catch (Exception ex) {
            Analytics.logError(LOG_TAG, "bkg: startExec failed " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Timer.cancel drops the scheduled task; dropping the reference lets startExec tell a stopped
     * timer apart.
     */
    void stopExec() {
        if (mTimer != null) {
            Analytics.logVerbose(LOG_TAG, "bkg: stopExec [" + getDSN() + "]");
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Polling starts only when the first listener is added and LAN mode is off; the check is made
     * before the add, since the set is no longer empty afterwards.
     */
    public void addStatusListener(MonitorStatusListener listener) {
        boolean shouldStart = (!mLanModeEnabled) && (mStatusListeners.size() == 0);
        mStatusListeners.add(listener);
        if (shouldStart) {
            startExec();
        }
    }

    /**
     * Removing the last listener stops polling; stopExec does nothing when no timer exists.
     */
    public void removeStatusListener(MonitorStatusListener listener) {
        mStatusListeners.remove(listener);
        if (mStatusListeners.isEmpty()) {
            stopExec();
        }
    }

    public void pausePollingAsNeeded() {
        stopExec();
    }

    /**
     * Restarts polling only if someone is still listening; pausePollingAsNeeded stops it
     * unconditionally.
     */
    public void resumePollingAsNeeded() {
        if (mStatusListeners.size() > 0) {
            startExec();
        }
    }

    /**
     * LAN mode stops Timer polling; turning it off resumes polling when listeners exist.
     */
    public void setLanModeEnabled(boolean value) {
        mLanModeEnabled = value;
        if (value) {
            stopExec();
        } else if (mStatusListeners.size() > 0) {
            startExec();
        }
    }

    /**
     * Loads the background image datum once per wrapper with a blocking call. The flag is set
     * before the request, so a failed or empty load is not retried. A decodable image becomes
     * mBackground, its bytes go to the local cache file, and later saves update the datum instead
     * of creating it.
     */
    public void handleUpdates() {
        if ((mDevice != null) && !mLoadBackground) {
            mLoadBackground = true;
            Message msg = mDevice.getDatumWithKey(DATUM_DEVICE_IMAGE).execute();
            if (msg.what == 0) {
                String json = (String) msg.obj;
                AylaDatum datum = AylaSystemUtils.gson.fromJson(json, AylaDatum.class);
                // The datum value is Base64 of compressed image bytes, as written by
                // setBackgroundImage; a null bitmap means the bytes didn't decode and nothing
                // changes.
                byte[] data = Base64.decode(datum.value, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    mLoadBackgroundFromDatum = true;
                    mBackground = new BitmapDrawable(mContext.getResources(), bitmap);
                    Utils.cacheImageBlobWrite(mContext, getBackgroundImageCacheName(), data);
                }
            }
        }
    }

    /**
     * Without a device the handler gets what 404, delivered by a direct handleMessage call on the
     * current thread rather than posted. Otherwise AylaAPIDevice does the work.
     */
    public void fetchProperties(boolean fetchNodePropertyValues, boolean forceRefresh, Handler handler) {
        if (mDevice == null) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 404;
                handler.handleMessage(msg);
            }
        } else {
            AylaAPIDevice.fetchDeviceProperties(this, fetchNodePropertyValues, forceRefresh, handler);
        }
    }

    /**
     * True when any trigger on the property has the contact's ID as its propertyNickname; false
     * for a missing property or trigger array.
     */
    public boolean isTriggerEnabledForContact(String triggerPropertyName,
                                              AylaContact contact) {
        AylaProperty prop = getProperty(triggerPropertyName);
        if ((prop != null) && (prop.propertyTriggers != null)) {
            for (AylaPropertyTrigger trigger : prop.propertyTriggers) {
                if (contact.getContactID().equals(trigger.propertyNickname)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes 1 or 0 as a new datapoint on the observable property. On success it sets mInputActive
     * and notifies the status listeners on the UI thread. The listener always gets the result
     * code, or -1 when the request throws, so it must not be null. It returns false only when
     * there is no observable property.
     */
    public boolean updateInputProperty(final boolean value, final UpdatePropertyListener listener, final Object tag) {
        final AylaProperty prop = findObservableProperty();
        final int nValue = value ? 1 : 0;
        if (prop != null) {
            AylaDatapoint dp = new AylaDatapoint();
            dp.nValue(nValue);
            try {
                Analytics.logInfo(LOG_TAG, "prp: updateInputProperty [%s] [%s] updateSwitch", getDSN(), prop.name);
                final AylaClientDevice thisDevice = this;
                prop.createDatapoint(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            Analytics.logPass(LOG_TAG, "prp: updateInputProperty [%s] [%s] value=%s", getDSN(), msg.obj, value + EMPTY_STRING);
                            thisDevice.mInputActive = value;
                            // Listener callbacks are posted to the UI thread because the datapoint
                            // reply may arrive elsewhere; with no listeners only a warning is
                            // logged.
                            AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mStatusListeners.size() > 0) {
                                        Analytics.logInfo(LOG_TAG, "prp: updateInputProperty [" + thisDevice.getDSN() + "] " + mStatusListeners.size() + " monitor status listeners");
                                        for (MonitorStatusListener l : mStatusListeners) {
                                            l.onMonitorStatusChanged(thisDevice);
                                        }
                                    } else {
                                        Analytics.logWarning(LOG_TAG, "prp: updateInputProperty no monitor status listeners!");
                                    }
                                }
                            });
                        } else {
                            Analytics.logFail(LOG_TAG, "prp: updateInputProperty [%s] [%s]:%d:%d", getDSN(), msg.obj, msg.what, msg.arg1);
                        }
                        listener.onUpdatePropertyComplete(tag, thisDevice, msg.what);
                    }
                }, dp);
            } catch (Exception ex) {
                Analytics.logError(LOG_TAG, "prp: updateInputProperty [%s] error=%s", getDSN(), ex.getLocalizedMessage());
                ex.printStackTrace();
                listener.onUpdatePropertyComplete(tag, this, -1);
            }
            // True means a request was attempted, not that it succeeded; the outcome comes through
            // the listener.
            return true;
        } else {
            Analytics.logError(LOG_TAG, "prp: updateInputProperty [%s] no observable property", getDSN());
            return false;
        }
    }

    /**
     * Writes the raw level, on the scale getDimmableLevelAsString divides by 2.55, to
     * PROPERTY_ZB_DIMMABLE_LIGHT. On success it caches the level and notifies listeners on the UI
     * thread. It needs a non-null device, and like updateInputProperty it returns false only when
     * the property is missing.
     */
    public boolean updateDimmableProperty(final int value, final UpdatePropertyListener listener, final Object tag) {
        boolean result;
        AylaProperty prop = mDevice.findProperty(PROPERTY_ZB_DIMMABLE_LIGHT);
        if (prop != null) {
            AylaDatapoint dp = new AylaDatapoint();
            dp.nValue(value);
            try {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "property", prop.name, "updateSwitch");
                final AylaClientDevice thisDevice = this;
                prop.createDatapoint(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            Analytics.logPass(LOG_TAG, "prp: updateDimmableProperty [" + msg.obj + "] value=" + value);
                            thisDevice.mDimmableLightLevel = value;
                            AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mStatusListeners.size() > 0) {
                                        Analytics.logInfo(LOG_TAG, "prp: updateDimmableProperty [" + thisDevice.getDSN() + "] " + mStatusListeners.size() + " monitor status listeners");
                                        for (MonitorStatusListener l : mStatusListeners) {
                                            l.onMonitorStatusChanged(thisDevice);
                                        }
                                    } else {
                                        Analytics.logWarning(LOG_TAG, "prp: updateDimmableProperty no monitor status listeners!");
                                    }
                                }
                            });
                        } else {
                            Analytics.logFail(LOG_TAG, "prp: updateDimmableProperty [" + msg.obj + "] arg1=" + msg.arg1);
                        }
                        listener.onUpdatePropertyComplete(tag, thisDevice, msg.what);
                    }
                }, dp);
            } catch (Exception ex) {
                Analytics.logError(LOG_TAG, "prp: updateDimmableProperty [" + ex.getLocalizedMessage() + "]");
                ex.printStackTrace();
                listener.onUpdatePropertyComplete(tag, this, -1);
            }
            result = true;
        } else {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "property", "null", "updateSwitch");
            Analytics.logVerbose(LOG_TAG, "prp: no observable property for [" + getDSN() + "]");
            result = false;
        }
        return result;
    }

    /**
     * Copies each fetched property with a value into cached state and merges it into the device's
     * property array. Properties without a datapoint are skipped entirely. Returns true when a
     * tracked field changed, and listeners are then told once, on the UI thread, after the whole
     * array is processed.
     */
    public boolean parseProperties(AylaProperty[] properties) {
        int value;
        boolean notify = false;
        if (properties != null) {
            for (AylaProperty prop : properties) {
                if ((prop == null) || (prop.datapoint == null)) {
                    continue;
                }

                if (mDeviceDebug) {
                    Analytics.logVerbose(LOG_TAG, "prp: [" + mDevice.dsn + "] '" + prop.name + "' = '" + prop.value + "'");
                }

                // The boolean, join and dimmable/battery branches parse with Integer.parseInt, so
                // their values must be decimal integers or a NumberFormatException leaves this
                // method. Only the power branch catches bad input.
                if (prop.value != null) {
                    // This branch also catches smart plug, light switch and fake motion
                    // properties, since those constants hold the same string.
                    if (prop.name.equals(PROPERTY_ZB_INPUT)) {
                        boolean isOn = (Integer.parseInt(prop.value) != 0);
                        Analytics.logDebug(LOG_TAG, "prp: [" + getDSN() + "] PROPERTY_ZB_INPUT " + isOn + " (" + mInputActive + ")");
                        if (isOn != mInputActive) {
                            mInputActive = isOn;
                            notify = true;
                        }
                    } else if (prop.name.equals(PROPERTY_ZB_INPUT_IAS)) {
                        boolean isOn = (Integer.parseInt(prop.value) != 0);
                        Analytics.logDebug(LOG_TAG, "prp: [" + getDSN() + "] PROPERTY_ZB_INPUT_IAS " + isOn + " (" + mInputActive + ")");
                        if (isOn != mInputActive) {
                            mInputActive = isOn;
                            notify = true;
                        }
                    } else if (prop.name.equals(PROPERTY_ZB_OUTPUT)) {
                        boolean isOn = (Integer.parseInt(prop.value) != 0);
                        Analytics.logDebug(LOG_TAG, "prp: [" + getDSN() + "] PROPERTY_ZB_OUTPUT " + isOn + " (" + mOutputActive + ")");
                        if (isOn != mOutputActive) {
                            mOutputActive = isOn;
                            notify = true;
                        }
                    } else if (prop.name.equals(PROPERTY_ZB_DIMMABLE_LIGHT)) {
                        // Empty values clear the has-flag without touching the cached level.
                        String valueString = prop.value;
                        if (!TextUtils.isEmpty(valueString)) {
                            mHasDimmableLevel = true;
                            value = Integer.parseInt(valueString);
                            Analytics.logDebug(LOG_TAG, "prp: [" + getDSN() + "] PROPERTY_ZB_DIMMABLE_LIGHT " + value + " (" + mDimmableLightLevel + ")");
                            if (value != mDimmableLightLevel) {
                                mDimmableLightLevel = value;
                                notify = true;
                            }
                        } else {
                            mHasDimmableLevel = false;
                        }
                    } else if (prop.name.equals(PROPERTY_ZB_BATTERY_LEVEL)) {
                        String valueString = prop.value;

                        if (!TextUtils.isEmpty(valueString)) {
                            mHasBatteryLevel = true;
                            value = Integer.parseInt(valueString);
                            Analytics.logDebug(LOG_TAG, "prp: [" + getDSN() + "] PROPERTY_ZB_BATTERY_LEVEL " + value + " (" + mBatteryLevel + ")");
                            if (value != mBatteryLevel) {
                                mBatteryLevel = value;
                                notify = true;
                            }
                        } else {
                            mHasBatteryLevel = false;
                        }
                    } else if (prop.name.equals(PROPERTY_ZB_POWER_USAGE)) {
                        String valueString = prop.value;
                        Analytics.logDebug(LOG_TAG, "prp: [" + getDSN() + "] PROPERTY_ZB_POWER_USAGE " + valueString + " (" + mPowerUsage + ")");
                        if (!TextUtils.isEmpty(valueString)) {
                            mHasPowerUsage = true;
                            // Same parsing as hasPowerUsage: hex or decimal reading divided by
                            // 100, with -1 for unparsable text, e.g. "1256" becomes 12.
                            value = -1;
                            try {
                                // Values are returned in the format "0x000004E8" or "1256"
                                if (valueString.startsWith("0x")) {
                                    value = Integer.parseInt(valueString.substring(2), 16) / 100;
                                } else {
                                    value = Integer.parseInt(valueString) / 100;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if (value != mPowerUsage) {
                                Analytics.logDebug(LOG_TAG, "prp: POWER_USAGE=[" + valueString + "] int=" + value);
                                mPowerUsage = value;
                                notify = true;
                            }
                        }
                    } else if (prop.name.equals(PROPERTY_JOIN_STATUS)) {
                        boolean isTrue = (Integer.parseInt(prop.value) != 0);
                        Analytics.logDebug(LOG_TAG, "lan: [" + getDSN() + "] PROPERTY_JOIN_STATUS " + isTrue + " (" + mJoinStatus + ")");
                        if (isTrue != mJoinStatus) {
                            mJoinStatus = isTrue;
                            notify = true;
                        }
                    } else if (prop.name.equals(PROPERTY_JOIN_ENABLE)) {
                        value = Integer.parseInt(prop.value);
                        Analytics.logDebug(LOG_TAG, "lan: [" + getDSN() + "] PROPERTY_JOIN_ENABLE " + value + " (" + mJoinEnable + ")");
                        if (value != mJoinEnable) {
                            mJoinEnable = value;
                            notify = true;
                        }
                    } else if (prop.name.equals(PROPERTY_OEM_HOST_VERSION)) {
                        mOEMHostVersion = prop.value;
                    }
                    // Every valued property is merged, including names with no branch above.
                    setProperty(prop);
                }
            }

            // One notification per call however many fields changed; listeners re-read state from
            // this wrapper.
            if (notify) {
                Analytics.logDebug(LOG_TAG, "prp: [" + getDSN() + "] monitor property changed.");
                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (MonitorStatusListener listener : mStatusListeners) {
                            listener.onMonitorStatusChanged(AylaClientDevice.this);
                        }
                    }
                });
            } else {
                Analytics.logDebug(LOG_TAG, "lan: [" + getDSN() + "] monitor property no change.");
            }
        }
        return notify;
    }

    public boolean getPropertyJoinStatus() {
        return mJoinStatus;
    }

    /**
     * Replaces the existing property of the same name with the new one, moved to the end of the
     * array. A property with no name match is not added, so the array is rebuilt unchanged.
     * Requires a non-null device.
     */
    private void setProperty(AylaProperty property) {
        ArrayList<AylaProperty> propList;
        if (mDevice.properties != null) {
            propList = new ArrayList<>(Arrays.asList(mDevice.properties));
        } else {
            propList = new ArrayList<>();
        }
        Iterator<AylaProperty> iter = propList.iterator();
        while (iter.hasNext()) {
            AylaProperty prop = iter.next();
            if (property.name.equals(prop.name)) {
                // Fresh property objects from a fetch may lack triggers; carrying the old triggers
                // over keeps trigger lookups working between fetches.
                if ((prop.propertyTriggers != null) && (property.propertyTriggers == null)) {
                    property.propertyTriggers = prop.propertyTriggers;
                }
                // Removing and re-adding inside the loop is fine only because the loop breaks
                // right after, before the iterator is used again.
                iter.remove();
                propList.add(property);
                break;
            }
        }
        mDevice.properties = propList.toArray(new AylaProperty[propList.size()]);
    }

    /**
     * First trigger on the property whose propertyNickname equals the contact's ID, or null.
     */
    public AylaPropertyTrigger propertyTriggerForContact(String propertyName, AylaContact contact) {
        AylaProperty prop = getProperty(propertyName);
        if (prop != null && prop.propertyTriggers != null) {
            for (AylaPropertyTrigger trigger : prop.propertyTriggers) {
                if (trigger.propertyNickname.equals(contact.getContactID())) {
                    return trigger;
                }
            }
        }
        return null;
    }

    /**
     * Looks for an application trigger of the given name on the contact's trigger. Push triggers
     * count only when their registration id equals this install's current one; other kinds match
     * on name alone.
     */
    public boolean hasAppTriggerForContact(String propertyName,
                                           String appTriggerName,
                                           AylaContact contact) {
        AylaPropertyTrigger propTrigger = propertyTriggerForContact(propertyName, contact);
        if (propTrigger != null && propTrigger.applicationTriggers != null) {
            for (AylaApplicationTrigger appTrigger : propTrigger.applicationTriggers) {
                if (appTrigger.name.equals(appTriggerName)) {
                    if (appTriggerName.equals(APP_TRIGGER_PUSH)) {
                        if ((appTrigger.registrationId).equals(PushNotification.registrationId)) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void addContactApplicationTrigger(AylaContact contact, String triggerName, Handler handler) {
        AylaAPIContact.addContactApplicationTrigger(this, contact, triggerName, handler);
    }

    /**
     * Appends without checking for a same-named entry; the device's properties array must be
     * non-null, since Arrays.asList rejects a null array.
     */
    public void addProperty(AylaProperty property) {
        ArrayList<AylaProperty> props = new ArrayList<>(Arrays.asList(mDevice.properties));
        props.add(property);
        mDevice.properties = props.toArray(new AylaProperty[props.size()]);
    }

    public void removeContactApplicationTrigger(AylaContact contact, String triggerName, Handler handler) {
        AylaAPIContact.removeContactApplicationTrigger(this, contact, triggerName, handler);
    }

    /**
     * Appends the same trigger object to every trigger property the device has, so up to three
     * arrays end up sharing it.
     */
    public void addNewPropertyTrigger(AylaPropertyTrigger trigger) {
        AylaProperty prop;
        for (String propName : TRIGGER_PROPERTIES) {
            prop = getProperty(propName);
            if (prop != null) {
                ArrayList<AylaPropertyTrigger> newTriggerList = new ArrayList<>();
                if (prop.propertyTriggers != null) {
                    newTriggerList.addAll(Arrays.asList(prop.propertyTriggers));
                }
                newTriggerList.add(trigger);

                prop.propertyTriggers = newTriggerList.toArray(new AylaPropertyTrigger[newTriggerList.size()]);
            }
        }
    }

    /**
     * Removes from each trigger property every trigger whose propertyNickname equals the given
     * one's, i.e. all of that contact's triggers, not only the passed object.
     */
    public void removePropertyTrigger(AylaPropertyTrigger trigger) {
        AylaProperty prop;
        ArrayList<AylaPropertyTrigger> triggerList;
        for (String propName : TRIGGER_PROPERTIES) {
            prop = getProperty(propName);
            if (prop == null) {
                Analytics.logWarning(LOG_TAG, "Device does not have a property named " + propName);
            } else {
                triggerList = new ArrayList<>();
                if (prop.propertyTriggers != null) {
                    triggerList.addAll(Arrays.asList(prop.propertyTriggers));
                }

                Iterator<AylaPropertyTrigger> iter = triggerList.iterator();
                AylaPropertyTrigger t;
                while (iter.hasNext()) {
                    t = iter.next();
                    if (t.propertyNickname.equals(trigger.propertyNickname)) {
                        iter.remove();
                    }
                }
                prop.propertyTriggers = triggerList.toArray(new AylaPropertyTrigger[triggerList.size()]);
            }
        }
    }

    /**
     * Null unless the device is a Zigbee gateway.
     */
    public AylaDeviceZigbeeGateway getZigbeeGateway() {
        return isZigbeeGateway() ? (AylaDeviceZigbeeGateway)mDevice : null;
    }

    /**
     * These Zigbee wrappers forward only when the device is a Zigbee gateway. Otherwise they
     * return false and the handler is never called; true means only that the request was handed
     * on.
     */
    public boolean getGroups(Handler handler,
                             Map<String, Object> callParams,
                             boolean delayExecution) {
        if (isZigbeeGateway()) {
            AylaDeviceZigbeeGateway gateway = (AylaDeviceZigbeeGateway)mDevice;
            gateway.getGroups(handler, callParams, delayExecution);
            return true;
        }
        return false;
    }

    public boolean createGroup(Handler handler, AylaGroupZigbee group,
                         Map<String, Object> callParams) {
        if (isZigbeeGateway()) {
            AylaDeviceZigbeeGateway gateway = (AylaDeviceZigbeeGateway)mDevice;
            gateway.createGroup(handler, group, callParams);
            return true;
        }
        return false;
    }

    public boolean updateGroup(Handler handler, AylaGroupZigbee group,
                         Map<String, Object> callParams) {
        if (isZigbeeGateway()) {
            AylaDeviceZigbeeGateway gateway = (AylaDeviceZigbeeGateway)mDevice;
            gateway.updateGroup(handler, group, callParams);
            return true;
        }
        return false;
    }

    public boolean deleteGroup(Handler handler, AylaGroupZigbee group,
                         Map<String, Object> callParams) {
        if (isZigbeeGateway()) {
            AylaDeviceZigbeeGateway gateway = (AylaDeviceZigbeeGateway)mDevice;
            Analytics.logVerbose(LOG_TAG, "zg: deleteGroup group_remove_cmd");
            gateway.deleteGroup(handler, group, callParams);
            return true;
        }
        return false;
    }

    public boolean getBindings(Handler handler, Map<String, Object> callParams) {
        if (isZigbeeGateway()) {
            AylaDeviceZigbeeGateway gateway = (AylaDeviceZigbeeGateway)mDevice;
            gateway.getBindings(handler, callParams);
            return true;
        }
        return false;
    }

    public boolean createBinding(Handler handler, AylaBindingZigbee binding,
                           Map<String, Object> callParams) {
        if (isZigbeeGateway()) {
            AylaDeviceZigbeeGateway gateway = (AylaDeviceZigbeeGateway)mDevice;
            gateway.createBinding(handler, binding, callParams);
            return true;
        }
        return false;
    }

    public boolean deleteBinding(Handler handler, AylaBindingZigbee binding,
                           Map<String, Object> callParams) {
        if (isZigbeeGateway()) {
            AylaDeviceZigbeeGateway gateway = (AylaDeviceZigbeeGateway)mDevice;
            gateway.deleteBinding(handler, binding, callParams);
            return true;
        }
        return false;
    }

    /**
     * No-op without a device, and the handler is then not called.
     */
    public void factoryReset(Handler handler, Map<String, Object> callParams) {
        if (mDevice != null) {
            mDevice.factoryReset(handler, callParams);
        }
    }

    /**
     * Local cache file name for the background, shared by handleUpdates, setBackgroundImage and
     * getBackgroundImage; a null DSN yields "null.jpg".
     */
    public String getBackgroundImageCacheName() {
        return getDSN() + ".jpg";
    }

    /**
     * Scales the picture to a fixed 640 by 960 without keeping its aspect ratio, blurs it by 12 dp
     * converted to pixels, and compresses it to JPEG at quality 75. The bytes are written to the
     * local cache, then to the device datum with a blocking call. The in-memory drawable is
     * replaced even when the datum call fails.
     */
    public void setBackgroundImage(Bitmap bitmap) {
        int width = 640;
        int height = 3 * 320;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        Bitmap result = Utils.fastblur(scaledBitmap, Utils.dipsToPixels(mContext.getResources(), 12));
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, 75, blob);
        final byte[] data = blob.toByteArray();

        Utils.cacheImageBlobWrite(mContext, getBackgroundImageCacheName(), data);

        AylaDatum datum = new AylaDatum();
        datum.key = DATUM_DEVICE_IMAGE;
        datum.value = Base64.encodeToString(data, Base64.DEFAULT);

        // Update when the datum is known to exist, otherwise create it; a successful create sets
        // the flag so the next save updates.
        if (mLoadBackgroundFromDatum) {
            Message msg = mDevice.updateDatum(datum).execute();
            if (msg.what != 0) {
                Analytics.logError(LOG_TAG, "Failed to update background datum: " + msg.toString());
            } else {
                Analytics.logVerbose(LOG_TAG, "updated background datum");
            }
        } else {
            Message msg = mDevice.createDatum(datum).execute();
            if (msg.what != 0) {
                Analytics.logError(LOG_TAG, "Failed to create background datum: " + msg.toString());
            } else {
                Analytics.logVerbose(LOG_TAG, "created background datum");
                mLoadBackgroundFromDatum = true;
            }
        }

        // Update our cached bitmap
        mBackground = new BitmapDrawable(mContext.getResources(), result);
    }

    public boolean hasBackgroundImage() {
        return mBackground != null;
    }

    /**
     * Loads lazily from the cache file on first use; when nothing is cached the app's default is
     * returned but not stored, so the cache is tried again next time.
     */
    public BitmapDrawable getBackgroundImage() {
        if (mBackground == null) {
            Bitmap bitmap = Utils.cacheImageBlobRead(mContext, getBackgroundImageCacheName());
            if (bitmap != null) {
                mBackground = new BitmapDrawable(mContext.getResources(), bitmap);
            }
        }

        return mBackground == null ? AylaMainActivity.getInstance().getDefaultBackground() : mBackground;
    }

    /**
     * Shows productName, or "null" without a device; a null productName gives a null string.
     */
    @Override
    public String toString() {
        return mDevice == null ? "null" : mDevice.productName;
    }

}
