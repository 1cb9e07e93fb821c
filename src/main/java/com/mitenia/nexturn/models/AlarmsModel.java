/*
 * Tracks the devices that carry an alarm property trigger, plus an enabled flag, and reports
 * changes to listeners on the UI thread. The constructor registers a client-thread listener and
 * queues updateNodes. Property and trigger callbacks then add devices to mAlarmList and may raise
 * the flag. addDevices and removeDevice create or destroy cloud triggers and report back through
 * Handler callbacks. toggleAlarms switches every listed device's trigger on the client thread.
 * AlarmsContainer shows this state as a switch.
 */
package com.mitenia.nexturn.models;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mitenia.aaml.AylaApplicationTrigger;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.common.BackgroundRunnable;
import com.mitenia.nexturn.listeners.AlarmsModelListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.PushNotification;
import com.mitenia.nexturn.server.SpecialIconContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This Class is a model for all alarm related data.
 */
public class AlarmsModel
{
  private static final String LOG_TAG = AlarmsModel.class.getSimpleName();

  public static final String TRIGGER_NAME_ALARMS = "alarm";

  /**
   * Set by the constructor, so newInstance also replaces the instance that getInstance returns.
   */
  private static AlarmsModel sInstance;

  /**
   * Devices with an alarm trigger. addNode keeps it free of duplicates, and onLogout clears it.
   */
  ArrayList<AylaClientDevice> mAlarmList = new ArrayList<AylaClientDevice>();

  /**
   * Cached flag. setAlarmsEnabled changes it and notifies only on a transition; toggleAlarms and
   * isAlarmsEnabled overwrite it directly.
   */
  boolean mAlarmEnabled = false;
  boolean mHasProperties = false;

  /**
   * Always builds a new model, which also registers one more listener with the client thread.
   */
  public static AlarmsModel newInstance(Context context) { return new AlarmsModel(context); }
  public static AlarmsModel getInstance(Context context)
  {
    // Reuses the cached model when there is one; otherwise the constructor stores the new model in
    // sInstance for later calls.
    return sInstance != null ? sInstance : new AlarmsModel(context);
  }

  /**
   * Localized text used as the push message when an application trigger is created.
   */
  private String mAlarmIsActiveStr;

  /**
   * Passed to getAlarmTrigger and getPropertiesExecute so their results arrive in the callbacks
   * below.
   */
  AylaClientThreadListener mUserListener;

  private AlarmsModel(Context context)
  {
    // Assigned first, so getInstance returns this model even while the constructor is still
    // registering and queuing work.
    sInstance = this;
    mAlarmIsActiveStr = context.getString(R.string.alarm_name_is_active);

    AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener()
    {
      @Override
      public void onGetPropertiesForAllDevicesCompleted(boolean hasProperties)
      {
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AlarmsModel", "onGetPropertiesForAllDevicesCompleted", hasProperties + "", "AylaClientThreadListener");
        // Once properties for all devices are loaded, alarm triggers are requested again on this
        // thread.
        mHasProperties = true;
        updateNodesSync();
      }

      @Override
      public void onGetPropertiesCompleted(AylaClientDevice device, String className, int request, AylaProperty[] properties)
      {
        AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "I", "AlarmsModel", "onGetPropertiesCompleted", request, device.getDSN(), "AylaClientThreadListener");
      }

      @Override
      public void onGetAlarmTrigger(AylaClientDevice device, AylaPropertyTrigger alarmTrigger)
      {
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AlarmsModel", "onGetAlarmTrigger", device.getDSN(), "AylaClientThreadListener");
        // A null trigger means the device has no alarm, so nothing is added or notified.
        if (alarmTrigger != null)
        {
          addNode(device);
          // Only an active trigger raises the flag; an inactive one never lowers it here.
          if (alarmTrigger.active)
          {
            setAlarmsEnabled(true);
          }

          // Sent for every non-null trigger, even when addNode found the device already listed.
          notifyAlarmsModelListChange(null);
        }
      }
    });

    // Starts the first trigger lookup on the client thread rather than in the caller.
    updateNodes();
  }

  // Listeners

  private Set<AlarmsModelListener> mListeners = null;

  public void addListener(AlarmsModelListener l)
  {
    // The set is a CopyOnWriteArraySet, so adding a listener during a notification loop does not
    // disturb that loop.
    getListeners().add(l);

    // Refresh the alarm nodes synchronously so new listeners get current data.
    updateNodesSync();
  }

  public void removeListener(AlarmsModelListener l)
  {
    getListeners().remove(l);
  }

  public Set<AlarmsModelListener> getListeners()
  {
    // Locking on the model keeps two threads from each creating a separate set.
    synchronized (this)
    {
      if (mListeners == null)
      {
        mListeners = new CopyOnWriteArraySet<AlarmsModelListener>();
      }
      return mListeners;
    }
  }

  public Set<AlarmsModelListener> getListeners(AlarmsModelListener listener)
  {
    // For a non-null listener, returns a HashSet copy of the registered listeners with that one
    // added, so an unregistered listener still gets the event exactly once. The registered set
    // itself is left unchanged.
    return listener == null ? getListeners() : new HashSet<AlarmsModelListener>(getListeners()) {{ add(listener); }};
  }

  public void notifyAlarmsModelListChange(final AlarmsModelListener listener)
  {
    // The listener set is read when the runnable runs on the UI thread, so listeners added before
    // then are included.
    AylaMainActivity.getInstance().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        for (AlarmsModelListener l : getListeners(listener))
        {
          l.onAlarmsModelListChange();
        }
      }
    });
  }

  public void notifyAlarmsModelEnabledChange(final AlarmsModelListener listener)
  {
    AylaMainActivity.getInstance().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        for (AlarmsModelListener l : getListeners(listener))
        {
          l.onAlarmsModelEnabledChange();
        }
      }
    });
  }

  public void notifyAlarmsModelToggleCompleted(final AlarmsModelListener listener)
  {
    AylaMainActivity.getInstance().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        for (AlarmsModelListener l : getListeners(listener))
        {
          l.onAlarmsModelToggleCompleted();
        }
      }
    });
  }

  public void notifyAlarmsModelAddDeviceCompleted(final AylaClientDevice device, final AlarmsModelListener listener)
  {
    AylaMainActivity.getInstance().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        for (AlarmsModelListener l : getListeners(listener))
        {
          l.onAlarmsModelAddDeviceCompleted(device);
        }
      }
    });
  }

  public void notifyAlarmsModelRemoveDeviceCompleted(final AylaClientDevice device, final AlarmsModelListener listener)
  {
    AylaMainActivity.getInstance().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        for (AlarmsModelListener l : getListeners(listener))
        {
          l.onAlarmsModelRemoveDeviceCompleted(device);
        }
      }
    });
  }

  // Nodes

  private boolean addNode(AylaClientDevice device)
  {
    boolean result = false;
    // Returns true only when the device was newly added, so callers notify only on a real change.
    if (!mAlarmList.contains(device))
    {
      result = true;
      mAlarmList.add(device);
    }
    return result;
  }

  private boolean removeNode(AylaClientDevice device)
  {
    boolean result = false;
    // Returns true only when the device was listed and has been removed.
    if (mAlarmList.contains(device))
    {
      result = true;
      mAlarmList.remove(device);
    }

    return result;
  }

  // Enabled

  private void setAlarmsEnabled(boolean enabled)
  {
    // Notifies only on a transition; setting true while already true sends no event.
    if (mAlarmEnabled != enabled)
    {
      mAlarmEnabled = enabled;

      // Notify listeners
      notifyAlarmsModelEnabledChange(null);
    }
  }

  public void updateNodesSync()
  {
    // Runs on the caller's thread and only requests triggers; the results arrive in
    // onGetAlarmTrigger.
    ArrayList<AylaClientDevice> devices = AylaAPIDevice.getDevices();
    for (AylaClientDevice device : devices)
    {
      if (device.isNodeAlarmable())
      {
        device.getAlarmTrigger(mUserListener);
      }
    }
  }

  public void updateNodes()
  {
    // On the client thread, an alarmable device without loaded properties has them fetched first.
    // A device with properties gets its trigger requested directly.
    AylaClientThread.getInstance().put(new BackgroundRunnable("updateNodes", "updateNodes", null)
    {
      @Override
      public void run()
      {
        ArrayList<AylaClientDevice> devices = AylaAPIDevice.getDevices();
        for (AylaClientDevice device : devices)
        {
          if (device.isNodeAlarmable())
          {
            if (!device.hasProperties())
            {
              AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AlarmsModel", "noProperties", device.getDSN(), "updateNodes");
              AylaAPIDevice.getPropertiesExecute(device, device.getPropertiesParams(), mUserListener);
            }
            else
            {
              device.getAlarmTrigger(mUserListener);
            }
          }
        }
      }
    });
  }

  // Toggle all alarms

  public void toggleAlarms(final boolean active)
  {
    // The flag is set directly instead of through setAlarmsEnabled, so both notifications go out
    // even if the value did not change.
    AylaClientThread.getInstance().put(new BackgroundRunnable("toggleAlarms", "toggleAlarms", null)
    {
      @Override
      public void run()
      {
        mAlarmEnabled = active;
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AlarmsModel", "AlarmEnabled", mAlarmEnabled + "", "toggleAlarms");

        // Only devices already in the list are switched.
        for (AylaClientDevice device : mAlarmList)
        {
          device.enableAlarmTrigger(active);
        }

        // Notify listeners
        notifyAlarmsModelEnabledChange(null);
        notifyAlarmsModelToggleCompleted(null);
      }
    });
  }

  /*
   * This returns a list of the attached devices to this model
   */
  public ArrayList<AylaClientDevice> getDevices() { return mAlarmList; }

  /**
   * Builds an unsaved trigger that fires when the property equals "1". The random suffix keeps
   * nicknames apart. A device that is neither a door nor a motion sensor is left with no property
   * nickname.
   */
  private AylaPropertyTrigger createAlarmTrigger(AylaClientDevice device)
  {
    Random random = new Random();
    Integer randomInt = random.nextInt();
    AylaPropertyTrigger propertyTrigger = new AylaPropertyTrigger();
    propertyTrigger.deviceNickname = AlarmsModel.TRIGGER_NAME_ALARMS;
    if(device.isDoorSensor())
      propertyTrigger.propertyNickname = "DoorTrigger_" + randomInt;
    else if(device.isMotionSensor())
      propertyTrigger.propertyNickname = "MotionTrigger_" + randomInt;
    propertyTrigger.triggerType = "compare_absolute";
    propertyTrigger.compareType = "==";
    propertyTrigger.value = "1";
    propertyTrigger.active = true;
    return propertyTrigger;
  }

  /**
   * Asks the cloud to attach a push application trigger to a property trigger. On success the
   * returned JSON is parsed into propertyTrigger.applicationTrigger; on failure the code in
   * msg.arg1 is logged.
   */
  private void createPushApplicationTrigger(final AylaClientDevice device, final AylaPropertyTrigger propertyTrigger)
  {
    AylaApplicationTrigger trigger = new AylaApplicationTrigger();
    trigger.name = "push_android";
    trigger.username = "Ayla User";
    trigger.message = mAlarmIsActiveStr;
    trigger.pushSound = AylaClientThread.getInstance().getUserSettings().getAlarmSoundForDeviceNotifications();
    trigger.pushMdata = "{\"data\": \"\"}";
    trigger.registrationId = PushNotification.registrationId;

    // A no-argument Handler is bound to the Looper of the calling thread, so the result is handled
    // on that thread.
    Handler handler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        String resultsString = (String) msg.obj;
        if (msg.what == 0)
        {
          AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "P", "AlarmsModel", "createPushApplicationTrigger", resultsString, "createPushApplicationTrigger");

          propertyTrigger.applicationTrigger = AylaSystemUtils.gson.fromJson(resultsString, AylaApplicationTrigger.class);
        }
        else
        {
          AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "AlarmsModel", "createPushApplicationTrigger", msg.arg1, resultsString, "createPushApplicationTrigger");
        }
      }
    };

    // Create the app trigger
    propertyTrigger.createPushApplicationTrigger(handler, trigger);
  }

  /**
   * For each device, an existing trigger is simply adopted. Without one, a trigger is created in
   * the cloud, and the callback then adds the push trigger, raises the flag and lists the device.
   * Only this creation path sends onAlarmsModelAddDeviceCompleted.
   */
  public void addDevices(ArrayList<AylaClientDevice> devices)
  {
    for (AylaClientDevice device : devices)
    {
      // A final copy lets the anonymous handler capture this loop iteration's device.
      final AylaClientDevice selfReferenceHack = device;
      final AylaProperty property = device.getObservableProperty();
      final AylaPropertyTrigger trigger = device.getAlarmTrigger();
      if (trigger != null)
      {
        // If the property has a trigger already, just add it and move on
        if (addNode(device))
        {
          AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AlarmsModel", "getAlarmTrigger", "[" + device.getDSN() + "] has trigger", "addDevices");
          notifyAlarmsModelListChange(null);
        }
        // An adopted active trigger turns the model's flag on; an inactive one leaves it
        // unchanged.
        if (trigger.active)
        {
          // Activate the alarm setting
          setAlarmsEnabled(true);
        }
      }
      else
      {
        // If starting the request throws, the error is logged and the loop continues with the next
        // device. That device gets no completion notice.
        try
        {
          // Create a trigger object from the property
          AylaPropertyTrigger propertyTrigger = createAlarmTrigger(device);

          // Now actually create the trigger on the cloud.
          property.createTrigger(new Handler()
          {
            @Override
            public void handleMessage(Message msg)
            {
              String resultsString = (String) msg.obj;
              if (msg.what == 0)
              {
                AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "P", "AlarmsModel", "createTrigger", resultsString, "addDevices");
                // The server's response replaces the locally built trigger, so the push trigger is
                // attached to the stored trigger.
                AylaPropertyTrigger propertyTrigger = AylaSystemUtils.gson.fromJson(resultsString, AylaPropertyTrigger.class);
                property.propertyTrigger = propertyTrigger;

                // Create push application trigger object
                createPushApplicationTrigger(selfReferenceHack, propertyTrigger);

                setAlarmsEnabled(true);
                if (addNode(selfReferenceHack)) { notifyAlarmsModelListChange(null); }
              }
              else
              {
                AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "AlarmsModel", "createTrigger", msg.arg1, resultsString, "addDevices");
              }

              // Sent after both success and failure, so listeners can end any pending state.
              notifyAlarmsModelAddDeviceCompleted(selfReferenceHack, null);
            }
          }, propertyTrigger);
        }
        catch (Exception ex)
        {
          AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "AlarmsModel", "error", ex.getLocalizedMessage(), "addDevices");
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * A device without a trigger only causes a list-change notice; it stays in mAlarmList and gets
   * no remove-completed notice.
   */
  public void removeDevice(AylaClientDevice device)
  {
    final AylaClientDevice selfReferenceHack = device;
    final AylaProperty property = device.getObservableProperty();
    final AylaPropertyTrigger trigger = device.getAlarmTrigger();

    if (trigger == null)
    {
      AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AlarmsModel", "getAlarmTrigger", "null [" + device.getDSN() + "]", "removeDevice");
      notifyAlarmsModelListChange(null);
    }
    else
    {
      try
      {
        property.destroyTrigger(new Handler()
        {
          @Override
          public void handleMessage(Message msg)
          {
            String resultsString = (String) msg.obj;
            if (msg.what == 0)
            {
              AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "P", "AlarmsModel", "destroyTrigger", resultsString, "removeDevice");
              // Only a confirmed cloud deletion detaches the trigger from the device and drops the
              // device from the list.
              selfReferenceHack.removeAlarmTrigger(property);
              removeNode(selfReferenceHack);
              notifyAlarmsModelListChange(null);
            }
            else
            {
              AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "F", "AlarmsModel", "destroyTrigger", msg.arg1, resultsString, "removeDevice");
            }

            // Sent whether the deletion succeeded or failed.
            notifyAlarmsModelRemoveDeviceCompleted(selfReferenceHack, null);
          }
        }, trigger);
      }
      catch (Exception ex)
      {
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "AlarmsModel", "error", ex.getLocalizedMessage(), "removeDevice");
        ex.printStackTrace();
      }
    }
  }

  /**
   * True once at least one device has an alarm trigger listed.
   */
  public boolean isAlarmsSetup()
  {
    return mAlarmList != null && mAlarmList.size() > 0;
  }

  public boolean isAlarmsEnabled()
  {
    // Scans every listed device; one active trigger is enough. For example, with one inactive and
    // one active trigger the result is true. The result overwrites the cached flag without
    // notifying listeners.
    boolean result = false;
    if (mAlarmList != null)
    {
      for (AylaClientDevice device : mAlarmList)
      {
        AylaPropertyTrigger trigger = device.getAlarmTrigger();
        if (trigger == null)
        {
          AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AlarmsModel", "getAlarmTrigger", "null [" + device.getDSN() + "]", "isAlarmsEnabled");
        }
        else
        {
          AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AlarmsModel", "getAlarmTrigger", "[" + device.getDSN() + "] alarmTrigger.active=" + trigger.active, "isAlarmsEnabled");
          if (trigger.active)
          {
            result = true;
          }
        }
      }
    }
    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AlarmsModel", "getAlarmTrigger", result + "", "isAlarmsEnabled");

    mAlarmEnabled = result;
    return mAlarmEnabled;
  }

  /**
   * Resets the model's state without notifying listeners; the instance and its listeners stay
   * registered.
   */
  public void onLogout()
  {
    mAlarmEnabled = false;
    mAlarmList.clear();
  }

  /**
   * Presents the alarms as an icon entry whose switch is backed by the shared model.
   */
  public static class AlarmsContainer extends SpecialIconContainer
  {
    AlarmsModel mModel;

    public AlarmsContainer(Context context)
    {
      super(context, context.getString(R.string.title_monitor_alarms));
      // Uses the shared model, so the switch reflects the same list that the callbacks fill.
      mModel = AlarmsModel.getInstance(context);
    }

    @Override
    public boolean isAlarms() { return true; }

    @Override
    public boolean hasSwitch() { return mModel.isAlarmsSetup(); }

    @Override
    public boolean isSwitchChecked() { return mModel.isAlarmsEnabled(); }

    @Override
    public void setSwitchEnabled(boolean enabled) { mModel.toggleAlarms(enabled); }
  }
}
