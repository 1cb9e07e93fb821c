/*
 * Android support fragment that registers a gateway by the "Button-Push" method and then hands
 * over to the gateway setup screen. Each start, and each tap of the connect button, builds an
 * AylaDevice with no dsn and calls registerNewDevice with a handler. The handler holds the
 * fragment weakly and handles the reply on the UI thread: on success it stores the device and asks
 * the host activity to load GatewayDeviceSetupFragment; on failure it shows a toast. The host must
 * implement AylaActivityListener, which is kept from onAttach to onDetach.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.server.AccessPointResults;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientModule;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaScanResults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GatewayFragment extends Fragment implements AylaFragmentListener, MonitorDeviceListListener, MonitorStatusListener, View.OnClickListener 
{        
	private final static int	LAYOUT_RESOURCE = R.layout.gateway_fragment;
	private final static boolean SINGLE_BUTTON_REGISTRATION = true;
	// Loggers and TAGs
    private static final String     LOG_TAG = GatewayFragment.class.getSimpleName();
    public static final String      FRAG_TAG = LOG_TAG;
    
    /**
     * Host callback set in onAttach and cleared in onDetach; the success path of the registration
     * handler uses it to switch screens.
     */
    private AylaActivityListener mListener; 
		
	public void onCreate(Bundle savedInstanceState)
    {
    	setHasOptionsMenu(true);  
        super.onCreate(savedInstanceState);
    }
    
    private View mView;
    private ImageButton mConnectButton;
    private Button mRescanButton;
    
    private AylaClientThreadListener mUserListener;
      
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	       
		mView = inflater.inflate(LAYOUT_RESOURCE, container,false);        
  
        mConnectButton = (ImageButton) mView.findViewById(R.id.connect_button);
        mConnectButton.setOnClickListener(this);
        
        mRescanButton = (Button) mView.findViewById(R.id.action_rescan_for_gateway);
        // The rescan button is always hidden; only the connect button drives registration.
        mRescanButton.setVisibility(View.GONE);
        
        // Every callback is empty. The instance is kept in a field so that onDestroyView can
        // remove the same object from the shared AylaClientThread.
        mUserListener = new AylaClientThreadListener() {
    		
    		@Override
    		public void onScanForNewDevicesCompleted(ArrayList<AylaScanResults> scanResults, String errorMsg) {}
    		
    		@Override
    		public void onConnectToNewDeviceCompleted(AylaClientModule device, String errMsg) {}
    		
    		@Override
    		public void onConnectToAccessPointFailure(AccessPointResults deviceConfig, String errorMsg) {}
    		
    		@Override
    		public void onConnectToAccessPointCompleted(AylaClientDevice clientDevice, String errMsg) {}
    	};
    	AylaClientThread.getInstance().addListener(mUserListener);
        
        return mView;
	}
	
	/**
	 * Called from onStart and from the connect button, so two registrations can be in flight at
	 * once. The result comes back only through NewDeviceRegisteredHandler.
	 */
	public void registerNewDeviceSync()
	{
		AylaDevice newDevice = new AylaDevice();
		newDevice.registrationType = "Button-Push";
		newDevice.dsn = null;
		newDevice.registerNewDevice(new NewDeviceRegisteredHandler(this));
	}
	
	/**
	 * Static, with a weak reference, so a pending reply does not keep a destroyed fragment alive.
	 * If the fragment has been collected or has no activity, the reply is dropped.
	 */
	private static class NewDeviceRegisteredHandler extends Handler
	{
		private WeakReference<GatewayFragment> gatewayFragmentRef;
		public NewDeviceRegisteredHandler(GatewayFragment gatewayFragment)
		{
			this.gatewayFragmentRef = new WeakReference<GatewayFragment>(gatewayFragment);
		}
		@Override
		public void handleMessage(final Message msg) 
		{
			final GatewayFragment gatewayFragment = gatewayFragmentRef.get();
			if (null != gatewayFragment)
			{
				final Activity activity = gatewayFragment.getActivity();
				if (null != activity)
				{
					// Toasts and fragment changes must run on the UI thread, so all reply handling
					// is posted there.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							String jsonResults = (String) msg.obj;
			    			// A what of 0 means success, and obj then holds the registered device
			    			// as JSON. Any other value is a failure, with a status code in arg1.
			    			if (msg.what == 0)
							{
				    			Analytics.logPass(LOG_TAG, "log: registerNewDevice [%s]", (String) msg.obj);
								AylaDevice device = AylaSystemUtils.gson.fromJson(jsonResults, AylaDevice.class);
								
								// The view changes only when addNewlyRegisteredDevice returns
								// true, so a device that is not added leaves the user on this
								// screen.
								if( AylaAPIDevice.addNewlyRegisteredDevice(device) )
									gatewayFragment.mListener.onLoadModalFragmentFromClassClearBackStack(GatewayDeviceSetupFragment.class, GatewayDeviceSetupFragment.FRAG_TAG, null);
							}
			    			else
			    			{
			    				Analytics.logFail(LOG_TAG, "log: registerNewDevice [%s]:%d:%d", (String) msg.obj, msg.what, msg.arg1);
			    				// A 404 shows the prompt to press the gateway's button. Any other
			    				// code is shown raw; for example, arg1 = 500 gives "Error 500".
			    				if (404 == msg.arg1)
			    				{ 
			    					Toast.makeText(activity, activity.getString(R.string.press_button_on_gateway), Toast.LENGTH_LONG).show();
			    				}
			    				else
			    				{
			    					Toast.makeText(activity, "Error " + msg.arg1, Toast.LENGTH_LONG).show();
			    				}
			    			}
						}
					});
				}
    		}
    	}
    }
	
	/*** UI Event Callbacks Defined Below ***/
	@Override
	public void onDestroyView()
	{
		// The null check and reset stop a second onDestroyView from removing the listener twice.
		if( null != mUserListener  )
	    {
			AylaClientThread.getInstance().removeListener(mUserListener);
			mUserListener = null;
	    }
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the connect button is handled; clicks from any other view are ignored.
		switch (v.getId())
		{
		case R.id.connect_button:
    		registerNewDeviceSync();
			break;
		}
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// A host that does not implement AylaActivityListener fails at attach time, with a message
		// naming the interface, rather than later on a null listener.
		try 
    	{
    		mListener = (AylaActivityListener) activity;
    		
    		// A host that manages the monitor list is told to hide it fully while this screen
    		// shows.
    		if( activity instanceof MonitorFragment.ListVisibilityHandler )
    			((MonitorFragment.ListVisibilityHandler)activity).onInvisibleStateFull();
    	} 
    	catch (ClassCastException e) 
    	{
    		throw new ClassCastException(activity.toString() + " must implement AylaActivityListener");
    	}
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		mListener = null;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		Analytics.sendView(this);
		// Registration restarts on every onStart, so coming back to this screen retries it.
		registerNewDeviceSync();
		onActivateFragment();
	}
	
	@Override
	public void onActivateFragment()
	{
		// Repeats the hide request from onAttach for each time the fragment becomes active again.
		if( getActivity() instanceof MonitorFragment.ListVisibilityHandler )
			((MonitorFragment.ListVisibilityHandler)getActivity()).onInvisibleStateFull();
	}
	
	@Override
	public void onDeactivateFragment()
	{
	
	}

	@Override
	public void setData(long id, Object data) {
		
	}

	@Override
	public void setData(String id, Object data) {
		
	}

	@Override
	public String getFragmentLabel(Resources resources) {
		// Neither label nor sub-label is given for this screen; both return null.
		return null;
	}

	@Override
	public String getFragmentSubLabel(Resources resources) {
		return null;
	}

	/**
	 * This and the monitor callbacks below are empty, so list and status changes have no effect
	 * here.
	 */
	@Override
	public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) 
	{}

	@Override
	public void onMonitorStatusChanged(AylaClientDevice device) 
	{}

	@Override
	public void onMonitorDeviceListItemSelected(long pos, AylaClientDevice device) 
	{}

	@Override
	public void onMonitorDeviceListStatusItemSelected(long pos, AylaClientDevice device) 
	{}

	@Override
	public void onMonitorDeviceListItemRequestRemoval(long pos, AylaClientDevice device) 
	{}

	@Override
	public void updateArguments(Bundle arguments) 
	{
	}

	@Override
	public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) 
	{
	}
}
