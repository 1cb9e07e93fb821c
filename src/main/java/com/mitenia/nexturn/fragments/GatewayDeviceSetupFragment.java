package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

/******************************************************************************
 *
 * 								  Gateway Device Setup Fragment
 *
 * Purpose
 *
 * Entry screen of the Gateway Device Setup.
 * The setup button opens [Find Device] to scan for devices to register.
 *
 ******************************************************************************/

public class GatewayDeviceSetupFragment extends Fragment implements AylaFragmentListener, // Gateway Device Setup
		MonitorDeviceListListener, MonitorStatusListener, View.OnClickListener {

	private static final int LAYOUT_RESOURCE = R.layout.gateway_device_setup_fragment;
	public static final String FRAG_TAG = GatewayDeviceSetupFragment.class.getSimpleName();
	private static final String LOG_TAG = FRAG_TAG;

	private View mView;
	private ArrayList<AylaClientDevice> mGateways;
	private AylaActivityListener mListener;
	private Button mRescanButton;

	/**
	 * Called to do initial creation of a fragment.
	 **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Called to have the fragment instantiate its user interface view.
	 **/
	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
		
		mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

		mRescanButton = (Button) mView.findViewById(R.id.action_setup_device);
		mRescanButton.setOnClickListener(this);

		// Gateways are read only if the registered-device scan has completed; otherwise mGateways
		// stays null.
		if (AylaAPIDevice.getScanRegisteredDevicesState() == AylaAPIDevice.ScanDevicesState.Completed) {
			mGateways = AylaAPIDevice.getGateways();
		}
		
		return mView;
	}


	@Override
	public void updateArguments(Bundle args) {

	}




	/**
	 * Setup button tapped: open [Find Device] to look for devices.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_setup_device:
			// Opens the search screen; the true argument is passed on to the activity listener.
			// mListener is null when detached, so this assumes the fragment is attached.
			mListener.onLoadFragmentFromClass(FindDeviceFragment.class, FindDeviceFragment.FRAG_TAG, true, null);
			break;
		}
	}

	/**
	 * Called when the Fragment is visible to the user.
	 **/
	@Override
	public void onActivateFragment() {

	}

	/**
	 * Called when the Fragment is no longer resumed.
	 **/
	@Override
	public void onDeactivateFragment() {

	}

	@Override
	public void setData(long id, Object result) {

	}

	@Override
	public void setData(String id, Object result) {
		
	}
	
	/**
	 * Get called when someone wants the name of the Fragment.
	 * <p>
	 * This is used for the Navigation label.
	 * For fragments that have nothing to show, just return null.
	 **/
	@Override
	public String getFragmentLabel(Resources resources) {
		return null;
	}

	/**
	 * Get called when someone wants the name of the Fragment.
	 * <p>
	 * This is used for the Navigation label.
	 * For fragments that have nothing to show, just return null.
	 **/
	@Override
	public String getFragmentSubLabel(Resources resources) {
		return null;
	}

	/**
	 * Get called when the set of devices "changes" (could also be the results).
	 * This means the listener list may have moved, added, removed or updated.
	 * This is not get called for every property change.
	 **/
	@Override
	public void deviceListChanged(ArrayList<AylaClientDevice> clientDevices) {

	}

	/**
	 * Called when this fragment is attached to activity.
	 **/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
		try {
			// The host activity must implement AylaActivityListener; if it does not, attaching
			// fails with a ClassCastException that names the activity.
			mListener = (AylaActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
				+ " must implement AylaActivityListener"
			);
		}
	}

	/**
	 * Called when this fragment is detached from activity.
	 **/
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach, so no click may reach onClick after this point.
		mListener = null;
	}
	
	/**
	 * Called when the Fragment is visible to the user.
	 **/
	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendView(this);
	}	

	/**
	 * Called when the device list is complete.
	 **/
	@Override
	public void deviceListComplete(ArrayList<AylaClientDevice> devices) {

	}

	@Override
	public void onMonitorStatusChanged(final AylaClientDevice device) {

	}

	/**
	 * Called when an item from the list is selected (not for status).
	 **/
	@Override
	public void onMonitorDeviceListItemSelected(long id, AylaClientDevice clientDevice) {

	}

	/**
	 * Called when an item from the list is selected for status (not the whole item).
	 **/
	@Override
	public void onMonitorDeviceListStatusItemSelected(long id, AylaClientDevice aylaClientDevice) {

	}

	/**
	 * Called when an item from the list has been set to be removed (long click).
	 * User can undo from the UI so caller should wait some time before actually removing the item.
	 **/
	@Override
	public void onMonitorDeviceListItemRequestRemoval(long id, AylaClientDevice clientDevice) {

	}
}
