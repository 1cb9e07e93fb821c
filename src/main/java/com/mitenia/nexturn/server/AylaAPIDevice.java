/*
 * Keeps a process-wide, all-static cache of the user's devices in mDeviceMap, which
 * fetchDevicesSync rebuilds from the account's first gateway and that gateway's node list, and
 * runs the network calls that fill and refresh it. startScanForRegisteredDevices, fetchDevices,
 * fetchDeviceProperties and getPropertiesForAllDevices queue that work on AylaClientThread, then
 * report back through its notify methods or run a Handler on the UI thread. Lookup helpers such as
 * getGateway, getNodes and getDeviceByDSN read the same map, while sCurrentDevice holds the
 * gateway on which LAN mode was last enabled. The notification helpers go in a fixed order: load
 * user settings and contacts, fetch or create the device notifications, then add, update or remove
 * the app entries on each of them.
 */
package com.mitenia.nexturn.server;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mitenia.aaml.AylaAppNotification;
import com.mitenia.aaml.AylaAppNotificationParameters;
import com.mitenia.aaml.AylaApplicationTrigger;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceGateway;
import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.aaml.AylaDeviceNotification;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaReachability;
import com.mitenia.aaml.AylaSetup;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.BackgroundRunnable;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so all callers share one store, and its state lasts until
 * clearDeviceList or onLogout resets it. The synchronous helpers block on execute() calls, and the
 * start and fetch methods queue those same helpers on AylaClientThread.
 */
public class AylaAPIDevice {
    private static final String LOG_TAG = AylaAPIDevice.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_DEVICE_LIST = false;
    private static final boolean DEBUG_ONLINE = false;

    /**
     * Lifecycle of a registered-device scan. startScanForRegisteredDevices sets Started before it
     * queues the job, the job ends in Completed or Error, and clearDeviceList sets NotStarted
     * again.
     */
    public enum ScanDevicesState {
        NotStarted,
        Started,
        Completed,
        Error
    }

    /**
     * Gateway on which fetchDevicesSync last called lanModeEnable, and the one lanModeDisable acts
     * on. It becomes null when a fetch finds no gateway or the cache is cleared.
     */
    static AylaDevice sCurrentDevice = null;

    // Full list of devices for the user
    static ScanDevicesState mScanningForRegisteredDevices = ScanDevicesState.NotStarted;
    /**
     * Keyed by AylaClientDevice.getKey(). fetchDevicesSync assigns a freshly built map instead of
     * editing this one, so code must read the field each time rather than keep the reference. DSN
     * lookups lower-case the DSN with Locale.US first, so they only find entries whose key has
     * that form.
     */
    static HashMap<String, AylaClientDevice> mDeviceMap = new HashMap<String, AylaClientDevice>();

    // If "add a device" is running, this is the list for that process
    static ScanDevicesState mScanningForCandidateDevices = ScanDevicesState.NotStarted;
    /**
     * Emptied by clearDeviceList. getCandidateDevices hands out a copy, so callers can't change
     * the stored list through it.
     */
    static ArrayList<AylaDevice> mCandidateDeviceList = new ArrayList<AylaDevice>();

    /**
     * DSN of the one device whose connection status gets extra verbose logging in fetchDevicesSync
     * and getDeviceDetail. It is compared with compareTo, so the case must match exactly.
     */
    static String sDeviceDebugDSN = null;

    // scan for registered devices

    public static ScanDevicesState getScanRegisteredDevicesState() {
        return mScanningForRegisteredDevices;
    }

    /**
     * Does nothing unless the app-wide LAN flag is on and fetchDevicesSync has already chosen a
     * gateway.
     */
    public static void lanModeDisable() {
        Analytics.logVerbose(LOG_TAG, "con: lanModeDisable");

        if (AylaMainActivity.LAN_MODE_ENABLED) {
            if (sCurrentDevice != null) {
                sCurrentDevice.lanModeDisable();
            }
        }
    }

    public static void clearCache() {
        Analytics.logVerbose(LOG_TAG, "con: clearCache");
        // Clearing also resets both scan states to NotStarted. startNewScanForRegisteredDevices
        // then skips until startScanForRegisteredDevices is called directly.
        clearDeviceList();
    }

    public static int getCount() {
        int retval = 0;
        // An empty map gives 0. Otherwise every entry is counted, gateway and nodes alike.
        if (hasDevices()) {
            retval = mDeviceMap.size();
        }
        return retval;
    }

    /**
     * Counts only entries whose isNode is true. For example, three entries of which two report
     * isNode give 2.
     */
    public static int getNodeCount() {
        int retval = 0;
        if (hasDevices()) {
            for (AylaClientDevice datum : mDeviceMap.values()) {
                if (datum.isNode()) {
                    ++retval;
                }
            }
        }
        return retval;
    }

    // if we create a conflicting record in the ListView, reuse ours not Ayla's duplicate copy

    public static boolean addNewlyRegisteredDevice(AylaDevice aylaDevice) {
        // The setup state is reset first, even when aylaDevice is null.
        AylaSetup.clear();  // force clear
        boolean retval = false;
        if (aylaDevice != null) {
            // Called with create set, so an unmatched device is added to the map and device is
            // never null here.
            AylaClientDevice device = getDeviceByAylaDevice(aylaDevice, true);
            Analytics.logDebug(LOG_TAG, "log: addNewlyRegisteredDevice [%s] status=[%s]",
                    device.getDSN(), device.getConnectionStatus());
            // Returns true whenever a device was given, whether an existing record matched or a
            // new one was created and stored.
            retval = true;
        }

        return retval;
    }

    public static ArrayList<AylaClientDevice> getDevices() {
        // Builds a new list on each call, so callers may sort or edit it without touching the map.
        // The order follows HashMap iteration and is unspecified.
        return (!hasDevices()) ? new ArrayList<AylaClientDevice>() : new ArrayList<AylaClientDevice>(mDeviceMap.values());
    }

    public static ArrayList<AylaClientDevice> getNodes() {
        ArrayList<AylaClientDevice> retval = null;

        // Both branches return a fresh list, and only entries whose isNode is true are copied into
        // it.
        if (!hasDevices()) {
            retval = new ArrayList<AylaClientDevice>();
        } else {
            retval = new ArrayList<AylaClientDevice>();
            for (AylaClientDevice datum : mDeviceMap.values()) {
                if (datum.isNode()) {
                    retval.add(datum);
                }
            }
        }

        return retval;
    }

    public static boolean hasDevices() {
        // True only when the map holds at least one entry. The getters below rely on it to return
        // an empty list or null before iterating.
        return (mDeviceMap != null) && (mDeviceMap.values() != null) && (mDeviceMap.size() > 0);
    }

    // used when registering a device ("add a device") to store the candidates

    public static ArrayList<AylaDevice> getCandidateDevices() {
        return new ArrayList<AylaDevice>(mCandidateDeviceList);
    }

    public static ArrayList<AylaClientDevice> getGateways() {
        // Collects every entry whose isGateway is true, in map iteration order.
        ArrayList<AylaClientDevice> items = new ArrayList<AylaClientDevice>();

        if (hasDevices()) {
            for (AylaClientDevice datum : mDeviceMap.values()) {
                if (datum.isGateway()) {
                    items.add(datum);
                }
            }
        }

        return new ArrayList<AylaClientDevice>(items);
    }

    /**
     * Returns the first gateway in HashMap iteration order, or null. With the single gateway that
     * fetchDevicesSync stores, that gateway is the result.
     */
    public static AylaClientDevice getGateway() {
        if (hasDevices()) {
            for (AylaClientDevice datum : mDeviceMap.values()) {
                if (datum.isGateway()) {
                    return datum;
                }
            }
        }

        return null;
    }

    // determines the current LAN mode status from the gateway, if accessible

    public static boolean isLanModeActive() {
        AylaClientDevice gateway = getGateway();
        return (gateway != null) && gateway.getDevice().isLanModeActive();
    }

    /**
     * Same first-match scan as getGateway, but tested with isZigbeeGateway.
     */
    public static AylaClientDevice getZigbeeGateway() {
        if (hasDevices()) {
            for (AylaClientDevice datum : mDeviceMap.values()) {
                if (datum.isZigbeeGateway()) {
                    return datum;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first entry whose isRemoteSwitch is true, or null when there is none.
     */
    public static AylaClientDevice getRemote() {
        if (hasDevices()) {
            for (AylaClientDevice datum : mDeviceMap.values()) {
                if (datum.isRemoteSwitch()) {
                    return datum;
                }
            }
        }

        return null;
    }

    public static ArrayList<AylaClientDevice> getNotificationDeviceList() {
        // Collects every door sensor and motion sensor in the map into a new list, which is empty
        // when the map is.
        ArrayList<AylaClientDevice> retval = new ArrayList<AylaClientDevice>();

        if (hasDevices()) {
            for (AylaClientDevice datum : mDeviceMap.values()) {
                if (datum.isDoorSensor() || datum.isMotionSensor()) {
                    retval.add(datum);
                }
            }
        }

        return retval;
    }

    public static void clearDeviceList() {
        // Resets all of the static state in one place, so a later login starts from nothing. Both
        // scan states return to NotStarted and both collections are emptied.
        sCurrentDevice = null;
        sDeviceDebugDSN = null;

        mScanningForRegisteredDevices = ScanDevicesState.NotStarted;

        mDeviceMap.clear();

        mScanningForCandidateDevices = ScanDevicesState.NotStarted;

        mCandidateDeviceList.clear();
    }

    public static void onLogout() {
        clearDeviceList();
    }

    public static void setDeviceDebug(AylaClientDevice aylaClientDevice, boolean debug) {
        // Only one device is debugged at a time. Enabling debug moves sDeviceDebugDSN to this
        // record's DSN, and debug=false or a null record clears it, whichever device held it.
        if (aylaClientDevice != null) {
            sDeviceDebugDSN = debug ? aylaClientDevice.getDSN() : null;
            aylaClientDevice.setDeviceDebug(debug);
        } else {
            sDeviceDebugDSN = null;
        }
    }

    public static void removeDevice(AylaClientDevice record) {
        if (record != null) {
            boolean isGateway = record.isGateway();
            boolean change = false;

            AylaGroup group = AylaAPIGroup.getDashboardGroup(null);
            // Removing a gateway removes everything. The whole map and the dashboard group are
            // emptied, default groups are emptied and every other group is deleted, and listeners
            // then get a Completed group-list notice.
            if (isGateway) {
                mDeviceMap.clear();
                group.removeAllDevices(null);

                ArrayList<AylaGroup> groups = AylaAPIGroup.getGroups();
                for (AylaGroup aylaGroup : groups) {
                    Analytics.logDebug(LOG_TAG, "removeDevice.Gateway datum [%s] " + aylaGroup.isDefaultGroup(), aylaGroup.getName());
                    if (aylaGroup.isDefaultGroup()) {
                        aylaGroup.removeAllDevices(null);
                    } else {
                        AylaAPIGroup.deleteGroup(aylaGroup);
                    }
                }

                AylaClientThread.getInstance().notifyGroupListChanged(AylaAPIGroup.ScanGroupsState.Completed, null);

                change = true;
            } else {
                // Any other record is removed under its DSN lower-cased with Locale.US, the same
                // key form getDeviceByDSN uses.
                String key = record.getDSN().toLowerCase(Locale.US);
                if (mDeviceMap.containsKey(key)) {
                    mDeviceMap.remove(key);
                    change = true;
                }

                // change is set whenever a dashboard group exists, even if the record was not in
                // it, so the dashboard is notified in that case as well.
                if (group != null) {
                    group.removeDevice(record, null);
                    change = true;
                }
            }

            // A single dashboard notification covers both branches, and it is sent only if
            // something was marked as changed.
            if (change) {
                AylaClientThread.getInstance().notifyDashboardChange(group, null);
            }
        }
    }

    // picks the device whose name is the longest prefix of the message

    public static AylaClientDevice getDeviceByNotificationMessage(String message) {
        AylaClientDevice retval = null;

        if (!TextUtils.isEmpty(message)) {
            int length = 0;
            if (hasDevices()) {
                for (AylaClientDevice datum : mDeviceMap.values()) {
                    String name = datum.getName();
                    // The match is replaced only by a strictly longer name. For names "Door" and
                    // "Door Back" and the message "Door Back opened", both are prefixes and the
                    // second wins (9 > 4). Between names of equal length, the first one found in
                    // map order stays. An empty message or no prefix gives null.
                    if (message.startsWith(name) && (name.length() > length)) {
                        retval = datum;
                        length = name.length();
                    }
                }
            }
        }

        return retval;
    }

    public static AylaClientDevice getDeviceByDSN(String dsn) {
        AylaClientDevice retval = null;

        // A null or empty dsn returns null rather than reaching toLowerCase.
        if (!TextUtils.isEmpty(dsn)) {
            String key = dsn.toLowerCase(Locale.US);
            if (mDeviceMap.containsKey(key)) {
                retval = mDeviceMap.get(key);
            }
        }

        return retval;
    }

    public static AylaClientDevice getDeviceById(long deviceID) {
        AylaClientDevice retval = null;

        // A linear scan by identifier. The first record with that identifier is returned, or null
        // if none has it.
        for (AylaClientDevice datum : mDeviceMap.values()) {
            if (datum.getIdentifier() == deviceID) {
                retval = datum;
                break;
            }
        }

        return retval;
    }

    public static AylaClientDevice getDeviceByAylaDevice(AylaDevice aylaDevice, boolean create) {
        AylaClientDevice retval = null;
        Context context = AylaMainActivity.getInstance();

        long maxid = 0;

        if (aylaDevice != null) {
            for (AylaClientDevice datum : mDeviceMap.values()) {
                AylaDevice device = datum.getDevice();

                if (datum.getIdentifier() > maxid) {
                    maxid = datum.getIdentifier();
                }

                // A record matches only when deviceName, ssid, dsn and ip all equal those of the
                // given device, and TextUtils.equals treats two nulls as equal. The first field
                // that differs is logged and the scan moves on to the next record.
                if ((device != null) && TextUtils.equals(aylaDevice.deviceName, device.deviceName)) {
                    if (!TextUtils.equals(aylaDevice.ssid, device.ssid)) {
                        Analytics.logVerbose(LOG_TAG, "devices: getDeviceByAylaDevice [" + aylaDevice.deviceName+ "], ssid [" + aylaDevice.ssid+ "] != [" + device.ssid + "]");
                    } else if (!TextUtils.equals(aylaDevice.dsn, device.dsn)) {
                        Analytics.logVerbose(LOG_TAG, "devices: getDeviceByAylaDevice [" + aylaDevice.deviceName+ "], dsn [" + aylaDevice.dsn+ "] != [" + device.dsn + "]");
                    } else if (!TextUtils.equals(aylaDevice.ip, device.ip)) {
                        Analytics.logVerbose(LOG_TAG, "devices: getDeviceByAylaDevice [" + aylaDevice.deviceName+ "], ip [" + aylaDevice.ip+ "] != [" + device.ip + "]");
                    } else {
                        Analytics.logVerbose(LOG_TAG, "devices: getDeviceByAylaDevice [" + aylaDevice.deviceName+ "] match found");
                        retval = datum;
                        break;
                    }
                }
            }
        }

        // With create false, a miss returns null. With create true, a new record is built and put
        // under its own key, and HashMap.put replaces any entry that already holds that key.
        if (retval == null) {
            Analytics.logVerbose(LOG_TAG, "devices: getDeviceByAylaDevice no match found!");
            if (create) {
                retval = AylaClientDevice.create(context, aylaDevice);
                mDeviceMap.put(retval.getKey(), retval);

                Analytics.logVerbose(LOG_TAG, "devices: getDeviceByAylaDevice return " + retval.getIdentifier());
            }
        }

        return retval;
    }

    public static void setLanModeEnabled(boolean enabled) {
        Analytics.logInfo(LOG_TAG, "prp: setLanModeEnabled " + enabled);
        // Passes the flag to each record in the map at the time of the call.
        for (AylaClientDevice datum : mDeviceMap.values()) {
            datum.setLanModeEnabled(enabled);
        }
    }

    // gathers all desired properties by display & names into a single query

    public static void getPropertiesBackground(AylaClientDevice record, String[] names,
            AylaClientThreadListener threadListener) {
        if ((record != null) && (record.isNode()) && (names != null)) {
            StringBuilder sb = new StringBuilder(512);

            for (int ii = 0; ii < names.length; ++ii) {
                if (AylaClientDevice.isStandardPropertyName(names[ii])) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }

                    sb.append(names[ii]);
                }
            }

            // Non-standard names are dropped and the rest are joined with single spaces. For
            // example, names A, X, B where only X is non-standard give "A B". If none remain, no
            // request is made. The request runs on the calling thread.
            if (sb.length() > 0) {
                Map<String, String> callParams = new HashMap<String, String>();
                callParams.put("names", sb.toString());
                getPropertiesExecute(record, callParams, threadListener);
            }
        }
    }

    public static boolean getPropertiesExecute(AylaClientDevice record,
            Map<String, String> callParams, AylaClientThreadListener threadListener) {
        boolean retval = false;

        // record must be non-null. Records without a device, or with a special icon, are skipped
        // and return false.
        if ((record.getDevice() != null) && !record.isSpecialIcon()) {
            AylaDevice device = record.getDevice();

            try {
                // execute() blocks and returns a Message whose what is 0 on success and whose obj
                // holds the JSON text.
                Message msg = device.getProperties(callParams).execute();
                if (msg.what == 0) {
                    Analytics.logPass(LOG_TAG, "lmc: getPropertiesExecute [" + record.getDSN() + "] [" + msg.obj + "]");
                    // The parsed array replaces device.properties. Listeners are told only when
                    // parseProperties reports a change, and that is the only path that returns
                    // true.
                    device.properties = AylaSystemUtils.gson.fromJson((String)msg.obj, AylaProperty[].class);
                    if (device.properties != null) {
                        if (record.parseProperties(device.properties)) {
                            AylaClientThread.getInstance().notifyDeviceChanged(record, threadListener);
                            retval = true;
                        }
                    }
                } else {
                    // A non-zero what is logged with arg1 and returns false. The cached properties
                    // stay as they were.
                    Analytics.logFail(LOG_TAG, "lmc: getPropertiesExecute [" + record.getDSN() + "] [" + msg.obj + "]:" + msg.what + ":" + msg.arg1);
                }
            } catch (Exception ex) {
                // Any exception, such as a JSON parse failure, is logged and becomes false instead
                // of reaching the background job.
                Analytics.logFail(LOG_TAG, "lmc: getPropertiesExecute [" + record.getDSN() + "] [" + ex.getLocalizedMessage() + "]");
                ex.printStackTrace();
            }
        }

        return retval;
    }

    public static void getPropertiesForAllDevices(AylaClientThreadListener threadListener, boolean fetch) {
        String scId = "getPropertiesForAllDevices";
        AylaClientThread.getInstance().put(new BackgroundRunnable(scId, scId, threadListener) {
            @Override
            public void run() {
                // change ends true if any device's properties changed. The completion notice fires
                // once, after every device, even if every request failed.
                boolean change = false;
                ArrayList<AylaClientDevice> records = new ArrayList<AylaClientDevice>();
                AylaClientDevice gateway = null;
                for (AylaClientDevice datum : mDeviceMap.values()) {
                    // Only records that have a device and no special icon are queried.
                    if ((datum.getDevice() != null) && !datum.isSpecialIcon()) {
                        if (datum.isGateway()) {
                            gateway = datum;
                        } else {
                            records.add(datum);
                        }
                    }
                }

                // the gateway is queried last
                if (gateway != null) {
                    records.add(gateway);
                }

                for (AylaClientDevice datum : records) {
                    Map<String, String> callParams = datum.getPropertiesParams();
                    if (fetch) {
                        // With fetch set, fetch=true is added to the map returned by the record's
                        // getPropertiesParams before the request.
                        callParams.put("fetch", "true");
                    }
                    if (getPropertiesExecute(datum, callParams, threadListener)) {
                        change = true;
                    }
                }

                AylaClientThread.getInstance().notifyGetPropertiesForAllDevicesCompleted(change, threadListener);
            }
        });
    }

    public static void startScanForRegisteredDevices(AylaClientThreadListener threadListener) {
        // The state is set before the job is queued. A startNewScanForRegisteredDevices call made
        // while the job waits in the queue therefore sees Started and skips.
        mScanningForRegisteredDevices = ScanDevicesState.Started;

        AylaClientThread.getInstance().put(new BackgroundRunnable("startScanForRegisteredDevices",
                "startScanForRegisteredDevices", threadListener) {
            @Override
            public void run() {
                try {
                    Message result = fetchDevicesSync(threadListener);
                    // A null result counts as success. fetchDevicesSync returns null when the
                    // cloud is unreachable but devices are already cached, and that path keeps the
                    // cached map as it is.
                    if ((result != null) && (result.what != 0)) {
                        String error = (String) result.obj;
                        mScanningForRegisteredDevices = ScanDevicesState.Error;
                        Analytics.logError(LOG_TAG, "con: error [" + error + "] arg1=" + result.arg1);
                        AylaClientThread.getInstance().notifyGetRegisteredDevicesCompleted(
                                getDevices(), error, threadListener);
                    } else {
                        mScanningForRegisteredDevices = ScanDevicesState.Completed;
                        Analytics.logVerbose(LOG_TAG, "con: ok");
                        // On success, the NoRun notification and then handleLanMode run on the UI
                        // thread, in that order. The error paths notify from the background thread
                        // instead.
                        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                            public void run() {
                                AylaClientThread.getInstance().notifyGetRegisteredDevicesCompletedNoRun(
                                        getDevices(), null, threadListener);

                                AylaMainActivity.getInstance().handleLanMode();
                            }
                        });
                    }
                } catch (Exception e) {
                    // An exception from the fetch ends in Error. The listener still receives the
                    // currently cached devices together with the exception text.
                    e.printStackTrace();
                    mScanningForRegisteredDevices = ScanDevicesState.Error;
                    final String error = e.getLocalizedMessage();
                    Analytics.logError(LOG_TAG, "con: except [" + error + "]");
                    AylaClientThread.getInstance().notifyGetRegisteredDevicesCompleted(
                            getDevices(), error, threadListener);
                }
            }
        });
    }

    // if not in progress, do it all over again.

    public static void startNewScanForRegisteredDevices(AylaClientThreadListener threadListener) {
        // Only a finished scan, Completed or Error, is restarted. NotStarted is skipped as well,
        // so the first scan must go through startScanForRegisteredDevices.
        if ((mScanningForRegisteredDevices == ScanDevicesState.Completed)
                || (mScanningForRegisteredDevices == ScanDevicesState.Error)) {
            Analytics.logVerbose(LOG_TAG, "con: startNewScanForRegisteredDevices start. state=" + mScanningForRegisteredDevices);
            startScanForRegisteredDevices(threadListener);
        } else {
            Analytics.logVerbose(LOG_TAG, "con: startNewScanForRegisteredDevices skip. state=" + mScanningForRegisteredDevices);
        }
    }

    // runs static handler in main ui thread
    public static void fetchDevices(final Handler handler) {
        String scId = "fetchDevices";
        AylaClientThread.getInstance().put(new BackgroundRunnable(scId, scId, null) {
            @Override
            public void run() {
                // result can be null when the cloud is unreachable and devices are cached, so the
                // handler has to accept a null Message.
                final Message result = fetchDevicesSync(null);
                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        // handleMessage is called directly inside the UI-thread runnable, not
                        // posted through the handler's own Looper.
                        handler.handleMessage(result);
                    }
                });
            }
        });
    }

    public static Message fetchDevicesSync(AylaClientThreadListener threadListener) {
        // retval stays null when the refresh is skipped. Otherwise it is the Message of the last
        // server call, or a synthetic success.
        Message retval = null;

        // when the cloud is unreachable, keep the already known devices
        if (AylaReachability.isCloudServiceAvailable() || mDeviceMap.isEmpty()) {
            Context context = AylaMainActivity.getInstance();
            // User settings are loaded first if they are missing. Groups are requested only when
            // the cloud is reachable, even if the refresh itself runs because the map is empty.
            if (AylaClientThread.getInstance().getUserSettings() == null) {
                AylaClientThread.getInstance().fetchUserSettingsSync();
            }

            if (AylaReachability.isCloudServiceAvailable()) {
                AylaAPIGroup.getGroups(threadListener);
            }

            retval = AylaDevice.getDevices().execute();
            if (retval.what == 0) {
                Analytics.logPass(LOG_TAG, "fetchDevicesSync.getDevices [%s]", retval.obj);
                AylaDevice[] rawDevices = AylaSystemUtils.gson.fromJson((String) retval.obj, AylaDevice[].class);
                AylaDeviceGateway gateway = null;

                // Only the first AylaDeviceGateway in the returned list is used. The new map is
                // built from that gateway and its node list, and other entries in the device list
                // are not added here.
                for (AylaDevice device : rawDevices) {
                    if (device instanceof AylaDeviceGateway) {
                        gateway = (AylaDeviceGateway)device;
                        break;
                    }
                }

                // With no gateway, the map is left untouched, the current gateway is cleared, and
                // a synthetic what=0 Message reports success.
                if (gateway == null) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "gateway", "null", "fetchDevicesSync");
                    Analytics.logVerbose(LOG_TAG, "dev: fetchDevicesSync no gateway found.");
                    retval = new Message();
                    retval.what = 0;
                    sCurrentDevice = null;
                } else {
                    // The new map is built separately and assigned only after getNodes succeeds. A
                    // failed node request therefore keeps the previous cache and returns the
                    // failing Message.
                    HashMap<String, AylaClientDevice> devices = new HashMap<String, AylaClientDevice>();
                    ArrayList<AylaClientDevice> devlist = new ArrayList<AylaClientDevice>();
                    AylaClientDevice datum = AylaClientDevice.create(context, gateway);

                    devlist.add(datum);
                    devices.put(datum.getKey(), datum);

                    Map<String, String> callParams = new HashMap<String, String>();
                    retval = gateway.getNodes(callParams).execute();
                    String result = (String) retval.obj;
                    if (retval.what == 0) {
                        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "P", LOG_TAG, "gateway.getNodes", result, "fetchDevicesSync");
                        AylaDeviceNode[] rawNodes = AylaSystemUtils.gson.fromJson(result, AylaDeviceNode[].class);
                        for (AylaDeviceNode node : rawNodes) {
                            datum = AylaClientDevice.create(context, node);

                            devlist.add(datum);
                            devices.put(datum.getKey(), datum);
                        }

                        // devlist holds the gateway first and then the nodes in server order, and
                        // groups are updated from it in that order.
                        mDeviceMap = devices;
                        AylaAPIGroup.updateDevices(devlist);

                        if (!devlist.isEmpty()) {
                            for (AylaClientDevice value : devlist) {
                                AylaDevice device = value.getDevice();
                                if ((sDeviceDebugDSN != null) && (sDeviceDebugDSN.compareTo(device.dsn) == 0)) {
                                    Analytics.logVerbose(LOG_TAG, "lan: [" + device.dsn + "] status=" + device.connectionStatus + " @ " + device.connectedAt);
                                }

                                // LAN mode is enabled once per gateway: only when there is no
                                // current gateway or its DSN differs. Repeated fetches of the same
                                // gateway therefore don't call lanModeEnable again.
                                if (AylaMainActivity.LAN_MODE_ENABLED) {
                                    if (device.isGateway()) {
                                        if (sCurrentDevice == null) {
                                            sCurrentDevice = device;
                                            Analytics.logVerbose(LOG_TAG, "lan: [" + device.dsn + "] lanModeEnable");
                                            sCurrentDevice.lanModeEnable();
                                        } else {
                                            if (!TextUtils.equals(device.dsn, sCurrentDevice.dsn)) {
                                                sCurrentDevice = device;
                                                Analytics.logVerbose(LOG_TAG, "lan: [" + device.dsn + "] lanModeEnable (diff gateway)");
                                                sCurrentDevice.lanModeEnable();
                                            }
                                        }
                                    }
                                }

                                if (!AylaMainActivity.LAN_MODE_ENABLED) {
                                    Analytics.logVerbose(LOG_TAG, "log: fetchDevicePropertiesSync [" + value.getName() + "] status=" + device.connectionStatus);
                                    // Without LAN mode, each record gets a shallow property load,
                                    // which queries the server only when that record has no cached
                                    // properties.
                                    fetchDevicePropertiesSync(value, false, false);
                                }
                            }
                        } else {
                            sCurrentDevice = null;
                        }

                        // Groups are refreshed from the new map's contents after every record has
                        // been processed.
                        AylaAPIGroup.refresh(getDevices());
                    } else{
                        AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "gateway.getNodes", retval.arg1, "fetchDevicesSync");
                    }
                }
            } else {
                Analytics.logFail(LOG_TAG, "fetchDevicesSync.getDevices [%s]:%d:%d", retval.obj, retval.what, retval.arg1);

                // The reachability state is looked up and logged only when arg1 is 404.
                // getConnectivity values 0, -1, -2 and -3 map to the labels below, and any other
                // value logs "unknown".
                if (retval.arg1 == 404) {
                    String reach = "unknown";
                    int connectivity = AylaReachability.getConnectivity();

                    if (connectivity == 0) {
                        reach = "network reachable";
                    } else if (connectivity == -1) {
                        reach = "network unreachable";
                    } else if (connectivity == -2) {
                        reach = "LAN mode disabled";
                    } else if (connectivity == -3) {
                        reach = "network unknown";
                    }

                    Analytics.logError(LOG_TAG, "AylaDevice.getDevices failed ["
                            + retval.obj + "]:" + retval.arg1 + " [" + reach + "]");
                }
            }
        }

        return retval;
    }

    // background processing

    public static boolean getDeviceDetail(final AylaClientDevice record, final AylaClientThreadListener threadListener) {
        Context context = AylaMainActivity.getInstance();
        // Returns true once the request has been handed to the record, not when it succeeds. The
        // outcome comes later through notifyDeviceDetailCompleted, with a null error on success.
        boolean retval = false;

        if (record == null) {
            Analytics.logError(LOG_TAG, "ap: getDeviceDetail requires device");
        } else if (record.getDevice() == null) {
            Analytics.logError(LOG_TAG, "ap: getDeviceDetail requires AylaDevice");
        } else {
            Analytics.logVerbose(LOG_TAG, "ap: getDeviceDetail [" + record.getName() + "]");
            try {
                final Context fcontext = context;

                // The no-argument Handler constructor binds to the calling thread's Looper, so
                // this method has to be called from a thread that has one.
                record.getDeviceDetail(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String error = null;
                        final String jsonResults = (String) msg.obj;

                        Analytics.logVerbose(LOG_TAG, "ap: getDeviceDetail jsonResults=[" + jsonResults + "]");
                        if (msg.what == 0) {
                            // A parsed device updates the record in place. A null parse or a
                            // non-zero what instead produces an error string read from resources,
                            // and notifyDeviceDetailCompleted is called in every case.
                            AylaDevice device = AylaSystemUtils.gson.fromJson(jsonResults, AylaDevice.class);
                            if (device != null) {
                                if ((sDeviceDebugDSN != null) && (sDeviceDebugDSN.compareTo(device.dsn) == 0)) {
                                    Analytics.logVerbose(LOG_TAG, "lan: [" + device.dsn + "] status=" + device.connectionStatus + " @ " + device.connectedAt);
                                }
                                record.updateDeviceDetails(device);
                                Analytics.logVerbose(LOG_TAG, "device: [" + device.model + "], swVersion=[" + device.swVersion + "]");
                            } else {
                                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "device", "null", "getDeviceDetail");
                                error = fcontext.getString(R.string.error_detailed_information_is_unavailable);
                            }
                        } else {
                            error = fcontext.getString(R.string.error_failed_to_unregister_device);
                        }
                        AylaClientThread.getInstance().notifyDeviceDetailCompleted(record, error, threadListener);
                    }
                });
                retval = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                Analytics.logError(LOG_TAG, "ap: getDeviceDetail " + ex.getLocalizedMessage());
                // If issuing the request throws, listeners are told with a null record and the
                // exception text, and false is returned.
                AylaClientThread.getInstance().notifyDeviceDetailCompleted(null, ex.getLocalizedMessage(), threadListener);
            }
        }

        return retval;
    }

    // executes in background thread, then executes callback handler if requested
    public static void fetchDeviceProperties(final AylaClientDevice device, final boolean deepFetch, final boolean forceRefresh, final Handler handler) {
        // Nothing runs on the calling thread. When a handler is given it receives the result on
        // the UI thread; without one, the result is discarded after the properties are cached.
        AylaClientThread.getInstance().put(new BackgroundRunnable("fetchProperties", "fetchProperties", null) {
            @Override
            public void run() {
                final Message result = AylaAPIDevice.fetchDevicePropertiesSync(device, deepFetch, forceRefresh );
                if (handler != null) {
                    AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            handler.handleMessage(result);
                        }
                    });
                }
            }
        });
    }

    // Start handling device notifications stuff

    static Message fetchDeviceNotificationsSync(AylaClientDevice device) {
        // device.getDevice() must be non-null. On success the parsed notifications replace the
        // cached array, and then each notification's app entries are fetched in turn.
        Message retval = device.getDevice().getNotifications(null).execute();

        if (retval.what == 0) {
            String jsonResults = (String) retval.obj;
            Analytics.logVerbose(LOG_TAG, "notif: dev [" + jsonResults + "]");
            device.getDevice().deviceNotifications = AylaSystemUtils.gson.fromJson(jsonResults, AylaDeviceNotification[].class);

            for (AylaDeviceNotification notification : device.getDevice().deviceNotifications) {
                // The first failing app fetch stops the loop and its Message is returned, so
                // notifications after it keep their previous appNotifications. With no
                // notifications, the getNotifications Message itself is returned.
                retval = notification.getApps(null).execute();
                if (retval.what != 0) {
                    Analytics.logError(LOG_TAG, "Failed to fetch apps for device notification: " + notification);
                    break;
                } else {
                    jsonResults = (String) retval.obj;
                    Analytics.logVerbose(LOG_TAG, "notif: fetch [" + jsonResults + "]");
                    notification.appNotifications = AylaSystemUtils.gson.fromJson(jsonResults, AylaAppNotification[].class);
                }
            }
        }

        return retval;
    }

    // Create notification handlers for any that we are missing
    static Message createOwnerDeviceNotificationsSync(AylaClientDevice device) {
        Message retval;

        AylaDevice dev = device.getDevice();
        if (dev == null) {
            Analytics.logError(LOG_TAG, "Can't create owner device notifications for a device that doesn't exist!");
            // A missing device gives a Message whose what is 404. Callers treat it as a failure
            // because it is non-zero.
            retval = Message.obtain(null, 404);
        } else {
            // Find which ones we need to create
            ArrayList<AylaDeviceNotification> notifications =
                    new ArrayList<AylaDeviceNotification>();
            ArrayList<String> toCreate;
            // With no cached notifications, every type in DEVICE_NOTIFICATION_TYPES is created.
            // Otherwise only the types that have no notification with a matching notificationType
            // are created.
            if ((dev.deviceNotifications == null) || (dev.deviceNotifications.length == 0)) {
                // Create them all
                toCreate = new ArrayList<String>(Arrays.asList(AylaClientDevice.DEVICE_NOTIFICATION_TYPES));
            } else {
                toCreate = new ArrayList<String>();
                for (String type : AylaClientDevice.DEVICE_NOTIFICATION_TYPES) {
                    boolean found = false;
                    for (AylaDeviceNotification notification : dev.deviceNotifications) {
                        notifications.add(notification);
                        if (notification.notificationType.equals(type)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        toCreate.add(type);
                    }
                }
            }

            // Now create them one by one
            for (String type : toCreate) {
                AylaDeviceNotification newNotification = new AylaDeviceNotification();
                newNotification.notificationType = type;
                // Every notification created here gets the same threshold of 3600.
                newNotification.threshold = 3600;

                retval = dev.createNotification(newNotification).execute();
                if (retval.what != 0) {
                    Analytics.logError(LOG_TAG, "Failed to create device notification " +
                            type + ": " + retval.obj);
                    // The first failed creation returns at once, before dev.deviceNotifications is
                    // replaced. Notifications created earlier in the same call are then missing
                    // from the cached array.
                    return retval;
                } else {
                    Analytics.logDebug(LOG_TAG, "Created device notification " + type);
                    String jsonResults = (String) retval.obj;
                    AylaDeviceNotification created = AylaSystemUtils.gson.fromJson(jsonResults,
                            AylaDeviceNotification.class);
                    notifications.add(created);
                }
            }

            // After every creation succeeds, the cached array is replaced and a Message with what
            // 0 is returned.
            dev.deviceNotifications = notifications.toArray(
                    new AylaDeviceNotification[notifications.size()]);
            retval = Message.obtain(null, 0);
        }

        return retval;
    }

    /**
     * Adds (enable) or removes the app notification of the given type on every device
     * notification, or with updateInfoOnly keeps it and updates its phone number (SMS); fails
     * early without user settings, contacts or an owner.
     */
    static Message ensureDeviceNotificationsSync(AylaClientDevice device, String appTriggerName, boolean enable, boolean updateInfoOnly) {
        // result always holds the Message of the latest step, so the final return reflects the
        // last server call made and not each one before it.
        Message result;
        Resources res = AylaMainActivity.getInstance().getResources();

        Analytics.logDebug(LOG_TAG, "ensureDeviceNotificationsSync: " + device.getName() + " " + appTriggerName + " " + enable);
        // Get the user settings, if needed
        if (AylaClientThread.getInstance().getUserSettings() == null) {
            result = AylaClientThread.getInstance().fetchUserSettingsSync();
            if (result.what != 0) {
                Analytics.logError(LOG_TAG, "Failed to fetch user settings: " + result.what);
                return result;
            }
        }

        // Get the user contacts, if needed
        if ((AylaAPIContact.getContacts() == null) || (AylaAPIContact.getContacts().size() == 0)) {
            result = AylaAPIContact.fetchUserContactsSync();
            if (result.what != 0) {
                Analytics.logError(LOG_TAG, "Failed to fetch user contacts: " + result.what);
                return result;
            }
        }

        // Get the owner
        String ownerID = AylaClientThread.getInstance().getUserSettings().getOwnerID();
        AylaContact owner = null;
        if (ownerID != null) {
            owner = AylaAPIContact.getContactByID(ownerID);
        }

        // A missing owner ID or owner contact ends with a Message whose what is 1, and no
        // notification is touched.
        if (owner == null) {
            Analytics.logError(LOG_TAG, "Can't ensure device notifications without an owner!");
            result = Message.obtain(null, 1);
        } else {
            result = fetchDeviceNotificationsSync(device);
            if (result.what != 0) {
                Analytics.logError(LOG_TAG, "Failed to fetch device notifications: " + result.obj);
            } else {
                AylaDeviceNotification[] deviceNotifications =
                        device.getDevice().deviceNotifications;
                // A device with no notifications gets them created first, and a failure there
                // returns immediately.
                if ((deviceNotifications == null) || (deviceNotifications.length == 0)) {
                    result = createOwnerDeviceNotificationsSync(device);
                    if (result.what != 0) {
                        Analytics.logError(LOG_TAG, "Failed to create device notifications: " + result.obj);
                        return result;
                    }
                    deviceNotifications = device.getDevice().deviceNotifications;
                }

                for (AylaDeviceNotification deviceNotification : device.getDevice().deviceNotifications) {
                    // See if we have an matching app notification
                    AylaAppNotification matchingApp = null;
                    if (deviceNotification.appNotifications != null) {
                        for (AylaAppNotification app : deviceNotification.appNotifications) {
                            // Only the first app entry whose appType equals appTriggerName counts
                            // for each device notification.
                            if (app.appType.equals(appTriggerName)) {
                                matchingApp = app;
                                break;
                            }
                        }
                    }

                    // Do what needs doing
                    if ((matchingApp != null) && updateInfoOnly) {
                        if (appTriggerName.equals("sms")) {
                            matchingApp.notificationAppParameters.phoneNumber = owner.getPhone();
                            result = deviceNotification.updateApp(matchingApp).execute();
                            if (result.what != 0) {
                                // Update, destroy and create failures are only logged, and the
                                // loop goes on to the next device notification.
                                Analytics.logError(LOG_TAG, "Failed to update app notification: " +
                                        matchingApp + " result: " + result.obj);
                            }
                        }
                    } else if ((matchingApp != null) && !enable) {
                        // Destroy the existing app
                        result = deviceNotification.destroyApp(matchingApp).execute();
                        if (result.what != 0) {
                            Analytics.logError(LOG_TAG, "Failed to destroy app notification: " +
                                    matchingApp + " result: " + result.obj);
                        }
                    } else if ((matchingApp == null) && enable){
                        // Create a new app
                        AylaAppNotification newAppNotification = new AylaAppNotification();
                        // New entries are always created under the "owner" username. sms entries
                        // take the owner's phone number, and push_android entries take the
                        // registration id, app id and the alarm sound from user settings.
                        newAppNotification.appType = appTriggerName;

                        AylaAppNotificationParameters params =
                                newAppNotification.notificationAppParameters;

                        params.username = "owner";
                        if (appTriggerName.equals("sms")) {
                            params.phoneNumber = owner.getPhone();
                            params.countryCode = "1";

                            // Set the message text depending on the notification type
                            if (deviceNotification.notificationType.equals("on_connection_lost")) {
                                params.message = res.getString(
                                        R.string.device_notification_lost_connection_message);
                            } else if (deviceNotification.notificationType.equals("on_connection_restore")) {
                                params.message = res.getString(
                                        R.string.device_notification_connected_message);
                            }
                        } else if (appTriggerName.equals("push_android")) {
                            params.registrationId = PushNotification.registrationId;
                            params.applicationId = AylaClientThread.appId;
                            params.pushSound = AylaClientThread.getInstance().getUserSettings().getAlarmSoundForDeviceNotifications();

                            // Set the message text depending on the notification type
                            if (deviceNotification.notificationType.equals("on_connection_lost")) {
                                params.message = res.getString(
                                        R.string.device_notification_lost_connection_message);
                            } else if (deviceNotification.notificationType.equals("on_connection_restore")) {
                                params.message = res.getString(
                                        R.string.device_notification_connected_message);
                            }
                        } else {
                            // Any other trigger name returns at once with what 404, and
                            // notifications handled earlier in the loop keep their changes.
                            Analytics.logError(LOG_TAG, "Unknown trigger type: " + appTriggerName);
                            result = Message.obtain(null, 404);
                            return result;
                        }

                        Analytics.logDebug(LOG_TAG, "Creating new app notification: " +
                                        formatParams(params)
                        );

                        // The result of this creation becomes the method's return value unless a
                        // later notification makes another call.
                        result = deviceNotification.createApp(newAppNotification).execute();
                        if (result.what != 0) {
                            Analytics.logError(LOG_TAG, "Failed to create app notification: " +
                                    result.obj);
                        }
                    }
                }
                Analytics.logDebug(LOG_TAG, "ensureDeviceNotificationsSync completed: " + result.what + " " + result.obj);
            }
        }

        return result;
    }

    static String formatParams(AylaAppNotificationParameters params) {
        // Builds a debug dump with one field per line. String concatenation prints null fields as
        // "null".
        String retval =  "params:\n";
        retval += "  username:       " + params.username + "\n";
        retval += "  message:        " + params.message + "\n";
        retval += "  email:          " + params.email + "\n";
        retval += "  countryCode:    " + params.countryCode + "\n";
        retval += "  phoneNumber:    " + params.phoneNumber + "\n";
        retval += "  registrationId: " + params.registrationId + "\n";
        retval += "  applicationId:  " + params.applicationId + "\n";
        retval += "  pushSound:      " + params.pushSound + "\n";
        retval += "  emailTemplateId:" + params.emailTemplateId + "\n";
        retval += "  emailSubject:   " + params.emailSubject + "\n";
        retval += "  emailBodyHtml:  " + params.emailBodyHtml + "\n";

        return  retval;
    }

    // End handling device notifications stuff

    public static Message fetchDevicePropertiesSync(AylaClientDevice record, boolean deep, boolean fetch) {
        Message retval = null;
        AylaDevice device;

        // handleUpdates runs before the device is read. The device must be non-null, because its
        // properties field is read directly.
        record.handleUpdates();
        device = record.getDevice();

        // Properties are requested when fetch is set or none are cached. That request's result is
        // not part of the returned Message.
        if (fetch || (device.properties == null)) {
            getPropertiesExecute(record, record.getPropertiesParams(), null);
        }

        if (fetch) {
            // fetch also reloads the user's contacts, and the outcome of that call is ignored.
            AylaAPIContact.fetchUserContactsSync();
        }

        // A shallow call always reports success with a synthetic Message whose what is 0.
        if (!deep) {
            retval = new Message();
            retval.what = 0;
        } else {
            String json;
            Map<String, AylaPropertyTrigger[]> propTriggerMap = new HashMap<String, AylaPropertyTrigger[]>();
            AylaProperty prop;

            // Deep mode goes through each name in TRIGGER_PROPERTIES that the record has. It loads
            // the property's triggers and then each trigger's application triggers, each only when
            // fetch is set or nothing is cached yet.
            for (String name : AylaClientDevice.TRIGGER_PROPERTIES) {
                prop = record.getProperty(name);
                if (prop != null) {
                    if (fetch || (prop.propertyTriggers == null)) {
                        // A failed request leaves the cached array as it was, and the loop
                        // continues.
                        retval = prop.getTriggers(null).execute();
                        if (retval.what == 0) {
                            json = (String)retval.obj;
                            prop.propertyTriggers = AylaSystemUtils.gson.fromJson(json, AylaPropertyTrigger[].class);
                        }
                    }

                    propTriggerMap.put(name, prop.propertyTriggers);

                    // triggers stay null when the fetch failed
                    if (prop.propertyTriggers == null) {
                        continue;
                    }

                    for (AylaPropertyTrigger trigger : prop.propertyTriggers) {
                        if (fetch || (trigger.applicationTriggers == null)) {
                            retval = trigger.getTriggers(null).execute();
                            if (retval.what == 0) {
                                json = (String) retval.obj;
                                trigger.applicationTriggers =
                                        AylaSystemUtils.gson.fromJson(json, AylaApplicationTrigger[].class);
                            }
                        }
                    }
                }
            }

            // retval is the Message of the last request made, whatever earlier requests returned.
            // When no request ran, a synthetic success is returned.
            if (retval == null) {
                retval = new Message();
                retval.what = 0;
            }
        }

        return retval;
    }

    public static boolean hasDeviceListChanged(List<AylaClientDevice> newGroupList,
            List<AylaClientDevice> deviceList) {
        boolean retval;
        // A null deviceList counts as changed whenever newGroupList is non-null.
        if (deviceList == null) {
            retval = (newGroupList != null);
        } else {
            int diff = 0;
            // Holds deviceList's monitor while comparing, so writers that lock the same list can't
            // change it partway through the scan.
            synchronized (deviceList) {
                // Different sizes return true at once. Equal sizes are compared index by index
                // with equals, so the order of the records matters.
                if (newGroupList.size() != deviceList.size()) {
                    return true;
                }
                for (int ii = 0; ii < deviceList.size(); ++ii) {
                    AylaClientDevice lhs = deviceList.get(ii);
                    AylaClientDevice rhs = newGroupList.get(ii);
                    if (!lhs.equals(rhs)) {
                        ++diff;
                        // The diff line is logged only when two records that differ by equals have
                        // the same name.
                        if (TextUtils.equals(lhs.getName(), rhs.getName())) {
                            Analytics.logVerbose(LOG_TAG, "diff: [" + lhs.getName() + "] changed +-+-+-+-+-+-+-+-+-+");
                        }
                    }
                }
            }
            // A single differing position is enough to make the result true.
            retval = (diff != 0);
        }
        return retval;
    }
}
