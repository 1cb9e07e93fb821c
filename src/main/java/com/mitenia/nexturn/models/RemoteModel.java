/*
 * Tracks one Zigbee remote control and the group of devices it drives, and pairs devices with that
 * group or removes them from it. The gateway, remote, groups and bindings are read from the
 * AylaAPIDevice, AylaAPIGroupZigbee and AylaAPIBinding caches. updateNodes combines them into the
 * remote, its group, the member device nodes and a model state, but only after both the group scan
 * and the binding scan report Completed. Group and pairing requests share one
 * AylaClientThreadListener, whose callbacks set the pair state and the group and then recompute
 * the nodes. State changes and request results reach RemoteModelListener objects on the UI thread
 * of AylaMainActivity.
 */
package com.mitenia.nexturn.models;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.zigbee.AylaBindingZigbee;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.RemoteModelListener;
import com.mitenia.nexturn.server.AylaAPIBinding;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroupZigbee;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RemoteModel {
    private static final String LOG_TAG = RemoteModel.class.getSimpleName();
    public static final String TRIGGER_NAME_ALARMS = "alarm";

    private static final String REMOTE_BINDING_NAME = "AylaRemoteBinding";
    private static final String REMOTE_BINDING_GROUP_NAME = "AylaRemoteBindingGroup";

    /**
     * States the model reports. getState reports NoRemote whenever no remote is known. Within this
     * class, mModelState is only ever set to NotStarted, Connecting or Success.
     */
    public enum RemoteModelState {
        NoRemote,
        NotStarted,
        Connecting,
        Failure,
        Success
    }

    /**
     * One pairing status shared by whichever device was last passed to setPairState; it is not
     * tracked per device.
     */
    public enum PairState {
        NotStarted,
        Connecting,
        Failure,
        Success
    }

    /**
     * The most recently constructed instance. The constructor sets it, so newInstance also
     * replaces it.
     */
    private static RemoteModel sInstance = null;

    //
    // static factory methods to create the instance
    //
    public static RemoteModel newInstance(Context context) {
        // Always builds a new model, which registers another client-thread listener and becomes
        // the instance that getInstance returns.
        return new RemoteModel(context);
    }

    public static RemoteModel getInstance(Context context) {
        // Reuses the last constructed instance. The first call constructs one, and the constructor
        // stores it in sInstance.
        return (sInstance == null) ? new RemoteModel(context) : sInstance;
    }

    /**
     * Group whose members the remote drives. It is set by updateNodes from the cache and by the
     * add, remove and create-group replies.
     */
    private AylaGroupZigbee mRemoteGroup;

    private RemoteModelState mModelState;
    private PairState mPairState;

    /**
     * Device whose pairing is in progress. Add and remove replies are ignored unless they name
     * this same object.
     */
    private AylaClientDevice mPairDevice;
    private AylaClientDevice mRemote;

    private AylaClientDevice mGateway;

    /**
     * Enabled value from the last updateNodes call, kept so the next call can tell whether
     * listeners must be notified.
     */
    boolean mEnabled = false;
    boolean mHasProperties = false;

    /**
     * Nodes of the remote group's members. Only updateNodes replaces it, once both scans are
     * complete; after initialize it is an empty list.
     */
    private ArrayList<AylaDeviceNode> mDevices;

    /**
     * Created lazily by getListeners.
     */
    private Set<RemoteModelListener> mListeners = null;

    /**
     * Handler to listen for AylaClientThread changes
     */
    AylaClientThreadListener mUserListener;

    //
    // constructors
    //
    private RemoteModel(Context context) {
        sInstance = this;

        // One listener serves every group, binding and registration request this model makes. The
        // group-list and binding-list callbacks only recompute the nodes.
        mUserListener = new AylaClientThreadListener() {
            @Override
            public void onGetZigbeeGroupsCompleted(ArrayList<AylaGroupZigbee> taggedGroupList,
                    int statusCode) {
                updateNodes();
            }

            @Override
            public void onGetBindingsCompleted(ArrayList<AylaBindingZigbee> BindingList,
                    int statusCode) {
                updateNodes();
            }
            @Override
            public void onUpdateZigbeeGroupsCompleted(ArrayList<AylaGroupZigbee> taggedGroupList,
                    int statusCode) {
                updateNodes();
            }

            @Override
            public void onCreateZigbeeGroupCompleted(AylaGroupZigbee createdGroup,
                    int statusCode) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG,
                        "onCreateZigbeeGroupCompleted", statusCode, "AylaClientThreadListener");
                // Only a group created by addDevice for the device now being paired is handled.
                if (mPairDevice == null || mPairState != PairState.Connecting) {
                    return;
                }

                // Success needs a zero status, a group in the reply and a known remote. The
                // reported error is 0 on success, otherwise the status, or -1 when the status was
                // 0 but the group or remote was missing.
                boolean created = (statusCode == 0) && (createdGroup != null) && (mRemote != null);
                if (created) {
                    // Binds the new group to the remote through the gateway. This runs before the
                    // pair state and notice below, and the binding request itself completes later.
                    initializeRemoteBinding(mGateway, mRemote, createdGroup, mUserListener, RemoteModel.this);
                }
                setPairState(mPairDevice, created ? PairState.Success : PairState.Failure);
                notifyRemoteModelDeviceAddComplete(null, created ? 0 : ((statusCode != 0) ? statusCode : -1));
            }

            @Override
            public void onAddDeviceToZigbeeGroupCompleted(AylaClientDevice device,
                    AylaGroupZigbee group, int errorCode, Object tag) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG,
                        "onAddDeviceToZigbeeGroupCompleted", errorCode, "AylaClientThreadListener");
                // Both checks compare references. Only replies tagged with this model, for the
                // very device object held in mPairDevice, count; a reply for another object with
                // the same DSN is ignored.
                if (tag != RemoteModel.this || device != mPairDevice) {
                    return;
                }

                // The reply's group becomes the remote group even when the request failed, before
                // the pair state changes and listeners are notified.
                mRemoteGroup = group;
                setPairState(device,
                        (errorCode == 0) ? PairState.Success : PairState.Failure);
                notifyRemoteModelDeviceAddComplete(null, errorCode);
            }

            @Override
            public void onRemoveDeviceFromZigbeeGroupCompleted(AylaClientDevice device,
                    AylaGroupZigbee group, int errorCode, Object tag) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG,
                        "onRemoveDeviceFromZigbeeGroupCompleted", errorCode, "AylaClientThreadListener");
                if (tag != RemoteModel.this || device != mPairDevice) {
                    return;
                }

                // As with adding, the reply's group is stored whatever the error code.
                mRemoteGroup = group;
                setPairState(device,
                        (errorCode == 0) ? PairState.Success : PairState.Failure);
                notifyRemoteModelDeviceRemoveComplete(null, errorCode);
            }

            @Override   
            public void onRemoveDevicesFromZigbeeGroupCompleted(AylaGroupZigbee group, int errorCode, Object tag) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG,
                        "onRemoveDevicesFromZigbeeGroupCompleted", errorCode, "AylaClientThreadListener");
                // There is no device check here, so any reply tagged with this model counts, and
                // setPairState(null, ...) clears mPairDevice.
                if (tag != RemoteModel.this) {
                    return;
                }

                mRemoteGroup = group;
                setPairState(null,
                        (errorCode == 0) ? PairState.Success : PairState.Failure);
                notifyRemoteModelDevicesRemoveComplete(null, errorCode);
            }
            /**
             * Callback handler for getRegisteredDevices() request.
             *
             * @param deviceList List of devices registered to the server.
             * @param error Error message from the service; null or empty string on success.
             */
            @Override
            public void onGetRegisteredDevicesCompleted(ArrayList<AylaClientDevice> deviceList,
                    String error) {
                // A null or empty error means success; any message maps to -1.
                int statusCode = (TextUtils.isEmpty(error)) ? 0 : -1;
                boolean start = (statusCode == 0);
                // Fetching starts only after a successful listing, and only if the group scan or
                // the binding scan has not yet started.
                if (start
                        && ((AylaAPIGroupZigbee.getZigbeeGroupState() ==
                                AylaAPIGroupZigbee.ScanGroupsState.NotStarted) 
                        || (AylaAPIBinding.getBindingState() == 
                                AylaAPIBinding.ScanBindingState.NotStarted))) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG,
                            "onGetRegisteredDevicesCompleted", statusCode,
                            "AylaClientThreadListener");
                    startGetIfNeeded();
                }
            }

            @Override
            public void onGetPropertiesForAllDevicesCompleted(boolean hasNewProperties) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG,
                        "onGetPropertiesForAllDevicesCompleted", hasNewProperties + "",
                        "AylaClientThreadListener");
                // Only set here. startGetIfNeeded then starts any scan that is still NotStarted.
                mHasProperties = true;
                startGetIfNeeded();
            }
        };

        // Registered with the client thread before state is cleared and updateNodes first reads
        // the caches.
        AylaClientThread.getInstance().addListener(mUserListener);

        // initialize creates mDevices and sets the states before updateNodes compares against the
        // previous remote and enabled flag.
        initialize();
        updateNodes();
    }

    //
    // public methods
    //
    public AylaClientDevice getRemoteDevice() {
        return mRemote;
    }

    public boolean hasRemoteDevice() {
        return (mRemote != null) ? true : false;
    }

    public RemoteModelState getState() {
        // Without a remote, the stored state is ignored and NoRemote is reported.
        return (mRemote != null) ? mModelState : RemoteModelState.NoRemote;
    }

    public int getDeviceCount() {
        // -1 means no count is known yet: there is no remote, or the scans have not finished. For
        // example, a Success state with three member nodes returns 3.
        return (((mRemote != null) && (mModelState == RemoteModelState.Success)) ? mDevices.size() : -1);
    }

    public boolean isReady(AylaClientDevice gateway) {
        // Ready only when both cache scans report Completed. Otherwise the nodes are refreshed
        // from the caches, which does not itself start a scan.
        boolean ready = ((AylaAPIGroupZigbee.getZigbeeGroupState() ==
                AylaAPIGroupZigbee.ScanGroupsState.Completed)
                && (AylaAPIBinding.getBindingState() == AylaAPIBinding.ScanBindingState.Completed));
        if (!ready) updateNodes();
        return ready;
    }

    public ArrayList<AylaClientDevice> getDevices() {
        ArrayList<AylaClientDevice> availableDevices = new ArrayList<AylaClientDevice>();
        // Returns an empty list unless there is a remote and the scans have succeeded.
        if ((mRemote != null) && (mModelState == RemoteModelState.Success)) {
            for (AylaDeviceNode node : mDevices) {
                // A node whose DSN has no registered device is logged and left out, so the result
                // can be shorter than getDeviceCount.
                AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(node.dsn);
                if (device == null) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG,
                            "getDeviceByDSN", "null", "getDevices");
                    Analytics.logVerbose(LOG_TAG, "remote: no registered device [" + node.dsn + "]");
                } else {
                    availableDevices.add(device);
                }
            }
        }
        return availableDevices;
    }

    public boolean isEnabled() {
        // Same test that updateNodes uses for mEnabled, computed afresh from the current state.
        return ((mRemote != null) && (mModelState == RemoteModelState.Success) &&
                (mDevices.size() > 0));
    }

    public void resetPairState(AylaClientDevice device) {
        // Also makes this device the pair device, as every setPairState call does.
        setPairState(device, PairState.NotStarted);
    }

    public void setPairState(AylaClientDevice device, PairState pairState) {
        // The device is recorded even when the state does not change; listeners hear only about
        // state changes.
        mPairDevice = device;
        if (mPairState != pairState) {
            mPairState = pairState;
            notifyRemoteModelChange(null);
        }
    }

    public PairState getPairState(AylaClientDevice device) {
        // The argument is not consulted; the one shared pair state is returned for any device.
        return mPairState;
    }

    public boolean isDevicePaired(AylaClientDevice device) {
        // Matches by DSN with TextUtils.equals, so a different object for the same device still
        // counts. The device must be non-null once the remote is enabled.
        if (isEnabled()) {
            ArrayList<AylaClientDevice> pairedDevices = getDevices();
            String deviceDSN = device.getDSN();
            for (AylaClientDevice current : pairedDevices) {
                if (TextUtils.equals(current.getDSN(), deviceDSN)) return true;
            }
        }
        return false;
    }

    public void removeDevice(AylaClientDevice device) {
        Analytics.logVerbose(LOG_TAG, "remote: removeDevice " + this);
        // Setting Connecting and passing this model as the tag lets
        // onRemoveDeviceFromZigbeeGroupCompleted accept the reply for this device.
        setPairState(device, PairState.Connecting);
        AylaAPIGroupZigbee.removeDeviceFromGroup(mRemoteGroup, device, mUserListener, RemoteModel.this);      
    }
    public void removeDevices(ArrayList<AylaClientDevice> devices) {
        // No pair device or Connecting state is set here. The reply in
        // onRemoveDevicesFromZigbeeGroupCompleted sets the pair state with no device.
        AylaAPIGroupZigbee.removeDevicesFromGroup(mRemoteGroup, devices, mUserListener, RemoteModel.this);      
    }

    public void addDevice(AylaClientDevice device) {
        Analytics.logVerbose(LOG_TAG, "remote: addDevice " + this);
        // Must come before the request, so that the create-group reply sees a Connecting pair for
        // this device.
        setPairState(device, PairState.Connecting);
        // Needs a known remote, because getRemoteGroup builds the group name from mRemote's DSN.
        AylaGroupZigbee ZigbeeGroup = getRemoteGroup(mRemote);
        // When no group exists, the device is put into a new group. That reply sets the pair
        // state, sends the add-complete notice and binds the group to the remote.
        if (ZigbeeGroup == null) {
            
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "getZigbeeGroups",
                    "null", "addDevice");
            
            // Add the device to a new group that would be managed by the remote
            AylaGroupZigbee tempGroup = new AylaGroupZigbee();
            // Uses the same naming rule as getRemoteGroup and the binding: a remote with DSN R1
            // gives remoteGroup-R1.
            tempGroup.groupName = "remoteGroup-" + mRemote.getDSN();
            
            // The new group starts with only the device being paired.
            tempGroup.nodeDsns = new String[1];
            tempGroup.nodeDsns[0] = device.getDSN();
            
            // There is no tag here, so onAddDeviceToZigbeeGroupCompleted is not reached on this
            // path; the reply arrives in onCreateZigbeeGroupCompleted.
            AylaAPIGroupZigbee.createGroup(tempGroup, mUserListener);

        } else {
            
            // For an existing group, the reply is tagged with this model and arrives in
            // onAddDeviceToZigbeeGroupCompleted.
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "getZigbeeGroups",
                    ZigbeeGroup.groupName, "addDevice");
            
            AylaAPIGroupZigbee.addDeviceToGroup(ZigbeeGroup, device, mUserListener, this);         
        }
    }

    public void factoryResetRemote() {
        // Removes the remote from the device cache and forgets it here. mModelState is not changed
        // and no listener is notified by this method.
        if (mRemote != null) {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "RemoteDevice",
                    "remove", "factoryResetRemote");
            AylaAPIDevice.removeDevice(mRemote);
            mRemote = null;
        } else {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "RemoteDevice",
                    "null", "factoryResetRemote");
        }
    }

    public void onLogout() {
        // Clears the remote, group, devices and states. Registered listeners and the client-thread
        // registration remain.
        initialize();
    }

    /**
     * Change Action notifications for all Remote State Listeners 
     */
    public void addListener(RemoteModelListener remoteModelListener) {
        // Adding a listener also starts any scan not yet begun and refreshes the nodes.
        getListeners().add(remoteModelListener);
        startGetIfNeeded();
    }

    public void removeListener(RemoteModelListener remoteModelListener) {
        getListeners().remove(remoteModelListener);
    }

    public Set<RemoteModelListener> getListeners() {
        // Locked so that two first callers cannot create two sets. CopyOnWriteArraySet lets a
        // notification loop iterate over a snapshot while listeners are added or removed.
        synchronized (this) {
            if (mListeners == null) {
                mListeners = new CopyOnWriteArraySet<RemoteModelListener>();
            }

            return mListeners;
        }
    }

    public Set<RemoteModelListener> getListeners(RemoteModelListener remoteModelListener) {
        // Without an extra listener, the shared set itself is returned. With one, a copy receives
        // it, so the extra listener is notified once without being registered, and a listener that
        // is already registered is not notified twice.
        Set<RemoteModelListener> listeners = (remoteModelListener == null)
                ? getListeners()
                : new HashSet<RemoteModelListener>(getListeners());
        if (remoteModelListener != null) listeners.add(remoteModelListener);
        return listeners;
    }

    public void notifyRemoteModelChange(final RemoteModelListener remoteModelListener) {
        // Posted to the UI thread of the current AylaMainActivity. The listener set is read when
        // the runnable runs, not when it is posted.
        final AylaMainActivity mainActivity = AylaMainActivity.getInstance();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (RemoteModelListener current : getListeners(remoteModelListener)) {
                    current.onRemoteModelChange();
                }
            }
        });
    }

    public void notifyRemoteModelDeviceAddComplete(final RemoteModelListener remoteModelListener,
            final int errorCode) {
        // Same UI-thread delivery as notifyRemoteModelChange, passing the add result's error code,
        // where 0 means success.
        final AylaMainActivity mainActivity = AylaMainActivity.getInstance();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (RemoteModelListener current : getListeners(remoteModelListener)) {
                    current.onRemoteModelDeviceAddComplete(errorCode);
                }
            }
        });
    }

    public void notifyRemoteModelDeviceRemoveComplete(final RemoteModelListener remoteModelListener,
            final int errorCode) {
        // Delivers the single-device removal result in the same way.
        final AylaMainActivity mainActivity = AylaMainActivity.getInstance();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (RemoteModelListener current : getListeners(remoteModelListener)) {
                    current.onRemoteModelDeviceRemoveComplete(errorCode);
                }
            }
        });
    }
   public void notifyRemoteModelDevicesRemoveComplete(final RemoteModelListener remoteModelListener,
            final int errorCode) {
        final AylaMainActivity mainActivity = AylaMainActivity.getInstance();
        // Delivers the result of removeDevices in the same way.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (RemoteModelListener current : getListeners(remoteModelListener)) {
                    current.onRemoteModelDevicesRemoveComplete(errorCode);
                }
            }
        });
    }
    //
    // private methods
    //
    private void initialize() {
        // Resets everything tied to one remote. Called by the constructor and by onLogout.
        mModelState = RemoteModelState.NotStarted;
        mPairState = PairState.NotStarted;

        mPairDevice = null;
        mRemote = null;
        mGateway = null;
        mRemoteGroup = null;

        // A fresh empty list keeps getDeviceCount, getDevices and isEnabled from reading null.
        mDevices = new ArrayList<AylaDeviceNode>();
    }

    private AylaGroupZigbee getRemoteGroup(AylaClientDevice remote) {
        // Looks up the group in the cached group list by its name, remoteGroup- followed by the
        // remote's DSN. Returns null for a missing or empty list, or when nothing matches.
        ArrayList<AylaGroupZigbee> groups = AylaAPIGroupZigbee.getZigbeeGroups();
        if (groups != null && groups.size() > 0) {
            for (AylaGroupZigbee group : groups) {
                if (TextUtils.equals(group.groupName, "remoteGroup-" + remote.getDSN()))
                    return group;
            }
        }
        return null;
    }

    private AylaBindingZigbee getRemoteBinding(AylaClientDevice remote) {
        // Requires mRemoteGroup to be set, as initializeRemoteBinding does first, because both log
        // calls read its name.
        ArrayList<AylaBindingZigbee> bindings = AylaAPIBinding.getBindings();
        if (bindings != null && bindings.size() > 0) {
            // the binding refers to the remote's group by name
            mRemoteGroup.groupName = "remoteGroup-" + remote.getDSN(); 
        	
            for (AylaBindingZigbee binding : bindings) {
                // Only group bindings whose target name is the remote's group name count.
                if (binding.isGroup && TextUtils.equals(binding.toName, mRemoteGroup.groupName)) {
                	AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, mRemoteGroup.groupName, "true",
                    "getRemoteBinding"); 
                    return binding;
                }
            }
        }
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, mRemoteGroup.groupName, "false",
                "getRemoteBinding"); 
        return null;
    }

    private void initializeRemoteBinding(final AylaClientDevice gateway, final AylaClientDevice remote,
            AylaGroupZigbee remoteGroup, final AylaClientThreadListener listener, final Object tag) {
        // Stores the gateway, remote and group first, because getRemoteBinding reads mRemoteGroup
        // and createBinding below is called on mGateway.
        mGateway = gateway;
        mRemote = remote;
        mRemoteGroup = remoteGroup;

        AylaBindingZigbee existingBinding = getRemoteBinding(remote);
        // A binding is created only when the cached bindings have none for this group; an existing
        // one is left as it is.
        if (existingBinding == null) {
           
            // no binding for this remote yet, bind it to the remote's group
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "binding",
                    "add", "initializeRemoteBinding");
            AylaBindingZigbee tempBinding = new AylaBindingZigbee();
            tempBinding.bindingName = "remote-" + remote.getDSN();
            tempBinding.gatewayDsn = gateway.getDSN();
            // The binding runs from the remote, by DSN, to the group, by id and name. It is marked
            // as a group binding so that getRemoteBinding finds it later.
            tempBinding.fromId = remote.getDSN();
            tempBinding.fromName = "1_out_0x0006_0x0000";
            tempBinding.toId = remoteGroup.getId().toString();
            tempBinding.toName = "remoteGroup-" + remote.getDSN(); // new group name
            tempBinding.isGroup = true;
            
            AylaSystemUtils.saveToLog("Creating binding named %s, to group named %s with groupID %s", tempBinding.bindingName,
                    tempBinding.toName, tempBinding.toId);
            
            // new Handler() uses the Looper of the calling thread, so this method must run on a
            // thread that has one, and the reply is handled there.
            Handler createBindingHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String jsonResults = (String) msg.obj;
                    // A what of 0 is a reply. An arg1 of 206 within it is still logged as an
                    // error, and nothing is cached.
                    if (msg.what == 0) {
                        if (msg.arg1 == 206) {
                            AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F",
                                    "BindingAck", "error", msg.arg1, msg.obj,
                                    "initializeRemoteBinding");                       
                        } else {
                            AylaSystemUtils.saveToLog("%s, %s, %s", "P", "BindingAck",
                                    "initializeRemoteBinding");
                            // The reply JSON is parsed into a binding and added to the binding
                            // cache, so later getRemoteBinding calls find it.
                            AylaBindingZigbee createdBinding = AylaSystemUtils.gson.fromJson(
                                    jsonResults, AylaBindingZigbee.class);
                            AylaAPIBinding.addBinding(createdBinding);
                        }
                    } else {
                        AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", LOG_TAG,
                                "createBinding", msg.arg1, jsonResults, "initializeRemoteBinding");
                    }
                }
            };

            // mGateway is the gateway stored at the top of this method.
            mGateway.createBinding(createBindingHandler, tempBinding, null);
        }
        else {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "binding", "exists", "initializeRemoteBinding");
            
        }
    }

    private void initializeRemoteGroup(final AylaClientDevice gateway, final AylaClientDevice remote,
            final AylaClientThreadListener listener, final Object tag) {
        // A cached group is reused. Otherwise one is created on the gateway, and the binding
        // follows in the reply handler.
        AylaGroupZigbee group = getRemoteGroup(remote);
        if (group == null) {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "group", "add", "initializeRemoteGroup");
            
         // add a new group to the gateway
            AylaGroupZigbee newZigbeeGroup = new AylaGroupZigbee();

            newZigbeeGroup.groupName = "remoteGroup-" + remote.getDSN();

            AylaSystemUtils.saveToLog("New Group named: %s", newZigbeeGroup.groupName); 
            // No extra parameters are sent with the request.
            Map<String, Object> parameters = new HashMap<String, Object>();

            Handler createGroupHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String jsonResults = (String) msg.obj;
                    if (msg.what == 0) {
                        
                        if (msg.arg1 == 206) {
                            AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "GroupAck", "error", msg.arg1, msg.obj,
                                "initializeRemoteGroup");
                        } else {
                            // The created group goes into the group cache before the binding is
                            // made for it.
                            AylaGroupZigbee createdGroup = AylaSystemUtils.gson.fromJson(jsonResults,
                                    AylaGroupZigbee.class);
                            AylaSystemUtils.saveToLog("%s, %s, %s", "P", "GroupAck", "initializeRemoteGroup");
                            AylaAPIGroupZigbee.refreshGroupInInternalList(createdGroup, listener);
                            initializeRemoteBinding(gateway, remote, createdGroup, listener, tag);
                        }
                    } else {
                        AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "createGroup",
                                msg.arg1, "initializeRemoteGroup");
                    }
                }
            };
            if (gateway.createGroup(createGroupHandler, newZigbeeGroup, parameters))
            {
            }
        }
        else {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "group", "exists", "initializeRemoteGroup");
            // The group already exists, so the binding is made straight away.
            initializeRemoteBinding(gateway, remote, group, listener, tag);
        }  
    }

    public void initializeRemote(AylaClientDevice gateway, AylaClientDevice remote,
            AylaClientThreadListener listener) {
        // The fields are set before the group and binding steps, which finish asynchronously when
        // a group has to be created.
        mGateway = gateway;
        mRemote = remote;

        initializeRemoteGroup(gateway, remote, listener, this);
        
        // Called right after the requests are sent, without waiting for the group or the binding
        // to exist.
        listener.onRegisterGatewayCandidateSuccess(remote.getDeviceNode());
    }

    private void startGetIfNeeded() {
        // Each scan starts only from NotStarted, with the state set to Connecting; a scan that is
        // already running or done is left alone.
        if (AylaAPIGroupZigbee.getZigbeeGroupState() ==
                AylaAPIGroupZigbee.ScanGroupsState.NotStarted) {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "getZigbeeGroups",
                    "Started", "startGetIfNeeded");
            updateState(RemoteModelState.Connecting);
            AylaAPIGroupZigbee.getZigbeeGroups(false, mUserListener);
        }
        if (AylaAPIBinding.getBindingState() == AylaAPIBinding.ScanBindingState.NotStarted) {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "getBindings",
                    "Started", "startGetIfNeeded");
            updateState(RemoteModelState.Connecting);
            AylaAPIBinding.getBindings(false, mUserListener); 
        }
        // Refreshes the nodes at once, so if both scans are already complete the state moves
        // straight to Success.
        updateNodes();
    }

    private void updateNodes() {
        // The previous remote and enabled flag decide below whether listeners are notified.
        AylaClientDevice previousRemote = mRemote;

        boolean previousEnabled = mEnabled;

        // The gateway and remote always come fresh from the device cache. mEnabled stays false
        // unless both scans are complete and the group has members.
        mGateway = AylaAPIDevice.getGateway();
        mRemote = AylaAPIDevice.getRemote();
        mEnabled = false;

        if (mRemote != null) {
            // Until both scans are Completed, the group, devices and state keep their old values.
            if ((AylaAPIGroupZigbee.getZigbeeGroupState() ==
                                    AylaAPIGroupZigbee.ScanGroupsState.Completed)
                    && (AylaAPIBinding.getBindingState() == 
                                         AylaAPIBinding.ScanBindingState.Completed)) {
                
                mRemoteGroup = getRemoteGroup(mRemote);
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "getRemoteGroup", mRemoteGroup, "updateNodes"); 
                // For example, two member nodes give an mDevices of size 2, mEnabled true and the
                // state Success.
                mDevices = AylaAPIGroupZigbee.getDevices(mRemoteGroup);
                mEnabled = ((mDevices.size() > 0) ? true : false);
                updateState(RemoteModelState.Success);
            }
        }

        // The remote is compared by reference, so a new object for the same remote also triggers a
        // notice. updateState may already have notified above.
        if ((mEnabled != previousEnabled) || (mRemote != previousRemote)) {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "notifyRemoteModelChange", "true",
                    "updateNodes");
            notifyRemoteModelChange(null);
        }
    }

    private void updateState(RemoteModelState state) {
        // Listeners are notified only on an actual change.
        if (mModelState != state) {
            mModelState = state;
            notifyRemoteModelChange(null);
        }
    }
}
