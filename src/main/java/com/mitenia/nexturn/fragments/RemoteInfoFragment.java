/*
 * Shows one remote-type device's name, type icon and pairing count, and lets the user rename it,
 * edit its pairings or factory reset it. The device comes from the "BUNDLE_DEVICE_ID" argument or,
 * with no arguments, from RemoteModel's remote device; updateDevice resolves it, then updateView
 * and updatePairInfo draw it, and RemoteModel callbacks redraw the pairing line. A factory reset
 * runs factoryResetClicked, then factoryReset, then a polling loop in factoryResetTimer. That loop
 * is driven by the static sHandler, which reaches the fragment through the static sSelf set in
 * onCreateView. Once the wait is over, the timer judges success by whether the device's DSN is
 * still in AylaAPIDevice.getDevices().
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.listeners.RemoteModelListener;
import com.mitenia.nexturn.models.RemoteModel;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Of the listener interfaces implemented, only the RemoteModel callbacks, the activation hooks and
 * updateArguments do work here; the monitor-status, device-list and setData callbacks are empty
 * and both labels are null.
 */
public class RemoteInfoFragment extends Fragment implements AylaFragmentListener,
		MonitorStatusListener, View.OnClickListener, RemoteModelListener {
	public static final String FRAG_TAG = RemoteInfoFragment.class
			.getSimpleName();
	private static final String LOG_TAG = FRAG_TAG;

	private static final int LAYOUT_RESOURCE = R.layout.remote_info_fragment;

	public static final String BUNDLE_GROUP_ID = "BUNDLE_GROUP_ID";

	private Button mEditPairingButton;
	private Button mFactoryReset;
	private View mFactoryResetNotice;
	/**
	 * Set once the mid-wait rescan has been requested, so each reset starts at most one scan;
	 * cleared when a reset command succeeds.
	 */
	private boolean mFactoryResetScanStarted;
	/**
	 * Wall-clock time in milliseconds at which the reset command succeeded; factoryResetTimer
	 * measures elapsed time from it.
	 */
	private long mFactoryResetTicks;

	private RemoteModel mRemoteModel;

	private TextView mStatusView;
	/**
	 * Last arguments handed over by updateArguments, kept so a rebuilt view reuses them.
	 */
	private Bundle mArgs = null;
	private View mView;

	/**
	 * Id from the arguments or from the device, passed on to the rename screen; 0 when no device
	 * is known.
	 */
	private long mDeviceId;
	private AylaClientDevice mDevice;
	private AylaActivityListener mListener;

	// Saved self, used by the static handler.
	private static RemoteInfoFragment sSelf;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must be set before any MSG_FACTORY_RESET_DELAY is handled, since the static handler
		// calls back through it.
		sSelf = this;
		mRemoteModel = RemoteModel.getInstance(AylaMainActivity.getInstance());

		mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

		mStatusView = (TextView) mView.findViewById(R.id.remote_info_label);

		mEditPairingButton = (Button) mView
				.findViewById(R.id.action_edit_pairings);
		// Stays disabled until updatePairInfo sees a Success state with at least one pairing.
		mEditPairingButton.setEnabled(false);
		mEditPairingButton.setOnClickListener(this);

		mFactoryReset = (Button) mView
				.findViewById(R.id.action_factory_reset_remote);
		mFactoryReset.setOnClickListener(this);
		mFactoryResetNotice = mView.findViewById(R.id.factory_reset_container);

		View editButton = mView.findViewById(R.id.action_edit_device);
		editButton.setOnClickListener(this);

		// Paired with removeListener in onDestroyView, so model callbacks arrive only while this
		// view exists.
		mRemoteModel.addListener(this);

		// Arguments given to updateArguments take precedence over the original getArguments() when
		// the view is rebuilt.
		mArgs = (mArgs != null) ? mArgs : getArguments();
		updateDevice(mArgs);
		return mView;
	}

	@Override
	public void onDestroyView() {
		// Nulling the model makes updatePairInfo, which checks it, do nothing once the view is
		// gone.
		if (mRemoteModel != null) {
			mRemoteModel.removeListener(this);
			mRemoteModel = null;
		}
		super.onDestroyView();
	}

	private static final int MSG_FACTORY_RESET_DELAY = 2;
	/**
	 * Reset polling timings in milliseconds: the timer reposts every 10 s, asks for a rescan once
	 * 20 s have passed and judges the outcome once 30 s have passed.
	 */
	private static final int FACTORY_RESET_WAIT_TIME = 30000;
	private static final int FACTORY_RESET_INC = 10000;
	private static final int FACTORY_RESET_SCAN_TIME = 20000;

	/**
	 * Static, so it is not tied to one instance; it forwards to whichever fragment last created
	 * its view, via sSelf.
	 */
	private static Handler sHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FACTORY_RESET_DELAY:
				Analytics.logDebug(LOG_TAG, "log: MSG_FACTORY_RESET_DELAY");
				if (sSelf != null) {
					sSelf.factoryResetTimer();
				} else {
					Analytics.logError(LOG_TAG,
							"log: MSG_FACTORY_RESET_DELAY no SettingsFragment");
				}
				break;
			}
		}
	};

	/**
	 * First runs right after a successful reset command and then about every FACTORY_RESET_INC ms.
	 * For example, with ticks at t and calls near t, t+10 s, t+20 s and t+30 s, the first three
	 * show a toast and repost. The third also starts the scan because its delta is at least 20000.
	 * The fourth has a delta no longer below 30000, so it hides the notice and checks the device
	 * list.
	 */
	private void factoryResetTimer() {
		long delta = System.currentTimeMillis() - mFactoryResetTicks;
		if (delta < FACTORY_RESET_WAIT_TIME) {
			Toast.makeText(AylaMainActivity.getInstance(),
					R.string.factory_reset_in_progress_toast,
					Toast.LENGTH_LONG).show();
			sHandler.sendEmptyMessageDelayed(MSG_FACTORY_RESET_DELAY,
					FACTORY_RESET_INC);

			if (!mFactoryResetScanStarted && delta >= FACTORY_RESET_SCAN_TIME) {
				Analytics.logInfo(LOG_TAG,
						"fr: factoryResetTimer [%s] startScanForRegisteredDevices",
						mDevice == null ? null : mDevice.getDSN());

				mFactoryResetScanStarted = true;
				AylaAPIDevice.startScanForRegisteredDevices(null);
			}
		} else {
			// The wait is over, so the outcome is decided here; with no device to compare, the
			// reset counts as a success.
			mFactoryResetNotice.setVisibility(View.GONE);

			// If last device no longer exists we succeeded.
			boolean success = true;
			if (mDevice != null) {
				ArrayList<AylaClientDevice> devices = AylaAPIDevice
						.getDevices();
				// A matching DSN in the current list means the device still exists, so the reset
				// is treated as failed.
				for (AylaClientDevice device : devices) {
					if (TextUtils.equals(device.getDSN(), mDevice.getDSN())) {
						success = false;
						Analytics.logInfo(LOG_TAG,
								"fr: factoryResetTimer [%s] device still in device list",
								mDevice.getDSN());
						break;
					}
				}
			}
			if (success) {
				Analytics.logInfo(LOG_TAG,
						"fr: factoryResetTimer [%s] success",
						mDevice == null ? null : mDevice.getDSN());
				Toast.makeText(AylaMainActivity.getInstance(),
						R.string.factory_reset_success_toast,
						Toast.LENGTH_LONG).show();
				if (mListener != null) {
					mListener.resetToDashboard();
				}
			} else {
				// Ends the busy state and re-enables the reset button before offering a retry.
				showFactoryResetInProgress(false);
				// The fragment may have been detached during the wait; without an activity no
				// dialog can be built.
				if (getActivity() == null) {
					return;
				}

				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
				ad.setTitle(R.string.action_factory_reset_device);
				ad.setMessage(R.string.factory_reset_failure);
				ad.setNegativeButton(R.string.action_cancel, null);
				ad.setPositiveButton(R.string.action_try_again,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Looks the device up again by DSN. If it is present, the whole
								// reset is repeated; if it has gone, the reset counts as
								// successful and the remote model is reset as well.
								AylaClientDevice device = AylaAPIDevice
										.getDeviceByDSN(mDevice.getDSN());
								if (device != null) {
									factoryReset(device);
								} else {
									Analytics
											.logInfo(
													LOG_TAG,
													"fr: factoryResetTimer [%s] success (device removed)",
													mDevice.getDSN());
									Toast.makeText(
											AylaMainActivity.getInstance(),
											R.string.factory_reset_success_toast,
											Toast.LENGTH_LONG).show();
									mRemoteModel.factoryResetRemote();
									mListener.resetToDashboard();
								}
							}
						});
				ad.show();
			}
		}
	}

	/**
	 * Switches the busy indicator, notice and reset button together; true disables the button so a
	 * second reset cannot start during one in progress.
	 */
	private void showFactoryResetInProgress(boolean value) {
		AylaMainActivity.getInstance().showBusyIndicator(value);
		mFactoryResetNotice.setVisibility(value ? View.VISIBLE : View.GONE);
		mFactoryReset.setEnabled(!value);
	}

	/**
	 * Sends the reset command; in the reply, what == 0 means success and any other value means
	 * failure, with arg1 logged.
	 */
	private void factoryReset(final AylaClientDevice device) {
		Analytics.logInfo(LOG_TAG, "fr: factoryReset [%s]", device.getDSN());
		showFactoryResetInProgress(true);

		Toast.makeText(AylaMainActivity.getInstance(),
				R.string.factory_reset_in_progress_toast, Toast.LENGTH_LONG)
				.show();
		device.factoryReset(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Analytics.logPass(LOG_TAG, "fr: factoryReset [%s] [%s]",
							device.getDSN(), msg.obj);
					// On success the device is removed locally and the clock restarts;
					// factoryResetTimer is called directly for the first tick, and that tick posts
					// the later ones.
					AylaAPIDevice.removeDevice(device);
					mFactoryResetScanStarted = false;
					mFactoryResetTicks = System.currentTimeMillis();
					factoryResetTimer();
				} else {
					Analytics.logFail(LOG_TAG,
							"fr: factoryReset [%s] [%s]:%d:%d",
							device.getDSN(), msg.obj, msg.what, msg.arg1);

					// A failed command ends the reset at once, with no polling.
					showFactoryResetInProgress(false);
					Toast.makeText(AylaMainActivity.getInstance(),
							R.string.factory_reset_failure_toast,
							Toast.LENGTH_LONG).show();
				}
			}
		}, null);
	}

	/**
	 * Asks for confirmation before resetting mDevice; without a device it only shows a toast and
	 * logs.
	 */
	private void factoryResetClicked() {
		if (mDevice != null) {
			Analytics.logInfo(LOG_TAG, "fr: factoryResetClicked [%s]",
					mDevice.getDSN());
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle(R.string.action_factory_reset_remote);
			ad.setMessage(R.string.factory_reset_alert);
			ad.setNegativeButton(android.R.string.no, null);
			ad.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							factoryReset(mDevice);
						}
					});
			ad.show();
		} else {
			Toast.makeText(AylaMainActivity.getInstance(),
					R.string.factory_reset_no_device, Toast.LENGTH_LONG)
					.show();
			Analytics.logError(LOG_TAG, "fr: factoryResetClicked no device");
		}
	}

	/**
	 * With arguments, the device is looked up by the id under "BUNDLE_DEVICE_ID"; without them it
	 * falls back to RemoteModel's remote device, with an id of 0 when there is none.
	 */
	private void updateDevice(Bundle args) {
		if (args != null) {
			mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
			mDevice = AylaAPIDevice.getDeviceById(mDeviceId);
		} else {
			mDevice = mRemoteModel.getRemoteDevice();
			mDeviceId = mDevice == null ? 0 : mDevice.getIdentifier();
		}
		updateView();
	}

	/*****************************************************
	 * 
	 * RemoteModel interface.
	 * 
	 *****************************************************/

	@Override
	public void onRemoteModelChange() {
		// Every RemoteModel callback, whatever its code, just refreshes the pairing text and edit
		// button.
		updatePairInfo();
	}

	@Override
	public void onRemoteModelDeviceAddComplete(int code) {
		updatePairInfo();
	}

	@Override
	public void onRemoteModelDeviceRemoveComplete(int code) {
		updatePairInfo();
	}

	@Override
	public void onRemoteModelDevicesRemoveComplete(int code) {
		updatePairInfo();
	}

	/*****************************************************
	 * 
	 * UI updates
	 * 
	 *****************************************************/

	private void updatePairInfo() {
		// Skipped after onDestroyView. In any state other than Success the status text is left
		// unchanged, but the edit button is disabled.
		if (mRemoteModel != null) {
			boolean buttonState = false;

			if (mRemoteModel.getState() == RemoteModel.RemoteModelState.Success) {
				int count = mRemoteModel.getDeviceCount();
				String msg;
				// For example, a count of 3 picks the plural form for 3 and also passes 3 as the
				// format argument.
				if (count > 0) {
					msg = getResources().getQuantityString(
							R.plurals.paired_to_count, count, count);
					buttonState = true;
				} else {
					msg = getString(R.string.remote_info_not_paired);
				}
				mStatusView.setText(msg);
			}
			mEditPairingButton.setEnabled(buttonState);
		}
	}

	private void updateView() {
		// Returns early while the fragment is not attached, since resources are needed below.
		if (getActivity() == null) {
			return;
		}

		if (mDevice != null) {
			mDevice.getDevice();

			TextView tv = (TextView) mView.findViewById(R.id.name);
			tv.setText(mDevice.getName());

			Drawable drawable = null;
			Resources res = getResources();
			// The first matching type test picks the icon; a device that matches none keeps
			// whatever glyph the layout already shows.
			if (mDevice.isDoorSensor()) {
				drawable = res.getDrawable(R.drawable.ic_action_door_white_100);
			} else if (mDevice.isRemoteSwitch()) {
				drawable = res.getDrawable(R.drawable.ic_action_remote_white_100);
			} else if (mDevice.isLightSwitch()) {
				drawable = res.getDrawable(R.drawable.ic_action_lightbulb_white_100);
			} else if (mDevice.isSmartPlug()) {
				drawable = res.getDrawable(R.drawable.ic_action_outlet_white_100);
			} else if (mDevice.isMotionSensor()) {
				drawable = res.getDrawable(R.drawable.ic_action_motionsensor_white_100);
			}

			if (drawable != null) {
				ImageView iv = (ImageView) mView.findViewById(R.id.type_glyph);
				iv.setImageDrawable(drawable);
			}
		}
		updatePairInfo();
	}

	@Override
	public void onClick(View v) {
		// The rename screen receives the device id in a new bundle, while the pairing editor
		// receives no arguments.
		switch (v.getId()) {
		case R.id.action_edit_device:
			Bundle bundle = new Bundle();
			bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
			mListener.onLoadModalFragmentFromClass(
					DeviceChangeNameFragment.class,
					DeviceChangeNameFragment.FRAG_TAG, bundle);
			break;
		case R.id.action_edit_pairings:
			mListener.onLoadModalFragmentFromClass(RemoteEditFragment.class,
					RemoteEditFragment.FRAG_TAG, null);
			break;
		case R.id.action_factory_reset_remote:
			factoryResetClicked();
			break;
		}
	}

	@Override
	public void onMonitorStatusChanged(AylaClientDevice device) {
	}

	@Override
	public void deviceListChanged(ArrayList<AylaClientDevice> deviceArrayList) {
	}

	@Override
	public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast when the host cannot act as AylaActivityListener, which click handling and
		// the reset flow call into.
		if (!(activity instanceof AylaActivityListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement AylaActivityListener");
		}
		mListener = (AylaActivityListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach; the reset success path checks it for null before use.
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendView(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes device and pairing info each time the fragment comes back to the foreground.
		updateView();
	}

	@Override
	public void setData(long transactionId, Object data) {
	}

	@Override
	public void onActivateFragment() {
		updateView();
	}

	@Override
	public void onDeactivateFragment() {
	}

	@Override
	public String getFragmentLabel(Resources res) {
		return null;
	}

	@Override
	public String getFragmentSubLabel(Resources res) {
		return null;
	}

	@Override
	public void setData(String transactionId, Object data) {
	}

	@Override
	public void updateArguments(Bundle args) {
		// Stores the new arguments for later view rebuilds and reloads the device at once.
		mArgs = args;
		updateDevice(args);
	}

}
