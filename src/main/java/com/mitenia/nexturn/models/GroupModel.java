/*
 * Keeps each app group paired with a Zigbee group on the gateway and tells UI listeners when that
 * state changes. A listener registered on AylaClientThread sends group, Zigbee-group, device and
 * property events to updateNodes, which only acts once the Zigbee group scan has completed. It
 * then matches groups to Zigbee groups by id. Groups with no match are queued as GroupDequeEntry
 * tasks, and pairs whose members differ are rebuilt. After logout the queue and all pairing state
 * are reset, so the next login starts the matching again.
 */
package com.mitenia.nexturn.models;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.zigbee.AylaDeviceZigbeeNode;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.GroupModelListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaAPIGroupZigbee;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * GroupModel observes AylaClientThread for events regarding GroupZigbee processing.
 * It is set up as a deque model - and it provides updates to the UX as status changes.
 *
 * In particular:
 * 1) It verifies when groupzigbees are completely loaded
 * 2) It fixes problems with group participation
 *
 */

public class GroupModel extends DequeModel {
    private final static String LOG_TAG = GroupModel.class.getSimpleName();

    private static GroupModel sInstance = null;

    /**
     * Returns a new instance of GroupModel, replacing the current one.
     */
    public static GroupModel newInstance(Context context) {
        // The constructor stores the new object in sInstance, so later getInstance calls return
        // this one.
        return new GroupModel(context);
    }

    /**
     * Returns the current existing GroupModel singleton instance, or creates a new one if not
     * present.
     * @param context Source context
     * @return GroupModel singleton instance
     */
    public static GroupModel getInstance(Context context) {
        return (null == sInstance) ? new GroupModel(context) : sInstance;
    }

    Context mContext;
    AylaClientThreadListener mUserListener;

    private GroupModel(Context context) {
        sInstance = this;
        mContext = context;
        // The listener is kept in mUserListener so that later Zigbee group queries and queued
        // tasks report back through this same object.
        AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener() {
            @Override
            public void onCreateGroupForGroupCompleted(AylaGroup group, AylaGroupZigbee groupz, int what, Object tag) {
                Analytics.logInfo(LOG_TAG, "zg: onCreateGroupForGroupCompleted [%s:%s]:%d", group.getName(), group.getId(), what);
                // Only tasks queued by initializeGroup carry a GroupDequeEntry tag and complete a
                // queue entry. Rebuilds started from updateNodes pass the model itself as the tag,
                // so their completion does not touch the queue.
                if (tag != null && (tag instanceof GroupDequeEntry)) {
                    runComplete((GroupDequeEntry)tag, null, groupz, what);
                }
            }

            @Override
            public void onZigbeeGroupStateChange(AylaAPIGroupZigbee.ScanGroupsState state) {
                // A change in scan state can flip readiness, so waiting entries are retried and
                // listeners are told.
                groupModelChange();
            }

            @Override
            public void onGroupListChanged(AylaAPIGroup.ScanGroupsState state) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "onGroupListChanged", state, "AylaClientThreadListener");
                updateNodes();
            }

            @Override
            public void onGroupChange(AylaGroup group) {
                // a group's members changed: its Zigbee group follows
                updateNodes();
            }

            @Override
            public void onGetZigbeeGroupsCompleted(ArrayList<AylaGroupZigbee> groups, int what) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onGetZigbeeGroupsCompleted", what, "AylaClientThreadListener");
                updateNodes();
            }

            @Override
            public void onUpdateZigbeeGroupsCompleted(ArrayList<AylaGroupZigbee> groups, int what) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onUpdateZigbeeGroupsCompleted", what, "AylaClientThreadListener");
                updateNodes();
            }

            @Override
            public void onCreateZigbeeGroupCompleted(AylaGroupZigbee group, int what) {
            }

            @Override
            public void onAddDeviceToZigbeeGroupCompleted(AylaClientDevice d, AylaGroupZigbee g, int what, Object o) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onAddDeviceToZigbeeGroupCompleted", what, "AylaClientThreadListener");
                // The Zigbee groups are fetched again with mUserListener, so the refreshed list
                // arrives in onGetZigbeeGroupsCompleted and updateNodes pairs the groups afresh.
                AylaAPIGroupZigbee.getZigbeeGroups(true, mUserListener);
            }

            @Override
            public void onRemoveDeviceFromZigbeeGroupCompleted(AylaClientDevice d, AylaGroupZigbee g, int what, Object o) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onRemoveDeviceFromZigbeeGroupCompleted", what, "AylaClientThreadListener");
                AylaAPIGroupZigbee.getZigbeeGroups(true, mUserListener);
            }

            @Override
            public void onRemoveDevicesFromZigbeeGroupCompleted(AylaGroupZigbee g, int what, Object o) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onRemoveDevicesFromZigbeeGroupCompleted", what, "AylaClientThreadListener");
                AylaAPIGroupZigbee.getZigbeeGroups(true, mUserListener);
            }

            @Override
            public void onGetRegisteredDevicesCompleted(ArrayList<AylaClientDevice> devices, String errorMessage) {
                // An empty error message counts as success (0) and any text as failure (-1). The
                // scan is started only after a successful device load and only if no scan has
                // begun.
                int what = TextUtils.isEmpty(errorMessage) ? 0 : -1;
                if (0 == what && (AylaAPIGroupZigbee.getZigbeeGroupState() == AylaAPIGroupZigbee.ScanGroupsState.NotStarted)) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onGetRegisteredDevicesCompleted", what, "AylaClientThreadListener");
                    startGetIfNeeded();
                }
            }

            @Override
            public void onGetPropertiesForAllDevicesCompleted(boolean updated) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "onGetPropertiesForAllDevicesCompleted", ""+updated, "AylaClientThreadListener");

                Analytics.logVerbose(LOG_TAG, "zg: onGetPropertiesForAllDevicesCompleted " + updated);

                mHasProperties = true;
                startGetIfNeeded();
            }

            @Override
            public void onRemoveGroupCompleted(AylaGroup group, int what, Object tag) {
                Analytics.logInfo(LOG_TAG, "zg: onRemoveGroupCompleted");
                // The matching Zigbee group is deleted only when removing the app group succeeded
                // (what == 0).
                if (0 == what) {
                    onRemoveGroupSuccess(group);
                }
            }
        });

        initialize();
    }

    /**
     * Returns is ready
     * @return true if ready - else false
     */
    public boolean isReady() {
        // This is not a plain getter: checkReadyChange may update mReady and notify listeners as a
        // side effect.
        return checkReadyChange();
    }

    /**
     * Queues creation of a zigbee group for the indicated group, once per group name
     * @param group        group to create a zigbee group for
     * @param listener      caller listener to notify when that task is complete
     */
    public void initializeGroup(final AylaGroup group, final AylaClientThreadListener listener) {
        // The lock on mDeque covers both the name map and the queue. Without it, two callers could
        // queue the same group name twice.
        synchronized (mDeque) {
            String name = group.getName();

            // The map is keyed by group name and is cleared only in initialize. Each name is
            // therefore queued at most once per login session, even if updateNodes reports it as
            // unmatched many times.
            if (!mInitMap.containsKey(name)) {
                mInitMap.put(name, group);
                Analytics.logVerbose(LOG_TAG, "zg: initializeGroup [" + group.getName() + "] id=[" + group.getId() + "]");
                addRunEntry(new GroupDequeEntry(group, listener));
                runIfNeeded();
            }
        }
    }

    public void removeGroup(final AylaGroup group, final AylaClientThreadListener listener, final Object contextData) {
        // Only delegates the removal. The Zigbee group is deleted later, in onRemoveGroupSuccess,
        // once onRemoveGroupCompleted reports success.
        AylaAPIGroup.removeGroup(group, listener, contextData);
    }

    // models stuff
    public void onLogin() {
        Analytics.logVerbose(LOG_TAG, "zg: onLogin");
        setLoggedIn(true);
        AylaAPIGroup.initializeGroups(mContext);
    }

    public void onLogout() {
        Analytics.logVerbose(LOG_TAG, "zg: onLogout");
        setLoggedIn(false);
        // The queue is cleared before initialize rebuilds it, so tasks from the old session cannot
        // run after logout.
        clearDeque();
        initialize();
    }

    public void addListener(GroupModelListener l) {
        getListeners().add(l);
    }

    public void removeListener(GroupModelListener l) {
        getListeners().remove(l);
    }

    public Set<GroupModelListener> getListeners() {
        // The set is created lazily under the model's lock. A CopyOnWriteArraySet lets the UI
        // thread iterate over it while other threads add or remove listeners.
        synchronized (this) {
            if (mListeners == null) {
                mListeners = new CopyOnWriteArraySet<>();
            }

            return mListeners;
        }
    }

    public Set<GroupModelListener> getListeners(GroupModelListener gml) {
        Set<GroupModelListener> listeners;

        // With a non-null gml, a copy of the set plus gml is returned. For example, two registered
        // listeners plus a one-off caller gives three notifications, and the caller is never added
        // to mListeners.
        if (gml == null) {
            listeners = getListeners();
        } else {
            listeners = new HashSet<>(getListeners());
            listeners.add(gml);
        }

        return listeners;
    }

    public void notifyGroupModelChange(final GroupModelListener gml) {
        // Listeners are always called on the UI thread of the current AylaMainActivity instance,
        // whichever thread raised the change.
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (GroupModelListener listener: getListeners(gml)) {
                    listener.onGroupModelChange();
                }
            }
        });
    }

    public void notifyGroupModelDeviceRemoveComplete(final GroupModelListener gml, final int what) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (GroupModelListener listener: getListeners(gml)) {
                    listener.onGroupModelDeviceRemoveComplete(what);
                }
            }
        });
    }

    public void notifyGroupModelDeviceAddComplete(final GroupModelListener gml, final int what) {
        AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (GroupModelListener listener: getListeners(gml)) {
                    listener.onGroupModelDeviceAddComplete(what);
                }
            }
        });
    }

    // members
    int mReady = -1;
    boolean mInitialized;
    /**
     * Snapshots of the Zigbee and app group lists. They are refreshed only by updateNodes, or, for
     * the Zigbee list, by onRemoveGroupSuccess.
     */
    ArrayList<AylaGroupZigbee> mGroupsZ;
    ArrayList<AylaGroup> mGroups;
    boolean mHasProperties;
    /**
     * Pairings are rebuilt from scratch on every ready pass of updateNodes.
     */
    ArrayList<GroupPairing> mPairing;
    /**
     * Group names already queued for Zigbee group creation, mapped to their group.
     */
    HashMap<String, AylaGroup> mInitMap;
    Set<GroupModelListener> mListeners;

    private void initialize() {
        initializeDeque();

        mInitialized = false;
        mGroupsZ = null;
        mGroups = null;
        // mReady is -1 for not yet checked, 0 for not ready and 1 for ready. Starting at -1 makes
        // the first check always count as a change and notify listeners.
        mReady = -1;

        mPairing = new ArrayList<>();
        mInitMap = new HashMap<>();
    }

    private void initializeGroups() {
        if (!mInitialized) {
            mInitialized = true;
        }
    }

    private void groupModelChange() {
        runIfNeeded();
        notifyGroupModelChange(null);
    }

    private boolean checkReadyChange() {
        // The model is ready only when the Zigbee group scan has reached Completed. Every other
        // state, including a scan in progress, counts as not ready.
        boolean isReady = (AylaAPIGroupZigbee.getZigbeeGroupState() == AylaAPIGroupZigbee.ScanGroupsState.Completed);

        // For example, the first check with a completed scan finds -1, which differs from 1, so it
        // stores 1 and notifies; the next check finds 1 and does nothing. mReady is set before
        // groupModelChange, so any nested readiness check made while entries are retried sees no
        // change and does not notify again.
        if (mReady != (isReady ? 1 : 0)) {
            mReady = isReady ? 1 : 0;
            initializeGroups();
            groupModelChange();
        }

        return isReady;
    }

    private void startGetIfNeeded() {
        // The scan is started only from NotStarted, so repeated device or property callbacks do
        // not start overlapping scans. updateNodes still runs afterwards and simply logs while the
        // scan is not yet complete.
        if (AylaAPIGroupZigbee.getZigbeeGroupState() == AylaAPIGroupZigbee.ScanGroupsState.NotStarted) {
            Analytics.logInfo(LOG_TAG, "zg: startGetIfNeeded getZigbeeGroups started");
            AylaAPIGroupZigbee.getZigbeeGroups(false, mUserListener);
        } else {
            Analytics.logInfo(LOG_TAG, "zg: startGetIfNeeded ZigbeeGroups " + AylaAPIGroupZigbee.getZigbeeGroupState());
        }

        updateNodes();
    }

    private boolean hasPairing(String name) {
        // Pairings are matched by group name, while updateNodes matches Zigbee groups by group id.
        for (GroupPairing gp: mPairing) {
            if (TextUtils.equals(name, gp.getName())) {
                return true;
            }
        }

        return false;
    }

    private void updateNodes() {
        // This check may itself notify listeners if readiness has just changed, before any pairing
        // work is done.
        if (checkReadyChange()) {
            mGroupsZ = AylaAPIGroupZigbee.getZigbeeGroups();
            mGroups = AylaAPIGroup.getGroups();
            // paired afresh: an earlier pairing holds the Zigbee group as it was then
            mPairing.clear();

            if (mGroups != null && mGroupsZ != null) {
                for (AylaGroup g: mGroups) {
                    boolean hasZG = false;

                    for (AylaGroupZigbee z: mGroupsZ) {
                        // A Zigbee group belongs to an app group when its groupName equals the app
                        // group's id.
                        if (TextUtils.equals(z.groupName, g.getId())) {
                            // A second group with an already-paired name keeps hasZG false and so
                            // is queued for creation. For example, two groups both named Den, with
                            // matching ids 7 and 9: 7 is paired and 9 is queued.
                            if (!hasPairing(g.getName())) {
                                Analytics.logVerbose(LOG_TAG, "zg: updateNodes assigned ZigbeeGroup: " + z.groupName + " to group " + g.getName());
                                mPairing.add(new GroupPairing(g, z));
                                hasZG = true;
                            }

                            // Only the first Zigbee group whose name matches the id is considered
                            // for each app group.
                            break;
                        }
                    }

                    if (!hasZG) {
                        // Groups without a Zigbee group are queued with mUserListener. Their
                        // completion comes back through onCreateGroupForGroupCompleted, which
                        // finishes the queue entry.
                        initializeGroup(g, mUserListener);
                    }
                }
            } else {
                Analytics.logVerbose(LOG_TAG, "zg: updateNodes no groups.");
            }

            for (GroupPairing pair: mPairing) {
                // Each pairing whose gateway members differ from the group's output nodes is
                // rebuilt directly rather than through the queue. Its tag is the model itself.
                if (pair.updateNeeded()) {
                    Analytics.logVerbose(LOG_TAG, "zg: updateNodes [%s] update needed", pair.getName());
                    AylaAPIGroupZigbee.createGroupForGroup(pair.mGroup, true, mUserListener, this);
                }
            }
        }
        else {
            Analytics.logVerbose(LOG_TAG, "zg: updateNodes not ready (zgs=" + AylaAPIGroupZigbee.getZigbeeGroupState() + ")");
        }
    }

    private void onRemoveGroupSuccess(final AylaGroup group) {
        Analytics.logDebug(LOG_TAG, "zg: onRemoveGroupSuccess [%s:%s]", group.getName(), group.getId());
        AylaClientDevice gateway = AylaAPIDevice.getGateway();
        mGroupsZ = AylaAPIGroupZigbee.getZigbeeGroups();
        boolean found = false;

        // Only the first Zigbee group whose groupName equals the removed group's id is deleted.
        for (AylaGroupZigbee z : mGroupsZ) {
            if (TextUtils.equals(z.groupName, group.getId())) {
                found = true;

                final AylaGroupZigbee zgroup = z;
                // The handler is created without a looper argument, so it binds to the calling
                // thread's looper, and handleMessage runs there. A what of 0 means the gateway
                // deleted the group, and only then is the local list updated.
                Handler NodeDeleteHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            Analytics.logPass(LOG_TAG, "zg: onRemoveGroupSuccess.deleteGroup [%s]", zgroup.groupName);
                            AylaAPIGroupZigbee.deleteGroupFromInternalList(zgroup, null);
                        } else {
                            Analytics.logFail(LOG_TAG, "zg: onRemoveGroupSuccess.deleteGroup [%s]", zgroup.groupName);
                        }
                    }
                };

                gateway.deleteGroup(NodeDeleteHandler, z, null);
                break;
            }
        }

        Analytics.logDebug(LOG_TAG, "zg: onRemoveGroupSuccess [%s:%s] returns " + found, group.getName(), group.getId());
    }

    public class GroupPairing {
        public AylaGroup mGroup;
        public AylaGroupZigbee mGroupZ;

        public GroupPairing(AylaGroup group, AylaGroupZigbee groupz) {
            mGroup = group;
            mGroupZ = groupz;
        }

        public String getName() {
             return mGroup.getName();
        }

        /**
         * The expected members are the group's device_dsns that resolve to a known device that is
         * a node output. The gateway's members come from nodeDsns, else from nodes, else from
         * nothing. A rebuild is needed when the counts differ, or when an equal-size list holds a
         * known output node the group lacks. For example, group [A,B] against gateway [A,C], with
         * C an output node: 2 equals 2, but C is missing from the group, so the result is true. If
         * C were an unknown device, the result would be false.
         */
        public boolean updateNeeded() {
            boolean retval = false;

            ArrayList<String> listDsn = new ArrayList<>();

            if (mGroup.device_dsns != null) {
                for (String dsn: mGroup.device_dsns) {
                    AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(dsn);

                    if ((device != null) && device.isNodeOutput()) {
                        listDsn.add(dsn);
                    }
                }
            }

            if (mGroupZ.nodeDsns != null) {
                if (mGroupZ.nodeDsns.length != listDsn.size()) {
                    Analytics.logVerbose(LOG_TAG, "zg: updateNeeded nodeDsn.length " + mGroupZ.nodeDsns.length + " <> " + listDsn.size());
                    retval = true;
                }
                else {
                    for (String dsn: mGroupZ.nodeDsns) {
                        AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(dsn);

                        if ((device != null) && device.isNodeOutput() && !listDsn.contains(dsn)) {
                            Analytics.logVerbose(LOG_TAG, "zg: updateNeeded group missing [" + dsn + "]");
                            retval = true;
                        }
                    }
                }
            }
            else if (mGroupZ.nodes != null) {
                if (mGroupZ.nodes.length != listDsn.size()) {
                    Analytics.logVerbose(LOG_TAG, "zg: updateNeeded nodes.length " + mGroupZ.nodes.length + " <> " + listDsn.size());
                    retval = true;
                }
                else {
                    for (AylaDeviceZigbeeNode node: mGroupZ.nodes) {
                        AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(node.dsn);

                        if ((device != null) && device.isNodeOutput() && !listDsn.contains(node.dsn)) {
                            Analytics.logVerbose(LOG_TAG, "zg: updateNeeded group missing [" + node.dsn + "]");
                            retval = true;
                        }
                    }
                }
            }
            else if (listDsn.size() > 0) {
                Analytics.logVerbose(LOG_TAG, "zg: updateNeeded group missing " + listDsn.size() + " entries.");
                retval = true;
            }

            return retval;
        }
    }

    public class GroupDequeEntry extends DequeEntry {
        public AylaGroup mGroup;

        public GroupDequeEntry(AylaGroup group, AylaClientThreadListener listener) {
            super(listener);
            mGroup = group;
        }

        @Override
        public boolean isReady() {
            // ready when GroupModel is ready
            return GroupModel.this.isReady();
        }

        @Override
        public String getName() {
            return mGroup.getName();
        }

        @Override
        public synchronized void run() {
            // An entry runs at most once. The move to Connecting happens under the entry's lock,
            // so later or concurrent calls only log and return.
            if (mState == DequeState.NotStarted) {
                mState = DequeState.Connecting;

                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        Analytics.logInfo(LOG_TAG, "zg: GroupDequeEntry.createGroupForGroup [%s:%s]", mGroup.getName(), mGroup.getId());
                        // The entry passes itself as the tag, so onCreateGroupForGroupCompleted
                        // can hand it back to runComplete with the result code.
                        AylaAPIGroupZigbee.createGroupForGroup(mGroup, false, mListener, GroupDequeEntry.this);
                    }
                });
            } else {
                Analytics.logInfo(LOG_TAG, "zg: GroupDequeEntry " + mState + " - not going to run [%s:%s]", mGroup.getName(), mGroup.getId());
            }
        }
    }
}
