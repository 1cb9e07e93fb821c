/*
 * Keeps the user's device groups in static state and syncs them with the cloud, where each group
 * is a datum whose key is the group id and whose value is the group as JSON. initializeGroups must
 * run first: it resets the state, records the localized dashboard name and builds the table of
 * default groups by localized name. getGroups(listener) then reads all group datums, drops
 * duplicate names, fills sGroupMap by id and sets sScanState, and on the first load creates any
 * default groups the cloud lacks. The other methods look up, create, save or delete groups against
 * sGroupMap and notify listeners through AylaClientThread.
 */
package com.mitenia.nexturn.server;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mitenia.aaml.AylaDatum;
import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.BackgroundRunnable;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.models.AlarmsModel;
import com.mitenia.nexturn.models.GroupModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * AylaAPIGroup manages the user's groups, which are stored in the cloud as datums.
 */
public class AylaAPIGroup {
    private static final String LOG_TAG = AylaAPIGroup.class.getSimpleName();

    private static final String GROUP_DASHBOARD = "dashboard";
    private static final String GROUP_DOORS = "doors";
    private static final String GROUP_LIGHTS = "lights";
    private static final String GROUP_PLUGS = "plugs";
    private static final String GROUP_REMOTES = "remotes";
    private static final String GROUP_MOTION_SENSORS = "motion sensors";
    private static final String GROUP_WEBCAMS = "webcams";

    public enum ScanGroupsState { NotStarted, Started, Completed, Error, }
    /**
     * Set to Started when a cloud scan begins and to Completed or Error when it ends, and reset to
     * NotStarted by initializeGroups; getDashboardDevices returns dashboard devices only once it
     * is Completed.
     */
    static ScanGroupsState sScanState = ScanGroupsState.NotStarted;
    
    // AylaGroup hierarchy

    static ArrayList<AylaGroup> mGroupList = new ArrayList<AylaGroup>();
    /**
     * Groups keyed by group id, including the dashboard; createGroup adds to it at once, before
     * any cloud write, while removeGroup and deleteGroup take entries out only after the cloud
     * delete succeeds.
     */
    static HashMap<String, AylaGroup> sGroupMap = new HashMap<String, AylaGroup>();
    /**
     * Localized dashboard name from resources, set by initializeGroups; getGroups() compares every
     * name against it, so it must be set before that runs.
     */
    static String sGroupDashboard;

    /**
     * A built-in group: mName is the fixed key isGroupOnOff tests, mLocalized the display name
     * from resources, and mResId the string resource id that getGroupWithResId matches.
     */
    public static class DefaultGroup {
        public String mName;
        public String mLocalized;
        public int mResId;

        public DefaultGroup(String name, String nameLocal, int res) {
            mName = name;
            mLocalized = nameLocal;
            mResId = res;
        }

        public boolean isGroupOnOff() {
            // Only the lights and plugs groups are on/off groups, which createGroup initializes in
            // GroupModel; doors, remotes and motion sensors are not.
            boolean onOff = (TextUtils.equals(mName, GROUP_LIGHTS) || TextUtils.equals(mName, GROUP_PLUGS));
            return onOff;
        }
    }

    /**
     * Keyed by localized name, so a cloud group whose name equals a localized default name is
     * treated as that default group.
     */
    static HashMap<String, DefaultGroup> sDefaultGroups = new HashMap<String, DefaultGroup>();
    
    public static ArrayList<AylaGroup> initializeGroups(Context context) {
        // groupName and groups are parallel arrays, so entry i pairs a fixed key with its string
        // resource, e.g. index 1 gives mName "lights" with R.string.group_lights.
        String[] groupName = {
                GROUP_DOORS,
                GROUP_LIGHTS,
                GROUP_PLUGS,
                GROUP_REMOTES,
                GROUP_MOTION_SENSORS,
        };

        int[] groups = {
                R.string.group_doors,
                R.string.group_lights,
                R.string.group_plugs,
                R.string.group_remotes,
                R.string.group_motion_sensors,
        };

       // Emptying mGroupList makes the next getGroups(listener) take the first-load path, which
       // sends the initialized notice and creates missing default groups.
       mGroupList.clear();
       sGroupMap.clear();
       sScanState = ScanGroupsState.NotStarted;
       sDefaultGroups.clear();
       sGroupDashboard = context.getString(R.string.group_dashboard);
       for (int i = 0; i < groups.length; i++) {
            String name = context.getString(groups[i]);
            int resId = groups[i];

            DefaultGroup group = new DefaultGroup(groupName[i], name, resId);
            sDefaultGroups.put(name, group);
        }

        // Right after the reset sGroupMap is empty, so this returns an empty list.
        return getGroups();
    }

    /**
     * Creates in the cloud each default group not yet present by name. It runs only after the
     * first completed cloud scan, so existing groups are not created twice.
     */
    private static void initializeDefaultGroupsInCloud() {
        for (DefaultGroup group : sDefaultGroups.values()) {
            String name = group.mLocalized;
            AylaGroup g = AylaAPIGroup.getGroupWithName(name);
            if (g == null) {
                // create the group
                Map<String, String> callParams = new HashMap<String, String>();
                callParams.put("group_name", name);
                callParams.put("res_id", "" + group.mResId);
                // persistent true queues a cloud write, and the on/off flag decides whether
                // GroupModel also initializes the group.
                createGroup(callParams, true, group.isGroupOnOff(), null, null);
            }
        }
    }

    /**
     * what 1 marks failure and what 0 success, the same convention the cloud results use in their
     * what field.
     */
    public static Message failedMessage() {
        Message result = new Message();
        result.what = 1;
        return result;
    }

    public static Message successMessage() {
        Message result = new Message();
        result.what = 0;
        return result;
    }

    /**
     * Get the latest list of the user's groups.
     *
     * @return list of {@link AylaGroup}
     */
    public static ArrayList<AylaGroup> getGroups() {
        // A fresh list on each call, so callers such as getGroupsWithAll can insert into it
        // without touching sGroupMap; its order follows HashMap iteration and is not stable.
        ArrayList<AylaGroup> list = new ArrayList<AylaGroup>();

        if (hasGroups()) {
            for (AylaGroup group : sGroupMap.values()) {
            	// The dashboard is hidden here by the localized sGroupDashboard, the name
            	// getDashboardGroup looks it up by.
            	if ( group.getName().compareToIgnoreCase(sGroupDashboard) != 0 ) {
            		list.add(group);
            	}
            }
        }
        return list;
    }

    /**
     * Get the complete list of the user's groups, includes "Dashboard".
     *
     * @return list of {@link AylaGroup}
     */
    public static ArrayList<AylaGroup> getGroupsComplete() {
        // Returns the shared list itself, which holds only the groups of the last completed scan,
        // not ones created since, and is replaced wholesale by the next completed scan.
        return mGroupList;
    }

	private static DefaultGroup getDefaultGroupFromResId(int resId) {
		DefaultGroup result = null;
		// Linear search; returns null when no default group has this resource id.
		synchronized (sDefaultGroups)
		{
			for ( DefaultGroup g : sDefaultGroups.values() ) {
				if ( g.mResId == resId ) {
					result = g;
					break;
				}
			}
		}
		
		return result;
	}

    /**
     * Get the latest list of the user's groups, with an "All" group first.
     *
     * @return list of {@link AylaGroup}
     */
    public static ArrayList<AylaGroup> getGroupsWithAll() {
        ArrayList<AylaGroup> list = getGroups();
        // The All group is built fresh and placed at index 0; it is never stored in sGroupMap.
        list.add(0, createAllGroup());
        return list;
    }

    /**
     * Whether any groups are known.
     */
    public static boolean hasGroups() {
        // Counts the dashboard too, so this can be true while getGroups() returns an empty list.
        return (sGroupMap != null && sGroupMap.values() != null && sGroupMap.size() > 0);
    }

    /**
     * Update the device references in the groups from the device list.
     *
     * @param devices list of {@link AylaClientDevice} objects; required
     */
    public static void updateDevices(ArrayList<AylaClientDevice> devices) {
        for (AylaGroup group : sGroupMap.values()) {
            group.updateDevicesFromDSNS(devices);
        }
    }

    /**
     * Gets the groups of the user from the cloud.
     *
     * @param listener The AylaClientThreadListener to receive UI-thread update callbacks
     */
    public static void getGroups(AylaClientThreadListener listener) {
    	// True when an earlier scan already filled mGroupList; it picks which notice is sent at
    	// the end and whether default groups are created.
    	boolean initialized = true;
    	
    	if ( mGroupList.size() > 0 ) {
    		initialized = true;
    	} else {
    		// we have not been initialized yet
    		initialized = false;
    	}
    	
        sScanState = ScanGroupsState.Started;
             
        // Cloud query
        Map<String, ArrayList<String>> params = new HashMap<String, ArrayList<String>>();
        ArrayList<String> filters = new ArrayList<String>();
        filters.add("group-%");
        params.put("filters", filters);
        
        // execute() runs the query on the calling thread and returns its result Message, where
        // what 0 means success and obj holds the JSON array of datums.
        Message result = AylaClientThread.getInstance().getAylaUser().getDatum(params).execute();
        if ( result.what == 0 ) {
            Analytics.logPass(LOG_TAG, "zg: getGroups [%s]", result.obj);
        	
	    	AylaDatum [] data = AylaSystemUtils.gson.fromJson((String)result.obj, AylaDatum[].class);
	    	
	    	ArrayList<String> groups = new ArrayList<String>();
	    	ArrayList<AylaGroup> dupes = new ArrayList<AylaGroup>();
	    	ArrayList<AylaGroup> groupList = new ArrayList<AylaGroup>();
	    	
	    	for ( AylaDatum datum : data ) {
	    		// Each datum's value is a group serialized as JSON, as createGroup and updateGroup
	    		// write it.
	    		AylaGroup record = AylaSystemUtils.gson.fromJson(datum.value, AylaGroup.class);
	    		
	    		// Names are deduplicated in cloud order: the first datum with a name is kept and
	    		// later ones go to dupes, e.g. datums named lights, den, lights keep the first
	    		// lights and den and queue the second lights for deletion.
	    		if ( groups.contains(record.getName()) == false ) {
	    			groups.add(record.getName());
	    			
	    			// update the resId if it is a default group
                    if (sDefaultGroups.containsKey(record.getName())) {
                        DefaultGroup dg = sDefaultGroups.get(record.getName());
                        // Giving the record the default group's resource id lets getGroupWithResId
                        // match it by the id getDefaultGroupForDevice picks.
                        record.setResId(dg.mResId);                            
                    }

	    			groupList.add(record);
	    			
		            String key = record.getId();
		            // An id already in the map keeps its existing object, so the parsed record
		            // does not replace it; entries are only added here, never cleared.
		            if ( sGroupMap.containsKey(key) == false ) {
		                sGroupMap.put(key, record);
		            }
	    		} else {
	    			// save for deletion below. don't add to the group list
	    			dupes.add(record);
	    		}
	    	}

	    	// clean up duplicate entries
	    	if ( dupes.size() > 0 ) {
	    		for ( AylaGroup record : dupes ) {
	    			// Each duplicate's datum is deleted by its own id, with remove and
	    			// list-changed notices; removeGroup creates a Handler, so the thread running
	    			// this scan needs a Looper.
	    			removeGroup(record, listener,null);
	    		}
	    	}
	    	
	    	// Replaced only on success; on error mGroupList keeps the previous scan's groups.
	    	mGroupList = groupList;
	    	sScanState = ScanGroupsState.Completed;
        } else {
            Analytics.logFail(LOG_TAG, "zg: getGroups [%s]:%d:%d", result.obj, result.what, result.arg1);
            sScanState = ScanGroupsState.Error;        	
        }

        // Notify the handlers, then init the default groups
        if (initialized == true) {
        	// A later scan only reports a change; the first one reports initialization and creates
        	// default groups only if the scan completed.
        	AylaClientThread.getInstance().notifyGroupListChanged(sScanState, listener);
        } else {
        	AylaClientThread.getInstance().notifyGroupListInitialized(sScanState, listener);
        	
        	// init the default groups in the cloud
        	if (sScanState == ScanGroupsState.Completed) {
        		initializeDefaultGroupsInCloud();
        	}
        }
    }

    public static ArrayList<AylaGroup> getDeviceGroups(AylaClientDevice record) {
        ArrayList<AylaGroup> list = new ArrayList<AylaGroup>();
        // getGroups() leaves out the dashboard, so a device that is only on the dashboard gets an
        // empty list.
        ArrayList<AylaGroup> groups = AylaAPIGroup.getGroups();
        for(AylaGroup g : groups) {
            if ( g.isDeviceInGroup(record) ) {
                list.add(g);
            }
        }
        return list;
    }

    public static String getDisplayLocation(AylaClientDevice record) {
        ArrayList<AylaGroup> list = AylaAPIGroup.getDeviceGroups(record);
        StringBuilder sb = new StringBuilder(128);
        for(AylaGroup g : list) {
            // Default groups are skipped, so only groups the user made form the location, e.g.
            // groups lights and Kitchen give "Kitchen".
            if ( g.isDefaultGroup() == false ) {
                if ( sb.length() > 0) sb.append(", ");
                sb.append(g.getName());
            }
        }

        return sb.toString();
    }

    /**
     * Unlike getDisplayLocation, default groups are included, so groups lights and Kitchen give
     * both names joined by ", ", in map iteration order.
     */
    public static String getDisplayGroupNames(AylaClientDevice record) {
        ArrayList<AylaGroup> list = AylaAPIGroup.getDeviceGroups(record);
        StringBuilder sb = new StringBuilder(128);
        for ( AylaGroup g : list ) {
            if ( sb.length() > 0) sb.append(", ");
            sb.append(g.getName());
        }

        return sb.toString();
    }
    
    static private boolean isDeviceInList(AylaClientDevice d1, ArrayList<AylaClientDevice> list) {
    	boolean result = false;
    	for ( AylaClientDevice d2 : list ) {
    		// Matching uses isSimilar with false rather than object identity, so another object
    		// for the same device still counts as present.
    		if ( d1.isSimilar(d2, false) ) {
    			result = true;
    			break;
    		}
    	}
    	
    	return result;
    }

    /**
     * Syncs every group with the current devices in groupList in two passes and returns true if
     * anything changed. First each device in a group with no similar entry in groupList is removed
     * and counted; then each device in groupList is added to its default group, found or created
     * locally, counting each add that addDevice reports. E.g. a group holding A and B with
     * groupList [A, C] loses B, and C joining its default group gives changes 2.
     */
    public static boolean refresh(ArrayList<AylaClientDevice> groupList) {
    	int changes = 0;
        for (AylaGroup g : sGroupMap.values()) {

            // first, remove devices that no longer exist
            ArrayList<AylaClientDevice> list = g.getDevices();
            // Removals are collected and applied after the loop rather than during it, so list is
            // not changed while it is iterated.
            ArrayList<AylaClientDevice> removed = new ArrayList<AylaClientDevice>();
            for (AylaClientDevice d : list) {
				if (isDeviceInList(d, groupList) == false) {
                    removed.add(d);
                    // Counted before removeDevices runs, and sGroupMap holds the dashboard too, so
                    // its stale devices are removed and counted as well.
                    changes++;
                }
            }
            g.removeDevices(removed, null);
        }
        
        // for all devices, look for any devices be added
        for ( AylaClientDevice d : groupList ) {
        	AylaGroup g = getDefaultGroupForDevice(d, null);
        	if ( g != null ) {
	    		if ( g.addDevice(d, null) ) {
	    			changes++;
	    		}
        	}
    	}
        
        return changes > 0;
    }

    /**
     * Create an "All" group - contains all the devices associated with the user
     * "All" is only used locally - in certain contexts - so the user can list all devices.
     */
    public static AylaGroup createAllGroup() {
        Context context = AylaMainActivity.getInstance();
        Map<String, String> callParams = new HashMap<String, String>();
        callParams.put("all", "true");
        callParams.put("res_id", "" + R.string.group_all);
        callParams.put("group_name", context.getString(R.string.group_all));
        // Built with AylaGroup.createGroup directly rather than createGroup below, so it is
        // neither put in sGroupMap nor written to the cloud.
        AylaGroup group = AylaGroup.createGroup(callParams);            
        group.addDevices(AylaAPIDevice.getNodes(), null);
        return group;
    }

    public static AylaGroup getGroupByIdentifier(long value) {
    	AylaGroup result = null;
    	
        // Identifier 0 stands for the All group, built fresh on each call; any other value is
        // searched in sGroupMap and gives null if absent.
        if (value != 0) {
            for (AylaGroup g : sGroupMap.values()) {
                if (g.getIdentifier() == value) {
                    result = g;
                    break;
                }
            }
        } else {
        	result = AylaAPIGroup.createAllGroup();
        }

        return result;
    }

    public static AylaGroup getGroupWithName(String value) {
    	AylaGroup result = null;
    	
        for (AylaGroup g : sGroupMap.values()) {
            // Exact, case-sensitive match and the first hit in map order, whereas getGroups()
            // filters the dashboard case-insensitively.
            if (TextUtils.equals(value, g.getName())) {
                result = g;
                break;
            }
        }

        return result;
    }
    
    public static AylaGroup createDefaultGroupWithName(String value, AylaClientThreadListener listener) {
        // value must be a localized default name, a key of sDefaultGroups; any other name returns
        // null, and the group is created locally without a cloud write.
        if (sDefaultGroups.containsKey(value)) {
            DefaultGroup dg = sDefaultGroups.get(value);                            
            
            // create the group
            Map<String, String> callParams = new HashMap<String, String>();
            callParams.put("group_name", value);
            callParams.put("res_id", "" + dg.mResId);                    	

            return createGroup(callParams, false, dg.isGroupOnOff(), listener, null);
        }  
        return null;
    }

    /**
     * Builds a group from callParams, registers it in sGroupMap at once and returns it before any
     * cloud write ends. With persistent true a background task writes a datum keyed by the group
     * id holding the group as JSON; on success an on/off group is initialized in GroupModel and a
     * list change is sent, and an add-completed notice with the result code follows either way.
     * With persistent false nothing is saved, and only an on/off group is initialized and reported
     * added with code 0.
     */
    public static AylaGroup createGroup(Map<String, String> callParams, boolean persistent, boolean groupOnOff, AylaClientThreadListener listener, Object tag) {
    	// Final copies so the background runnable can read them.
    	final boolean fGroupOnOff = groupOnOff;
    	final AylaClientThreadListener fListener = listener;
    	
        Context context = AylaMainActivity.getInstance();
        final GroupModel model = GroupModel.getInstance(context);
        final AylaGroup group = AylaGroup.createGroup(callParams);
        Analytics.logVerbose(LOG_TAG, "zg: createGroup [" + group.getName() + "] id=[" + group.getId() + "] groupOnOff=" + groupOnOff);

        String key = group.getId();
        group.setGroupOnOff(fGroupOnOff);
        // If a group with this id is already mapped, the map keeps that one while this new object
        // is still returned.
        if (!sGroupMap.containsKey(key)) {
            sGroupMap.put(group.getId(), group);
        }

        if (persistent == true) {
            AylaClientThread.getInstance().put(new BackgroundRunnable("addGroup", group, null) {
                @Override
                public void run() {
                    AylaDatum datum = new AylaDatum();
                    datum.key = group.getId();
                    datum.value = AylaSystemUtils.gson.toJson(group, AylaGroup.class);

                    Message msg = datum.create(AylaClientThread.getInstance().getAylaUser()).execute();
                    if ( msg.what == 0 ) {
                        Analytics.logPass(LOG_TAG, "createGroup datum.create [%s]", msg.obj);
                        
                        if ( fGroupOnOff == true ) {
                            model.initializeGroup(group, fListener);
                        }
                        
                        AylaClientThread.getInstance().notifyGroupListChanged(ScanGroupsState.Completed, fListener);	
                    } else {
                        // The group stays in sGroupMap after a failed write, since it was added
                        // beforehand, and no list-changed notice is sent.
                        Analytics.logFail(LOG_TAG, "createGroup datum.create [%s]:%d:%d", msg.obj,msg.what,msg.arg1);
                    }

                    // Sent whatever the result, with msg.what as the code and tag passed back
                    // unchanged.
                    AylaClientThread.getInstance().notifyAddGroupCompleted(group, msg.what, fListener, tag);
                }
            });

        } else {
        	
        	if ( groupOnOff == true ) {
        		model.initializeGroup(group, listener);         		
        		AylaClientThread.getInstance().notifyAddGroupCompleted(group, 0, listener, tag);
        	}
        }
        return group;
    }
	
    /**
     * Deletes the group's datum by id; new Handler() binds to the calling thread's Looper, so the
     * result arrives on that thread. The map entry is removed only on success, and a
     * remove-completed notice and a list-changed notice with the current sScanState are sent
     * whatever the result.
     */
    public static void removeGroup(final AylaGroup group, final AylaClientThreadListener listener, final Object tag) {        

        AylaDatum datum = new AylaDatum();
        datum.key = group.getId();
        
        AylaClientThread.getInstance().getAylaUser().deleteDatum(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if ( msg.what == 0 ) {
                    Analytics.logPass(LOG_TAG, "removeGroup [%s] deleteDatum [%s]", group.getName(), msg.obj);
                    String key = group.getId();
                    if ( sGroupMap.containsKey(key) ) {
                    	sGroupMap.remove(key);
                    }
                } else {
                    Analytics.logFail(LOG_TAG, "removeGroup [%s] deleteDatum [%s]:%d:%d", group.getName(), msg.obj,msg.what,msg.arg1);
                }

                AylaClientThread.getInstance().notifyRemoveGroupCompleted(group, msg.what, listener, tag);
            	AylaClientThread.getInstance().notifyGroupListChanged(sScanState, listener);	                
            }
        }, datum);
    }

    /**
     * Same cloud delete as removeGroup but with no notices, so listeners learn of it only from a
     * later list change.
     */
    public static void deleteGroup(final AylaGroup group) {
        
        AylaDatum datum = new AylaDatum();
        datum.key = group.getId();
        
        AylaClientThread.getInstance().getAylaUser().deleteDatum(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if ( msg.what == 0 ) {
                    Analytics.logPass(LOG_TAG, "deleteGroup [%s] deleteDatum [%s]", group.getName(), msg.obj);
                    String key = group.getId();
                    if ( sGroupMap.containsKey(key) ) {
                    	sGroupMap.remove(key);
                    }
                } else {
                    Analytics.logFail(LOG_TAG, "deleteGroup [%s] deleteDatum [%s]:%d:%d", group.getName(), msg.obj,msg.what,msg.arg1);
                }
            }
        }, datum);
    }

    /**
     * Saves the group to the cloud.
     *
     * @param handler {@link Handler}. optional
     * @param group The group to save
     */    	
    public static void updateGroup(final AylaGroup group, final Handler handler) {
    	
    	// The All group is never saved; the handler gets a success message at once, through
    	// handleMessage on the caller's thread rather than as a posted message.
    	if ( group.isAll() ) {
    		if ( handler != null ) handler.handleMessage(successMessage());
    		return;
    	}
    	
        AylaClientThread.getInstance().put(new BackgroundRunnable("updateGroup", group, null) {
            @Override
            public void run() {
                AylaDatum datum = new AylaDatum();
                datum.key = group.getId();
                datum.value = AylaSystemUtils.gson.toJson(group, AylaGroup.class);

                // Rewrites the datum under the same key with the group's current JSON, the format
                // createGroup wrote.
                Message msg = datum.update(AylaClientThread.getInstance().getAylaUser()).execute();
                if ( msg.what == 0 ) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "P", LOG_TAG, "datum.update", msg.obj, "updateGroup");
                } else {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "F", LOG_TAG, "datum.update", msg.arg1, "updateGroup");
                }
                
                // posted to the handler's looper, where its views live
                if ( handler != null ) handler.sendMessage(msg);
            }
        });
    }

    /**
     * Get the default group for a device
     */
    public static AylaGroup getDefaultGroupForDevice(AylaClientDevice device, AylaClientThreadListener listener) {
        // id stays 0 for a non-node, a node without a device node or an unlisted type, and
        // getGroupWithResId then returns null.
        int id = 0;

        if (device.isNode()) {
            AylaDeviceNode node = device.getDeviceNode();
            if (node != null) {
            	// The checks run in this order and the first match wins, so a device that is both
            	// a smart plug and a light switch goes to plugs.
            	if ( device.isSmartPlug() ) {
            		id = R.string.group_plugs;
            	} else if ( device.isLightSwitch() ) {
            		id = R.string.group_lights;
            	} else if ( device.isDoorSensor() ) {
            		id = R.string.group_doors;
            	} else if ( device.isRemoteSwitch() ) {
            		id = R.string.group_remotes;
            	} else if ( device.isMotionSensor() ) {
            		id = R.string.group_motion_sensors;
            	}
            }
        }

        // createIfNotFound true means a missing default group is created locally.
        return getGroupWithResId(device, id, true, listener);
    }

    private static AylaGroup getGroupWithResId(AylaClientDevice device, int id, boolean createIfNotFound, AylaClientThreadListener listener) {
        AylaGroup result = null;

        if (id != 0) {
            // getResId() returns a String, so the id is compared as its decimal text, e.g. 2131 as
            // "2131".
            String svalue = "" + id;
            for (AylaGroup g : sGroupMap.values()) {
                if (svalue.compareToIgnoreCase(g.getResId()) == 0) {
                    // get the group
                    result = g;
                    break;
                }
            }

            if (result == null && createIfNotFound) {
                // The device's Context resolves the localized group name.
                Context context = device.getContext();

                String name = context.getString(id);

                // a group with this name but another resId is not returned
                AylaGroup existing = AylaAPIGroup.getGroupWithName(name);
                // A group is created only when none has this name, locally and without a cloud
                // write; its on/off flag comes from the matching default group, which exists for
                // each id getDefaultGroupForDevice picks once initializeGroups has run.
                if (existing == null) {
                    // handle a special case of the default group
                    DefaultGroup dg = getDefaultGroupFromResId(id);

                    // create the group
                    Map<String, String> callParams = new HashMap<String, String>();
                    callParams.put("group_name", name);
                    callParams.put("res_id", "" + id);
                    result = createGroup(callParams, false, dg.isGroupOnOff(), listener, null);
                }
            }
        }

        return result;
    }

    public static AylaGroup getDashboardGroup(AylaClientThreadListener listener) {
        // Looked up by the localized dashboard name; if absent, a persistent on/off group with no
        // res_id is created, and as createGroup maps it at once, later calls find it even before
        // the cloud write ends.
        AylaGroup result = getGroupWithName(sGroupDashboard);
        if (result == null) {
            Map<String, String> callParams = new HashMap<String, String>();
            callParams.put("group_name", sGroupDashboard);
            result = createGroup(callParams, true, true, listener, null);
        }
        return result;
    }

    public static boolean isDeviceInDashboard(AylaClientDevice device) {
        // This may create and save the dashboard if it does not exist yet.
        AylaGroup dashboard = getDashboardGroup(null);
        return dashboard.isDeviceInGroup(device);
    }

    public static void addDeviceToDashboard(AylaClientDevice device, AylaClientThreadListener listener) {
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "Device", device.getDSN(), "addDeviceToDashboard");
        AylaGroup dashboard = getDashboardGroup(null);
        // The local change comes first, then a cloud save with no handler, then the notice, which
        // goes out before the save ends and whatever its result.
        dashboard.addDevice(device, null);
        updateGroup(dashboard, null);
        AylaClientThread.getInstance().notifyDashboardChange(dashboard, listener);
    }

    public static void removeDeviceFromDashboard(AylaClientDevice device, AylaClientThreadListener listener) {
        AylaGroup dashboard = getDashboardGroup(null);
        // Same order as addDeviceToDashboard: local removal, a save with no handler, then an
        // immediate notice.
        dashboard.removeDevice(device, null);
        updateGroup(dashboard, null);
        AylaClientThread.getInstance().notifyDashboardChange(dashboard, listener);
    }

    public static boolean isDeviceListAlarmable(ArrayList<AylaClientDevice> devices) {
        boolean result = false;
        // A null or empty list gives false; otherwise true as soon as one device is alarmable.
        if (devices != null && devices.size() != 0) {
            for (AylaClientDevice device : devices) {
                if (device.isNodeAlarmable()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }    

    public static ArrayList<AylaClientDevice> getDashboardDevices(boolean gateway) {
        ArrayList<AylaClientDevice> list;
    	// Only after a completed scan is the dashboard looked up, and so possibly created; before
    	// that the list starts empty.
    	if ( AylaAPIGroup.getScanGroupsState() == ScanGroupsState.Completed ) {
			AylaGroup group = getDashboardGroup(null);
			list = group.getDevices();
			// An AlarmsContainer is appended when any dashboard device is alarmable, and the
			// gateway, if asked for and present, goes first: dashboard [A, B] with A alarmable and
			// gateway true gives [gateway, A, B, alarms].
			if (isDeviceListAlarmable(list)) {
				// it is alarmable
				AlarmsModel.AlarmsContainer c = new AlarmsModel.AlarmsContainer(AylaMainActivity.getInstance());
				list.add(c);
			}			
		} else {
			list = new ArrayList<AylaClientDevice>();
		}

        if (gateway) {
            AylaClientDevice gw = AylaAPIDevice.getGateway();
            if (gw != null) {
                list.add(0, gw);
            }
        }

        return list;
    }
	
	public static ScanGroupsState getScanGroupsState() {
		return sScanState;
	}
}
