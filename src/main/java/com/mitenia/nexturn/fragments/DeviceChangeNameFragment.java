/*
 * Shows a device's serial number and name, and lets the user rename it, open the camera screen for
 * it, or factory reset it after confirming. The device id arrives in a Bundle under
 * "BUNDLE_DEVICE_ID", either as fragment arguments when the view is built or later through
 * updateArguments, and updateDevice looks the device up and writes into the text views, so it
 * relies on onCreateView having run. Rename and reset each start an asynchronous request whose
 * Handler reply hides the busy indicator and, on success, updates local state and leaves the
 * screen through the activity listener. mListener is set in onAttach and cleared in onDetach,
 * which is why the reply handlers check it before using it.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aaml.AylaCache;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The DeviceChangeName Fragment class shows device information
 * and lets the user rename or factory reset the device.
 */
public class DeviceChangeNameFragment extends Fragment 
            implements AylaFragmentListener, View.OnClickListener {
    private static final int LAYOUT_RESOURCE = R.layout.device_change_name_fragment;
    public static final String FRAG_TAG = DeviceChangeNameFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;
    /**
     * Id read from the arguments; it is kept even when no device matches it, and it is what the
     * camera screen receives.
     */
    private long mDeviceId;
    /**
     * Null when the id matches no known device, in which case rename and factory reset do nothing.
     */
    private AylaClientDevice mDevice;
    private EditText mNameEditText;
    private TextView mDeviceIdText;
    private AylaActivityListener mListener;
    private View mView;
    /**
     * Bundle stored by updateArguments; it wins over getArguments() when the view is built, and
     * onDestroyView clears it.
     */
    private Bundle mArgs = null;
    private Button mFactoryReset;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.device_change_name_fragment, container, false);
		mView.findViewById(R.id.camera).setOnClickListener(this);
		mView.findViewById(R.id.button_change_name).setOnClickListener(this);
		mDeviceIdText = (TextView) mView.findViewById(R.id.device_info);
		mNameEditText = (EditText) mView.findViewById(R.id.new_monitor_name);
		mFactoryReset = (Button) mView.findViewById(R.id.action_factory_reset);
		mFactoryReset.setOnClickListener(this);

        // A Bundle stored by updateArguments takes precedence; otherwise the fragment's original
        // arguments are used.
        mArgs = mArgs != null ? mArgs : getArguments();
        updateDevice(mArgs);

		return mView;
	}

    @Override
    public void onDestroyView() {
        // With the stored Bundle dropped, the next onCreateView reads getArguments() again.
        mArgs = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
		// Runs before every click is handled, including the reset button that opens a dialog.
		Utils.hideSoftKeyboard(getActivity(), mView);
		
   		switch (v.getId()) {
		case R.id.camera:		
	    	// The camera screen gets only the device id, under the same key this fragment reads.
	    	Bundle b = new Bundle();
	    	b.putLong("BUNDLE_DEVICE_ID", mDeviceId);
	    	mListener.onLoadFragmentFromClass(CameraFragment.class, 
	                CameraFragment.FRAG_TAG, true, b);
			break;
			
		case R.id.button_change_name:
			updateName();
			break;
		case R.id.action_factory_reset:
			factoryReset();
			break;
		}  		
   	}

   	private void factoryReset() {
   		// No dialog at all when no device matched the id.
   		if (mDevice != null) {
   			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
   			ad.setTitle(R.string.action_factory_reset_device);
   			ad.setMessage(R.string.factory_reset_alert);
            // "No" only closes the dialog; nothing is sent.
            ad.setNegativeButton(android.R.string.no, null);
            ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	AylaMainActivity.getInstance().showBusyIndicator(true);
                	// The reply reports success with what == 0 and an error code in arg1
                	// otherwise.
                	mDevice.factoryReset(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                        	if (msg.what == 0) {
                                Analytics.logVerbose(LOG_TAG, "fr: factoryReset ok [" + msg.obj + "]");
                        		// Only a successful reset takes the device out of the app's device
                        		// list.
                        		AylaAPIDevice.removeDevice(mDevice);
                        	} else {
                                Analytics.logVerbose(LOG_TAG, "fr: factoryReset error " + msg.arg1);
                        	}
                        	// Runs for both outcomes; if the fragment was detached while the reset
                        	// ran, mListener is null and the return to the dashboard is skipped.
                        	AylaMainActivity.getInstance().showBusyIndicator(false);
                    		if (mListener != null) {
                    			mListener.resetToDashboard();
                    		}
                        }
                	}, null);
                }
            });
            ad.show();

   		}
   	}
   	

   	/**
   	 * Does nothing when no device was found for the id.
   	 */
   	private void updateName() {
   		if (mDevice == null) {
   			return;
   		}
   		// Shown through the listener here but hidden through AylaMainActivity in the reply, which
   		// still works after detach.
   		mListener.showBusyIndicator(true);
        final String newName = mNameEditText.getText().toString();
        Map<String, String> params = new HashMap<String,String>();
        // The new name is sent under "productName" even when empty; the server's reply decides
        // whether it is accepted.
        params.put("productName", newName);
        mDevice.getDevice().update(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The screen may be gone by now: only closing it needs the fragment attached.
                AylaMainActivity mainActivity = AylaMainActivity.getInstance();
                mainActivity.showBusyIndicator(false);
                String jsonResults = (String) msg.obj;
                if (msg.what == 0) {
                    // The local copy takes the new name only after the server confirms it, then
                    // the whole AylaCache is cleared.
                    mDevice.getDevice().productName = newName;
                    AylaCache.clearAll();
        			Toast.makeText(mainActivity, R.string.device_name_changed, Toast.LENGTH_SHORT).show();
                    // Listeners on the client thread are told this device changed, so other
                    // screens can refresh its name.
                    AylaClientThread.getInstance().notifyDeviceChanged(mDevice, null);
                    if (mListener != null) {
                        mListener.onUnloadModalFragment();
                    }
                } else {
                    // For arg1 1004 the raw reply is logged and a message naming the rejected
                    // name, or a blank-name message when the field was empty, is shown; any other
                    // error gets a generic toast.
                    if (msg.arg1 == 1004){
                    	AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "nexTurn", "errors", jsonResults, "getDeviceDetail_handler");
	        			String errMsg;
	        			if (TextUtils.isEmpty(newName)) {
	        				errMsg = mainActivity.getString(R.string.device_error_changing_name_blank);
	        			} else {
	        				errMsg = mainActivity.getString(R.string.device_error_changing_name, newName);
	        			}
	        			AylaSystemUtils.saveToLog(errMsg);
	        			Toast.makeText(mainActivity, errMsg, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mainActivity, R.string.device_error_change_info, Toast.LENGTH_LONG).show();
                    }
                }
            }}, params);
   	}
   	
    /**
     * Ensures the parent Activity implements the right listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AylaActivityListener) {
            mListener = (AylaActivityListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement AylaActivityListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Cleared so the rename and reset reply handlers skip closing the screen once the fragment
        // is gone.
        mListener = null;
    }

    /**
     * Sends a view event to the Analytics tracker.
     */
    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
    }

    /**
     * Described in AylaFragmentListener. No specific work to be performed here.
     */
    @Override
    public void onActivateFragment() {
    }

    /**
     * Described in AylaFragmentListener. No specific work to be performed here.
     */
    @Override
    public void onDeactivateFragment() {
    }
    
    /**
     * updateArguments
     * Update any new arguments to the fragment.
     *
     * @param args the new arguments, holding the device id
     */
    @Override
    public void updateArguments(Bundle args) {
        // Stored so that a later onCreateView shows the same device, then applied to the current
        // views at once.
        mArgs = args;
        updateDevice(args);
    }

    /**
     * Called when set data occurs with a numeric key ID
     *  This interface is described in the AylaFragmentListener.
     */
    @Override
    public void setData(long id, Object data) {
    }

    /**
     * Called when set data occurs with a meaningful String ID
     *  This interface is described in the AylaFragmentListener.
     */
    @Override
    public void setData(String stringId, Object data) {
     }

    /**
     * Described in AylaFragmentListener.
     */
    @Override
    public String getFragmentLabel(Resources res) {
        return null;
    }

    /**
     * Described in AylaFragmentListener.
     */
    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;

    }
    
    /**
     * Called when the device list changes. Nothing to do here.
     * This interface is described in the AylaFragmentListener.
     * 
     * @param deviceList  the list of Ayla Monitor Devices associated with this user.
     */
    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
    }  	
        
    /**
     * Device list is complete. Do nothing.
     */
    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {
    }

   	/**
   	 * Bundle.getLong yields 0 when the key is missing, so a Bundle without the id looks up device
   	 * 0. For example, a Bundle with 42 sets mDeviceId to 42; if no device 42 exists, mDevice
   	 * becomes null and the text fields keep whatever they showed before.
   	 */
   	private void updateDevice(Bundle arguments) {
        if (arguments != null) {
            mDeviceId = arguments.getLong("BUNDLE_DEVICE_ID");
            mDevice = AylaAPIDevice.getDeviceById(mDeviceId);
            if (mDevice != null) {
        		// The info line shows the device serial number, not the numeric id.
        		mDeviceIdText.setText(mDevice.getDSN());
        		// Pre-fills the edit field with the current name, so saving without edits sends
        		// the same name back.
        		mNameEditText.setText(mDevice.getName());
            }
        }

    }
}
