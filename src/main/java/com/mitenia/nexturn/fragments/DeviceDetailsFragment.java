/*
 * Shows the details of one device, found by the id passed in its arguments, and runs a factory
 * reset of that device. Arguments go through updateDevice into mDevice, and updateView fills the
 * text fields and type glyph once both the view and the device exist. A reset goes from a confirm
 * dialog to factoryReset and then to a timer. The static sHandler re-enters factoryResetTimer
 * through the static sSelf every 10 seconds until 30 seconds have passed, and then checks whether
 * the device's DSN is still listed. The hosting activity must implement AylaActivityListener,
 * which handles the return to the dashboard and the edit-name request.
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
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

public class DeviceDetailsFragment extends Fragment implements AylaFragmentListener, View.OnClickListener {
  public static final String FRAG_TAG = DeviceDetailsFragment.class.getSimpleName();
  private static final String LOG_TAG = FRAG_TAG;
  private static final int LAYOUT_RESOURCE = R.layout.device_details_fragment;

  private AylaActivityListener mListener;
  private TextView mNameText;
  private TextView mLocationText;
  /**
   * Visibility last given to the location line: GONE when the display location is empty, otherwise
   * VISIBLE.
   */
  private int mLocationVisible;
  private TextView mGroupText;
  private TextView mLastChangedText;
  private TextView mDeviceIdText;
  private TextView mDeviceManufacturerText;
  private TextView mDeviceMACText;
  private ImageView mTypeGlyph;

  private View mFactoryResetNotice;
  private Button mFactoryReset;

  private Button mEditDevice;
  /**
   * Id read from the arguments under "BUNDLE_DEVICE_ID" and passed unchanged to the edit-name
   * fragment; it stays 0 until arguments are seen.
   */
  private long mDeviceId;

  /**
   * Device looked up by mDeviceId. While it is null, updateView does nothing and the reset button
   * only shows a toast.
   */
  private AylaClientDevice mDevice;

  /**
   * Set when the view is created and cleared when it is destroyed, so the static sHandler can
   * reach the live fragment; while it is null, timer messages are logged and dropped, which ends
   * the reset polling.
   */
  private static DeviceDetailsFragment sSelf;

  /**
   * Keeps the registered-device scan to at most one start per reset attempt; it is cleared each
   * time the device accepts a reset.
   */
  private boolean mFactoryResetScanStarted;
  /**
   * Arguments given through updateArguments take priority over getArguments() when the view is
   * created again; cleared in onDestroyView.
   */
  private Bundle mArgs = null;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Published before updateDevice runs, so any timer message delivered from now on reaches this
    // instance.
    sSelf = this;

    View view = inflater.inflate(LAYOUT_RESOURCE, container, false);
    mFactoryReset = (Button) view.findViewById(R.id.action_factory_reset);
    mFactoryResetNotice = view.findViewById(R.id.factory_reset_container);

    mEditDevice = (Button) view.findViewById(R.id.action_edit_device);

    mNameText = (TextView) view.findViewById(R.id.name);
    mLocationText = (TextView) view.findViewById(R.id.location);
    mGroupText = (TextView) view.findViewById(R.id.group);
    mLastChangedText = (TextView) view.findViewById(R.id.last_changed);
    mDeviceIdText = (TextView) view.findViewById(R.id.device_id);
    mDeviceManufacturerText = (TextView) view.findViewById(R.id.device_manufacturer);
    mDeviceMACText = (TextView) view.findViewById(R.id.device_mac);
    mTypeGlyph = (ImageView) view.findViewById(R.id.type_glyph);

    mEditDevice.setOnClickListener(this);
    mFactoryReset.setOnClickListener(this);

    // Call updateDevice with our saved arguments
    mArgs = mArgs != null ? mArgs : getArguments();
    // getView() is still null inside onCreateView, so here updateView returns at once and this
    // call only loads mDevice; the fields are filled when onResume calls updateView.
    updateDevice(mArgs);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    mArgs = null;
    sSelf = null;
  }

  /**
   * Message handler for the delayed factory reset checks
   */
  private static final int MSG_FACTORY_RESET_DELAY = 2;
  /**
   * Wall-clock time in milliseconds at which the device accepted the reset; factoryResetTimer
   * measures elapsed time from it.
   */
  private long mFactoryResetTicks;
  /**
   * Times in milliseconds: poll every 10 s, start the scan at 20 s or later, and decide the
   * outcome at 30 s.
   */
  private static final int FACTORY_RESET_INC = 10 * 1000;
  private static final int FACTORY_RESET_SCAN_TIME = 20 * 1000;
  private static final int FACTORY_RESET_WAIT_TIME = 30 * 1000;
  /**
   * Static, so it outlives any one fragment instance; it looks up sSelf again on every message
   * instead of holding a fragment.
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
            Analytics.logError(LOG_TAG, "log: MSG_FACTORY_RESET_DELAY no SettingsFragment");
          }
          break;

      }
    }
  };

  /**
   * Called once right after the reset is accepted, with about 0 ms elapsed, and then from each
   * delayed message. At about 0 s and 10 s it shows a toast and reschedules. At about 20 s, 20000
   * >= FACTORY_RESET_SCAN_TIME, so the scan also starts. At about 30 s the elapsed time is no
   * longer below 30000, so polling stops and the device list is checked. Message delivery can run
   * late, so the real ticks may drift.
   */
  private void factoryResetTimer() {

    long ticks = System.currentTimeMillis() - mFactoryResetTicks;
    if (ticks < FACTORY_RESET_WAIT_TIME) {
      // keep waiting...
      Toast.makeText(AylaMainActivity.getInstance(), R.string.factory_reset_in_progress_toast,
          Toast.LENGTH_LONG).show();
      sHandler.sendEmptyMessageDelayed(MSG_FACTORY_RESET_DELAY, FACTORY_RESET_INC);
      // once the scan time has passed, start a scan for registered devices
      if (!mFactoryResetScanStarted && ticks >= FACTORY_RESET_SCAN_TIME) {
        Analytics.logInfo(LOG_TAG, "fr: factoryResetTimer [%s] startScanForRegisteredDevices",mDevice != null ? mDevice.getDSN() : null);
        mFactoryResetScanStarted = true;
        AylaAPIDevice.startScanForRegisteredDevices(null);
      }
    } else {
      mFactoryResetNotice.setVisibility(View.GONE);
      // check if the device is still in the device list
      // if yes, give an alert
      boolean success = true;
      // Success means no device in AylaAPIDevice.getDevices() shares mDevice's DSN;
      // TextUtils.equals also matches two null DSNs. When mDevice is null the check is skipped and
      // the reset counts as a success.
      if (mDevice != null) {
        ArrayList<AylaClientDevice> devices = AylaAPIDevice.getDevices();
        for (AylaClientDevice device : devices) {
          if (TextUtils.equals(device.getDSN(), mDevice.getDSN())) {
            Analytics.logInfo(LOG_TAG, "fr: factoryResetTimer [%s] device still in device list",mDevice.getDSN());
            success = false;
            break;
          }
        }
      }
      if(success) {
        // success
        Analytics.logInfo(LOG_TAG, "fr: factoryResetTimer [%s] success",mDevice != null ? mDevice.getDSN() : null);
        Toast.makeText(AylaMainActivity.getInstance(), R.string.factory_reset_success_toast, Toast.LENGTH_LONG).show();
        mListener.resetToDashboard();
      }else {
        // Clears the busy state and re-enables the reset button before offering a retry.
        showFactoryResetInProgress(false);
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        // Set dialog title
        ad.setTitle(R.string.action_factory_reset_device);
        ad.setMessage(R.string.factory_reset_failure);
        ad.setNegativeButton(R.string.action_cancel, null);
        ad.setPositiveButton(R.string.action_try_again, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The device is looked up again by DSN: if it is still listed the reset is repeated,
            // otherwise it is treated as removed and reported as a success.
            AylaClientDevice device = AylaAPIDevice.getDeviceByDSN(mDevice.getDSN());
            if (device != null) {
              factoryReset(device);
            } else {
              Analytics.logInfo(LOG_TAG, "fr: factoryResetTimer [%s] success (device removed)",mDevice.getDSN());
              Toast.makeText(AylaMainActivity.getInstance(), R.string.factory_reset_success_toast, Toast.LENGTH_LONG).show();
              mListener.resetToDashboard();
            }
          }
        });
        ad.show();
      }
    }
  }

  /**
   * Switches the busy indicator, the in-progress notice and the inverted button state together, so
   * the button cannot start a second reset while one is running.
   */
  private void showFactoryResetInProgress(boolean value) {
    AylaMainActivity.getInstance().showBusyIndicator(value);
    mFactoryResetNotice.setVisibility(value ? View.VISIBLE : View.GONE);
    mFactoryReset.setEnabled(!value);
  }

  /**
   * Asks the device to reset; the handler gets what == 0 on success. On success the device is
   * removed from the local list and the timer starts. On failure the in-progress state is undone
   * and a failure toast shows.
   */
  private void factoryReset(final AylaClientDevice device) {
    Analytics.logInfo(LOG_TAG, "fr: factoryReset [%s]",device.getDSN());
    showFactoryResetInProgress(true);
    Toast.makeText(AylaMainActivity.getInstance(), R.string.factory_reset_in_progress_toast, Toast.LENGTH_LONG).show();
    device.factoryReset(new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 0) {
          Analytics.logPass(LOG_TAG, "fr: factoryReset [%s] [%s]",device.getDSN(),msg.obj);
          AylaAPIDevice.removeDevice(device);
          // The start time and scan flag must be set before the first factoryResetTimer call,
          // which reads both.
          mFactoryResetTicks = System.currentTimeMillis();
          mFactoryResetScanStarted = false;
          factoryResetTimer();
        } else {
          Analytics.logFail(LOG_TAG, "fr: factoryReset [%s] [%s]:%d:%d",device.getDSN(),msg.obj,msg.what, msg.arg1);
          showFactoryResetInProgress(false);
          Toast.makeText(AylaMainActivity.getInstance(), R.string.factory_reset_failure_toast, Toast.LENGTH_LONG).show();
        }
      }
    }, null);
  }

  private void factoryResetClicked() {
    if (mDevice != null) {
      Analytics.logInfo(LOG_TAG, "fr: factoryResetClicked [%s]",mDevice.getDSN());
      AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
      ad.setTitle(R.string.action_factory_reset_device);
      ad.setMessage(R.string.factory_reset_alert);
      ad.setNegativeButton(android.R.string.no, null);
      ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          factoryReset(mDevice);
        }
      });
      ad.show();
    } else {
      Toast.makeText(AylaMainActivity.getInstance(), R.string.factory_reset_no_device, Toast.LENGTH_LONG).show();
      Analytics.logError(LOG_TAG, "fr: factoryResetClicked no device");
    }
  }

  @Override
  public void onClick(View pTarget) {
    switch (pTarget.getId()) {
      case R.id.action_factory_reset:
        factoryResetClicked();
        break;
      case R.id.action_edit_device:
        Bundle bundle = new Bundle();
        // Uses the same key that updateDevice reads, so the edit-name fragment gets the same
        // device id.
        bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
        mListener.onLoadModalFragmentFromClass(DeviceChangeNameFragment.class, DeviceChangeNameFragment.FRAG_TAG, bundle);
        break;
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Verify that the parent implemented our fragment listener
    if (activity instanceof AylaActivityListener) {
      mListener = (AylaActivityListener)activity;
    } else {
      throw new ClassCastException(activity.toString() + " must implement AylaActivityListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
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

    // Update our view with this device
    updateView();
  }

  @Override
  public void onActivateFragment() {
    // Refreshes the fields from mDevice each time the host activates this fragment.
    updateView();
  }

  @Override
  public void onDeactivateFragment() {

  }

  private void updateDevice(Bundle args) {
    if (args != null) {
      // A missing key yields 0; the lookup result replaces any earlier mDevice even when it is
      // null.
      mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
      mDevice = AylaAPIDevice.getDeviceById(mDeviceId);
    }
    updateView();
  }

  /**
   * Update our view to match the current device we're working with
   */
  private void updateView() {
    // Is this view created? If not, we'll do this later
    if (getView() == null || mDevice == null)
      return;

    // Set text
    mNameText.setText(mDevice.getName());
    String location = AylaAPIGroup.getDisplayLocation(mDevice);
    // TextUtils.isEmpty treats both null and "" as empty, so either hides the location line.
    if (TextUtils.isEmpty(location)) {
      mLocationVisible = View.GONE;
    }else {
      mLocationVisible = View.VISIBLE;
      mLocationText.setText(getString(R.string.location_wild, location));
    }
    mLocationText.setVisibility(mLocationVisible);
    mGroupText.setText(getString(R.string.group_wild, AylaAPIGroup.getDisplayGroupNames(mDevice)));
    mLastChangedText.setText(getString(R.string.last_changed_wild, mDevice.getLastChanged()));
    mDeviceIdText.setText(getString(R.string.device_property_device_id, mDevice.getDSN()));
    // The manufacturer line is a fixed string resource and is not read from the device.
    mDeviceManufacturerText.setText(R.string.device_property_device_manufacturer);
    mDeviceMACText.setText(getString(R.string.device_property_device_mac, mDevice.getDevice().mac));

    updateDeviceGlyph(true);
  }

  /**
   * The first matching type wins, in the order door, motion, remote, light, plug. With no match
   * the ImageView keeps whatever image it already had.
   */
  private void updateDeviceGlyph(boolean large) {
    Resources res = getResources();
    Drawable glyph = null;

    if (mDevice.isDoorSensor()) {
      glyph = res.getDrawable(large ? R.drawable.ic_action_door_white_200 : R.drawable.ic_action_door_white_100);
    } else if (mDevice.isMotionSensor()) {
      glyph = res.getDrawable(large ? R.drawable.ic_action_motionsensor_white_200 : R.drawable.ic_action_motionsensor_white_100);
    } else if (mDevice.isRemoteSwitch()) {
      glyph = res.getDrawable(large ? R.drawable.ic_action_remote_white_200 : R.drawable.ic_action_remote_white_100);
    } else if (mDevice.isLightSwitch()) {
      glyph = res.getDrawable(large ? R.drawable.ic_action_lightbulb_white_200 : R.drawable.ic_action_lightbulb_white_100);
    } else if (mDevice.isSmartPlug()) {
      glyph = res.getDrawable(large ? R.drawable.ic_action_outlet_white_200 : R.drawable.ic_action_outlet_white_100);
    }

    if (glyph != null) {
      mTypeGlyph.setImageDrawable(glyph);
    }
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
  public void updateArguments(Bundle args) {
    mArgs = args;
    updateDevice(args);
  }

  @Override
  public void setData(long pKey, Object pValue) {
    // No data in this fragment
  }

  @Override
  public void setData(String pKey, Object pValue) {
    // No data in this fragment
  }

  @Override
  public void deviceListComplete(ArrayList<AylaClientDevice> pDevices) {

  }

  @Override
  public void deviceListChanged(ArrayList<AylaClientDevice> pDevices) {

  }

}
