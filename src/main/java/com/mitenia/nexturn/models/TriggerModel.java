/*
 * Queues, for each sensor device, four requests that create Zigbee groups for the sensor, and
 * notifies listeners on the UI thread. isReady is true only when both the Zigbee group scan and
 * the binding scan report Completed. The constructor registers a client-thread listener: completed
 * group-for-sensor requests go to runComplete with the new group, and membership changes ask for
 * the group list again. Scan-state changes call runIfNeeded and notify listeners. Creating the
 * model stores it in sInstance, which getInstance returns when it is set.
 */
package com.mitenia.nexturn.models;

import android.content.Context;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.zigbee.AylaBindingZigbee;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.TriggerModelListener;
import com.mitenia.nexturn.server.AylaAPIBinding;
import com.mitenia.nexturn.server.AylaAPIGroupZigbee;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TriggerModel extends DequeModel {
	private static final String LOG_TAG = TriggerModel.class.getSimpleName();
	
	public static TriggerModel newInstance(final Context context) {        
        // create a new instance
		return new TriggerModel(context);
	}
    
	public static TriggerModel getInstance(final Context context) {
        // If no model exists yet, the constructor stores the new one in sInstance, so later calls
        // return it.
        return sInstance != null ? sInstance : new TriggerModel(context);
    }
	
	public class TriggerGroupForSensor extends DequeEntry {
		
		public AylaClientDevice mDevice;
		public boolean mOpen;
		public boolean mTurnOn;
		
		/**
		 * mOpen and mTurnOn are passed unchanged to createGroupForSensor, and together they pick
		 * which of the four groups this entry builds.
		 */
		public TriggerGroupForSensor(AylaClientDevice device, boolean open, boolean turnOn, AylaClientThreadListener listener) {
			
			super(listener);
			
			mDevice = device;
			mOpen = open;
			mTurnOn = turnOn;
		}
				
		public String getName () {
			return mDevice.getDSN();
		}   

		/**
		 * Starts the request only from NotStarted, so repeated calls do nothing. The entry passes
		 * itself as the tag, so onCreateGroupForSensorCompleted can give it back to runComplete.
		 */
		public synchronized void run () {
			if(mState == DequeState.NotStarted) {
				mState = DequeState.Connecting;
				AylaAPIGroupZigbee.createGroupForSensor(mDevice, mOpen, mTurnOn, mListener, this);
			}
		}   
	}
	
	/**
	 * Logs both scan states and then requires both to be Completed. For example, groups Completed
	 * with bindings still scanning gives false.
	 */
	public boolean isReady() {
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "groupState", AylaAPIGroupZigbee.getZigbeeGroupState(), "isReady");    
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "bindingState", AylaAPIBinding.getBindingState(), "isReady");    
		return 	AylaAPIGroupZigbee.getZigbeeGroupState() == AylaAPIGroupZigbee.ScanGroupsState.Completed &&
				AylaAPIBinding.getBindingState() == AylaAPIBinding.ScanBindingState.Completed;
	}
    
    /**
     * Queues one entry for each open/turnOn pair: (true,true), (true,false), (false,true) and
     * (false,false). It calls runIfNeeded once, after all four are added under the deque lock.
     */
    public void initializeDevice(AylaClientDevice mDevice, AylaClientThreadListener listener) {
        	
    	synchronized (mDeque) {
			addRunEntry(new TriggerGroupForSensor(mDevice, true, true, listener));
			addRunEntry(new TriggerGroupForSensor(mDevice, true, false, listener));
			addRunEntry(new TriggerGroupForSensor(mDevice, false, true, listener));
			addRunEntry(new TriggerGroupForSensor(mDevice, false, false, listener));
			runIfNeeded();
    	}        
    	
    	// Runs as soon as the four entries are queued, not when they finish, and outside the lock.
    	// The listener must not be null because it is called directly here.
    	listener.onRegisterGatewayCandidateSuccess(mDevice.getDeviceNode());
    }
    
    /**
     * Only the deque is cleared and rebuilt. Registered listeners stay attached.
     */
    public void onLogout() {
        clearDeque();
        initialize();
    }
                
    // 
    // TriggerModel Listeners
    // 
    
    Set<TriggerModelListener> mListeners = null;
    
    public void addListener(TriggerModelListener l) {
    	getListeners().add(l);
    }
    
    public void removeListener(TriggerModelListener l) {
    	getListeners().remove(l);
    }

    /**
     * Creates the set lazily under the model's lock. A CopyOnWriteArraySet keeps the notification
     * loops safe while listeners are added or removed.
     */
    public Set<TriggerModelListener> getListeners() {
		synchronized (this) {
	    	if (mListeners == null) {
	    		mListeners = new CopyOnWriteArraySet<TriggerModelListener>();
	    	}
    	}
    	return mListeners;
    }
    
    /**
     * With null, returns the live registered set. Otherwise returns a HashSet copy with the extra
     * listener added, so that listener is told once without being registered.
     */
    public Set<TriggerModelListener> getListeners(TriggerModelListener listener) {
    	
    	Set<TriggerModelListener> listeners = null;
    	
    	if (listener == null) {
    		listeners = getListeners();
    	} else {
    		listeners = new HashSet<TriggerModelListener>(getListeners());
    		listeners.add(listener);
    	}
    	
    	return listeners;    
    }
    
	public void notifyTriggerModelChange(final TriggerModelListener listener) {
		// The set of listeners is read when the runnable runs on the UI thread.
		AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				for (TriggerModelListener l : getListeners(listener)) {
					l.onTriggerModelChange();
				}
			}
		});
	}
	
	/**
	 * The what value is passed unchanged to every listener.
	 */
	public void notifyTriggerModelDeviceRemoveComplete(final TriggerModelListener listener, final int what) {
		AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				for (TriggerModelListener l : getListeners(listener)) {
					l.onTriggerModelDeviceRemoveComplete(what);
				}
			}
		});
	}
	
	/**
	 * As with removal, the what value is passed to each listener without being checked.
	 */
	public void notifyTriggerModelDeviceAddComplete(final TriggerModelListener listener, final int what) {
		AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				for (TriggerModelListener l : getListeners(listener)) {
					l.onTriggerModelDeviceAddComplete(what);
				}
			}
		});
	}

    // **********
    // Methods
    // **********
    
    private static TriggerModel sInstance;
    
    private TriggerModel(final Context context) {
    
        // set the instance
        sInstance = this;
        // setup listener for thread complete
        AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener() {
			// Results of group and binding list requests are received here but not used by this
			// model.
			@Override
			public void onGetZigbeeGroupsCompleted(ArrayList<AylaGroupZigbee> groups, int status) {
			}

			@Override
			public void onGetBindingsCompleted(ArrayList<AylaBindingZigbee> bindings, int status) {
			}

			@Override
			public void onUpdateZigbeeGroupsCompleted(ArrayList<AylaGroupZigbee> groups, int status) {
			}
            
			@Override
			public void onCreateZigbeeGroupCompleted(AylaGroupZigbee group, int status) {
			}

			@Override
			public void onCreateGroupForSensorCompleted(AylaClientDevice device, AylaGroupZigbee group, int status, Object tag) {
            	AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onCreateGroupForSensorCompleted", status, "AylaClientThreadListener");
            	// Only requests started by a deque entry reach runComplete, which also gets the
            	// created group. This path neither calls runIfNeeded nor notifies listeners
            	// itself.
            	if (tag != null && tag instanceof DequeEntry) {
            		runComplete((DequeEntry)tag, device, group, status);
            	}            						
			}
            
			@Override
			public void onAddDeviceToZigbeeGroupCompleted(AylaClientDevice device, AylaGroupZigbee group, int status,
					Object tag) {
            	AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onAddDeviceToZigbeeGroupCompleted", status, "AylaClientThreadListener");
            	// The status is not checked, so the group list is requested again after any add
            	// attempt, success or failure. This same listener receives the result, and it
            	// ignores it.
            	AylaAPIGroupZigbee.getZigbeeGroups(true, mUserListener);
			}

			@Override
			public void onRemoveDeviceFromZigbeeGroupCompleted(AylaClientDevice device, AylaGroupZigbee group, int status, Object tag) {
            	AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onRemoveDeviceFromZigbeeGroupCompleted", status, "AylaClientThreadListener");
            	// Removing one device also triggers a fresh group list request, whatever the
            	// status.
            	AylaAPIGroupZigbee.getZigbeeGroups(true, mUserListener);
			}

			@Override
			public void onRemoveDevicesFromZigbeeGroupCompleted(AylaGroupZigbee group, int status, Object tag) {
            	AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onRemoveDevicesFromZigbeeGroupCompleted", status, "AylaClientThreadListener");
            	// Removing several devices from a group refreshes the group list the same way.
            	AylaAPIGroupZigbee.getZigbeeGroups(true, mUserListener);
			}

			// A change in scan state can flip isReady, so waiting entries are run and listeners are
			// told to refresh.
			@Override
			public void onZigbeeGroupStateChange(AylaAPIGroupZigbee.ScanGroupsState zigbeeGroupState) {
				runIfNeeded();
				notifyTriggerModelChange(null);
			}
			@Override
			public void onBindingStateChange(AylaAPIBinding.ScanBindingState scanStatus) {
				runIfNeeded();
				notifyTriggerModelChange(null);
			}
        });
        
        // initialize
        initialize();
    }
    
    /**
     * Unlike the schedule model, no ready counter is kept, because readiness comes from the two
     * scan states.
     */
    private void initialize() {
    	// initialize the deque
      initializeDeque();
    }
    
    // **********
    // AylaClientThreadListener
    // **********
    
    AylaClientThreadListener mUserListener;
}
