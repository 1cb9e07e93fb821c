/*
 * Runs the Wi-Fi setup of a new monitor module and then moves on to enrollment. onCreateView looks
 * up the scan record whose id is in the arguments and connects to that module. Once the module is
 * connected, the fragment scans for access points the module can join and lists them. Tapping an
 * access point asks the module to join it. When that finishes, the fragment loads MonitorFragment
 * if the device is already Online, or the enroll and register screen otherwise. Every asynchronous
 * result arrives through the single mUserListener, which toggles the busy indicator and the scan
 * button. Pausing or deactivating the screen exits setup.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.MonitorAccessPointListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AccessPointResults;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIWifiSetup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientModule;
import com.mitenia.nexturn.server.AylaScanResults;

import java.util.ArrayList;

public class MonitorConnectWiFiFragment extends Fragment implements AylaFragmentListener,
		View.OnClickListener {
	private static final int LAYOUT_RESOURCE = R.layout.monitor_connect_wifi_fragment;
	public static final String FRAG_TAG = MonitorConnectWiFiFragment.class
			.getSimpleName();
	private static final String LOG_TAG = FRAG_TAG;

	private View mView;
	private AylaActivityListener mListener;
	private ListView mList;
	private Button mScanButton;
	private TextSwitcher mErrorTextView;
	private MonitorAccessPointListAdapter mAdapter;
	/**
	 * Backing list handed to the adapter; each scan result replaces it with a fresh list, which is
	 * passed to the adapter again.
	 */
	private ArrayList<AccessPointResults> mItems;
	private View mBusyIndicator;
	private TextView mModuleName;
	/**
	 * Shared callback for connect, scan and join results; it must exist before connectToDevice or
	 * any list tap uses it.
	 */
	private AylaClientThreadListener mUserListener;
	/**
	 * Scan record for the module being set up; null when no record matches the id in the
	 * arguments.
	 */
	private AylaScanResults mDevice;

	public enum ModuleState {
		Unknown,
		Online,
		Offline
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

		mModuleName = (TextView) mView.findViewById(R.id.device_name);

		mBusyIndicator = mView.findViewById(R.id.list_progress_container_id);

		mScanButton = (Button) mView.findViewById(R.id.action_scan);

		final Context context = getActivity();
		mErrorTextView = (TextSwitcher) mView.findViewById(R.id.error_message);

		// TextSwitcher needs a factory before its first setText; each view it builds is a
		// left-aligned, vertically centred medium text.
		mErrorTextView.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT,
						Gravity.CENTER_VERTICAL | Gravity.LEFT);
				tv.setLayoutParams(params);
				tv.setTextAppearance(context, android.R.attr.textAppearanceMedium);
				tv.setTextColor(context.getResources().getColor(R.color.title_text));
				return tv;
			}
		});

		mItems = new ArrayList<AccessPointResults>();

		mAdapter = new MonitorAccessPointListAdapter(getActivity());
		mAdapter.setData(mItems);
		mList = (ListView) mView.findViewById(R.id.list);
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

				// Holds a single in-flight join: the busy indicator is shown and scanning is
				// disabled until a success or failure callback arrives.
				AccessPointResults record = mAdapter.getItem(pos);
				Analytics.logDebug(LOG_TAG, "click: " + pos + ", " + id + " - " + record);

				mBusyIndicator.setVisibility(View.VISIBLE);
				mScanButton.setClickable(false);

				// Open networks are joined directly; secured ones go through the password prompt
				// variant.
				if (record.isSecurityOpen()) {
					AylaAPIWifiSetup.connectToAccessPoint(getActivity(),
							record, mUserListener);
				} else {
					AylaAPIWifiSetup.connectToAccessPointWithPasswordPrompt(getActivity(),
							0, record, mUserListener);
				}
			}
		});

		mScanButton.setOnClickListener(this);

		// Created after the click listener is attached, but before any tap can happen, since taps
		// need the list filled by a later scan.
		mUserListener = new AylaClientThreadListener() {

            @Override
            public void onConnectToAccessPointFailure(AccessPointResults newDevice, String errMsg) {
                Analytics.logVerbose(LOG_TAG, "ap: onConnectToAccessPointFailure errMsg=[" + errMsg + "]");

                // A failed join hides the busy state and re-enables scanning so the user can pick
                // another access point.
                mBusyIndicator.setVisibility(View.GONE);
                mScanButton.setClickable(true);

                if (!TextUtils.isEmpty(errMsg)) {
                    Toast.makeText(AylaMainActivity.getInstance(), errMsg, Toast.LENGTH_LONG).show();

                    mErrorTextView.setText(errMsg);
                }
            }

            @Override
			public void onConnectToAccessPointCompleted(AylaClientDevice newDevice, String errMsg) {
				// On success the busy indicator stays visible and scanning stays disabled while
				// the next screen loads; errMsg is shown even when empty, clearing the status
				// line.
				mScanButton.setClickable(true);

				Analytics.logVerbose(LOG_TAG, "ap: onConnectToAccessPointCompleted errMsg=[" + errMsg + "]");

				if (!TextUtils.isEmpty(errMsg)) {
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                }

				mErrorTextView.setText(errMsg);
				mBusyIndicator.setVisibility(View.VISIBLE);
				mScanButton.setClickable(false);

				// A screen left meanwhile has ended setup, so no next page is loaded.
				if (!isAdded()) {
					return;
				}

				// A null device cannot be checked for enrollment, so it goes to the enroll screen
				// without a device id.
				if (newDevice != null) {
                    Analytics.logVerbose(LOG_TAG, "ap: auto-register [" + newDevice + "]");

                    if(isEnrolled(newDevice)) {
                        mListener.onLoadFragmentFromClass(MonitorFragment.class,
                                MonitorFragment.FRAG_TAG, false, null);
                    } else {
                        // Passes the new device id so the register screen can find the device.
                        Bundle b = new Bundle();
                        b.putLong("BUNDLE_DEVICE_ID", newDevice.getIdentifier());

                        mListener.onLoadModalFragmentFromClassClearBackStack(MonitorEnrollRegisterFragment.class,
                                MonitorEnrollRegisterFragment.FRAG_TAG, b);
                    }
                } else {
					Analytics.logError(LOG_TAG, "ap: no device to auto-register!");
					mListener.onLoadModalFragmentFromClassClearBackStack(MonitorEnrollRegisterFragment.class,
						MonitorEnrollRegisterFragment.FRAG_TAG, null);
				}
			}

			@Override
			public void onConnectToNewDeviceCompleted(AylaClientModule device, String errMsg) {
				Analytics.logVerbose(LOG_TAG, "ap: onConnectToNewDeviceCompleted errMsg=[" + errMsg + "]");

				mBusyIndicator.setVisibility(View.GONE);
				mScanButton.setClickable(true);
				mErrorTextView.setText(errMsg);

				// The module name background is green when a module object came back and red when
				// it did not.
				int stateIcon = (device != null ? R.drawable.status_green : R.drawable.status_red);

				@SuppressWarnings("deprecation")
				Drawable back = AylaMainActivity.getInstance().getResources().getDrawable(stateIcon);
				mModuleName.setBackgroundDrawable(back);

				if (!TextUtils.isEmpty(errMsg)) {
					Toast.makeText(AylaMainActivity.getInstance(), errMsg, Toast.LENGTH_LONG).show();

					mErrorTextView.setText(errMsg);
				}

				// once connected to the new device, look for access points it can join, unless the
				// screen was left meanwhile (leaving ends setup)
				if (device != null && isAdded()) {
					startScanForAccessPoints();
				}
			}

			@Override
			public void onScanForAccessPointsCompleted(ArrayList<AccessPointResults> results, String errMsg) {
				Analytics.logVerbose(LOG_TAG, "ap: onScanForAccessPointsCompleted errMsg=[" + errMsg + "]");

				mBusyIndicator.setVisibility(View.GONE);
				mScanButton.setClickable(true);

				// An empty errMsg means success, so the status line becomes the prompt to select
				// an access point instead.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = AylaMainActivity.getInstance().getString(R.string.status_scan_select_access_point);
				} else {
					Toast.makeText(AylaMainActivity.getInstance(), errMsg, Toast.LENGTH_LONG).show();
				}

				mErrorTextView.setText(errMsg);

				// Copying the results keeps the adapter's list separate from the caller's; null
				// results show an empty list.
				if (results == null) {
					mItems = new ArrayList<>();
				} else {
					mItems = new ArrayList<>(results);
				}

				mAdapter.setData(mItems);
			}
		};

		// grab the device record we came in for...
		long deviceId = 0;
		Bundle args = getArguments();

		if (args != null) {
			deviceId = args.getLong("BUNDLE_SCAN_ID");
		}

		mDevice = AylaAPIWifiSetup.getScanResultsByID(deviceId);

		// Fallback title shown when no scan record matches, for example "Couldn't locate 0".
		String name = "Couldn't locate " + deviceId;
		if(mDevice != null) {
			name = mDevice.getName();
		}

		TextView deviceName = (TextView) mView.findViewById(R.id.device_name);
		deviceName.setText(name);

		// With a null record nothing is started, so the screen only shows the fallback name.
		connectToDevice(mDevice);

		return mView;
	}

	/**
	 * Returns false when the device is not found by id, or when its connectionStatus is anything
	 * but "Online", including null.
	 */
	private boolean isEnrolled(AylaClientDevice newDevice) {

		boolean ret = false;
		AylaClientDevice aylaDevice = AylaAPIDevice.getDeviceById(newDevice.getIdentifier());

		if(aylaDevice != null) {
			AylaDevice device = aylaDevice.getDevice();

			// the device counts as registered only when its connection status is "Online"
			String cs = device.connectionStatus;

			if(!TextUtils.equals(cs, "Online")) {
				Analytics.logVerbose(LOG_TAG, "ap: not Registered!");
				ret = false;
			} else {
				Analytics.logVerbose(LOG_TAG, "ap: Registered!");
				ret = true;
			}
		}

		return ret;
	}

	private void connectToDevice(AylaScanResults device) {
		// Shows the connecting status and blocks scanning until onConnectToNewDeviceCompleted
		// reports back.
		if(device != null) {
			mBusyIndicator.setVisibility(View.VISIBLE);
			mScanButton.setClickable(false);
			mErrorTextView.setText(getString(R.string.status_scan_wifi_connecting));

			AylaAPIWifiSetup.connectToNewDevice(device, mUserListener);
		}
	}

	/**
	 * Used both automatically after the module connects and by the scan button; the results come
	 * back in onScanForAccessPointsCompleted.
	 */
	private void startScanForAccessPoints() {
		mBusyIndicator.setVisibility(View.VISIBLE);
		mScanButton.setClickable(false);
		mErrorTextView.setText(getString(R.string.status_scan_wifi_scanning));
		AylaAPIWifiSetup.startScanForAccessPoints(mUserListener);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_scan: {
				startScanForAccessPoints();
				break;
			}
            default: {
                break;
            }
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement AylaActivityListener, because the completion callback loads the
		// next screens through it.
		if (!(activity instanceof AylaActivityListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement AylaActivityListener");
		}
		mListener = (AylaActivityListener) activity;
	}
	
	/**
	 * Leaving this screen always ends setup and pops it (unless it is being removed already, when
	 * a pop would take the next screen), so returning to it starts a fresh connection through
	 * onCreateView.
	 */
	@Override
	public void onPause() {
		// leave setup and pop the fragment
		AylaAPIWifiSetup.exitSetup(null);
		if (!isRemoving())
			getFragmentManager().popBackStack();

		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so a detached fragment holds no reference to the activity; the completion
		// callback checks isAdded before using it.
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendView(this);
	}

	@Override
	public String getFragmentLabel(Resources res) {
		return res.getString(R.string.title_connect_new_monitor);
	}

	@Override
	public String getFragmentSubLabel(Resources res) {
		return null;
	}

	@Override
	public void onActivateFragment() {
	}

	@Override
	public void onDeactivateFragment() {
		// Deactivation also ends setup, as pausing does.
		AylaAPIWifiSetup.exitSetup(null);
	}

	@Override
	public void setData(long id, Object data) {
	}

	@Override
	public void setData(String key, Object data) {
	}

	@Override
	public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
	}

	@Override public void deviceListComplete(ArrayList<AylaClientDevice> devices) {}
	
	@Override
	public void updateArguments(Bundle args) {
	}

}
