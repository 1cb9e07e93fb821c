/*
 * Shows one device's detail screen: a header with name, location, groups, last change and action
 * glyphs, then a panel chosen by device kind. Output devices get an on/off circle, a dimmer
 * slider, usage text and a remote-pairing button; sensors get a current-status line and a
 * data-point history list. onCreateView wires the views, registers with the shared client thread,
 * RemoteModel and ScheduleModel, and loads the device whose id arrives under "BUNDLE_DEVICE_ID";
 * onDestroyView removes those registrations and clears mViewActive so late callbacks are ignored.
 * updateDevice moves the status listener to the current device and calls updateView, which
 * recomputes every visibility; switch and slider actions show a busy overlay until
 * onUpdatePropertyComplete, and other actions open modal fragments through the host activity with
 * the same device id.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.adapters.PropertyListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.listeners.RemoteModelListener;
import com.mitenia.nexturn.listeners.ScheduleModelListener;
import com.mitenia.nexturn.listeners.UpdatePropertyListener;
import com.mitenia.nexturn.models.RemoteModel;
import com.mitenia.nexturn.models.ScheduleModel;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaScanResults;
import com.mitenia.nexturn.server.PushNotification;
import com.mitenia.nexturn.views.AylaVerticalSlider;

import java.util.ArrayList;

/**
 * Implements the listener interfaces so the fragment itself can be registered with the models, the
 * device status monitor, the click handlers and the slider; many interface methods are left empty
 * because this screen reacts to only some of the events.
 */
public class DeviceInfoFragment extends Fragment implements AylaFragmentListener, MonitorDeviceListListener, MonitorStatusListener, View.OnClickListener, RemoteModelListener, ScheduleModelListener, UpdatePropertyListener, SeekBar.OnSeekBarChangeListener {
    private static final boolean DEBUG = false;

    private static final int LAYOUT_RESOURCE = R.layout.device_info_fragment;
    /**
     * Simple class name, reused below as the log tag.
     */
    public static final String FRAG_TAG = DeviceInfoFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    /**
     * Read from the arguments to look up the device, and passed on unchanged in every modal
     * fragment bundle so those screens open for the same device.
     */
    private long mDeviceId;
    /**
     * True between onCreateView and onDestroyView; asynchronous callbacks check it before touching
     * views, since they can arrive after the view is gone.
     */
    private boolean mViewActive;
    /**
     * Host activity, set in onAttach and cleared in onDetach; it drives the busy indicator and
     * loads or unloads modal fragments.
     */
    private AylaActivityListener mListener;
    private View mView;
    private ImageView mTypeGlyph;
    private TextView mLocationText;
    private TextView mGroupText;
    private TextView mLastChangedText;
    private ImageView mFavoriteGlyph;
    private ImageView mScheduleGlyph;
    private ImageView mCalendarGlyph;
    private ImageView mInfoGlyph;
    /**
     * Device being shown; it is replaced only through updateDevice so that the status listener
     * follows it. It stays null when there are no arguments or the id lookup returns null, and
     * updateView then only logs an error.
     */
    private AylaClientDevice mDevice;
    private View mDetailView;
    /**
     * Toggled by taps on the header; when true the location, group and last-changed lines are
     * hidden and the small type glyph is shown.
     */
    private boolean mDetailViewSuppressed;
    /**
     * Visibility updateView chose for the location line (GONE when the location text is empty),
     * kept so that expanding the header again restores the location only when it has text.
     */
    private int mLocationVisible;
    private View mOutputNodeView;
    private TextView mSwitchView;
    private AylaVerticalSlider mSliderView;
    /**
     * Slider progress at the start of a touch, compared with the progress at touch end to tell a
     * drag from a tap.
     */
    public int mSliderStartProgress = 0;
    /**
     * Last level placed on the slider by code or by dragging; at touch end it is the level written
     * to the device.
     */
    private int mSliderViewValue;
    private View mSwitchActivityView;
    private Button mPairButton;
    private Button mUsageButton;
    private View mDoorNodeView;
    private TextView mStatusView;
    private ListView mHistoryList;
    private PropertyListAdapter mHistoryAdapter;
    private View mProgressView;
    private TextView mUsageView;
    /**
     * Display name of the property whose history the adapter holds; the adapter is given a
     * property only when a result's name differs from this one.
     */
    private String mPropKey;
    private View mManageNotificationsButton;
    private View mManageTriggersButton;
    /**
     * Callback registered with the shared AylaClientThread, and also passed to getDataPoints and
     * initializeSchedules so their results come back here; removed and nulled in onDestroyView.
     */
    private AylaClientThreadListener mUserListener;

    private RemoteModel mRemoteModel;           // cloud operations on RemoteDevices
    private ScheduleModel mScheduleModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);                // action bar operations exist
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Shared model instances; this fragment is added to both at the end of this method and
        // removed from both in onDestroyView.
        mRemoteModel = RemoteModel.getInstance(getActivity());
        mScheduleModel = ScheduleModel.getInstance(getActivity());

        // Set before any view work so the updateDevice and updateView calls below, and callbacks
        // that arrive early, are allowed to update the views.
        mViewActive = true;
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        // header

        mDetailView = mView.findViewById(R.id.detail_container);
        // A header tap switches between the compact and expanded header, see
        // onDetailContainerClick.
        mDetailView.setOnClickListener(this);
        mTypeGlyph = (ImageView) mView.findViewById(R.id.type_glyph);
        mLocationText = (TextView) mView.findViewById(R.id.location);
        mGroupText = (TextView) mView.findViewById(R.id.group);
        mLastChangedText = (TextView) mView.findViewById(R.id.last_changed);

        mFavoriteGlyph = (ImageView) mView.findViewById(R.id.ic_action_favorite);
        mFavoriteGlyph.setOnClickListener(this);
        mScheduleGlyph = (ImageView) mView.findViewById(R.id.ic_action_schedule);
        mScheduleGlyph.setOnClickListener(this);
        mCalendarGlyph = (ImageView) mView.findViewById(R.id.ic_action_calendar);
        mCalendarGlyph.setOnClickListener(this);
        mInfoGlyph = (ImageView) mView.findViewById(R.id.ic_action_info);
        mInfoGlyph.setOnClickListener(this);

        // output nodes

        mOutputNodeView = mView.findViewById(R.id.output_node_container);

        mSwitchView = (TextView) mView.findViewById(R.id.control_circle);
        mSwitchView.setOnClickListener(this);

        mSliderView = (AylaVerticalSlider) mView.findViewById(R.id.control_slider);
        mSliderView.setOnSeekBarChangeListener(this);
        mSwitchActivityView = mView.findViewById(R.id.control_activity_container);
        mUsageView = (TextView) mView.findViewById(R.id.usage_view);

        mPairButton = (Button) mView.findViewById(R.id.action_pair_remote);
        mPairButton.setOnClickListener(this);
        // Stays disabled until updatePairButton decides that the remote model state allows
        // pairing.
        mPairButton.setEnabled(false);
        mUsageButton = (Button) mView.findViewById(R.id.action_usage_history);
        mUsageButton.setOnClickListener(this);

        // input nodes

        mDoorNodeView = mView.findViewById(R.id.door_node_container);
        mStatusView = (TextView) mView.findViewById(R.id.current_status);

        mHistoryAdapter = new PropertyListAdapter(getActivity());
        mHistoryList = (ListView) mView.findViewById(R.id.list);
        mHistoryList.setAdapter(mHistoryAdapter);
        mProgressView = mView.findViewById(R.id.list_progress_container);
        mProgressView.setVisibility(View.VISIBLE);      // initially shown

        // actions

        mManageNotificationsButton = mView.findViewById(R.id.action_manage_notifications);
        mManageNotificationsButton.setOnClickListener(this);
        mManageTriggersButton = mView.findViewById(R.id.action_manage_triggers);
        mManageTriggersButton.setOnClickListener(this);

        // Reset so that the first data-point result after the view is built is always given to the
        // adapter.
        mPropKey = null;
        mUserListener = new AylaClientThreadListener() {
            @Override
            public void onGetDataPointsSuccess(
                    AylaClientDevice device, AylaProperty prop, String displayName) {
                // Answers the history request that updateView starts for sensors; ignored once the
                // view is destroyed.
                if(mViewActive) {
                    if(!TextUtils.equals(displayName, mPropKey)) {
                        mPropKey = displayName;
                        mHistoryAdapter.setProperty(prop);
                    }
                    // The spinner is hidden on every success, including when the property name has
                    // not changed.
                    mProgressView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onGetDataPointsFailure(AylaClientDevice device, int status) {
                if(mViewActive) {
                    mProgressView.setVisibility(View.GONE);
                }
            }
            @Override
            public void onScanForNewDevicesCompleted(
                    ArrayList<AylaScanResults> results, String message) {
                if (mViewActive) {
                    // The scan results themselves are not used here; a finished scan only triggers
                    // a refresh of the view.
                    updateView();
                }
            }

            @Override
            public void onDeviceChanged(AylaClientDevice device) {
                // This listener hears about every device, so only changes to the device on screen
                // are applied.
                if(mViewActive && mDevice.compare(device, false)) {
                    updateDevice(device);
                }
            }
        };
        // Matched by removeListener in onDestroyView; without that removal the shared thread would
        // keep calling into this fragment.
        AylaClientThread.getInstance().addListener(mUserListener);

        Bundle args = getArguments();
        // Without arguments mDevice stays null and updateView does not run here, so the header
        // stays as inflated.
        if (args != null) {
            mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
            updateDevice(AylaAPIDevice.getDeviceById(mDeviceId));
        }

        // Each add is matched by a remove in onDestroyView, so the shared models stop calling into
        // this fragment once its view is gone.
        mRemoteModel.addListener(this);
        mScheduleModel.addListener(this);

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Cleared first so that any callback arriving during teardown leaves the views alone.
        mViewActive = false;

        if (mRemoteModel != null) {
            mRemoteModel.removeListener(this);
        }

        if(mScheduleModel != null) {
            mScheduleModel.removeListener(this);
        }

        if(mUserListener != null) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }
        if (mDevice != null) {
            mDevice.removeStatusListener(this);
        }
        // Device debug is switched off for the shown device on exit, as updateDevice does when it
        // switches devices.
        AylaAPIDevice.setDeviceDebug(mDevice, false);

        super.onDestroyView();
        // With mView null, a later updateView call returns at once.
        mView = null;
    }

    @Override
    public void onScheduleModelChange(AylaClientDevice device) {
    }

    @Override
    public void onRemoteModelChange() {
        // A remote model change affects only the pair button, so only that is refreshed.
        if (mViewActive) {
            updatePairButton();
        }
    }

    @Override
    public void onRemoteModelDeviceAddComplete(int returnCode) {
        if (mViewActive) {
            updatePairButton();
        }
    }

    @Override
    public void onRemoteModelDeviceRemoveComplete(int returnCode) {
        if (mViewActive) {
            // A return code of 0 is reported as success and any other value as an error; in both
            // cases the button is refreshed, and that refresh also hides the host busy indicator
            // shown when unpairing began.
            if (returnCode == 0) {
                Toast.makeText(getActivity(), getString(R.string.unpair_remote_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.unpair_remote_error), Toast.LENGTH_LONG).show();
            }
            updatePairButton();
        }
    }

    @Override
    public void onRemoteModelDevicesRemoveComplete(int returnCode) {
    }

    /**
     * Moves the status listener and debug-off setting from the old device to the new one, gives
     * the adapter the new device, sets the schedule glyphs, starts schedule loading, and redraws.
     * Passing null detaches the old device and leaves updateView to log an error.
     */
    private void updateDevice(AylaClientDevice device) {
        if(mDevice != null) {
            mDevice.removeStatusListener(this);
            mDevice.setDeviceDebug(false);  // turn off device debug on original device
        }

        mDevice = device;
        // The adapter is created in onCreateView before updateDevice is first called; the check
        // keeps the method usable if it ever runs earlier.
        if(mHistoryAdapter != null) {
            mHistoryAdapter.setDevice(device);
        }

        if (mDevice != null) {
            mDevice.setDeviceDebug(false);  // keep device debug off on new device
            mDevice.addStatusListener(this);
            int visibility = View.VISIBLE;
            // Door sensors, remote switches and motion sensors hide the schedule and calendar
            // glyphs; every other kind shows both.
            if(mDevice.isDoorSensor() || mDevice.isRemoteSwitch() || mDevice.isMotionSensor()) {
                visibility = View.GONE;
            }
            mScheduleGlyph.setVisibility(visibility);
            mCalendarGlyph.setVisibility(visibility);
            // Schedule results are routed to mUserListener; onScheduleModelChange in this fragment
            // does nothing with them.
            mScheduleModel.initializeSchedules(mDevice, mUserListener);
        }
        updateView();
    }

    /**
     * Shows the selected star when the device is in the dashboard group and the plain favourite
     * glyph otherwise; it reads mDevice's DSN for the log, so mDevice must be non-null.
     */
    private void updateFavoriteGlyph() {
        boolean dashboard = AylaAPIGroup.isDeviceInDashboard(mDevice);
        Drawable glyph = getResources().getDrawable(
                dashboard? R.drawable.ic_action_star_selected_100 : R.drawable.ic_action_favorite);
        mFavoriteGlyph.setImageDrawable(glyph);
        Analytics.logVerbose(LOG_TAG, "[" + mDevice.getDSN() + "] dashboard=" + dashboard);
    }

    /**
     * Each visibility is held in a local that starts as GONE and is applied to the views at the
     * end, so panels left visible by an earlier pass are hidden when the device's kind or online
     * state changes. For example, a smart plug going offline sets only outputNode and
     * networkTextVisibility to VISIBLE; the control buttons and usage text become GONE and, with
     * glyph left null, the previous type image stays.
     */
    private void updateView() {
        if (mView == null) {
            return;
        }

        if (mDevice != null) {
            // header

            TextView name = (TextView) mView.findViewById(R.id.name);
            name.setText(mDevice.getName());

            // An empty location hides the line; the choice is stored in mLocationVisible for
            // onDetailContainerClick.
            String location = AylaAPIGroup.getDisplayLocation(mDevice);
            if (TextUtils.isEmpty(location)) {
                mLocationVisible = View.GONE;
            } else {
                mLocationVisible = View.VISIBLE;
                mLocationText.setText(getString(R.string.location_wild, location));
            }
            mLocationText.setVisibility(mLocationVisible);

            mGroupText.setText(getString(R.string.group_wild, AylaAPIGroup.getDisplayGroupNames(mDevice)));
            mLastChangedText.setText(getString(R.string.last_changed_wild, mDevice.getLastChanged()));

            updateFavoriteGlyph();

            Resources r = getResources();
            Drawable glyph = null;

            // glyph, device specific
            String observableProperty = null;
            // The observable property's name selects which history is fetched; when it is missing
            // an error is logged and a null name is still passed to getDataPoints below.
            AylaProperty oProperty = mDevice.getObservableProperty();
            if(oProperty != null) {
                observableProperty = oProperty.name;
            } else {
                Analytics.logError(LOG_TAG, "dev: no observable property for [" + mDevice.getName() + "]");
            }

            int manageTrigger = View.GONE;
            int outputNode = View.GONE;
            int usageState = View.GONE;
            int inputNode = View.GONE;
            int networkTextVisibility = View.GONE;
            int controlButtons = View.GONE;
            String usageText = " ";

            // The first matching kind wins, so the order of these tests matters: dimmable light
            // switches are tested before plain light switches, and a device that reports both
            // takes the slider branch.
            if (mDevice.isDoorSensor()) {
                manageTrigger = View.VISIBLE;
                inputNode = View.VISIBLE;
                // The spinner is shown each time a new fetch of 25 data points starts;
                // mUserListener hides it on success or failure.
                mProgressView.setVisibility(View.VISIBLE);
                glyph = r.getDrawable(R.drawable.ic_action_door_white_200);
                mDevice.getDataPoints(observableProperty, 25, mUserListener);
                // setCurrentStatus also forces the input panel visible; inputNode is VISIBLE here
                // anyway.
                setCurrentStatus(mStatusView, mDevice.getObservablePropertyBoolean());
                if(mDevice.hasBatteryLevel()) {
                    mDevice.getBatteryLevelAsString();
                }
            } else if (mDevice.isMotionSensor()) {
                manageTrigger = View.VISIBLE;
                inputNode = View.VISIBLE;
                mProgressView.setVisibility(View.VISIBLE);
                glyph = r.getDrawable(R.drawable.ic_action_motionsensor_white_200);
                mDevice.getDataPoints(observableProperty, 25, mUserListener);
                setCurrentStatus(mStatusView, mDevice.getObservablePropertyBoolean());
                if(mDevice.hasBatteryLevel()) {
                    mDevice.getBatteryLevelAsString();
                }
            } else if (mDevice.isRemoteSwitch()) {
                // Remote switches set no panel visibility, so every panel stays GONE; only the
                // glyph and the history fetch are updated.
                glyph = r.getDrawable(R.drawable.ic_action_remote_white_200);
                mDevice.getDataPoints(observableProperty, 25, mUserListener);
                if(mDevice.hasBatteryLevel()) {
                    mDevice.getBatteryLevelAsString();
                }
            } else if (mDevice.isDimmableLightSwitch()) {
                // Online, the slider branch shows the dimmer level as usage text, or an empty
                // string when the device reports no level. Offline, only the output container and
                // the network status text are shown, and the type glyph is left unchanged.
                if(mDevice.isStatusOnline()) {
                    usageText = mDevice.hasDimmableLevel()? mDevice.getDimmableLevelAsString() : "";
                    controlButtons = View.VISIBLE;
                    usageState = View.VISIBLE;
                    outputNode = View.VISIBLE;
                    glyph = r.getDrawable(R.drawable.ic_action_lightbulb_white_200);
                    setSlider(mSwitchView, mSliderView, mDevice.mInputActive, mDevice.getDimmableLevel());
                }else{
                    outputNode = View.VISIBLE;
                    networkTextVisibility = View.VISIBLE;
                }
            } else if (mDevice.isLightSwitch()) {
                if(mDevice.isStatusOnline()) {
                    glyph = r.getDrawable(R.drawable.ic_action_lightbulb_white_200);
                    outputNode = View.VISIBLE;
                    controlButtons = View.VISIBLE;
                    usageState = View.VISIBLE;
                    setSwitch(mSwitchView, mDevice.mInputActive);
                    // Plain light switches hide the usage history button.
                    mUsageButton.setVisibility(View.GONE);
                } else {
                    outputNode = View.VISIBLE;
                    networkTextVisibility = View.VISIBLE;
                }
            } else if (mDevice.isSmartPlug()) {
                if(mDevice.isStatusOnline()) {
                    // Smart plugs show their power usage when they report one, and a fixed
                    // unknown-usage string otherwise.
                    if(mDevice.hasPowerUsage()) {
                        usageText = getString(R.string.node_usage, mDevice.getPowerUsage());
                    } else {
                        usageText = getString(R.string.node_usage_unknown);
                    }

                    glyph = r.getDrawable(R.drawable.ic_action_outlet_white_200);
                    outputNode = View.VISIBLE;
                    controlButtons = View.VISIBLE;
                    usageState = View.VISIBLE;
                    setSwitch(mSwitchView, mDevice.mInputActive);
                } else {
                    outputNode = View.VISIBLE;
                    networkTextVisibility = View.VISIBLE;
                }
            } else {
                // Unknown kinds keep every panel GONE and only log the model.
                Analytics.logError(LOG_TAG, "info: unknown device model [" + mDevice.getDeviceModel() + "]");
            }

            mOutputNodeView.setVisibility(outputNode);
            mUsageView.setVisibility(usageState);
            mUsageView.setText(usageText);
            mDoorNodeView.setVisibility(inputNode);
            mManageTriggersButton.setVisibility(manageTrigger);

            View networkTextView = mView.findViewById(R.id.device_status_container);
            networkTextView.setVisibility(networkTextVisibility);
            View buttonContainer = mView.findViewById(R.id.toggle_button_container);
            buttonContainer.setVisibility(controlButtons);

            // Pair state is refreshed only for devices that show the output panel, offline ones
            // included.
            if(outputNode == View.VISIBLE) {
                updatePairButton();
            }

            // A null glyph (offline output devices and unknown kinds) keeps the image already
            // shown.
            if(glyph != null) {
                mTypeGlyph.setImageDrawable(glyph);
            }
        } else {
            Analytics.logError(LOG_TAG, "info: no device!");
        }
    }

    private void updatePowerUsage() {

    }

    /**
     * For online door sensors the value maps to open or closed, and for online motion sensors to
     * movement or no movement; online devices of other kinds leave the label unchanged, and any
     * offline device shows the offline string.
     */
    private void setCurrentStatus(TextView label, boolean value) {
        mDoorNodeView.setVisibility(View.VISIBLE);
        if(mDevice.isStatusOnline()) {
            if (mDevice.isDoorSensor()) {
                label.setText(getString(value ? R.string.status_open : R.string.status_closed));
            } else if (mDevice.isMotionSensor()) {
                label.setText(getString(value ? R.string.status_movement : R.string.status_no_movement));
            }
        }else{
            label.setText(getString(R.string.offline));
        }
    }

    /**
     * On shows the switch_on text on a red circle and off shows switch_off on a grey one.
     * updateSwitch later reads this label to decide the next state, so the two must use the same
     * strings.
     */
    private void setSwitch(TextView text, boolean value) {
        text.setVisibility(View.VISIBLE);
        text.setText(getString(value ? R.string.switch_on : R.string.switch_off));
        text.setBackgroundResource(
                value? R.drawable.circle_button_red : R.drawable.circle_button_gray);
    }

    /**
     * Draws the same on/off circle as setSwitch, stores the level in mSliderViewValue, and shows
     * the slider only when the device reports a dimmable level; the slider's progress is set even
     * when it is hidden.
     */
    private void setSlider(TextView text, AylaVerticalSlider slider, boolean value, int level) {
        text.setVisibility(View.VISIBLE);
        text.setText(getString(value ? R.string.switch_on : R.string.switch_off));
        text.setBackgroundResource(
                value? R.drawable.circle_button_red : R.drawable.circle_button_gray);
        mSliderViewValue = level;

        slider.setVisibility(mDevice.hasDimmableLevel() ? View.VISIBLE: View.GONE);
        slider.setProgressAndThumb(level);
    }

    private void showSwitchBusyIndicator(boolean show) {
        showSwitchBusyIndicator(show, true);
    }

    /**
     * Fades the busy overlay over 500 ms when animating and 100 ms otherwise. Fading in makes the
     * view VISIBLE at once, while fading out sets GONE only when the animation ends, and
     * fill-after keeps it transparent until then. The one-argument overload always animates.
     */
    private void showSwitchBusyIndicator(boolean show, boolean animate) {
        long duration = animate? 500L : 100L;
        if(show) {
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(duration);
            anim.setFillAfter(true);
            mSwitchActivityView.startAnimation(anim);
            mSwitchActivityView.setVisibility(View.VISIBLE);
        }else{
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(duration);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSwitchActivityView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mSwitchActivityView.startAnimation(anim);
        }
    }

    @Override
    public void onUpdatePropertyComplete(Object tag, AylaClientDevice device, int status) {
        // The status is only logged, and the overlay is hidden whatever the result.
        Analytics.logInfo(LOG_TAG, "prp: onUpdatePropertyComplete what=" + status);
        showSwitchBusyIndicator(false);
    }

    /**
     * The new state is the opposite of what the circle shows: a label equal to switch_on sends
     * false, and any other label sends true. If updateInputProperty returns false, a toast is
     * shown and the overlay is hidden at once; otherwise it stays until onUpdatePropertyComplete.
     */
    private void updateSwitch(TextView control) {
        showSwitchBusyIndicator(true);
        boolean inputActive = true;
        String onText = getString(R.string.switch_on);
        if(control.getText().equals(onText)) {
            inputActive = false;
        }
        if (!mDevice.updateInputProperty(inputActive, this, mDevice)) {
            Toast.makeText(getActivity(), getString(R.string.no_property), Toast.LENGTH_SHORT).show();
            showSwitchBusyIndicator(false);
        }
    }

    // Whether the remote is paired with mDevice
    private boolean isDevicePaired() {
        return mRemoteModel.isDevicePaired(mDevice);
    }

    /**
     * With no remote device, the button reads pair and is enabled. With a remote, it reads pair or
     * unpair (by isDevicePaired) and is enabled only when the model is in Success and this device
     * is not Connecting; otherwise it reads connecting and is disabled. The host busy indicator is
     * hidden in every case.
     */
    private void updatePairButton() {
        if (mRemoteModel.hasRemoteDevice()) {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "hasRemoteDevice", "true", "updatePairButton");

            // check pair state
            RemoteModel.PairState pState = mRemoteModel.getPairState(mDevice);

            if (mRemoteModel.getState() == RemoteModel.RemoteModelState.Success &&
                    pState != RemoteModel.PairState.Connecting) {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "isDevicePaired", isDevicePaired() + "", "updatePairButton");
                mPairButton.setText(getString(isDevicePaired() ?
                        R.string.action_unpair_remote : R.string.action_pair_remote));
                mPairButton.setEnabled(true);
            } else {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "getState", mRemoteModel.getState() + "", "updatePairButton");
                // model not in Success state or pair state is Connecting
                mPairButton.setText(getString(R.string.connecting_to_service));
                mPairButton.setEnabled(false);
            }
        } else {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "hasRemoteDevice", "false", "updatePairButton");
            // no remote device
            mPairButton.setText(getString(R.string.action_pair_remote));
            mPairButton.setEnabled(true);
        }
        mListener.showBusyIndicator(false);
    }

    /**
     * Acts only in the Success or NoRemote model states; any other state shows a toast. For a
     * paired device, a confirmation dialog appears; choosing yes shows the busy indicator,
     * disables the button and starts removeDevice, whose result arrives in
     * onRemoteModelDeviceRemoveComplete. For an unpaired device, PairRemoteFragment opens with
     * this device id.
     */
    private void onPairButtonPressed() {
        // RemoteModel is Success or NoRemote
        if (mRemoteModel.getState() == RemoteModel.RemoteModelState.Success ||
                mRemoteModel.getState() == RemoteModel.RemoteModelState.NoRemote) {

            if (isDevicePaired()) {
                // unpair remote device
                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                ad.setTitle(R.string.action_unpair_remote);
                ad.setMessage(R.string.unpair_remote_alert);
                // A null listener means choosing no just dismisses the dialog.
                ad.setNegativeButton(android.R.string.no, null);
                ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        mListener.showBusyIndicator(true);
                        mPairButton.setText(getString(R.string.connecting_to_service));
                        mPairButton.setEnabled(false);
                        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "removeDevice", "true", "onPairButtonPressed");
                        mRemoteModel.removeDevice(mDevice);
                    }
                });
                ad.show();
            } else {
                // pair remote device
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
                mListener.onLoadModalFragmentFromClass(PairRemoteFragment.class, PairRemoteFragment.FRAG_TAG, bundle);
            }
        } else {
            // Bad state, cloud update not complete
            Toast.makeText(getActivity(), getString(R.string.cloud_update_not_complete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the 200-size image when large and the 100-size one otherwise for the device kind;
     * kinds not listed keep the current image.
     */
    private void updateDeviceGlyph(boolean large) {
        Resources r = getResources();
        Drawable glyph = null;

        // device specific glyph
        if (mDevice.isDoorSensor()) {
            glyph = r.getDrawable(large ? R.drawable.ic_action_door_white_200 : R.drawable.ic_action_door_white_100);
        } else if (mDevice.isMotionSensor()) {
            glyph = r.getDrawable(large ? R.drawable.ic_action_motionsensor_white_200 : R.drawable.ic_action_motionsensor_white_100);
        } else if (mDevice.isRemoteSwitch()) {
            glyph = r.getDrawable(large ? R.drawable.ic_action_remote_white_200 : R.drawable.ic_action_remote_white_100);
        } else if (mDevice.isLightSwitch()) {
            glyph = r.getDrawable(large ? R.drawable.ic_action_lightbulb_white_200 : R.drawable.ic_action_lightbulb_white_100);
        } else if (mDevice.isSmartPlug()) {
            glyph = r.getDrawable(large ? R.drawable.ic_action_outlet_white_200 : R.drawable.ic_action_outlet_white_100);
        }

        if (glyph != null) {
            mTypeGlyph.setImageDrawable(glyph);
        }
    }

    /**
     * Each tap flips the header state. When expanding, location uses mLocationVisible, so a device
     * with an empty location keeps that line hidden while the group and last-changed lines return.
     */
    private void onDetailContainerClick() {
        mDetailViewSuppressed = !mDetailViewSuppressed;
        int visibility = mDetailViewSuppressed? View.GONE : View.VISIBLE;
        mLocationText.setVisibility(mDetailViewSuppressed? View.GONE : mLocationVisible);
        mGroupText.setVisibility(visibility);
        mLastChangedText.setVisibility(visibility);
        // The large glyph goes with the expanded header and the small one with the compact header.
        updateDeviceGlyph(mDetailViewSuppressed? false : true);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Every modal screen receives this device's id in its bundle.
        switch(view.getId()) {
            case R.id.detail_container:
                onDetailContainerClick();
                break;
            case R.id.ic_action_favorite:
                // Toggles dashboard membership with no callback, then redraws the star at once
                // from the dashboard check.
                if(AylaAPIGroup.isDeviceInDashboard(mDevice)) {
                    AylaAPIGroup.removeDeviceFromDashboard(mDevice, null);
                } else {
                    AylaAPIGroup.addDeviceToDashboard(mDevice, null);
                }
                updateFavoriteGlyph();
                break;
            case R.id.ic_action_calendar: {
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
                mListener.onLoadModalFragmentFromClass(ScheduleDayFragment.class, ScheduleDayFragment.FRAG_TAG, bundle);
                break;
            }
            case R.id.ic_action_schedule: {
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
                mListener.onLoadModalFragmentFromClass(ScheduleTimerFragment.class, ScheduleTimerFragment.FRAG_TAG, bundle);
                break;
            }
            case R.id.ic_action_info: {
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
                mListener.onLoadModalFragmentFromClass(DeviceDetailsFragment.class, DeviceDetailsFragment.FRAG_TAG, bundle);
                break;
            }
            case R.id.action_pair_remote:
                onPairButtonPressed();
                break;
            case R.id.action_usage_history: {
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
                mListener.onLoadModalFragmentFromClass(UsageHistoryFragment.class, UsageHistoryFragment.FRAG_TAG, bundle);
                break;
            }
            case R.id.control_circle: {
                updateSwitch(mSwitchView);
                break;
            }
            case R.id.action_manage_notifications:
                // Notification management needs Google Play services; without them only a toast is
                // shown.
                if (PushNotification.checkPlayServices()) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
                    mListener.onLoadModalFragmentFromClass(ManageNotificationsFragment.class, ManageNotificationsFragment.FRAG_TAG, bundle);
                } else {
                    // no notifications on platform, notify user
                    Toast.makeText(getActivity(), getText(R.string.error_notifications_not_supported_no_google_play_services), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_manage_triggers: {
                Bundle bundle = new Bundle();
                bundle.putLong("BUNDLE_DEVICE_ID", mDeviceId);
                mListener.onLoadModalFragmentFromClass(ManageTriggersFragment.class, ManageTriggersFragment.FRAG_TAG, bundle);
                break;
            }
            case R.id.action_close:
                mListener.onUnloadModalFragment();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement AylaActivityListener; any other activity throws
        // ClassCastException here, so mListener is non-null while attached.
        if (activity instanceof AylaActivityListener) {
            mListener = (AylaActivityListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement AylaActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to a detached activity.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs a screen view each time the fragment starts.
        Analytics.sendView(this);
    }

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void updateArguments(Bundle bundle) {
    }

    @Override
    public void setData(long id, Object data) {
    }

    @Override
    public void setData(String id, Object data) {
    }

    @Override
    public String getFragmentLabel(Resources r) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources r) {
        return null;
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
    }

    /**
     * Fires for the device this fragment added itself to in updateDevice; any status change
     * rebuilds the whole view, which for sensors also starts a fresh history fetch.
     */
    @Override
    public void onMonitorStatusChanged(AylaClientDevice device) {
        Analytics.logVerbose(LOG_TAG, "prp: onMonitorStatusChanged [" + device.getDSN() + "] input=" + device.mInputActive);
        updateView();
    }

    @Override
    public void onMonitorDeviceListItemSelected(long id, AylaClientDevice device) {
    }

    @Override
    public void onMonitorDeviceListStatusItemSelected(long id, AylaClientDevice device) {
    }

    @Override
    public void onMonitorDeviceListItemRequestRemoval(long id, AylaClientDevice device) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // update slider state
        mSliderViewValue = progress;
        mUsageView.setText(AylaClientDevice.getDimmableLevelAsString(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // store start progress state
        mSliderStartProgress = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A moved thumb sends the new level: starting at 40 and ending at 70 calls
        // updateDimmableProperty(70) under the busy overlay. A touch that starts and ends at 40 is
        // treated as a tap on the circle and toggles on or off through updateSwitch.
        if (mSliderStartProgress != seekBar.getProgress()) {
            mSliderViewValue = seekBar.getProgress();
            showSwitchBusyIndicator(true);
            if (!mDevice.updateDimmableProperty(mSliderViewValue, this, mDevice)) {
                Toast.makeText(getActivity(), getString(R.string.no_property), Toast.LENGTH_SHORT).show();
                showSwitchBusyIndicator(false);
            }
        }else{
            // tap behavior
            updateSwitch(mSwitchView);
        }
    }
}
