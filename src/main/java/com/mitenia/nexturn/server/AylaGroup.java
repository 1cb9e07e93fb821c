/*
 * Keeps a named set of devices, such as a room, under a random "group-" id, with the members held
 * twice: device_dsns is the serialized DSN array, and mDeviceMap holds the resolved device objects
 * keyed by DSN. After loading, updateDevicesFromDSNS fills the map from the array. Each add or
 * remove changes the map and then calls updateDSNS, which rebuilds the array and compares it with
 * the previous one. If they differ, it pushes the group through AylaAPIGroup.updateGroup and
 * notifies AylaClientThread; otherwise it reports success straight to the handler. The class also
 * reads and sets the on/off state of the group's output devices.
 */
package com.mitenia.nexturn.server;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.analytics.Analytics;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AylaGroup  {

	private static final String LOG_TAG = AylaGroup.class.getSimpleName();

	// unique prefix for this datum type
	public static final String AYLA_GROUP_DATUM_PREFIX = "group-";
	/**
	 * Random characters after the prefix, giving ids of 6 + 8 = 14 characters.
	 */
	public static final int AYLA_GROUP_ID_LEN = 8;

	public static final String kANGroupName = "group_name";
	public static final String kANGroupResId = "res_id";
	public static final String kANGroupAll = "all";
	public static final String kANGroupId = "id";
	public static final String kANGroupDeviceDSNs = "device_dsns";
	public static final String kANGroupCurrentVersion = "0.1"; // current group version number
	public static final String kANGroupIsRoom = "is_room";
	public static final String kANGroupVersion = "version";


	private static final Random rand = new Random();

	private boolean mAll; // if this is the universe
	private boolean mDirty; // device list has changed
	@Expose private boolean is_room;

	@Expose private String group_name;
	/**
	 * Public and serialized; updateDSNS replaces this array with one rebuilt from mDeviceMap, or
	 * with null when the map is empty.
	 */
	@Expose public String[] device_dsns;
	@Expose private String id;
	@Expose private String version;

	/**
	 * Counter for the whole process, giving each instance a distinct number that is separate from
	 * the persisted string id and restarts at 1 in every process.
	 */
	private static long sId = 1; // monotonically increasing id assigned when instantiated
	private long mId = sId++; // assigned at instantiation

	private String mResId = ""; // id of a library asset
	private Bitmap mImage; // image for display
	/**
	 * Keyed by DSN, so a device is held at most once, and the member list never repeats.
	 */
	private HashMap<String, AylaClientDevice> mDeviceMap = new HashMap<String, AylaClientDevice>(); // devices by dsn

	private boolean mHasGroupOnOff; // on/off state for the whole group

	/**
	 * Leaves id null, so a group made this way has only the id that deserialized data or a later
	 * setUniqueId call gives it.
	 */
	@SuppressWarnings("unused")
	private AylaGroup() {
	}

	/**
	 * For is_room and all, only the presence of the key counts; a map holding "is_room" with any
	 * value, even "false", makes a room.
	 */
	private AylaGroup(Map<String, String> callParams) {

		if (callParams != null) {

			group_name = callParams.get(kANGroupName);

			if (callParams.containsKey(kANGroupResId))
				mResId = callParams.get(kANGroupResId);

			if (callParams.containsKey(kANGroupIsRoom))
				is_room = true;

			if (callParams.containsKey(kANGroupAll))
				mAll = true;
		}
		setUniqueId();
	}

	/**
	 * Builds the id the same way as contact ids but with the "group-" prefix, for example
	 * "group-Qa81bZx0"; the result is not checked against existing ids.
	 */
	public static String uniqueId() {

		char[] character_set = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789".toCharArray();

		StringBuilder random_chars = new StringBuilder(AYLA_GROUP_DATUM_PREFIX);
		for (int i=0; i<AYLA_GROUP_ID_LEN; ++i) {
			char nextel = character_set[rand.nextInt(character_set.length)];
			random_chars.append(nextel);
		}
		return random_chars.toString();

	}

	public static AylaGroup createGroup(Map<String, String> callParams) {
		return new AylaGroup(callParams);
	}

	/**
	 * Logs an error and keeps the current id if one is set; otherwise it assigns a fresh random id
	 * and returns true.
	 */
	public boolean setUniqueId() {
		boolean created_unique_id = false;
		if (id != null) {
			Analytics.logError(LOG_TAG, "setUniqueId: We already have an ID!");
		}
		else {
			created_unique_id = true;
			id = uniqueId();
		}
		return created_unique_id;
	}

	/**
	 * Looks each DSN up in the global registry rather than in mDeviceMap; the group counts as
	 * empty unless at least one DSN resolves, so a group whose DSNs all lack records is empty.
	 */
	public boolean isEmpty() {

		boolean empty = true;

		if (device_dsns != null) {
			for (String dsn : device_dsns) {
				AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(dsn);
				if (device != null) {
					empty = false;
					break;
				}
			}
		}
		return empty;
	}

	public boolean isAll() { return mAll; }

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String NEW_LINE = System.getProperty("line.separator");

		result.append(this.getClass().getName() + " Object {" + NEW_LINE);
		result.append(" " + kANGroupName + ": " + group_name + NEW_LINE);
		result.append(" " + kANGroupIsRoom + ": " + is_room + NEW_LINE);
		result.append(" " + kANGroupVersion + ": " + version + NEW_LINE);
		result.append(" " + kANGroupId + ": " + id + NEW_LINE);

		if (device_dsns != null) {
			result.append(" " + kANGroupDeviceDSNs + ": ");
			for (String dsn : device_dsns) {
				result.append(dsn);
				result.append(" ");
			}
			result.append(NEW_LINE);
		}

		result.append("}");
		return result.toString();
	}

	public String getId() { return id; }
	public String getName() { return group_name; }

	public String getResId() { return mResId; }
	/**
	 * Stored as a decimal string, so any int, including 0, makes isDefaultGroup return true.
	 */
	public void setResId(int v) {
		mResId = v + "";
	}
	/**
	 * Counts resolved devices in the map, which can be fewer than the DSNs in device_dsns.
	 */
	public int getCount() { return mDeviceMap.size(); }

	public long getIdentifier() { return mId; }

	public Bitmap getImage() { return mImage; }
	
	// default groups carry the resource id of an icon asset
	public boolean isDefaultGroup() {
		return !TextUtils.isEmpty(mResId);
	}

	public boolean isDeviceInGroup(AylaClientDevice device) {
		// A null device is treated as not in the group.
		return device == null ? false : mDeviceMap.containsKey(device.getDSN());
	}

	// add the devices from the given list whose dsn belongs to this group
	public void updateDevicesFromDSNS(ArrayList<AylaClientDevice> dl) {

		// Compares every DSN with every listed device; listed devices that the group does not name
		// are ignored, and nothing is removed from the map.
		if (dl != null && dl.size() != 0) { 
			if (device_dsns != null) {
				for (String group_dsn: device_dsns) {
					for (AylaClientDevice device : dl) {
						if (TextUtils.equals(device.getDSN(), group_dsn) && !isDeviceInGroup(device)) {
							mDeviceMap.put(device.getDSN(), device);
						}
					}
				}
			}
		}
	}

	/**
	 * A DSN with no record is only logged; it stays in device_dsns until the next updateDSNS
	 * rebuilds the array from the map.
	 */
	public void updateDevicesFromDSNS() {

		if (device_dsns != null) {
			for (String dsn : device_dsns) {
				AylaClientDevice d = AylaAPIDevice.getDeviceByDSN(dsn);
				if (d == null) {
					Analytics.logWarning(LOG_TAG, "dev: updateDevicesFromDSNS [" + dsn + "] has no record, removed from group [" + group_name + "]");
				} else {
					if (!isDeviceInGroup(d)) {
						mDeviceMap.put(d.getDSN(), d);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Returns true when the list changed; updateDSNS clears mDirty once it has sent the change.
	 */
	private boolean compareDSNS(String[] old_dsns) {
		
		// When mDirty is already true this returns false. Two null arrays, or arrays holding the
		// same DSNs in any order, also give false. One null array, different lengths, or a DSN
		// missing from the old array gives true. For example, old {a,b} against new {b,a} gives
		// false, and old {a,b} against new {a,c} gives true.
		boolean cdsns_dirty = true;
		
		if (mDirty == false) {
			
			if (old_dsns != null && device_dsns != null) {
				
				if (old_dsns.length != device_dsns.length) {

					// if length differ, we know we are dirty, since it would not be
					// possible to have duplicate dsns
				}
				else {
					// device_dsns is guaranteed to have no repeats
					// obs_dsns should be the same length as device_dsns
					// so we make sure to match up all of them
					for (String device_dsn : device_dsns) {
						// Order does not matter: each current DSN is looked for anywhere in the
						// old array.
						boolean found = false;
						for (String obs_dsn : old_dsns) {
							if (TextUtils.equals(device_dsn, obs_dsn)) {
								found = true;
							}
						}
						if (found == false) {
							return true;
						}
					}
					cdsns_dirty = false;
				}
			}
			else {
				if (old_dsns == null && device_dsns == null)
					cdsns_dirty = false; // not dirty
			}
		} else {
			cdsns_dirty = false;
		}
		return cdsns_dirty;
	}

	// rebuild the dsn list from the device map and push the group
	// to the server if it has changed

	public void updateDSNS(Handler handler) {

		StringBuilder sb = new StringBuilder(512);
		// The previous array is kept before the rebuild so the change test can compare against it.
		String[] old_dsns = device_dsns;

		if (mDeviceMap.size() > 0) {
			// HashMap key order is unspecified, so the order of the array can change between
			// rebuilds; compareDSNS compares as sets, so a new order alone causes no server
			// update.
			String[] dsns = mDeviceMap.keySet().toArray(new String[mDeviceMap.size()]);
			device_dsns = new String[dsns.length];

			for (int i = 0; i < dsns.length; i++) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(dsns[i]);

				device_dsns[i] = dsns[i];
			}
		} else {
			sb.append("null");
			// An empty group stores null rather than an empty array, which matches the both-null
			// case in compareDSNS.
			device_dsns = null;
		}
		
		mDirty = compareDSNS(old_dsns);
		
		if (mDirty) {
			// The handler goes with the server update, which reports the result; local listeners
			// are notified at once, and the flag is then cleared for the next comparison.
			AylaAPIGroup.updateGroup(this, handler);
			AylaClientThread.getInstance().notifyGroupChange(this, null);
			mDirty = false;
		} else {
			// With no change, the handler gets a success message synchronously and no server call
			// is made.
			if (handler != null)
				handler.handleMessage(AylaAPIGroup.successMessage());
		}
	}

	/**
	 * Returns true only when the device was new, which also triggers a sync; for a device already
	 * in the group, no sync runs and the handler is never called.
	 */
	public boolean addDevice(AylaClientDevice device, Handler handler) {

		boolean device_was_added = false;

		if (!isDeviceInGroup(device)) {
			mDeviceMap.put(device.getDSN(), device);
			updateDSNS(handler);
			device_was_added = true;
		}
		
		return device_was_added;
	}

	/**
	 * Unlike addDevice, this always calls updateDSNS, so the handler gets a reply even when
	 * nothing was added.
	 */
	public void addDevices(ArrayList<AylaClientDevice> dl, Handler handler) {

		if (dl != null && dl.size() > 0) {
			for (AylaClientDevice device : dl) {
				if (!isDeviceInGroup(device)) {
					mDeviceMap.put(device.getDSN(), device);
				}
			}
		}
		updateDSNS(handler);
	}

	public void removeAllDevices(Handler handler) {
		mDeviceMap.clear();
		updateDSNS(handler);
	}

	/**
	 * For a device that is not in the group, this only logs; the handler is not called.
	 */
	public void removeDevice(AylaClientDevice device, Handler handler) {

		if (isDeviceInGroup(device)) {
			mDeviceMap.remove(device.getDSN());
			updateDSNS(handler);
		} else {
			Analytics.logError(LOG_TAG, "removeDevice [" + device.getDSN() + "] not in group [" + group_name  + "]");
		}
	}
	
	/**
	 * dl must not be null; devices not in the group are skipped silently, and the sync always
	 * runs.
	 */
	public void removeDevices(ArrayList<AylaClientDevice> dl, Handler handler) {

		for (AylaClientDevice d : dl) {
			mDeviceMap.remove(d.getDSN());
		}
		updateDSNS(handler);
	}

	/**
	 * Returns a new list, so changing it does not change the group's membership.
	 */
	public ArrayList<AylaClientDevice> getDevices() {
		ArrayList<AylaClientDevice> group_devices;
		if (mDeviceMap != null && mDeviceMap.values() != null) {
			group_devices = new ArrayList<AylaClientDevice>(mDeviceMap.values());
		}
		else {
			group_devices = new ArrayList<AylaClientDevice>();
		}
		return group_devices;
	}

	/**
	 * Only stores the flag; neither isGroupEnabled nor toggleGroup reads or updates it.
	 */
	public void setGroupOnOff(boolean on_off) { 
		mHasGroupOnOff = on_off; 
	}

	public boolean getGroupOnOff() { 
		return mHasGroupOnOff; 
	}

	/**
	 * True when at least one node-output device with an observable property reports on; for
	 * example, three outputs with one on gives true. Devices without that property are logged and
	 * skipped.
	 */
	public boolean isGroupEnabled() {

		boolean enabled = false;

		if (mDeviceMap != null && mDeviceMap.values() != null) {

			for (AylaClientDevice device : mDeviceMap.values()) {
				if (device.isNodeOutput()) {
					final AylaProperty prop = device.getObservableProperty();
					if (prop != null) {
						boolean device_on = device.getObservablePropertyBoolean();
						if (device_on) {
							enabled = true;
						}
					} else {
						AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "property", "null", "isGroupEnabled");
						Analytics.logVerbose(LOG_TAG, "lan: no observable property for [" + device.getName() + "]");
					}
				}
			}
		}
		return enabled;
	}

	/**
	 * Sends a datapoint of 1 or 0 to the observable property of each node-output device. The calls
	 * are asynchronous and their results are only logged, so this returns before any device has
	 * changed, and mHasGroupOnOff is left as it was.
	 */
	public void toggleGroup(boolean enabled) {

		if (mDeviceMap != null && mDeviceMap.values() != null) {

			int nValue = 0;
			if (enabled) {
				nValue = 1;
			}
			for (AylaClientDevice device : mDeviceMap.values()) {
				if (device.isNodeOutput()) {
					final AylaProperty prop = device.getObservableProperty();
					if (prop != null) {

						AylaDatapoint dp = new AylaDatapoint();
						dp.nValue(nValue);
						try {
							AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "property", prop.name, "toggleGroup");
							prop.createDatapoint(new Handler() {
								@Override public void handleMessage(Message msg) {
									// A what value of 0 means the datapoint was created; any other
									// value logs arg1 as the error code.
									if (msg.what == 0) {
										AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "P", LOG_TAG, "success", msg.obj, "toggleGroup");
									} else {
										AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", LOG_TAG, "error", msg.arg1, msg.obj, "toggleGroup");
									} 
								}
							}, dp);

						} catch (Exception ex) {
							// An exception for one device is logged and the loop goes on to the
							// others.
							AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "exception", ex.getLocalizedMessage(), "toggleGroup");
							ex.printStackTrace();
						}
					} else {
						AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "property", "null", "toggleGroup");
						Analytics.logVerbose(LOG_TAG, "lan: no observable property for [" + device.getName() + "]");
					}
				}
			}
		} 
	}
}
