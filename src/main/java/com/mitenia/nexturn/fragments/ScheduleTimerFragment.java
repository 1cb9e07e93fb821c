/*
 * Shows a one-shot on/off timer for one device, built on the device's schedule named "sched2". It
 * either counts down to that schedule's pending start or shows hour/minute pickers and on/off
 * buttons for arming a new one. The device comes from an arguments bundle; updateView reads the
 * schedule once the device's schedule state is Success, and updateSchedule picks which of the two
 * panels is visible. Saving or cancelling rewrites the schedule and sends it through
 * mDevice.updateSchedule, and the replies arrive on mUserListener, which is added to
 * AylaClientThread in onCreateView and removed in onDestroyView. The countdown is a runnable
 * reposted every second on the timer view, and it is stopped on pause and when the view is
 * destroyed.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mitenia.aaml.AylaSchedule;
import com.mitenia.aaml.AylaScheduleAction;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.ScheduleModelListener;
import com.mitenia.nexturn.models.ScheduleModel;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScheduleTimerFragment extends Fragment
        implements AylaFragmentListener, View.OnClickListener, ScheduleModelListener {
    public static final String FRAG_TAG = ScheduleTimerFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;
    private static final int LAYOUT_RESOURCE = R.layout.schedule_timer_fragment;

    /**
     * Milliseconds added to the start time in onSaveClick, and milliseconds between countdown
     * redraws.
     */
    public static final int TIMER_OFFSET = 1000;
    public static final int TIMER_UPDATE_FREQUENCY = 1000;

    /**
     * The host activity, set in onAttach and cleared in onDetach; it drives the busy indicator and
     * unloads this modal fragment.
     */
    private AylaActivityListener mListener;
    /**
     * Kept in a field so onDestroyView can remove it and so it can be passed as the callback to
     * getSchedules and updateSchedule.
     */
    private AylaClientThreadListener mUserListener;
    private ScheduleModel mScheduleModel;
    private long mDeviceId;
    /**
     * Arguments given through updateArguments; when set, they win over getArguments() when the
     * view is rebuilt.
     */
    private Bundle mArgs = null;

    private AylaClientDevice mDevice;
    /**
     * The "sched2" schedule last read from the device; while it is null, save shows a dialog
     * instead of sending.
     */
    private AylaSchedule mSchedule;
    private View mCountDownView;
    private TextView mStatusView;
    private TextView mTimerView;
    private View mControlView;
    private NumberPicker mHourView;
    private NumberPicker mMinuteView;
    private TextView mOnView;
    private TextView mOffView;

    /**
     * True when the on button is selected; onSaveClick writes it into the start action as "1" or
     * "0".
     */
    private boolean mStatus;
    /**
     * -1 means no pending event; 1 or 0 is the on/off value of the relay action that will fire at
     * mEventTime.
     */
    private int mEventStatus;
    private Date mEventTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mScheduleModel = ScheduleModel.getInstance(getActivity());
        View view = inflater.inflate(LAYOUT_RESOURCE, container, false);

        mCountDownView = view.findViewById(R.id.count_down_container);
        mStatusView = (TextView) view.findViewById(R.id.device_status);
        mTimerView = (TextView) view.findViewById(R.id.device_timer);

        mControlView = view.findViewById(R.id.control_container);
        mHourView = (NumberPicker) view.findViewById(R.id.hour);
        // Hours 0 to 99 and minutes 0 to 59; the minimum stays at the picker default of 0.
        mHourView.setMaxValue(99);
        mMinuteView = (NumberPicker) view.findViewById(R.id.minute);
        mMinuteView.setMaxValue(59);

        mOnView = (TextView) view.findViewById(R.id.mutex_on);
        mOnView.setOnClickListener(this);
        mOffView = (TextView) view.findViewById(R.id.mutex_off);
        mOffView.setOnClickListener(this);

        view.findViewById(R.id.action_cancel_timer).setOnClickListener(this);
        view.findViewById(R.id.action_cancel).setOnClickListener(this);
        view.findViewById(R.id.action_save).setOnClickListener(this);

        // set up default icon
        ((TextView) view.findViewById(R.id.name)).setText("");
        ((ImageView) view.findViewById(R.id.type_glyph)).setVisibility(View.INVISIBLE);

        // Set up a listener to get schedule modifications.
        AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener() {
            @Override
            public void onGetSchedulesCompleted(AylaClientDevice device, int error, Object context) {
                if (context instanceof ScheduleTimerFragment) {
                    if (device != null) {
                        updateDevice(device);
                    }
                }
            }

            @Override
            public void onUpdateScheduleCompleted(AylaClientDevice device, AylaSchedule schedule,
                                                  int error, Object context) {
                Log.d("ScheduleTimerFragment", "onUpdateScheduleCompleted");
                if (context instanceof ScheduleTimerFragment) {
                    if (device != null) {
                        // An inactive schedule in the reply means the timer was cancelled, so the
                        // countdown is cleared before updateView reads the schedule again.
                        if ((schedule != null) && !schedule.active) {
                            onScheduleCancelled();
                        }
                        AylaMainActivity.getInstance().showBusyIndicator(false);
                        updateView();
                    }
                }
            }
        });

        // Update our device or initialize based on arguments
        updateDevice(mArgs != null ? mArgs : getArguments());

        // Listen to schedule model updates.
        mScheduleModel.addListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so the next view creation falls back to getArguments().
        mArgs = null;

        // Shut off any runner
        stopTimer();

        // Stop listening to the device
        if (mUserListener != null) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }

        if (mScheduleModel != null) {
            mScheduleModel.removeListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Shut off any runner
        stopTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        // If we have a device, start loading its schedules
        if (mDevice != null) {
            if (getView() != null) {
                ((TextView) getView().findViewById(R.id.name)).setText("");
                ((ImageView) getView().findViewById(R.id.type_glyph)).setVisibility(View.INVISIBLE);
            }
            mDevice.getSchedules(mUserListener, this);
        }
        // If we've got a pending event, restart the countdown
        if (mEventStatus != -1) {
            startTimer();
        }
        super.onResume();
    }

    private void startTimer() {
        // The runnable reposts itself after each run, so a single post starts the per-second loop.
        mTimerView.post(updateTimeRunnable);
    }

    private void stopTimer() {
        // Removes the pending post of the shared runnable, which ends the loop.
        mTimerView.removeCallbacks(updateTimeRunnable);
    }

    /**
     * Resets to the no-pending-event state and shows the controls in place of the countdown.
     */
    private void onScheduleCancelled() {
        stopTimer();
        mEventTime = null;
        mEventStatus = -1;
        mCountDownView.setVisibility(View.GONE);
        mControlView.setVisibility(View.VISIBLE);
    }

    /**
     * Static with a weak reference, so a post that is still queued does not keep the fragment
     * alive.
     */
    private static class UpdateTimeRunnable implements Runnable {
        private WeakReference<ScheduleTimerFragment> scheduleTimerFragmentRef;

        public UpdateTimeRunnable(ScheduleTimerFragment scheduleTimerFragment) {
            this.scheduleTimerFragmentRef = new WeakReference<ScheduleTimerFragment>(scheduleTimerFragment);
        }

        @Override
        public void run() {
            ScheduleTimerFragment scheduleTimerFragment = this.scheduleTimerFragmentRef.get();

            if(scheduleTimerFragment != null
                    && scheduleTimerFragment.mTimerView != null
                    && scheduleTimerFragment.mEventTime != null) {

                long millisRemaining = scheduleTimerFragment.mEventTime.getTime() - System.currentTimeMillis();

                // Reposts only while the schedule is active and time is left; otherwise it forces
                // 0 so updateTime swaps back to the controls. For example, an event 90,500 ms away
                // is reposted and shows 00:01:30.
                if(scheduleTimerFragment.mSchedule.active && (millisRemaining > 0)) {
                    scheduleTimerFragment.mTimerView.postDelayed(this, TIMER_UPDATE_FREQUENCY);
                } else {
                    millisRemaining = 0;
                }

                scheduleTimerFragment.updateTime(millisRemaining);
            }
        }
    };

    /**
     * One shared instance, so removeCallbacks in stopTimer matches every post.
     */
    private UpdateTimeRunnable updateTimeRunnable = new UpdateTimeRunnable(this);


    /**
     * Splits milliseconds into h:m:s. For example, 3,725,400 ms gives 3725 s, then 62 min, then 1
     * h; the remainders give 5 s and 2 min, so the text is "01:02:05". Hours are not wrapped, so
     * 100 hours or more shows three digits.
     */
    private void updateTime(long millisRemaining) {
        if (millisRemaining > 0) {
            long seconds = millisRemaining / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            seconds = seconds % 60;
            minutes = minutes % 60;
            // Locale.US keeps ASCII digits whatever the device locale.
            String display = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
            mTimerView.setText(display);
        } else {
            mEventTime = null;
            mEventStatus = -1;
            mCountDownView.setVisibility(View.GONE);
            mControlView.setVisibility(View.VISIBLE);
        }
    }

    // Sets the device and refreshes the view, which looks up the Timer schedule.
    private void updateDevice(AylaClientDevice device) {
        mDevice = device;
        updateView();
    }

    /**
     * Clears the pending event, then rebuilds it from the record: its first matching relay action
     * gives the on/off value and its start time gives the event time. A null record leaves the
     * state at -1 and shows the controls.
     */
    private void updateSchedule(AylaSchedule record) {
        mSchedule = record;
        mEventTime = null;
        mEventStatus = -1;
        String status = null;
        if (record != null) {
            // Stays -1 when the schedule has no matching action.
            int actionStatus = -1;
            if (record.scheduleActions != null) {
                Analytics.logVerbose(LOG_TAG, "schd: actions=" + record.scheduleActions.length);
                boolean found = false;
                for (int j = 0; j < record.scheduleActions.length; j += 1) {
                    AylaScheduleAction action = record.scheduleActions[j];
                    Analytics.logVerbose(LOG_TAG, "schd: action ["
                            + action.name + ":" + action.baseType + ":" + action.value + "]");
                    // only the first relay action decides the on/off state
                    if (!found && "1_in_0x0006_0x0000".equals(action.name)) {
                        actionStatus = "1".equals(action.value) ? 1 : 0;
                        // Sets the on/off buttons to the saved value, so the next save keeps it
                        // unless the user changes it.
                        onMutexClick(actionStatus == 1 ? mOnView : mOffView);
                        status = getString(actionStatus == 1?R.string.turn_on:R.string.turn_off);
                        found = true;
                    }
                }
            } else {
                Log.e(LOG_TAG, "schd: updateSchedule actions null");
            }
            if (!TextUtils.isEmpty(mSchedule.startTimeEachDay)) {
                Date timeC = new Date();
                long deltaC = 0L;
                Analytics.logVerbose(LOG_TAG,"schd: curnt=[" + timeC.toString() + "]");
                Analytics.logVerbose(LOG_TAG,
                        "schd: start=[" + mSchedule.startDate + "] ["
                                + mSchedule.startTimeEachDay + "] utc=" + mSchedule.utc);
                Date timeS = Utils.getStartFromSchedule(mSchedule);
                // Only a start still in the future counts as pending; a past or unparsable start
                // leaves mEventTime null.
                if ((timeS != null) && timeS.after(timeC)) {
                    // Takes actionStatus, so a future start with no matching action still leaves
                    // -1 and the controls visible.
                    mEventStatus = actionStatus;
                    mEventTime = timeS;
                    long deltaS = timeS.getTime() - timeC.getTime();
                    deltaC = deltaS / 60000L;
                }
            }
        }
        Analytics.logVerbose(LOG_TAG, "schd: status=" + mEventStatus + ", time=" + mEventTime);
        if (mEventStatus == -1) {
            mCountDownView.setVisibility(View.GONE);
            mControlView.setVisibility(View.VISIBLE);
        } else {
            mCountDownView.setVisibility(View.VISIBLE);
            mControlView.setVisibility(View.GONE);
            mStatusView.setText(status);
            Analytics.logVerbose(LOG_TAG, "schd: updateSchedule text=[" + status + "]");
            startTimer();
        }
    }

    /**
     * Does nothing until both the view and the device exist. Schedules are read only in the
     * Success state; any other state shows the busy indicator and waits for a later callback.
     */
    private void updateView() {
        View view = getView();
        if (view != null && mDevice != null) {
            if (mDevice.getScheduleState() ==  AylaClientDevice.ScheduleState.Success) {
                updateSchedule(mDevice.findSchedule("sched2"));
                mListener.showBusyIndicator(false);
            } else {
                Analytics.logVerbose(LOG_TAG, "schd: updateView schedules pending.");
                mListener.showBusyIndicator(true);
            }
            // update the view with the device information
            ((TextView) view.findViewById(R.id.name)).setText(mDevice.getName());
            ((ImageView) view.findViewById(R.id.type_glyph)).setVisibility(View.VISIBLE);
            // 0 means no known device type, and then the glyph keeps its previous image.
            int res = 0;
            if (mDevice.isDoorSensor()) {
                res = R.drawable.ic_action_door_white_100;
            } else if (mDevice.isRemoteSwitch()) {
                res = R.drawable.ic_action_remote_white_100;
            } else if (mDevice.isLightSwitch()) {
                res = R.drawable.ic_action_lightbulb_white_100;
            } else if (mDevice.isSmartPlug()) {
                res = R.drawable.ic_action_outlet_white_100;
            } else if (mDevice.isMotionSensor()) {
                res = R.drawable.ic_action_motionsensor_white_100;
            }
            if (res != 0) {
                ((ImageView) view.findViewById(R.id.type_glyph)).setImageResource(res);
            }
        }
    }

    /**
     * Exactly one of the two buttons is highlighted, and mStatus records whether it is the on
     * button.
     */
    private void onMutexClick(TextView selected) {
        mStatus = (selected == mOnView);
        TextView other = (selected == mOnView) ?  mOffView : mOnView;
        Resources res = getResources();
        selected.setTextColor(res.getColor(R.color.mutex_on));
        other.setTextColor(res.getColor(R.color.mutex_off));
    }

    /**
     * Builds a one-shot start at now + picked delay + TIMER_OFFSET. For example, 1 h 30 min gives
     * (3600 + 1800) × 1000 + 1000 = 5,401,000 ms ahead. The maximum, 99 h 59 min, is 359,940,000
     * ms, which fits in an int.
     */
    private void onSaveClick() {
        if (mSchedule == null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            ad.setTitle(R.string.schedule_timer);
            ad.setMessage(R.string.no_sched2_template);
            ad.setNegativeButton(R.string.action_ok, null);
            ad.show();
        } else {
            // show progress now
            mListener.showBusyIndicator(true);

            Date now = new Date();
            int h = mHourView.getValue();
            int m = mMinuteView.getValue();
            long t = now.getTime() + (h * 60 * 60 + m * 60) * 1000 + TIMER_OFFSET;
            // compute start date and time
            Date ext = new Date(t);
            // The start and end dates are the same UTC day, and utc = true below tells the
            // schedule to read these strings as UTC.
            String date = Utils.getUtcDateString(ext);
            String time = Utils.getUtcTimeString(ext);
            Analytics.logVerbose(LOG_TAG, "schd: date=[" + date + "] [" + time + "]");
            // active = true
            mSchedule.active = true;
            // start time
            mSchedule.startTimeEachDay = time;
            // no end time
            mSchedule.endTimeEachDay = null;
            // start date
            mSchedule.startDate = date;
            // end date
            mSchedule.endDate = date;
            // direction is "input"
            mSchedule.direction = "input";
            // relative duration == 0
            mSchedule.duration = 0;
            // interval is == 0
            mSchedule.interval = 0;
            // utc is true
            mSchedule.utc = true;
            // set up the relay actions
            if (mSchedule.scheduleActions != null) {
                // For each relay action, start actions are armed with the chosen value and end
                // actions are disabled, so only the start fires.
                for (AylaScheduleAction action : mSchedule.scheduleActions) {
                    // update the relay schedule action only
                    if ("1_in_0x0006_0x0000".equals(action.name)) {
                        if (action.atStart) {
                            action.active = true;
                            action.value = mStatus ? "1"
                                    : "0";
                        } else if (action.atEnd) {
                            action.active = false;
                        }
                    }
                }
            }
            // The reply comes back through onUpdateScheduleCompleted, which turns off the busy
            // indicator.
            mDevice.updateSchedule(mSchedule, mUserListener, this);
        }

    }

    /**
     * Does nothing without a schedule. The schedule is marked inactive only when it has an action
     * list.
     */
    private void onCancelTimerClick() {
        if (mSchedule != null) {
            // show progress now
            mListener.showBusyIndicator(true);
            // deactivate the relay schedule actions
            if (mSchedule != null && mSchedule.scheduleActions != null) {
                for (AylaScheduleAction action : mSchedule.scheduleActions) {
                    if ("1_in_0x0006_0x0000".equals(action.name)) {
                        action.active = false;
                    }
                }
                mSchedule.active = false;
            }
            mDevice.updateSchedule(mSchedule, mUserListener, this);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel:
                mListener.onUnloadModalFragment();
                break;
            case R.id.action_save:
                onSaveClick();
                break;
            case R.id.action_cancel_timer:
                onCancelTimerClick();
                break;
            case R.id.mutex_on:
            case R.id.mutex_off:
                onMutexClick((TextView) v);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement AylaActivityListener, because mListener is used without a cast
        // everywhere else.
        if (!(activity instanceof AylaActivityListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement AylaActivityListener");
        }
        mListener = (AylaActivityListener) activity;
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
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {

    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {

    }

    /**
     * Bundle.getLong returns 0 when BUNDLE_DEVICE_ID is missing, and the device is then looked up
     * with id 0.
     */
    private void updateDevice(Bundle args) {
        if (args != null) {
            mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
            updateDevice(AylaAPIDevice.getDeviceById(mDeviceId));
        }
    }

    @Override
    public void updateArguments(Bundle arguments) {
        // Kept so that a view rebuilt later uses these rather than the original arguments.
        mArgs = arguments;
        updateDevice(arguments);
    }

    @Override
    public void setData(long id, Object data) {

    }

    @Override
    public void setData(String key, Object data) {

    }

    @Override
    public String getFragmentLabel(Resources resources) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources resources) {
        return null;
    }

    // ScheduleModelListener interface method
    @Override
    public void onScheduleModelChange(AylaClientDevice changed) {
        // Compares references, so only a change on the exact device object shown triggers a
        // redraw.
        if (mDevice == changed) {
            Analytics.logVerbose(LOG_TAG, "schd: onScheduleModelChange ["
                    + (changed == null ? "null" : changed.getDSN()) + "] same");
            updateDevice(changed);
        } else {
            Analytics.logVerbose(LOG_TAG, "schd: onScheduleModelChange ["
                    + (changed == null ? "null" : changed.getDSN()) + "] different");
        }
    }
}
