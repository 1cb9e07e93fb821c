/*
 * Keeps a process-wide cache of the gateway's Zigbee groups, plus an index from lowercased node
 * DSN to group, and sends group create and update requests through the Zigbee gateway device,
 * reporting each outcome through an AylaClientThread notify method. getZigbeeGroups fills the
 * cache and moves the scan state. The create, add and remove paths rewrite a group's member DSN
 * list, post it, and on full success swap the cached entry through refreshGroupInInternalList,
 * which also rebuilds the index. The sensor flows chain asynchronous steps: create the group if it
 * is absent, bind a sensor endpoint to it, then optionally push target devices into it.
 */
package com.mitenia.nexturn.server;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.zigbee.AylaBindingZigbee;
import com.mitenia.aaml.zigbee.AylaDeviceZigbeeNode;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state is static and shared by every caller. Handlers created here run their callbacks on the
 * Looper of the thread that built them, so cache writes from those callbacks happen on that
 * thread.
 */
public class AylaAPIGroupZigbee {
	private static final String LOG_TAG = AylaAPIGroupZigbee.class.getSimpleName();

	/**
	 * Here the state changes only through setState. NotStarted also means "no gateway", Started
	 * means a fetch is in flight, and Completed or Error records how the last fetch ended.
	 */
	public static enum ScanGroupsState {
		NotStarted, Started, Completed, Error
	}

	/**
	 * Writers never change this list in place. They build a new list and swap the reference, so a
	 * list already handed to a listener or returned by getZigbeeGroups does not change under its
	 * holder.
	 */
	static ArrayList<AylaGroupZigbee> mZigbeeGroups = new ArrayList<AylaGroupZigbee>();
	/**
	 * Keys are DSNs lowercased with Locale.US, and each value is the group listing that DSN. If a
	 * DSN appears in two groups, the later group in mZigbeeGroups wins. This map is also the lock
	 * that writers take before swapping mZigbeeGroups.
	 */
	static HashMap<String, AylaGroupZigbee>mZigbeeGroupMap = new HashMap<String, AylaGroupZigbee>();
	static ScanGroupsState mZigbeeGroupsState = ScanGroupsState.NotStarted;


	/**
	 * When nodeDsns is present it takes priority, and a non-null but empty array means nodes is
	 * not consulted at all. For example, nodeDsns {"A","B"} yields "A,B", and a null group yields
	 * "".
	 */
	public static String getGroupNodesToString(AylaGroupZigbee group) {
		StringBuilder sb = new StringBuilder(512);
		if (group != null) {
			if(group.nodeDsns != null){
				for (String dsn : group.nodeDsns) {
					if(sb.length() > 0)
						sb.append(",");
					sb.append(dsn);
				}
			}else if(group.nodes != null){
				for (AylaDeviceZigbeeNode gn : group.nodes) {
					if(sb.length() > 0)
						sb.append(",");
					sb.append(gn.dsn);
				}
			}
		}
		return sb.toString();
	}

	public static ScanGroupsState getZigbeeGroupState() {
		return mZigbeeGroupsState;
	}

	/**
	 * Listeners hear only real transitions, so calling this twice with the same state notifies
	 * once.
	 */
	static private void setState(ScanGroupsState state, AylaClientThreadListener listener) {
		if (mZigbeeGroupsState != state) {
			mZigbeeGroupsState= state;
			AylaClientThread.getInstance().notifyZigbeeGroupStateChange(mZigbeeGroupsState, listener);
		}
	}

	/**
	 * This is a shallow copy: the caller can reorder or trim the list, but the group objects
	 * inside are the cached ones.
	 */
	static public ArrayList<AylaGroupZigbee> getZigbeeGroups() {
		return new ArrayList<AylaGroupZigbee>(mZigbeeGroups);
	}


	/**
	 * Unlike getGroupNodesToString and refreshGroupMap, this checks nodes before nodeDsns. Members
	 * whose DSN is not known to AylaAPIDevice are logged and left out, so the result can be
	 * shorter than the group.
	 */
	public static ArrayList<AylaDeviceNode> getDevices(AylaGroupZigbee group) {
		ArrayList<AylaDeviceNode> l = new ArrayList<AylaDeviceNode>();
		if (group != null) {
			if(group.nodes != null){       // full mode of group create/update
				for (AylaDeviceZigbeeNode dn : group.nodes) {
					if (dn == null)
						AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "GroupNode", "null", "getDevices");
					else {
						// In full mode, the list receives the group's own node object, not the
						// client device's node.
						AylaClientDevice d = AylaAPIDevice.getDeviceByDSN(dn.dsn);
						if (d == null)
							AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "getDeviceByDSN", "null [" + dn.dsn + "]", "getDevices");
						else
							l.add(dn);
					}
				}
			}else if(group.nodeDsns != null){ // light mode of group create/update
				for (String dsn : group.nodeDsns) {
					// In light mode, the list receives the client device's underlying device, cast
					// to AylaDeviceNode.
					AylaClientDevice d = AylaAPIDevice.getDeviceByDSN(dsn);
					if (d == null)
						AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "getDeviceByDSN", "null [" + dsn + "]", "getDevices");
					else
						l.add((AylaDeviceNode)d.getDevice());
				}
			}
		}
		return l;
	}

	/**
	 * This uses the same member resolution and ordering as getDevices, but returns the client
	 * wrappers, again skipping DSNs with no known device.
	 */
	public static ArrayList<AylaClientDevice> getAylaClientDevices(AylaGroupZigbee group) {
		ArrayList<AylaClientDevice> l = new ArrayList<AylaClientDevice>();
		if (group != null) {
			if(group.nodes != null){       // full mode of group create/update
				for (AylaDeviceZigbeeNode dn : group.nodes) {
					if (dn == null)
						AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "GroupNode", "null", "getAylaClientDevices");
					else {
						AylaClientDevice d = AylaAPIDevice.getDeviceByDSN(dn.dsn);
						if (d == null)
							AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "getDeviceByDSN", "null [" + dn.dsn + "]", "getAylaClientDevices");
						else
							l.add(d);
					}
				}
			}else if(group.nodeDsns != null){ // light mode of group create/update
				for (String dsn : group.nodeDsns) {
					AylaClientDevice d = AylaAPIDevice.getDeviceByDSN(dsn);
					if (d == null)
						AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "getDeviceByDSN", "null [" + dsn + "]", "getAylaClientDevices");
					else
						l.add(d);
				}
			}
		}
		return l;
	}

	/**
	 * This is a linear scan that returns the first group whose id, taken as an int, equals the
	 * argument. It returns null when nothing matches or the cache is empty.
	 */
	public static AylaGroupZigbee getGroupById(long id) {
		if(mZigbeeGroups != null && mZigbeeGroups.size() > 0) {
			for (AylaGroupZigbee g : mZigbeeGroups) {
				if(g.getId().intValue() == id)
					return g;
			}
		}
		return null;
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so a null name matches the first cached group
	 * whose name is also null.
	 */
	public static AylaGroupZigbee getGroupByName(String groupName) {
		if(mZigbeeGroups != null && mZigbeeGroups.size() > 0) {
			for (AylaGroupZigbee g : mZigbeeGroups) {
				if(TextUtils.equals(g.groupName, groupName))
					return g;
			}
		}
		return null;
	}

	/**
	 * Both a missing group and an empty cache return null; the log line tells them apart. The DSN
	 * is lowercased the same way refreshGroupMap builds its keys, so the lookup ignores case.
	 */
	public static AylaGroupZigbee getDeviceGroup(AylaClientDevice device) {
		if(device == null)
			return null;
		synchronized (mZigbeeGroupMap) {
			String key = device.getDSN().toLowerCase(Locale.US);
			if(mZigbeeGroups.size() == 0){
				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "ZigbeeGroups", "empty", "getDeviceGroup");
				return null;
			}
			if(mZigbeeGroupMap.containsKey(key)){
				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "ZigbeeGroupMap", "found [" + key + "]", "getDeviceGroup");
				return mZigbeeGroupMap.get(key);
			}
			AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "ZigbeeGroupMap", "not found [" + key + "]", "getDeviceGroup");
			return null;
		}
	}

	/**
	 * Groups are matched by exact, case-sensitive groupName. The first match is replaced by the
	 * new object; if none matches, the group is appended. The index is rebuilt and listeners get
	 * the whole new list with code 0, all inside the lock so the list and the map stay consistent.
	 */
	public static void refreshGroupInInternalList(AylaGroupZigbee group,
			AylaClientThreadListener listener) {
		synchronized (mZigbeeGroupMap) {
			ArrayList<AylaGroupZigbee> list = new ArrayList<AylaGroupZigbee>(
					mZigbeeGroups);
			boolean found = false;
			for (int i = 0; i < list.size(); i++) {
				AylaGroupZigbee g = list.get(i);
				if (g.groupName.compareTo(group.groupName) == 0) {
					list.set(i, group);
					found = true;
					break;
				}
			}
			if (!found)
				list.add(group);
			mZigbeeGroups = list;
			refreshGroupMap();
			AylaClientThread.getInstance().notifyUpdateZigbeeGroupsCompleted(
					list, 0, listener);
		}
	}

	/**
	 * Only the first group with the same name is removed. If none matches, the list content stays
	 * the same, but the map is still rebuilt and listeners are still notified.
	 */
	public static void deleteGroupFromInternalList(AylaGroupZigbee group,
			AylaClientThreadListener listener) {
		synchronized (mZigbeeGroupMap) {
			ArrayList<AylaGroupZigbee> list = new ArrayList<AylaGroupZigbee>(
					mZigbeeGroups);
			for (int i = 0; i < list.size(); i++) {
				AylaGroupZigbee g = list.get(i);
				if (g.groupName.compareTo(group.groupName) == 0) {
					list.remove(i);
					break;
				}
			}
			mZigbeeGroups = list;
			refreshGroupMap();
			AylaClientThread.getInstance().notifyUpdateZigbeeGroupsCompleted(
					list, 0, listener);
		}
	}

	/**
	 * The map is rebuilt from scratch on every call, so members dropped from a group lose their
	 * entry. Java monitors are reentrant, so callers that already hold the lock can call this.
	 * Like getGroupNodesToString, it prefers nodeDsns over nodes.
	 */
	static private void refreshGroupMap() {
		synchronized (mZigbeeGroupMap) {
			mZigbeeGroupMap.clear();
			for (AylaGroupZigbee g : mZigbeeGroups) {
				if(g.nodeDsns != null){
					for (String dsn : g.nodeDsns)
						mZigbeeGroupMap.put(dsn.toLowerCase(Locale.US), g);
				}else if(g.nodes != null){
					for (AylaDeviceZigbeeNode dn : g.nodes)
						mZigbeeGroupMap.put(dn.dsn.toLowerCase(Locale.US), g);
				}
			}
		}
	}

	/**
	 * The result serves as both the group name and the binding name for one sensor action. For
	 * example, DSN "X1" with open=false and turnOn=true gives "sensor-X1CloseOn". getZigbeeGroups
	 * relies on the "sensor-" prefix to filter these groups.
	 */
	public static String groupKeyForSensor(AylaClientDevice device, boolean open, boolean turnOn) {
		StringBuilder sb = new StringBuilder(512);
		sb.append("sensor-");
		sb.append(device.getDSN());
		sb.append(open ? "Open" : "Close");
		sb.append(turnOn ? "On" : "Off");
		return sb.toString();
	}

	/**
	 * This requires an exact, case-sensitive name match and reads mZigbeeGroups without taking the
	 * map lock.
	 */
	public static AylaGroupZigbee groupForKey(String key) {
		for(AylaGroupZigbee g : mZigbeeGroups) {
			if(TextUtils.equals(g.groupName, key)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Only group bindings are considered, and they are matched on toName, the group name the
	 * binding points at. It returns null when the binding cache is null or empty.
	 */
	public static AylaBindingZigbee bindingForKey(String key) {
		ArrayList<AylaBindingZigbee> bindings = AylaAPIBinding.getBindings();
		if(bindings == null || bindings.size() <= 0)
			return null;
		for (AylaBindingZigbee b : bindings) {
			if (b.isGroup) {
				if (b.toName.compareTo(key) == 0) {
					AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "getBindings", "alreadyBound", "bindingForKey");
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * The empty check only adds a log line; groupForKey alone would also return null on an empty
	 * cache.
	 */
	public static AylaGroupZigbee groupBoundToNode(AylaClientDevice device, boolean open, boolean turnOn) {
		if(mZigbeeGroups.size() == 0){
			AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "ZigbeeGroups", "empty", "getDeviceGroup");
			return null;
		}
		String key = groupKeyForSensor(device, open, turnOn);
		return groupForKey(key);
	}

	/**
	 * The work runs asynchronously. Missing device or gateway is reported at once with code -1 and
	 * a null group.
	 */
	public static void createGroupForSensor(final AylaClientDevice device, final boolean open, final boolean turnOn,
			final AylaClientThreadListener listener, final Object tag) {
		AylaClientDevice gateway = AylaAPIDevice.getZigbeeGateway();
		if (device == null || gateway == null) {
			AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, null, -1, listener, tag);
			return;
		}

		// endpoints: 2 = open/on, 3 = open/off, 4 = close/on, 5 = close/off
		String bindingFromNameTemplate = "%d_out_0x0006_0x0000";
		// The endpoint number is derived: open starts at 2 and close at 4, and "off" adds one.
		int templateIndex = open?2:4;
		if(!turnOn)
			templateIndex++;
		// For example, open=false and turnOn=false gives 4+1=5, so the name is
		// "5_out_0x0006_0x0000".
		String bindingFromName = String.format(Locale.US, bindingFromNameTemplate, templateIndex);
		String groupKey = groupKeyForSensor(device, open, turnOn);
		AylaGroupZigbee group = groupForKey(groupKey);
		// The same key is passed as both group name and binding key, so bindingForKey later finds
		// the binding by the group's name.
		createGroupAndBindingForSensor(gateway, device, group, groupKey, bindingFromName, groupKey,
				listener, tag);
	}

	/**
	 * This derives the same endpoint and key as createGroupForSensor, but goes through
	 * bindGroupForSensor so that clientList becomes the group's member set once the group and
	 * binding exist. Its completion is also reported as notifyCreateGroupForSensorCompleted.
	 */
	public static void updateGroupForSensor(final AylaClientDevice device, final ArrayList<AylaClientDevice> clientList,
			final boolean open, final boolean turnOn, final AylaClientThreadListener listener, final Object tag) {
		AylaClientDevice gateway = AylaAPIDevice.getZigbeeGateway();
		if (device == null || gateway == null) {
			AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, null, -1, listener, tag);
			return;
		}

		// endpoints: 2 = open/on, 3 = open/off, 4 = close/on, 5 = close/off
		String bindingFromNameTemplate = "%d_out_0x0006_0x0000";
		int templateIndex = open?2:4;
		if(!turnOn)
			templateIndex++;
		String bindingFromName = String.format(Locale.US, bindingFromNameTemplate, templateIndex);
		String groupKey = groupKeyForSensor(device, open, turnOn);
		AylaGroupZigbee group = groupForKey(groupKey);
		bindGroupForSensor(gateway, device, group, groupKey, bindingFromName, groupKey,
				clientList, listener, tag);
	}

	/**
	 * This replaces the group's whole membership with the DSNs of clientList entries that have a
	 * device. A null or empty list therefore posts an empty member array. The passed group object
	 * is modified before the request, and it may be the cached instance.
	 */
	private static void updateGroupDevicesForSensor(final AylaClientDevice gateway,
			final AylaClientDevice device, final AylaGroupZigbee group,
			final AylaBindingZigbee binding, final ArrayList<AylaClientDevice> clientList,
			final AylaClientThreadListener listener, final Object tag) {

		ArrayList<String> listDsn = new ArrayList<String>();
		if (clientList != null && clientList.size() > 0) {
			for (AylaClientDevice d : clientList) {
				AylaDevice dd = d.getDevice();
				if (dd == null)
					Analytics.logVerbose(LOG_TAG, "updateGroup [" + d.getDSN() + "] getDevice null");
				else {
					listDsn.add(d.getDSN());
				}
			}
		}

		group.nodeDsns = new String[listDsn.size()];
		for (int i = 0; i < listDsn.size(); i++)
			group.nodeDsns[i] = listDsn.get(i);
		// Clearing nodes makes every reader here fall back to the freshly set nodeDsns.
		group.nodes = null;

		Map<String, Object> paramHash = new HashMap<String, Object>();
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				String jsonResults = (String) msg.obj;

				// A what of 0 means the request succeeded. Within that, an arg1 of 206 is treated
				// as failure: the cache is left alone and -1 is reported.
				if (msg.what == 0) {
					AylaGroupZigbee g2 = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
					// Nodes that the response marks with action "delete" are stripped before the
					// group is cached or reported.
					g2 = createRemovedDeletedNodes(g2);
					if (msg.arg1 == 206) {
						// 206: Partial error
						AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "GroupAck", "error", msg.arg1, msg.obj, "updateGroup");
						AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, g2, -1, listener, tag);
					} else {
						AylaSystemUtils.saveToLog("%s, %s, %s", "P", "GroupAck", "updateGroup");
						refreshGroupInInternalList(g2, listener);
						AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, g2, msg.what, listener, tag);
					}
				} else {
					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "updateGroup", msg.arg1, "updateGroup");
					// On error, the listener receives the locally modified group, not a server
					// copy.
					AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, group, msg.what, listener, tag);
				}
			}
		};

		gateway.updateGroup(handler, group, paramHash);
	}

	/**
	 * This returns a detached copy of the group, or null for null input. The gson round trip
	 * creates the instance, the listed fields are then copied over, nodeDsns is cloned, and nodes
	 * is rebuilt without entries whose action is "delete". The kept node objects are shared with
	 * the original, not copied.
	 */
	private static AylaGroupZigbee createRemovedDeletedNodes(final AylaGroupZigbee originalGroup) {
		AylaGroupZigbee result = null;
		if (originalGroup != null) {
			// A copy through gson, so the protected id comes along too.
			result = AylaSystemUtils.gson.fromJson(AylaSystemUtils.gson.toJson(originalGroup), AylaGroupZigbee.class);
			result.ackedAt = originalGroup.ackedAt;
			result.action = originalGroup.action;
			result.createdAt = originalGroup.createdAt;
			result.errorCode = originalGroup.errorCode;
			result.gatewayDsn = originalGroup.gatewayDsn;
			result.groupHexId = originalGroup.groupHexId;
			result.groupName = originalGroup.groupName;
			result.nodeDsns = originalGroup.nodeDsns == null
					? null
							: originalGroup.nodeDsns.clone();
					result.status = originalGroup.status;
					result.updatedAt = originalGroup.updatedAt;
					if (originalGroup.nodes != null) {
						List<AylaDeviceZigbeeNode> deviceNodes =  new ArrayList<AylaDeviceZigbeeNode>();
						for (AylaDeviceZigbeeNode node : originalGroup.nodes) {
							// Putting the literal first means a node with a null action is kept
							// rather than throwing.
							if (!"delete".equals(node.action))
								deviceNodes.add(node);
						}
						result.nodes = deviceNodes.toArray(new AylaDeviceZigbeeNode[deviceNodes.size()]);
					}
		}
	
	return result;
}

/**
 * The binding links the sensor (fromId plus endpoint fromName) to the group (toId and toName). The
 * group must already carry a gateway id, which is why every caller creates or finds the group
 * first. A null clientList means no membership push follows.
 */
private static void createBindingWithGroupForSensor(final AylaClientDevice gateway,
		final AylaClientDevice device, final AylaGroupZigbee group, final String groupKey,
		final String bindingFromName, final ArrayList<AylaClientDevice> clientList,
		final AylaClientThreadListener listener, final Object tag) {

	AylaBindingZigbee binding = new AylaBindingZigbee();
	binding.bindingName = groupKey;
	binding.gatewayDsn = gateway.getDSN();
	// Every shown caller has already rejected a null device, so normally the fromId branch runs.
	// The else branch reports success without creating a binding.
	if (device != null)
		binding.fromId = device.getDSN();
	else if (group != null) {
		AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, group, 0, listener, tag);
		return;
	}
	binding.fromName = bindingFromName;
	// The id comes from the group returned by the gateway or from the cache. A group built locally
	// with only a name has no id yet.
	binding.toId = group.getId().toString();
	binding.toName = group.groupName;
	binding.isGroup = true;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String jsonResults = (String) msg.obj;
			if (msg.what == 0) {
				AylaBindingZigbee binding = AylaSystemUtils.gson.fromJson(jsonResults, AylaBindingZigbee.class);
				if (msg.arg1 == 206) {
					// 206: Partial error
					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "createBinding", "error", msg.arg1, msg.obj, "createBindingWithGroup");
					AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, group, -1, listener, tag);
				} else {
					AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "P", LOG_TAG, "createBinding", jsonResults, "createBindingWithGroup");
					// Caching the binding means the next bindingForKey for this key finds it, so a
					// repeat call skips straight to the membership update.
					AylaAPIBinding.addBinding(binding);
					// The binding now exists, so the next step is pushing the sensor's target
					// devices into the group when a device list was given.
					if (clientList == null)
						AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, group, msg.what, listener, tag);
					else
						updateGroupDevicesForSensor(gateway, device, group, binding, clientList, listener, tag);
				}
			} else { // handle error
				AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", LOG_TAG, "createBinding", msg.arg1, jsonResults, "createBindingWithGroup");
				AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, group, msg.what, listener, tag);
			}
		}
	};
	gateway.createBinding(handler, binding, null);
}

private static void bindGroupForSensor(final AylaClientDevice gateway,
		final AylaClientDevice device, final AylaGroupZigbee group, final String groupKey,
		final String bindingFromName, final String bindingKey, final ArrayList<AylaClientDevice> clientList,
		final AylaClientThreadListener listener, final Object tag) {
	// There are four paths. If the group and binding both exist, only membership is updated. If
	// the group exists without a binding, the binding is created and then membership is updated.
	// If the group is missing, it is created first, then the binding is created or reused before
	// membership is updated.
	final AylaBindingZigbee binding = bindingForKey(bindingKey);
	if (group != null) {
		if (binding != null)
			updateGroupDevicesForSensor(gateway, device, group, binding, clientList, listener, tag);
		else
			createBindingWithGroupForSensor(gateway, device, group, bindingKey, bindingFromName, clientList, listener, tag);
	} else {
		// The new group carries only its name. The response object g2, which carries the
		// gateway-assigned id, replaces it for every later step.
		AylaGroupZigbee group1 = new AylaGroupZigbee();
		group1.groupName = groupKey;
		Map<String, Object> paramHash = new HashMap<String, Object>();
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				String jsonResults = (String) msg.obj;
				if (msg.what == 0) {
					AylaGroupZigbee g2 = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
					if (msg.arg1 == 206) {
						// 206: Partial error
						AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "GroupAck", "error", msg.arg1, msg.obj, "bindGroup");
						AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, g2, -1, listener, tag);
					} else {
						AylaSystemUtils.saveToLog("%s, %s, %s", "P", "GroupAck", "bindGroup");
						// The new group is cached before the binding step, so a failure later in
						// the chain still leaves the group visible locally.
						refreshGroupInInternalList(g2, listener);
						if (binding != null)
							updateGroupDevicesForSensor(gateway, device, g2, binding, clientList, listener, tag);
						else
							createBindingWithGroupForSensor(gateway, device, g2, bindingKey, bindingFromName,
									clientList, listener, tag);
					}
				} else { // handle error
					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "createGroup", msg.arg1, "bindGroup");
					// Creation failed, so there is no group to report, and null is passed.
					AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, null, msg.what, listener, tag);
				}
			}
		};
		gateway.createGroup(handler, group1, paramHash);
	}
}

/**
 * This follows the same create-then-bind chain as bindGroupForSensor but never touches membership;
 * it passes a null clientList. If both the group and binding already exist, it reports success
 * with code 0 without contacting the gateway.
 */
private static void createGroupAndBindingForSensor(final AylaClientDevice gateway,
		final AylaClientDevice device, final AylaGroupZigbee group, final String groupKey,
		final String bindingFromName, final String bindingKey,
		final AylaClientThreadListener listener, final Object tag) {
	// The binding is looked up once, before any request. A binding created elsewhere while the
	// group request is in flight is therefore not seen by the handler.
	final AylaBindingZigbee binding = bindingForKey(bindingKey);
	Analytics.logVerbose(LOG_TAG, "lan: createGroupAndBinding group=[" + group + "]");
	Analytics.logVerbose(LOG_TAG, "lan: createGroupAndBinding binding=[" + binding + "]");
	if (group != null) {
		if (binding != null)
			AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, group, 0, listener, tag);
		else
			createBindingWithGroupForSensor(gateway, device, group, bindingKey, bindingFromName,  null, listener, tag);
	} else {
		AylaGroupZigbee group1 = new AylaGroupZigbee();
		group1.groupName = groupKey;
		Map<String, Object> paramHash = new HashMap<String, Object>();
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				String jsonResults = (String) msg.obj;
				if (msg.what == 0) {
					AylaGroupZigbee g2 = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
					if (msg.arg1 == 206) {
						// 206: Partial error
						AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "GroupAck", "error", msg.arg1, msg.obj, "bindGroup");
						AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, g2, -1, listener, tag);
					} else {
						AylaSystemUtils.saveToLog("%s, %s, %s", "P", "GroupAck", "bindGroup");
						refreshGroupInInternalList(g2, listener);
						if (binding != null)
							AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, g2, msg.what, listener, tag);
						else
							createBindingWithGroupForSensor(gateway, device, g2, bindingKey, bindingFromName, null, listener, tag);
					}
				} else { // handle error
					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "createGroup", msg.arg1, "bindGroup");
					AylaClientThread.getInstance().notifyCreateGroupForSensorCompleted(device, null, msg.what, listener, tag);
				}
			}
		};
		gateway.createGroup(handler, group1, paramHash);
	}
}

/**
 * The Zigbee group's members are the AylaGroup's device DSNs, limited to devices that are known
 * and for which isNodeOutput is true. The StringBuilder only feeds the log line. The membership of
 * g is overwritten before posting.
 */
private static void updateGroupForGroup(final AylaClientDevice gateway, final AylaGroup group,
		final AylaGroupZigbee g, final AylaClientThreadListener listener,
		final Object tag) {
	StringBuilder sb = new StringBuilder(512);
	ArrayList<String> listDsn = new ArrayList<String>();
	if(group.device_dsns != null) {
		for(String dsn : group.device_dsns) {
			AylaClientDevice d = AylaAPIDevice.getDeviceByDSN(dsn);
			if(d != null && d.isNodeOutput()){
				listDsn.add(dsn);
				if(sb.length() > 0)
					sb.append(", ");
				sb.append(dsn);
			}
		}
	}
	Analytics.logVerbose(LOG_TAG,
			"zg: updateGroupForGroup group [%s:%s], devices=[%s]", group.getName(), group.getId(), sb.toString());
	g.nodeDsns = new String[listDsn.size()];
	for (int i = 0; i < listDsn.size(); i++)
		g.nodeDsns[i] = listDsn.get(i);
	g.nodes = null;

	Map<String, Object> paramHash = new HashMap<String, Object>();
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String jsonResults = (String) msg.obj;
			// Unlike the other update handlers, this one has no 206 check and no delete filtering:
			// any success is cached and reported with what.
			if (msg.what == 0) {
				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "P", LOG_TAG, "updateGroup", jsonResults, "updateGroupForGroup");
				AylaGroupZigbee g2 = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
				refreshGroupInInternalList(g2, listener);
				AylaClientThread.getInstance().notifyCreateGroupForGroupCompleted(group, g2, msg.what, listener, tag);
			} else { // handle error
				AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "updateGroup", msg.arg1, "updateGroupForGroup");
				// On error, the listener receives g with the member list already rewritten
				// locally.
				AylaClientThread.getInstance().notifyCreateGroupForGroupCompleted(group, g, msg.what, listener, tag);
			}
		}
	};
	gateway.updateGroup(handler, g, paramHash);
}

/**
 * The Zigbee group is named after the AylaGroup's id, not its display name. An existing group is
 * updated only when allowUpdate is true; otherwise it is reported as done with code 0. A new group
 * costs two requests: create, then updateGroupForGroup to set members.
 */
public static void createGroupForGroup(final AylaGroup group, final boolean allowUpdate,
		final AylaClientThreadListener listener, final Object tag) {
	if (group == null) {
		Analytics.logError(LOG_TAG, "zg: createGroupForGroup no group!");
		AylaClientThread.getInstance().notifyCreateGroupForGroupCompleted(group, null, -1, listener, tag);
		return;
	}
	AylaClientDevice gateway = AylaAPIDevice.getZigbeeGateway();
	if (gateway == null) {
		Analytics.logError(LOG_TAG, "zg: createGroupForGroup no gateway");
		AylaClientThread.getInstance().notifyCreateGroupForGroupCompleted(group, null, -1, listener, tag);
		return;
	}

	final String groupNameId = group.getId();
	final AylaGroupZigbee g = groupForKey(groupNameId);
	if (g != null) {
		if(allowUpdate) {
			Analytics.logPass(LOG_TAG, "zg: createGroupForGroup [%s:%s] update group.", group.getName(), group.getId());
			updateGroupForGroup(gateway, group, g, listener, tag);
		}else {
			Analytics.logPass(LOG_TAG, "zg: createGroupForGroup [%s:%s] already exists.", group.getName(), group.getId());
			AylaClientThread.getInstance().notifyCreateGroupForGroupCompleted(group, g, 0, listener, tag);
		}
		return;
	}

	Analytics.logVerbose(LOG_TAG, "zg: createGroupForGroup create group [%s:%s]", group.getName(), group.getId());
	Map<String, Object> paramHash = new HashMap<String, Object>();
	AylaGroupZigbee g1 = new AylaGroupZigbee();
	g1.groupName = groupNameId;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String jsonResults = (String) msg.obj;
			if (msg.what == 0) {
				AylaGroupZigbee g2 = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
				if (msg.arg1 == 206) {
					// 206: Partial error
					Analytics.logFail(LOG_TAG, "zg: createGroupForGroup createGroup GroupAck [%s:%s] [%s]:%d:%d",
							group.getName(), group.getId(), msg.obj, msg.what, msg.arg1);
					AylaClientThread.getInstance().notifyCreateGroupForGroupCompleted(group, g2, -1, listener, tag);
				} else {
					Analytics.logPass(LOG_TAG, "zg: createGroupForGroup createGroup GroupAck [%s:%s] [%s]",
							group.getName(), group.getId(), msg.obj);
					refreshGroupInInternalList(g2, listener);
					// The response g2 carries the id, so the member update targets the group the
					// gateway just created.
					updateGroupForGroup(gateway, group, g2, listener, tag);
				}
			} else { // handle error
				Analytics.logFail(LOG_TAG, "zg: createGroupForGroup createGroup [%s:%s] [%s]:%d:%d",
						group.getName(), group.getId(), jsonResults, msg.what, msg.arg1);
				// This branch runs only when no cached group was found, so g is null here.
				AylaClientThread.getInstance().notifyCreateGroupForGroupCompleted(group, g, msg.what, listener, tag);
			}
		}
	};
	gateway.createGroup(handler, g1, paramHash);
}

/**
 * The caller's group is posted as is, and on success the server's copy is cached. An error reports
 * the caller's original object.
 */
public static void createGroup(final AylaGroupZigbee group, final AylaClientThreadListener listener) {
	AylaClientDevice gateway = AylaAPIDevice.getZigbeeGateway();
	if (gateway == null) {
		AylaClientThread.getInstance().notifyCreateZigbeeGroupCompleted(group, -1, listener);
		return;
	}

	Map<String, Object> paramHash = new HashMap<String, Object>();
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String jsonResults = (String) msg.obj;
			if (msg.what == 0) {
				AylaGroupZigbee g2 = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
				if (msg.arg1 == 206) {
					// 206: Partial error
					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "GroupAck", "error", msg.arg1, msg.obj, "createGroup");
					AylaClientThread.getInstance().notifyCreateZigbeeGroupCompleted(g2, -1, listener);
				} else {
					AylaSystemUtils.saveToLog("%s, %s, %s", "P", "GroupAck", "createGroup");
					refreshGroupInInternalList(g2, listener);
					AylaClientThread.getInstance().notifyCreateZigbeeGroupCompleted(g2, msg.what, listener);
				}
			} else { // handle error
				AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "createGroup", msg.arg1, "createGroup");
				AylaClientThread.getInstance().notifyCreateZigbeeGroupCompleted(group, msg.what, listener);
			}
		}
	};

	gateway.createGroup(handler, group, paramHash);
}

/**
 * This rebuilds the member list with the new DSN at the end. DSNs are compared ignoring case. In
 * nodeDsns mode, members unknown to AylaAPIDevice are silently dropped; in nodes mode, all are
 * kept. For example, nodeDsns {"X1","X2"} with X2 unknown, adding "Y", posts {"X1","Y"}.
 */
public static void addDeviceToGroup(AylaGroupZigbee group,
		final AylaClientDevice device, final AylaClientThreadListener listener, final Object tag) {
	AylaClientDevice gateway = AylaAPIDevice.getZigbeeGateway();
	if (group == null || gateway == null) {
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "getZigbeeGateway", "null", "addDeviceToGroup");
		AylaClientThread.getInstance().notifyAddDeviceToZigbeeGroupCompleted(device, group, -1, listener, tag);
		return;
	}

	AylaDeviceNode adn = device == null ? null : device.getDeviceNode();
	if (adn == null) {
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "getDeviceNode", "null", "addDeviceToGroup");
		AylaClientThread.getInstance().notifyAddDeviceToZigbeeGroupCompleted(device, group, -1, listener, tag);
		return;
	}

	ArrayList<String> listDsn = new ArrayList<String>();
	boolean alreadyInList = false;
	String newDsn = device.getDSN();
	if(group.nodeDsns != null){
		for (String dsn : group.nodeDsns) {
			if (dsn.compareToIgnoreCase(newDsn) == 0) {
				alreadyInList = true;
				// Do not add it to the list. We will later add the newDsn to the list.
			} else {
				// need to add current node to the list to be posted back to cloud
				AylaClientDevice d = AylaAPIDevice.getDeviceByDSN(dsn);
				if (d == null)
					AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "getDeviceByDSN", "null [" + dsn + "]", "addDeviceToGroup");
				else
					listDsn.add(dsn);
			}
		}
	}else if(group.nodes != null){
		for (AylaDeviceZigbeeNode dn : group.nodes) {
			if (dn.dsn.compareToIgnoreCase(newDsn) == 0) {
				alreadyInList = true;
				// Do not add it to the list. We will later add the newDsn to the list.
			} else {
				listDsn.add(dn.dsn);
			}
		}
	}
	// The group is not changed on this path, because the rewrite happens only after this return.
	if (alreadyInList) {
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "AlreadyInList", device.getDSN(), "addDeviceToGroup");
		AylaClientThread.getInstance().notifyAddDeviceToZigbeeGroupCompleted(device, group, 0, listener, tag);
		return;
	}

	listDsn.add(device.getDSN());
	group.nodeDsns = new String[listDsn.size()];
	for (int i = 0; i < listDsn.size(); i++) {
		group.nodeDsns[i] = listDsn.get(i);
	}
	// Setting nodes to null makes the posted request and later readers use only nodeDsns.
	group.nodes = null;

	Map<String, Object> paramHash = new HashMap<String, Object>();
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String jsonResults = (String) msg.obj;
			if (msg.what == 0) {
				AylaGroupZigbee g2 = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
				if (msg.arg1 == 206) {
					// 206: Partial error
					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "GroupAck", "error", msg.arg1, msg.obj, "addDeviceToGroup");
					AylaClientThread.getInstance().notifyAddDeviceToZigbeeGroupCompleted(device, g2, -1, listener, tag);
				} else {
					AylaSystemUtils.saveToLog("%s, %s, %s", "P", "GroupAck", "addDeviceToGroup");
					refreshGroupInInternalList(g2, listener);
					AylaClientThread.getInstance().notifyAddDeviceToZigbeeGroupCompleted(device, g2, msg.what, listener, tag);
				}
			} else { // handle error
				AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "updateGroup", msg.arg1, "addDeviceToGroup");
				AylaClientThread.getInstance().notifyAddDeviceToZigbeeGroupCompleted(device, group, msg.what, listener, tag);
			}
		}
	};

	gateway.updateGroup(handler, group, paramHash);
}

/**
 * In nodes mode, a member counts only if its DSN is also a known device; nodeDsns mode has no such
 * check. Comparison ignores case. A null device returns false.
 */
public static boolean isDeviceInGroup(AylaGroupZigbee group, AylaClientDevice device) {
	boolean found = false;
	if (device != null) {
		String s = device.getDSN();
		if(group.nodes != null) {
			for (AylaDeviceZigbeeNode dn : group.nodes) {
				AylaClientDevice d = AylaAPIDevice.getDeviceByDSN(dn.dsn);
				if (d != null && dn.dsn.compareToIgnoreCase(s) == 0) found = true;
			}
		}else if(group.nodeDsns != null) {
			for (String dsn : group.nodeDsns) {
				if (dsn.compareToIgnoreCase(s) == 0) found = true;
			}
		}
	}
	return found;
}

/**
 * This mirrors addDeviceToGroup. The DSN is matched ignoring case, and in nodeDsns mode unknown
 * members are dropped from what remains. If the device is not a member, it reports -1 and sends
 * nothing, leaving the group unchanged.
 */
public static void removeDeviceFromGroup(final AylaGroupZigbee group, final AylaClientDevice device,
		final AylaClientThreadListener listener, final Object tag) {
	AylaClientDevice gateway = AylaAPIDevice.getZigbeeGateway();
	if (gateway == null || device == null) {
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "getZigbeeGateway", "null", "removeDeviceFromGroup");
		AylaClientThread.getInstance().notifyRemoveDeviceFromZigbeeGroupCompleted(device, group, -1, listener, tag);
		return;
	}

	ArrayList<String> listDsn = new ArrayList<String>();
	boolean foundInList = false;
	String dsnRemoved = device.getDSN();
	if(group.nodeDsns != null){
		for (String dsn : group.nodeDsns) {
			if (dsn.compareToIgnoreCase(dsnRemoved) == 0) {
				// found in list, do NOT add to the remaining list
				foundInList = true;
			} else {
				AylaClientDevice d = AylaAPIDevice.getDeviceByDSN(dsn);
				if (d == null)
					AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "getDeviceByDSN", "null [" + dsn + "]", "removeDeviceFromGroup");
				else
					listDsn.add(dsn);
			}
		}
	}else if(group.nodes != null){
		for (AylaDeviceZigbeeNode dn : group.nodes) {
			if (dn.dsn.compareToIgnoreCase(dsnRemoved) == 0) {
				// found in list, do NOT add to the remaining list
				foundInList = true;
			} else {
				listDsn.add(dn.dsn);
			}
		}
	}

	Analytics.logVerbose(LOG_TAG, "remote: removeDeviceFromGroup " + foundInList + " ["+device.getDSN() + "] group [" + group.groupName + "]");
	if (!foundInList) {
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "DeviceNotFound", device.getDSN(), "removeDeviceFromGroup");
		AylaClientThread.getInstance().notifyRemoveDeviceFromZigbeeGroupCompleted(device, group, -1, listener, tag);
		return;
	}else
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "DeviceRemoved", dsnRemoved, "removeDeviceFromGroup");

	// The group is rewritten only after membership is confirmed, so the not-found return leaves it
	// intact.
	group.nodeDsns = new String[listDsn.size()];
	for (int i = 0; i < listDsn.size(); i++) {
		group.nodeDsns[i] = listDsn.get(i);
	}
	group.nodes = null;

	Map<String, Object> paramHash = new HashMap<String, Object>();
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String jsonResults = (String) msg.obj;
			if (msg.what == 0) {
				AylaGroupZigbee g2 = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
				g2 = createRemovedDeletedNodes(g2);
				if (msg.arg1 == 206) {
					// 206: Partial error
					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "GroupAck", "error", msg.arg1, msg.obj, "removeDeviceFromGroup");
					AylaClientThread.getInstance().notifyRemoveDeviceFromZigbeeGroupCompleted(device, g2, -1, listener, tag);
				} else {
					AylaSystemUtils.saveToLog("%s, %s, %s", "P", "GroupAck", "removeDeviceFromGroup");
					refreshGroupInInternalList(g2, listener);
					AylaClientThread.getInstance().notifyRemoveDeviceFromZigbeeGroupCompleted(device, g2, msg.what, listener, tag);
				}
			} else { // handle error
				AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "updateGroup", msg.arg1, "removeDeviceFromGroup");
				AylaClientThread.getInstance().notifyRemoveDeviceFromZigbeeGroupCompleted(device, group, msg.what, listener, tag);
			}
		}
	};

	gateway.updateGroup(handler, group, paramHash);
}

/**
 * The comparison ignores case. A null list would throw, but the only shown caller rejects null and
 * empty lists first.
 */
private static boolean isDsnInClientList(String dsn, ArrayList<AylaClientDevice> list) {
	for (AylaClientDevice d : list) {
		if (d.getDSN().compareToIgnoreCase(dsn) == 0)
			return true;
	}
	return false;
}

/**
 * The remaining members come from getDevices, so DSNs with no known device are also dropped from
 * the posted list. A null or empty removal list is reported as -1 without a request.
 */
public static void removeDevicesFromGroup(AylaGroupZigbee group,
		ArrayList<AylaClientDevice> list, final AylaClientThreadListener listener,
		final Object tag) {
	AylaClientDevice gateway = AylaAPIDevice.getZigbeeGateway();
	if (gateway == null) {
		AylaClientThread.getInstance().notifyRemoveDevicesFromZigbeeGroupCompleted(group, -1, listener, tag);
		return;
	}

	if (list == null || list.size() == 0) {
		AylaClientThread.getInstance().notifyRemoveDevicesFromZigbeeGroupCompleted(group, -1, listener, tag);
		return;
	}

	// getDevices checks nodes before nodeDsns, so the starting set follows the full-mode list when
	// both are present.
	ArrayList<AylaDeviceNode> master = AylaAPIGroupZigbee.getDevices(group);
	ArrayList<String> listDsn = new ArrayList<String>();
	for (AylaDeviceNode gn : master) {
		if (!isDsnInClientList(gn.dsn, list))
			listDsn.add(gn.dsn);
	}

	group.nodeDsns = new String[listDsn.size()];
	for (int i = 0; i < listDsn.size(); i++) {
		group.nodeDsns[i] = listDsn.get(i);
	}
	group.nodes = null;

	Map<String, Object> paramHash = new HashMap<String, Object>();
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String jsonResults = (String) msg.obj;
			if (msg.what == 0) {
				AylaGroupZigbee g2 = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
				g2 = createRemovedDeletedNodes(g2);
				if (msg.arg1 == 206) {
					// 206: Partial error
					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "GroupAck", "error", msg.arg1, msg.obj, "removeDevicesFromGroup");
					AylaClientThread.getInstance().notifyRemoveDevicesFromZigbeeGroupCompleted(g2, -1, listener, tag);
				} else {
					AylaSystemUtils.saveToLog("%s, %s, %s", "P", "GroupAck", "removeDevicesFromGroup");
					refreshGroupInInternalList(g2, listener);
					AylaClientThread.getInstance().notifyRemoveDevicesFromZigbeeGroupCompleted(g2, msg.what, listener, tag);
				}
			} else { // handle error
				AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "updateGroup", msg.arg1, "removeDevicesFromGroup");
				AylaClientThread.getInstance().notifyRemoveDevicesFromZigbeeGroupCompleted(group, msg.what, listener, tag);
			}
		}
	};

	gateway.updateGroup(handler, group, paramHash);
}

/**
 * Without force, any state other than NotStarted skips the fetch, and no completion is sent. That
 * includes Error, so after a failed fetch only force=true retries. The no-gateway path resets the
 * state to NotStarted, so a later call fetches again.
 */
public static void getZigbeeGroups(boolean force, final AylaClientThreadListener listener) {

	final AylaClientDevice gateway = AylaAPIDevice.getZigbeeGateway();
	if (gateway == null) {
		setState(ScanGroupsState.NotStarted, listener);
		AylaClientThread.getInstance().notifyGetZigbeeGroupsCompleted(null, -1, listener);
		return;
	}

	if (!force && mZigbeeGroupsState != ScanGroupsState.NotStarted) {
		Analytics.logInfo(LOG_TAG, "zg: getZigbeeGroups skipped [state=" + mZigbeeGroupsState + "]");
		return;
	}

	Analytics.logInfo(LOG_TAG, "zg: getZigbeeGroups started [state=" + mZigbeeGroupsState + "]");
	setState(ScanGroupsState.Started, listener);
	Map<String, Object> paramHash = new HashMap<String, Object>();
	// These query values ask for detailed, active-only groups. detail presumably makes the
	// response include node data.
	paramHash.put("detail", "true");
	paramHash.put("status", "active");
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ArrayList<AylaGroupZigbee> list = new ArrayList<AylaGroupZigbee>();
			String jsonResults = (String) msg.obj;
			if (msg.what == 0) {
				Analytics.logPass(LOG_TAG, "zg: getZigbeeGroups [%s]", jsonResults);
				AylaGroupZigbee[] groups = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee[].class);
				if (groups != null) {
					Analytics.logDebug(LOG_TAG, "zg: getZigbeeGroups " + groups.length + " groups");
					ArrayList<AylaClientDevice> clientDevices = AylaAPIDevice.getDevices();
					for (AylaGroupZigbee g : groups) {
						if (g != null) {
							boolean uiAccepted = true;
							// sensor groups are kept only while their sensor device is known
							if (g.groupName.startsWith("sensor-")) {
								uiAccepted = false;
								for (AylaClientDevice d : clientDevices) {
									String key = "sensor-" + d.getDSN();
									if (g.groupName.startsWith(key)) {
										uiAccepted = true;
										break;
									}
								}
							}
							if (uiAccepted) {
								Analytics.logDebug(LOG_TAG, "zg: getZigbeeGroups + ["
										+ g.groupName + "] [" + getGroupNodesToString(g) + "]");
								list.add(g);
							}
						}
					}
				}
				// On success the cache is replaced even when the response parsed to null, which
				// leaves an empty cache. On error the previous cache is left untouched.
				mZigbeeGroups = list;
				refreshGroupMap();
				setState(ScanGroupsState.Completed, listener);
				AylaClientThread.getInstance().notifyUpdateZigbeeGroupsCompleted(list, msg.what, listener);
			} else { // handle error
				Analytics.logFail(LOG_TAG, "zg: getZigbeeGroups [%s]:%d:%d", jsonResults, msg.what, msg.arg1);
				setState(ScanGroupsState.Error, listener);
			}
			// Both outcomes reach this call. On error it receives the empty local list, not the
			// previous cache.
			AylaClientThread.getInstance().notifyGetZigbeeGroupsCompleted(list, msg.what, listener);
		}
	};

	gateway.getGroups(handler, paramHash, false);
}
}
