/*
 * Scans for new Wi-Fi monitor devices and lists the results so the user can pick one to connect
 * to. onCreateView builds the list, the message switcher and the scan callback, then starts a scan
 * at once; the scan button repeats it. startScanForNewDevices shows both busy indicators and a
 * scanning message. The callback hides the indicators, shows a toast plus the switcher text, and
 * gives the adapter a fresh copy of the results. Tapping a row opens MonitorConnectWiFiFragment as
 * a modal and passes the row id in a Bundle.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.MonitorScanListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaAPIWifiSetup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaScanResults;

import java.util.ArrayList;

/**
 * This fragment shows a list of available Wi-Fi monitor devices we can try to connect to
 *
 */
public class MonitorScanFragment extends Fragment implements AylaFragmentListener, View.OnClickListener {
	/**
	 * Bundle key that carries the tapped row's adapter id to MonitorConnectWiFiFragment.
	 */
	static final public String BUNDLE_SCAN_ID = "BUNDLE_SCAN_ID";	

	private static final int LAYOUT_RESOURCE = R.layout.monitor_scan_fragment;

	public static final String FRAG_TAG = MonitorScanFragment.class.getSimpleName();
	private static final String LOG_TAG = FRAG_TAG;
	private MonitorScanListAdapter mAdapter;

	/**
	 * Backing list for the adapter; each completed scan replaces it with a new list instead of
	 * editing it.
	 */
	private ArrayList<AylaScanResults> mItems;
	private AylaActivityListener mListener;
	/**
	 * Scan callback, created once per view and passed to every scan request.
	 */
	private AylaClientThreadListener mUserListener;
	private View mView;
	/**
	 * Shows the scan status or error text; its TextViews come from the factory set in
	 * onCreateView.
	 */
	private TextSwitcher mErrorTextView;
	private ListView mList;
	private View mBusyIndicator;

	
	// ----------------------------------------------------------------------------------------
	//
	// Android fragment methods
	//
	// ----------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The scan starts at the end of this method, so every time the view is rebuilt a fresh
		// scan runs.
		mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
		mBusyIndicator = mView.findViewById(R.id.list_progress_container_id);

		final Context context = getActivity();
		mErrorTextView = (TextSwitcher)mView.findViewById(R.id.error_message);
		// The factory must be set before startScanForNewDevices calls setText below, because a
		// TextSwitcher has no child views to write into until the factory creates them.
		mErrorTextView.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
		        TextView tv = new TextView(context);
		        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		        
				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
		        tv.setLayoutParams(layout);
		        tv.setTextAppearance(context, android.R.attr.textAppearanceMedium);
				tv.setTextColor(context.getResources().getColor(R.color.title_text));
		        return tv;
			}
		});
		
		mItems = new ArrayList<AylaScanResults>();
		mAdapter = new MonitorScanListAdapter(getActivity());
		// The adapter starts with the empty list, so the ListView shows nothing until the first
		// scan returns.
		mAdapter.setData(mItems);
		mList = (ListView) mView.findViewById(R.id.list);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Analytics.logDebug(LOG_TAG, "click: " + position + ", " + id);
				Bundle bundle = new Bundle();
				// The value passed is the adapter's id for the tapped row, not its position.
				bundle.putLong(BUNDLE_SCAN_ID, id);
				// Opens as a modal through the host activity captured in onAttach.
				mListener.onLoadModalFragmentFromClass(MonitorConnectWiFiFragment.class, MonitorConnectWiFiFragment.FRAG_TAG, bundle);
			}
		});

		// The fragment itself handles the scan button; see onClick.
		mView.findViewById(R.id.action_scan).setOnClickListener(this);
		
		mUserListener = new AylaClientThreadListener() {

			@Override
			public void onScanForNewDevicesCompleted(ArrayList<AylaScanResults> list, String errMsg) {
				// Both busy indicators come down whether the scan succeeded or failed, undoing the
				// two that startScanForNewDevices turned on.
				AylaMainActivity.getInstance().showBusyIndicator(false);
				Analytics.logVerbose(LOG_TAG, "scan: errMsg=[" + errMsg + "]");
				mBusyIndicator.setVisibility(View.GONE);
				// With no error, the message becomes the prompt to select a monitor, so a toast
				// and switcher text appear after every scan, not only after failures.
				if (TextUtils.isEmpty(errMsg)) 
					errMsg = AylaMainActivity.getInstance().getString(R.string.status_scan_select_monitor);
				Toast.makeText(AylaMainActivity.getInstance(), errMsg, Toast.LENGTH_LONG).show();
				mErrorTextView.setText(errMsg);
				// The results are copied into a new list and handed to the adapter again rather
				// than changed in place; a failed scan (null list) shows none.
				mItems = list == null ? new ArrayList<AylaScanResults>() : new ArrayList<AylaScanResults>(list);
				mAdapter.setData(mItems);
			}
		};
		
		startScanForNewDevices();
		
		return mView;
	}

	/**
	 * Puts the screen into the scanning state and asks for a scan; the result arrives later in
	 * mUserListener, which undoes each of these visual changes.
	 */
	private void startScanForNewDevices() {
		mBusyIndicator.setVisibility(View.VISIBLE);
		mErrorTextView.setText(getString(R.string.status_scanning));
		AylaMainActivity.getInstance().showBusyIndicator(true);
		AylaAPIWifiSetup.startScanForNewDevices(mUserListener);
	}

	@Override
	public void onClick(View v) {
		// Only the scan button is handled; clicks from any other view are ignored.
		switch (v.getId()) {
			case R.id.action_scan:
				startScanForNewDevices();
				break;
		}
	}
	
	// ----------------------------------------------------------------------------------------
	//
	// Android Activity Life Cycle Methods
	//
	// ----------------------------------------------------------------------------------------

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure that the container activity implements AylaActivityListener interface
		try {
			this.mListener = (AylaActivityListener)activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name so the failure says which host lacks the
			// interface.
			throw new ClassCastException(activity.toString() + " must implement AylaActivityListener");
		}
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the detached fragment holds no reference to the activity.
		mListener = null;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendView(this);
	}

	
	// ----------------------------------------------------------------------------------------
	//
	// AylaFragmentListener Methods
	//
	// ----------------------------------------------------------------------------------------

	@Override
	public void setData(long id, Object data) {
	}


	@Override
	public void setData(String options, Object data) {
	}
	

	@Override
	public void onActivateFragment() {
	}

	
	@Override
	public void onDeactivateFragment() {
	}


	@Override
	public String getFragmentLabel(Resources res) {
		// The title and subtitle the host shows for this screen come from string resources.
		return res.getString(R.string.title_connect_new_monitor);
	}


	@Override
	public String getFragmentSubLabel(Resources res) {
		return res.getString(R.string.requires_working_wifi);
	}


	@Override
	public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
	}

	@Override
	public void updateArguments(Bundle args) {
	}


	@Override
	public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
	}

}
