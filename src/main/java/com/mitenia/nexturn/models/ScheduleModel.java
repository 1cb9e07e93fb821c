/*
 * Queues one schedule fetch per device as a deque entry and tells registered listeners when
 * schedules have been fetched or updated. initializeSchedules adds an entry while holding the
 * mDeque lock and then calls runIfNeeded. The entry asks the device for its schedules and passes
 * itself as the tag. The constructor registers a client-thread listener that matches that tag,
 * passes the entry to runComplete, calls runIfNeeded again and notifies listeners on the UI
 * thread. Constructing a model also stores it in sInstance, which getInstance returns when it is
 * set.
 */
package com.mitenia.nexturn.models;

import android.content.Context;

import com.mitenia.aaml.AylaSchedule;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.ScheduleModelListener;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ScheduleModel extends DequeModel {
   
	private static final String LOG_TAG = ScheduleModel.class.getSimpleName();
	
	public static ScheduleModel newInstance(final Context context) {        
        // create a new instance
		return new ScheduleModel(context);
	}
    
	/**
	 * If no model has been built yet, building one here stores it in sInstance through the
	 * constructor, so later calls get that same object.
	 */
	public static ScheduleModel getInstance(final Context context) {
        return sInstance != null ? sInstance : new ScheduleModel(context);
    }
	
	public class ScheduleDequeEntry extends DequeEntry {
		
		public AylaClientDevice mDevice;
		
		public ScheduleDequeEntry(AylaClientDevice device, AylaClientThreadListener listener) {
			
			super(listener);
			
			mDevice = device;
		}
				
		// overrides
		
		public boolean isReady() {
			// Defers to the enclosing model, whose isReady returns true, so a schedule entry
			// always reports ready.
			return ScheduleModel.this.isReady();
		}
		
		public String getName () {
			return mDevice.getDSN();
		} 

		/**
		 * Synchronized together with the state check, so the fetch starts at most once per entry.
		 * Any state other than NotStarted makes run do nothing. Passing this as the tag is what
		 * lets the completion callback hand the entry back to runComplete.
		 */
		public synchronized void run () {
            
			if(mState == DequeState.NotStarted) {
				mState = DequeState.Connecting;
		        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "run", "getSchedules", "ScheduleDequeEntry");
		        mDevice.getSchedules(mListener, this);
			}
		}   
	}
	
	int mReady = -1;
    
	public boolean isReady() {
		return true;
	}
    
    public void initializeSchedules(AylaClientDevice mDevice, AylaClientThreadListener listener) {
        	
    	synchronized (mDeque) {
			// add to Deque
        	Analytics.logVerbose(LOG_TAG, "schd: initializeSchedules [" + mDevice.getDSN() + "]");
			addRunEntry(new ScheduleDequeEntry(mDevice, listener));
			// run the entry if needed
			runIfNeeded();
    	}        
    }
    
    public void onLogin() {
    	Analytics.logVerbose(LOG_TAG, "schd: onLogin");
    	setLoggedIn(true);
    }
    
    /**
     * Logging out drops every queued entry and resets the deque and mReady. Registered listeners
     * stay attached.
     */
    public void onLogout() {
    	Analytics.logVerbose(LOG_TAG, "schd: onLogout");
    	setLoggedIn(false);
        clearDeque();
        initialize();
    }
                
    // 
    // ScheduleModel Listeners
    // 
    
    Set<ScheduleModelListener> mListeners = null;
    
    public void addListener(ScheduleModelListener l) {
    	getListeners().add(l);
    }
    
    public void removeListener(ScheduleModelListener l) {
    	getListeners().remove(l);
    }

    /**
     * Creates the set lazily under the model's lock. A CopyOnWriteArraySet lets listeners be added
     * or removed while a notification loop iterates over it.
     */
    public Set<ScheduleModelListener> getListeners() {
		synchronized (this) {
	    	if (mListeners == null) {
	    		mListeners = new CopyOnWriteArraySet<ScheduleModelListener>();
	    	}
    	}
    	return mListeners;
    }
    
    /**
     * With null, returns the live registered set. Otherwise returns a HashSet copy plus the extra
     * listener, so a one-off listener is told once without being registered. If that listener is
     * already registered, the set holds it only once.
     */
    public Set<ScheduleModelListener> getListeners(ScheduleModelListener listener) {
    	
    	Set<ScheduleModelListener> listeners = null;
    	
    	if (listener == null) {
    		listeners = getListeners();
    	} else {
    		listeners = new HashSet<ScheduleModelListener>(getListeners());
    		listeners.add(listener);
    	}
    	
    	return listeners;    
    }

	public void notifyScheduleModelChange(final AylaClientDevice device, final ScheduleModelListener listener) {
		// The listener set is read when the runnable runs on the UI thread, not when it is posted.
		AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				for (ScheduleModelListener l : getListeners(listener)) {
					l.onScheduleModelChange(device);
				}
			}
		});
	}

    // **********
    // Methods
    // **********
    
    private static ScheduleModel sInstance;
    
    private ScheduleModel(final Context context) {
    
        // set the instance
        sInstance = this;
        // setup listener for thread complete
        AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener() {
            public void onGetSchedulesCompleted(AylaClientDevice device, int status, Object tag) {
            	AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onGetSchedulesCompleted", status, "AylaClientThreadListener");
            	// Only callbacks for requests started by a deque entry are handled. Other
            	// callbacks on the shared client thread, and null tags, are ignored.
            	if (tag != null && tag instanceof DequeEntry) {
            		runComplete((DequeEntry)tag, device, null, status);
                    ScheduleModelChange(device);
            	}
            }
            
            public void onUpdateScheduleCompleted(AylaClientDevice device, AylaSchedule schedule, int status, Object tag) {            
            	AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", LOG_TAG, "onUpdateScheduleCompleted", status, "AylaClientThreadListener");
            	if (tag != null && tag instanceof DequeEntry) {
            		runComplete((DequeEntry)tag, device, null, status);
                    ScheduleModelChange(device);
            	}
            }
        });
        
        // initialize
        initialize();
    }
    
    private void initialize() {
    	 // initialize the deque
      initializeDeque();
      // initialize the ready state
      mReady = -1;
    }
    
    /**
     * Calls runIfNeeded before notifying, so the next queued entry can start even if a listener is
     * slow.
     */
    private void ScheduleModelChange(AylaClientDevice device) {
        // run if needed
        runIfNeeded();
        // notify listeners
        notifyScheduleModelChange(device, null);
    }
    
    // **********
    // AylaClientThreadListener
    // **********
    
    AylaClientThreadListener mUserListener;
}
