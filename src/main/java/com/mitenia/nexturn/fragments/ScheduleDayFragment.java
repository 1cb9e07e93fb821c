/*
 * A modal screen edits one device's schedule named "sched1". It has a start time, an optional end
 * time switched by an off/on picker, and seven day toggles. onCreateView wires the widgets,
 * registers a client-thread listener and a schedule-model listener, and loads the device named in
 * the arguments bundle. updateView fills the widgets once the device's schedule state is Success
 * and shows a busy indicator otherwise. Save copies the widgets into the AylaSchedule, rebuilds
 * its action array and sends it to the device. The completion callback hides the busy indicator
 * and unloads the fragment, and onDestroyView unregisters both listeners.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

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

import java.util.ArrayList;
import java.util.Date;

/**
 * Modal fragment for editing a device's daily on/off schedule.
 */
public class ScheduleDayFragment extends Fragment implements AylaFragmentListener, View.OnClickListener,
        ScheduleModelListener {
   private static final int LAYOUT_RESOURCE = R.layout.schedule_day_fragment;

   /**
    * The simple class name serves as both the fragment tag and the log tag.
    */
   public static final String FRAG_TAG = ScheduleDayFragment.class.getSimpleName();
   private static final String LOG_TAG = FRAG_TAG;

   private boolean mViewActive;
   private View mView;
   private AylaActivityListener mListener;
   private AylaClientThreadListener mUserListener;
   /**
    * Arguments pushed in through updateArguments; onCreateView prefers them over getArguments(),
    * and onDestroyView clears them.
    */
   private Bundle mArgs = null;
   private TimePicker mTimeStart;
   private TimePicker mTimeEnd;
   /**
    * Value 0 means Off, with no end time and a duration of 0; value 1 means On, which shows the
    * end picker and sets a duration.
    */
   private NumberPicker mTimeEndOnOff;
   /**
    * Index 0..6 maps both to views day_1..day_7 and to schedule daysOfWeek values 1..7.
    */
   private boolean[] mActiveDays = new boolean[7];

   private ScheduleModel mScheduleModel;
   private long mDeviceId;

   private AylaClientDevice mDevice;
   /**
    * Schedule being edited; it stays null until the device's schedules have loaded, and save
    * refuses to run while it is null.
    */
   private AylaSchedule mSchedule;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      mViewActive = true;

       mScheduleModel = ScheduleModel.getInstance(AylaMainActivity.getInstance());

       mView = inflater.inflate(ScheduleDayFragment.LAYOUT_RESOURCE, container, false);

      mTimeStart = (TimePicker)mView.findViewById(R.id.turn_on_list);
      mTimeStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

         @Override
         public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            updateSaveState();
         }
      });

      mTimeEnd = (TimePicker)mView.findViewById(R.id.turn_off_list);
      // The end picker stays hidden until the off/on picker is set to On.
      mTimeEnd.setVisibility(View.GONE);
      mTimeEnd.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

         @Override
         public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            updateSaveState();
         }
      });

      mTimeEndOnOff = (NumberPicker)mView.findViewById(R.id.turn_on_off_end);
      mTimeEndOnOff.setMinValue(0);
      mTimeEndOnOff.setMaxValue(1);
      // Display index 0 shows switch_off and index 1 shows switch_on, matching the min and max of
      // 0 and 1.
      String[] onoff = {getString(R.string.switch_off), getString(R.string.switch_on)};
      mTimeEndOnOff.setDisplayedValues(onoff);
      mTimeEndOnOff.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

         @Override
         public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mTimeEnd.setVisibility((newVal == 0) ? View.GONE : View.VISIBLE);
            updateSaveState();
         }
      });
      // Blocking descendant focus keeps the picker's text field from taking keyboard focus, so the
      // value changes only by scrolling.
      mTimeEndOnOff.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

      mView.findViewById(R.id.day_1).setOnClickListener(this);
      mView.findViewById(R.id.day_2).setOnClickListener(this);
      mView.findViewById(R.id.day_3).setOnClickListener(this);
      mView.findViewById(R.id.day_4).setOnClickListener(this);
      mView.findViewById(R.id.day_5).setOnClickListener(this);
      mView.findViewById(R.id.day_6).setOnClickListener(this);
      mView.findViewById(R.id.day_7).setOnClickListener(this);

      mView.findViewById(R.id.action_cancel).setOnClickListener(this);
      mView.findViewById(R.id.action_save).setOnClickListener(this);

      // The listener is kept in mUserListener so onDestroyView can remove it and onSaveClick can
      // pass it to updateSchedule.
      AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener() {

          @Override
          public void onGetSchedulesCompleted(AylaClientDevice device, int what, Object tag) {
              // Only callbacks whose tag is a ScheduleDayFragment are handled, such as the one
              // onSaveClick triggers by passing this as the tag.
              if ((tag != null) && (tag instanceof ScheduleDayFragment) && (device != null)) {
                  updateDevice(device);
              }
          }

          @Override
          public void onUpdateScheduleCompleted(AylaClientDevice device, AylaSchedule schedule, int what, Object tag) {
              if ((tag != null) && (tag instanceof ScheduleDayFragment)) {
                  AylaMainActivity.getInstance().showBusyIndicator(false);
                  // The isAdded check avoids using mListener after the fragment has left its
                  // activity, since onDetach nulls it.
                  if (isAdded()) {
                      mListener.onUnloadModalFragment();
                  }
              }
          }
      });

      // Loads the device from the bundle; updateView hides or shows the busy indicator depending
      // on whether its schedules are ready.
      updateDevice((mArgs != null) ? mArgs : getArguments());
       mScheduleModel.addListener(this);
      return mView;
   }

   @Override
   public void onDestroyView() {
      mArgs = null;
      mViewActive = false;
      // Without removal, the singleton thread would keep calling into this destroyed view.
      if (mUserListener != null) {
         AylaClientThread.getInstance().removeListener(mUserListener);
         mUserListener = null;
      }
      mScheduleModel.removeListener(this);
      super.onDestroyView();
   }

   /**
    * Save is enabled when the end is Off, or when the end time is strictly after the start on the
    * same day. For example, 08:30 to 09:00 is enabled, while 08:30 to 08:30 and 22:00 to 02:00 are
    * both disabled.
    */
   private boolean updateSaveState() {
      boolean enabled = false;
      if (mTimeEndOnOff.getValue() == 0) {
         enabled = true; // Turn off = always available to update schedule
      }
      else {
         // Turn on/off implies time start must be earlier
         if (mTimeStart.getCurrentHour() < mTimeEnd.getCurrentHour()) {
            enabled = true;
         }
         else if (mTimeStart.getCurrentHour().equals(mTimeEnd.getCurrentHour())) {
            if (mTimeStart.getCurrentMinute() < mTimeEnd.getCurrentMinute()) {
               enabled = true;
            }
         }
      }

      mView.findViewById(R.id.action_save).setEnabled(enabled);
      return enabled;
   }

   private void updateDevice(Bundle args) {
      if (args != null) {
         // Bundle.getLong returns 0 when the key is absent.
         mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
         updateDevice(AylaAPIDevice.getDeviceById(mDeviceId));
      }
   }

   // ------------------------------------------------------------------------
   // updateDevice
   // Initiate a redraw of the dialog for a device.
   // ------------------------------------------------------------------------
   private void updateDevice(AylaClientDevice device) {
      mDevice = device;
      updateView();
   }

    /**
    * uses schedule information to update UI
    *
    * @param record schedule to show, or null to clear the day selection
    */
   private void updateSchedule(AylaSchedule record) {
      // Clearing first means a null record leaves every day unselected.
      for (int i = 0; i < mActiveDays.length; i++) {
         mActiveDays[i] = false;
      }
      mSchedule = record;

      if (mSchedule != null) {
         // The schedule is marked as UTC before its start time is read.
         mSchedule.utc = true;

         Date timeS = Utils.getStartFromSchedule(mSchedule);
         // The duration is in seconds and becomes milliseconds here; for example, 5400 becomes
         // 5,400,000 ms, so the end lands 90 minutes after the start.
         long tick = (long)mSchedule.duration * 1000;
         if (timeS != null) {
            mTimeStart.setCurrentHour(timeS.getHours());
            mTimeStart.setCurrentMinute(timeS.getMinutes());
         }

         int value = 0;
         // With no start time or a duration of 0 or less, the value stays 0 and the end is shown
         // as Off.
         if ((timeS != null) && (tick > 0)) {
            Date timeE = new Date(timeS.getTime() + tick);
            if (timeE != null) {
               mTimeEnd.setCurrentHour(timeE.getHours());
               mTimeEnd.setCurrentMinute(timeE.getMinutes());
               value = 1;
            }
         }
         mTimeEndOnOff.setValue(value);
         mTimeEnd.setVisibility((value == 0) ? View.GONE : View.VISIBLE);

         if (record.daysOfWeek != null) {
            for (int i = 0; i < record.daysOfWeek.length; i++) {
               // daysOfWeek values are 1-based, so 1 sets index 0; a value outside 1..7 throws
               // ArrayIndexOutOfBoundsException.
               mActiveDays[record.daysOfWeek[i]-1] = true;
            }
         }
      }

      for (int i = 0; i < mActiveDays.length; i++) {
         // This assumes the ids day_1..day_7 are consecutive integers, and onClick relies on the
         // same assumption.
         mView.findViewById(R.id.day_1+i).setSelected(mActiveDays[i]);
      }
   }

   // ------------------------------------------------------------------------
   // updateView
   // Update the UI elements with contents
   // ------------------------------------------------------------------------
   private void updateView() {
      // Callbacks can arrive while the fragment is not attached, and getResources and the view
      // need an activity.
      if (getActivity() == null) {
         return;
      }

      if (mDevice != null) {
         mDevice.getDevice();

          if (mDevice.getScheduleState() == AylaClientDevice.ScheduleState.Success) {
            // Only the schedule named "sched1" is edited; if it is missing, mSchedule becomes null
            // and save shows the no_sched1_template dialog.
            updateSchedule(mDevice.findSchedule("sched1"));
            mListener.showBusyIndicator(false);
         } else {
            Analytics.logVerbose(LOG_TAG, "schd: updateView schedules pending.");
            mListener.showBusyIndicator(true);
         }

         ((TextView)mView.findViewById(R.id.name)).setText(mDevice.getName());


         // Load type image based on device type
         Resources res = getResources();
         Drawable glyph = null;
          if (mDevice.isDoorSensor()) {
              glyph = res.getDrawable(R.drawable.ic_action_door_white_100);
          } else if (mDevice.isRemoteSwitch()) {
              glyph = res.getDrawable(R.drawable.ic_action_remote_white_100);
          } else if (mDevice.isLightSwitch()) {
             glyph = res.getDrawable(R.drawable.ic_action_lightbulb_white_100);
          } else if (mDevice.isSmartPlug()) {
              glyph = res.getDrawable(R.drawable.ic_action_outlet_white_100);
          } else if (mDevice.isMotionSensor()) {
              glyph = res.getDrawable(R.drawable.ic_action_motionsensor_white_100);
          }
         if (glyph != null) {
            ((ImageView)mView.findViewById(R.id.type_glyph)).setImageDrawable(glyph);
         }
      }
      // Runs even when mDevice is null, so the Save button reflects the current pickers.
      updateSaveState();
   }

   private void onActiveDayClick(View v, int index) {
      // Toggles only local state; nothing is sent until Save.
      mActiveDays[index] = !mActiveDays[index];
      v.setSelected(mActiveDays[index]);
   }

   /**
    * Builds a Date on today's date with the picker's hour and minute and the seconds zeroed.
    */
   private Date timePickerToDate(TimePicker picker) {
      Date now = new Date();
      now.setHours(picker.getCurrentHour());
      now.setMinutes(picker.getCurrentMinute());
      now.setSeconds(0);
      return now;
   }

   private String timePickerToString(TimePicker picker) {
      // The time string is produced in UTC by the utility, since schedule times are kept in UTC.
      return Utils.getUtcTimeString(timePickerToDate(picker));
   }

   /**
    * Returns the end minus the start in seconds, so 08:00 to 09:30 gives 5400. It returns 0 when
    * the end is Off.
    */
   private int getDuration() {
      long sec = 0;

      // Convert the duration to seconds
      if (mTimeEndOnOff.getValue() != 0) {
         Date dt1 = timePickerToDate(mTimeStart);
         Date dt2 = timePickerToDate(mTimeEnd);
         sec = (dt2.getTime() - dt1.getTime()) / 1000;
      }

      // updateSaveState only allows saving when the end is later than the start, so a saved On
      // duration is positive.
      return (int) sec;
   }

   private void updateScheduleFromUI() {
      // Schedule times are kept in UTC.

      AylaSchedule data = mSchedule;

      data.direction = "input";
      data.utc = true;

      int numSelected = 0;
      for (int i = 0; i < mActiveDays.length; i++) {
         if (mActiveDays[i] == true) {
            numSelected++;
         }
      }
      // Two passes: the first counts the selected days to size the array, and the second fills it
      // with 1-based day numbers. For example, indices 0 and 4 give {1, 5}.
      data.daysOfWeek = new int[numSelected];

      int daysOfWeekIndex = 0;
      for (int i = 0; i < mActiveDays.length; i++) {
         if (mActiveDays[i]) {
            data.daysOfWeek[daysOfWeekIndex++] = i+1;
         }
      }

      // With no days selected the schedule becomes inactive, and its start, duration and interval
      // are cleared.
      data.active = (numSelected == 0) ? false : true;

      if (data.active) {

         data.startDate = Utils.getUtcDateString(new Date());
         data.startTimeEachDay = timePickerToString(mTimeStart);
         data.duration = getDuration();
         // The schedule repeats every day, at 86400 seconds.
         data.interval = 24 * 60 * 60;

      }
      else {
         data.startDate = "";
         data.startTimeEachDay = "";
         data.duration = 0;
         data.interval = 0;
      }

      data.endDate = "";
      data.endTimeEachDay = "";
   }

   private void onSaveClick() {
      // The schedule only exists once the device's "sched1" has loaded; without it the user gets
      // an OK-only alert and nothing is sent.
      if (mSchedule == null) {
         AlertDialog.Builder ad = new AlertDialog.Builder(this.getActivity());
         ad.setTitle(R.string.schedule_timer);
         ad.setMessage(R.string.no_sched1_template);
         ad.setNegativeButton(R.string.action_ok, null);
         ad.show();
         return;
      }

      // The busy indicator stays up until onUpdateScheduleCompleted hides it.
      mListener.showBusyIndicator(true);

      updateScheduleFromUI();

       /*
        * Load the schedule action. A schedule action tells the system what it should do on the time. In this case,
        * we wish to turn on or off by writing a 1 or 0 to a device property named "1_in_0x0006_0x0000". Schedule actions are
        * stored in an array, so we parse through the list and copy only first instances of on and off commands.
        */

       AylaScheduleAction actionTurnOn = null;
       AylaScheduleAction actionTurnOff = null;

      // Any action on that property whose value is not "1" counts as the off action. Actions on
      // other properties are dropped, because the array is replaced below.
      if (mSchedule.scheduleActions != null) {
         for (int index = 0; index < mSchedule.scheduleActions.length; index++) {
            AylaScheduleAction action = mSchedule.scheduleActions[index];
            if (action.name.compareTo("1_in_0x0006_0x0000") == 0) {
               if (action.value.compareTo("1") == 0) {
                  if (actionTurnOn == null) {
                     actionTurnOn = action;
                     // Reflect schedule enable/disable
                     action.active = mSchedule.active;
                  }
               } else if (actionTurnOff == null) {
                  actionTurnOff = action;
                  // Disable when no end time is set, otherwise reflect schedule enable/disable
                  action.active = (mSchedule.duration == 0) ? false : mSchedule.active;
               }
            }
         }
      }

      // Slot 0 is always the on action and slot 1 the off action; either can be null if the
      // schedule had no match.
      AylaScheduleAction[] actions = new AylaScheduleAction[2];
      actions[0] = actionTurnOn;
      actions[1] = actionTurnOff;

      mSchedule.scheduleActions = actions;

      // The result arrives through mUserListener's onUpdateScheduleCompleted, with this fragment
      // as the tag.
      mDevice.updateSchedule(mSchedule, actions, mUserListener, this);
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.day_1:
      case R.id.day_2:
      case R.id.day_3:
      case R.id.day_4:
      case R.id.day_5:
      case R.id.day_6:
      case R.id.day_7:
         // The day index is the offset of the view id from day_1, which depends on the ids being
         // consecutive.
         onActiveDayClick(v, v.getId()-R.id.day_1);
         break;
      case R.id.action_cancel:
         // Cancel unloads the fragment without writing any UI changes back to the schedule.
         mListener.onUnloadModalFragment();
         break;
      case R.id.action_save:
         onSaveClick();
         break;
      }
   }

   @Override
   public void onAttach(Activity activity) {
      // Casting here makes a host that lacks AylaActivityListener fail as soon as it attaches,
      // before any click can use mListener.
      super.onAttach(activity);
      // Verify that the host activity implements the callback interface
      try {
         // Instantiate the main listener so we can send events to the host
         mListener = (AylaActivityListener)activity;
      } catch (ClassCastException e) {
         // The activity doesn't implement the interface, throw exception
         throw new ClassCastException(activity.toString() + " must implement AylaActivityListener");
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Dropping the reference avoids holding a detached activity, so mListener is only usable
      // while attached.
      mListener = null;
   }

   @Override
   public void onStart() {
      super.onStart();
      // Records a screen view for analytics each time the fragment becomes visible.
      Analytics.sendView(this);
   }

   @Override
   public void onActivateFragment() {
   }

   @Override
   public void onDeactivateFragment() {
   }

   @Override
   public void updateArguments(Bundle args) {
      // Keeping the bundle lets a later onCreateView reload the same device.
      mArgs = args;
      updateDevice(args);
      updateSaveState();
   }

   @Override
   public void setData(long id, Object data) {
   }

   @Override
   public void setData(String id, Object data) {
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
   public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
      // Nothing to do
   }

   @Override
   public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {
      // Nothing to do
   }

   @Override
   public void onScheduleModelChange(AylaClientDevice updatedDevice) {
       // This compares references, so only the exact device object shown here triggers a refresh;
       // other devices are only logged.
       if (mDevice == updatedDevice) {
           Analytics.logVerbose(LOG_TAG, "schd: onScheduleModelChange [" + ((updatedDevice == null) ? "null" : updatedDevice.getDSN()) + "] same");
           updateDevice(updatedDevice);
       } else {
           Analytics.logVerbose(LOG_TAG, "schd: onScheduleModelChange [" + ((updatedDevice == null) ? "null" : updatedDevice.getDSN()) + "] different");
       }
   }
}
