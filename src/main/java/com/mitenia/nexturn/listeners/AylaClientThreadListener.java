/*
 * A catalogue of callback slots for asynchronous results: device discovery, access point setup and
 * registration, contacts, gateway candidates, data points, groups, Zigbee groups and bindings,
 * properties, schedules, reachability and alarm triggers. Every method here has an empty body and
 * returns nothing. A subclass can therefore override only the callbacks it cares about, and
 * calling super from an override has no effect. The class keeps no state and needs no call order
 * of its own.
 */
package com.mitenia.nexturn.listeners;

import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaSchedule;
import com.mitenia.aaml.zigbee.AylaBindingZigbee;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.common.BackgroundRunnable;
import com.mitenia.nexturn.server.AccessPointResults;
import com.mitenia.nexturn.server.AylaAPIBinding;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaAPIGroupZigbee;
import com.mitenia.nexturn.server.AylaAPIWifiSetup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientModule;
import com.mitenia.nexturn.server.AylaContact;
import com.mitenia.nexturn.server.AylaGroup;
import com.mitenia.nexturn.server.AylaScanResults;

import java.util.ArrayList;

/**
 * Base class for listeners to receive messages sent by the Ayla client thread.
 * Empty functions are provided, so that subclasses do not need to implement
 * all of the functions defined here.
 */
public class AylaClientThreadListener {
    /**
     * For these operations the result and an errorMessage string arrive in one call; there is no
     * separate failure method, unlike the gateway and data point callbacks further down.
     */
    public void onGetRegisteredDevicesCompleted(ArrayList<AylaClientDevice> allDevices, String errorMessage) {}
    public void onScanForNewDevicesCompleted(ArrayList<AylaScanResults> devices, String errorMessage) {}
    public void onConnectToNewDeviceCompleted(AylaClientModule controller, String errorMessage) {}
    /**
     * Failure side of an access point connection, given AccessPointResults rather than the
     * AylaClientDevice that onConnectToAccessPointCompleted receives.
     */
    public void onConnectToAccessPointFailure(AccessPointResults commissionResults, String errorMessage) {}
    public void onConnectToAccessPointCompleted(AylaClientDevice device, String errorMessage) {}
    public void onScanForAccessPointsCompleted(ArrayList<AccessPointResults> accessPoints, String errorMessage) {}
    public void onRegisterDeviceCompleted(AylaClientDevice device, String errorMessage) {}
    public void onUnregisterDeviceCompleted(AylaClientDevice device, String errorMessage) {}
    public void onDeviceDetailCompleted(AylaClientDevice device, String errorMessage) {}
    public void onDeviceChanged(AylaClientDevice device) {}
    /**
     * Reports only a boolean and a message, with no device attached.
     */
    public void onReachabiltyCompleted(boolean success, String errorMessage) {}
    /**
     * Takes the same parameters as controllerCommandFailed, so one override can forward both to a
     * shared handler.
     */
    public void controllerCommandCompleted(BackgroundRunnable controllerCommand, boolean additionalPendingCommand) {}
    public void controllerCommandFailed(BackgroundRunnable controllerCommand, boolean additionalPendingCommand) {}
    /**
     * Identifies the command only by int values, with no object reference.
     */
    public void onCommandCompleted(int commandId, int result) {}
    public void onAddressBookFetchCompleted(ArrayList<AylaContact> contacts, String err) {}
    /**
     * Contact add and remove outcomes come as booleans rather than error strings.
     */
    public void onContactAddedToDevice(AylaContact contact, AylaClientDevice device, boolean didSuccessfullyAdd) {}
    public void onContactRemovedFromDevice(AylaContact contact, AylaClientDevice device, boolean didSuccessfullyRemove) {}

    // Callback for onOpenGatewayJoinWindow
    public void onOpenGatewayJoinWindow(AylaClientDevice device, AylaAPIWifiSetup.AylaWifiSetupStatus aylaGatewayJoinStatus) {}
    /**
     * Success and failure are separate methods here, as they are for candidate registration and
     * data points, so an override of one method sees only that outcome.
     */
    public void onGatewayRegistrationCandidatesSuccess(AylaClientDevice gatewayDeviceNode, final ArrayList<AylaClientDevice> candidates) {}
    public void onGatewayRegistrationCandidatesFailure(AylaClientDevice gatewayDevice, final String msg, final int optCandidateCommandId) {}
    public void onRegisterGatewayCandidateSuccess(AylaDeviceNode gatewayCandidates) {}
    public void onRegisterGatewayCandidateFailure(String err) {}

    public void onGetDataPointsSuccess(AylaClientDevice device, AylaProperty data, String optTag) {}
    /**
     * The failure form gets a commandId but not the AylaProperty that is passed on success.
     */
    public void onGetDataPointsFailure(AylaClientDevice gatewayDevice, int commandId) {}
    
    // Callback for ScanGroupsState
	public void onGroupListInitialized(AylaAPIGroup.ScanGroupsState localState) {}
	/**
	 * Both group list callbacks receive the same nested ScanGroupsState type.
	 */
	public void onGroupListChanged(AylaAPIGroup.ScanGroupsState localState) {}
	
	// Callbacks for Ayla Group
	//  - onGroupChange is a fast callback so the UI can react as soon as any group changes
	//  - The onRemoveGroupCompleted/onAddGroupCompleted messages are for server-side addition/deletion
	public void onGroupChange(final AylaGroup group) {}
	public void onDashboardChange(final AylaGroup group) {}

    /**
     * The cookie arrives typed as Object, so an override must cast it to the type it expects
     * before use.
     */
    public void onRemoveGroupCompleted(final AylaGroup group, final int commandId, final Object optCookie) {}
    public void onAddGroupCompleted(final AylaGroup group, final int commandId, final Object optCookie) {}

    // Callbacks for Ayla Zigbee Group Actions
    public void onGetZigbeeGroupsCompleted(final ArrayList<AylaGroupZigbee> groups, int commandId) {}
    /**
     * Zigbee group list fetch and update both deliver the full list with an int commandId.
     */
    public void onUpdateZigbeeGroupsCompleted(final ArrayList<AylaGroupZigbee> groups, int commandId) {}
    public void onAddDeviceToZigbeeGroupCompleted(final AylaClientDevice device, final AylaGroupZigbee group, final int commandId, final Object optCookie) {}
    public void onRemoveDeviceFromZigbeeGroupCompleted(final AylaClientDevice device, final AylaGroupZigbee group, final int commandId, final Object optCookie) {}
    public void onRemoveDevicesFromZigbeeGroupCompleted(final AylaGroupZigbee group, final int commandId, final Object optCookie) {}
    public void onCreateGroupForSensorCompleted(final AylaClientDevice parentDevice, final AylaGroupZigbee group, final int commandId, final Object optCookie) {}
    public void onCreateGroupForGroupCompleted(final AylaGroup aGroup, final AylaGroupZigbee group, final int commandId, final Object optCookie) {}

    /**
     * No cookie parameter here, only the group and an int commandId.
     */
    public void onCreateZigbeeGroupCompleted(final AylaGroupZigbee group, final int commandId) {}
    public void onDeleteZigbeeGroupCompleted(final AylaGroupZigbee group, final int commandId) {}

    public void onZigbeeGroupStateChange(final AylaAPIGroupZigbee.ScanGroupsState scanGroupsState){}

    /**
     * Binding and Zigbee group state changes each pass one state object of a nested type from
     * their own API class.
     */
    public void onBindingStateChange(final AylaAPIBinding.ScanBindingState scanBindingState) {}
    public void onGetBindingsCompleted(final ArrayList<AylaBindingZigbee> binds, int command) {}

    // Ayla Property retrieved
    public void onGetPropertiesCompleted(final AylaClientDevice device, final String properties, int commandId, AylaProperty[] aylaProperties) {}

    // Ayla schedule
    public void onGetSchedulesCompleted(final AylaClientDevice device, int count, Object object) {}
    /**
     * The update callback takes an int result and an untyped cookie, while the fetch callback
     * takes a count and an untyped object.
     */
    public void onUpdateScheduleCompleted(final AylaClientDevice device, final AylaSchedule updated, int result, Object cookie) {}

    // Used by scanner
    public void onDevicePropertiesChanged(AylaClientDevice device) {}
    /**
     * A single boolean covers all devices, so an override cannot tell from this call which device
     * failed.
     */
    public void onGetPropertiesForAllDevicesCompleted(boolean allDevicesSucceeded) {}
    public void onReachabilityChanged(final AylaMainActivity.GatewayReachability localReachability) {};

    /**
     * Response to asyn call of getAlarmTrigger.
     *
     * @param device The device whose trigger was received.
     * @param alarmTrigger The alarm trigger, or null
     */
    public void onGetAlarmTrigger(AylaClientDevice device, AylaPropertyTrigger alarmTrigger) {}
}
