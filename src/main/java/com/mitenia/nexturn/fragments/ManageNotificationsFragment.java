/*
 * Lets the user turn push notifications on or off for one door or motion sensor, and choose
 * whether they fire on open, on close or on any change. The device id comes from the arguments or
 * from updateArguments. updateDevice moves the status listener to that device and fills the menu.
 * updateView then shows the device's name and glyph and calls getTrigger. getTrigger loads the
 * observable property's triggers through nested Handler callbacks, sets the switch and menu from
 * the trigger it picks, then looks up that trigger's push_android application trigger. Saving
 * calls createTrigger or removeTrigger depending on the switch, and closes the screen without
 * waiting for replies.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaApplicationTrigger;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.adapters.MenuListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaContact;
import com.mitenia.nexturn.server.PushNotification;
import com.mitenia.nexturn.views.AylaToggleButton;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * ManageNotificationsFragment
 *
 * Fragment to turn on/off push notifications for a particular device, and to set the trigger for the notification
 *
 */
public class ManageNotificationsFragment extends Fragment implements AylaFragmentListener, MonitorStatusListener, View.OnClickListener {
    private static final int LAYOUT_RESOURCE = R.layout.manage_notifications_fragment;
    public static final String FRAG_TAG = ManageNotificationsFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    private AylaActivityListener mListener = null;
    /**
     * Read from the "BUNDLE_DEVICE_ID" bundle entry; Bundle.getLong yields 0 when the entry is
     * absent.
     */
    private long mDeviceId;
    private AylaClientDevice mDevice;
    private View mView;
    private AylaToggleButton mSwitchView;
    private MenuListAdapter mAdapter;
    private ListView mListView;
    /**
     * Property whose triggers are edited, taken from the device's observable property in
     * getTrigger; while it is null, save does nothing.
     */
    private AylaProperty mCurrentProperty;
    /**
     * The push_android application trigger attached to mCurrentTrigger; null until the second
     * fetch in getTrigger or the create in createPushApplicationTrigger succeeds.
     */
    private AylaApplicationTrigger mCurrentAppTrigger;
    /**
     * The notification trigger found by getTrigger or created by createTrigger; while it is null
     * the switch shows off.
     */
    private AylaPropertyTrigger mCurrentTrigger;
    /**
     * Message text set by createSensorTrigger and read later by createPushApplicationTrigger, so
     * the property trigger must be built before the push trigger.
     */
    private String mPushMessage;
    /**
     * Arguments from updateArguments; when set, they take precedence over getArguments so a
     * recreated view shows the most recently requested device.
     */
    private Bundle mArgs = null;

    public ManageNotificationsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        // Hook up our switch view
        mSwitchView = (AylaToggleButton) mView.findViewById(R.id.notification_toggle);

        // Our list adapter and view
        mAdapter = new MenuListAdapter(getActivity(), null);
        mListView = (ListView) mView.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);

        // Notify us of cancel/save button clicks
        mView.findViewById(R.id.action_cancel).setOnClickListener(this);
        // Cancel and save are the only clicks handled; the toggle has no listener, so its checked
        // state is read only when saving.
        mView.findViewById(R.id.action_save).setOnClickListener(this);

        // Pull arguments to get the device to show
        updateDevice((mArgs != null ? mArgs : this.getArguments()));

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Stops the device's status polling this screen started.
        updateDevice((AylaClientDevice) null);
        // Cleared so the next onCreateView falls back to the fragment's own arguments.
        mArgs = null;
        super.onDestroyView();
    }

    private void updateDevice(Bundle bundle) {
        if (bundle != null) {
            mDeviceId = bundle.getLong("BUNDLE_DEVICE_ID");
            // If the lookup returns null, the other overload only detaches from the previous
            // device and resets the switch.
            updateDevice(AylaAPIDevice.getDeviceById(mDeviceId));
        }
    }

    private void updateDevice(AylaClientDevice device) {
        // Detaching first stops status callbacks and debug mode on the old device; passing null
        // therefore just releases the old one.
        if (mDevice != null) {
            mDevice.removeStatusListener(this);
            mDevice.setDeviceDebug(false);
        }

        mDevice = device;

        if (mDevice != null) {
            mDevice.addStatusListener(this);
            // Add options to our menu
            if (mDevice.isDoorSensor()) {
                // Menu order matters: index 0 is opens, 1 is closes and 2 is either, matching the
                // cases in createSensorTrigger and the values returned by getCurrentPushType. For
                // a device that is neither sensor, the menu keeps its earlier contents.
                mAdapter.setData(new Integer[]{R.string.notification_door_opens, R.string.notification_door_closes, R.string.notification_door_opens_closes});
            } else if (mDevice.isMotionSensor()) {
                mAdapter.setData(new Integer[]{R.string.notification_motion_opens, R.string.notification_motion_closes, R.string.notification_motion_opens_closes});
            }
        }
        updateView();
    }

    private void updateView() {
        if (getActivity() == null) {
            return;
        }

        // Starts unchecked; getTrigger sets it again once the trigger list has loaded.
        mSwitchView.setChecked(false);

        if (mDevice == null) {
            return;
        }

        // Grab the latest device information
        mDevice.getDevice();

        // Set our device type label and glyph
        TextView label = (TextView)mView.findViewById(R.id.name);
        label.setText(mDevice.getName());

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
        // When no type matches, the image keeps whatever the layout or a previous device left
        // there.
        if (glyph != null) {
            ImageView image = (ImageView)mView.findViewById(R.id.type_glyph);
            image.setImageDrawable(glyph);
        }

        // Runs on every refresh and first clears the cached triggers, so a save made before the
        // replies arrive sees no current trigger.
        getTrigger();
    }

    /**
     * Maps the loaded trigger back to a menu index, the reverse of createSensorTrigger. For
     * example, compareType "==" with value "0" gives 1 (closes), and value "1" gives 0 (opens). A
     * null compareType gives 2 whatever the value, and any other value gives -1. mCurrentTrigger
     * must be non-null.
     */
    private int getCurrentPushType() {
        int selMenuItem = -1;
        if (mCurrentTrigger.compareType == null) {
            selMenuItem = 2;
        } else if (mCurrentTrigger.value != null && mCurrentTrigger.value.compareTo("0") == 0) {
            selMenuItem = 1;
        } else if (mCurrentTrigger.value != null && mCurrentTrigger.value.compareTo("1") == 0) {
            selMenuItem = 0;
        }

        return selMenuItem;
    }

    private void createPushApplicationTrigger(AylaPropertyTrigger propertyTrigger) {
        // Describes where the push goes for the property trigger: the stored message, the user's
        // alarm sound setting and this install's push registration id.
        AylaApplicationTrigger applicationTrigger = new AylaApplicationTrigger();
        applicationTrigger.name = "push_android";
        applicationTrigger.username = "Ayla User";
        applicationTrigger.message = mPushMessage;
        applicationTrigger.pushSound = AylaClientThread.getInstance().getUserSettings().getAlarmSoundForDeviceNotifications();
        applicationTrigger.registrationId = PushNotification.registrationId;

        propertyTrigger.createPushApplicationTrigger(
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String jsonResults = (String) msg.obj;

                        // On success, the server's copy replaces the local trigger and becomes
                        // mCurrentAppTrigger; a failure is neither logged nor reported.
                        if (msg.what == 0) {
                            propertyTrigger.applicationTrigger = AylaSystemUtils.gson.fromJson(jsonResults, AylaApplicationTrigger.class);
                            mCurrentAppTrigger = propertyTrigger.applicationTrigger;
                        }
                    }
                },
                applicationTrigger);
    }

    /**
     * Builds a new, active property trigger from the menu selection and, as a side effect, sets
     * mPushMessage for the later application trigger.
     */
    private AylaPropertyTrigger createSensorTrigger() {
        AylaPropertyTrigger trigger = null;

        Random rand = new Random();
        // The random suffix keeps nicknames apart, as in "DoorTrigger_42"; nextInt can return a
        // negative number, so the suffix may carry a minus sign.
        Integer randInt = rand.nextInt();
        trigger = new AylaPropertyTrigger();

        // A device that is neither a door nor a motion sensor gets no nickname.
        if (mDevice.isDoorSensor()) {
            trigger.propertyNickname = "DoorTrigger_" + randInt;
        } else if (mDevice.isMotionSensor()) {
            trigger.propertyNickname = "MotionTrigger_" + randInt;
        }
        trigger.active = true;

        // An index outside 0 to 2 matches no case, which leaves the trigger with no type or value
        // and leaves mPushMessage as an earlier call set it.
        switch (mAdapter.getSelectedIndex()) {
            case 0: // Opens
                // The message is the literal [[device_product_name]] token, a space, then a
                // localized status string.
                mPushMessage = "[[device_product_name]] " + getString(mDevice.isDoorSensor() ? R.string.status_open : R.string.status_movement);
                trigger.triggerType =  "compare_absolute";
                trigger.compareType = "==";
                trigger.value = "1";
                break;
            case 1: // Closes
                mPushMessage = "[[device_product_name]] " + getString(mDevice.isDoorSensor() ? R.string.status_closed : R.string.status_no_movement);
                trigger.triggerType =  "compare_absolute";
                trigger.compareType = "==";
                trigger.value = "0";
                break;

            case 2: // Any
                mPushMessage = "[[device_product_name]] " + getString(R.string.status_changed);
                trigger.triggerType =  "always";
                trigger.compareType = null;
                trigger.value =  null;
                break;
        }
        return trigger;
    }

    /***************************************************************************
     * API Device Operations
     **************************************************************************/

    private void getTrigger() {

        // Cleared before the fetch so results from an earlier device or load never mix with this
        // one.
        mCurrentAppTrigger = null;
        mCurrentTrigger = null;
        mCurrentProperty = mDevice.getObservableProperty();

        if (mCurrentProperty != null) {
            // Stays null, so neither fetch passes extra parameters.
            Map<String,String> callParams = null;

            mCurrentProperty.getTriggers(new Handler() {
                 @Override
                 public void handleMessage(Message msg) {
                     String jsonResults = (String) msg.obj;

                     // On failure the trigger stays null, and the code below then shows the switch
                     // as off.
                     if (msg.what == 0) {
                         mCurrentProperty.propertyTriggers = AylaSystemUtils.gson.fromJson(jsonResults, AylaPropertyTrigger[].class);
                         // Pick the last trigger that doesn't belong to the alarm or a contact
                         for(AylaPropertyTrigger propertyTrigger : mCurrentProperty.propertyTriggers) {
                             // Triggers with deviceNickname "alarm" are skipped, so the alarm's
                             // triggers never appear as this device's notification, and so are the
                             // owner's and contacts' (propertyNickname is the contact id). When
                             // there are several, the last match wins.
                             if(!TextUtils.equals(propertyTrigger.deviceNickname, "alarm")
                                     && !String.valueOf(propertyTrigger.propertyNickname).startsWith(AylaContact.AYLA_CONTACT_DATUM_PREFIX)) {
                                 mCurrentTrigger = propertyTrigger;
                             }
                         }
                     }

                     // Runs for both outcomes of the fetch, so the switch always reflects what was
                     // found.
                     mSwitchView.setChecked( (mCurrentTrigger != null) );
                     if(mCurrentTrigger != null) {
                         // The menu selection is set from the server's trigger before its
                         // application triggers have loaded.
                         mAdapter.setSelectedIndex(getCurrentPushType());
                         mCurrentTrigger.getTriggers(new Handler() {
                             @Override
                             public void handleMessage(Message msg) {
                                 String jsonResults = (String) msg.obj;
                                 if (msg.what == 0) {
                                     mCurrentTrigger.applicationTriggers = AylaSystemUtils.gson.fromJson(jsonResults, AylaApplicationTrigger[].class);

                                     for (AylaApplicationTrigger applicationTrigger : mCurrentTrigger.applicationTriggers) {
                                         // When several are named push_android, the last one wins.
                                         if (applicationTrigger.name.equals("push_android")) {
                                             mCurrentAppTrigger = applicationTrigger;
                                         }
                                     }
                                 }
                             }
                         }, callParams);
                     }
                 }
             }, callParams);
        }
    }

    /**
     * The removal is asynchronous. The fields stay set after it is sent, and failures are only
     * logged. The trigger removed is the one current when it is sent.
     */
    private void removeTrigger() {
        final AylaPropertyTrigger trigger = mCurrentTrigger;

        try {
            if (mCurrentTrigger != null) {

                // With an application trigger, the property trigger is destroyed only after the
                // application trigger's destroy succeeds; if that step fails, both stay and the
                // error is only logged. The second call uses mCurrentProperty as it is when the
                // first reply arrives.
                if (mCurrentAppTrigger != null) {
                    // Remove the application trigger first, then the property trigger
                    mCurrentTrigger.destroyTrigger(
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 0) {
                                        // Success lines start with "P" and the operation name;
                                        // failure lines start with "F" and carry msg.arg1 and
                                        // msg.obj.
                                        String passMsg = String.format(Locale.US,"%s, %s, %s:%s, %s", "P", "nexTurn", "return", "success","destroyPropertyTrigger");
                                        AylaSystemUtils.saveToLog(passMsg);

                                        mCurrentProperty.destroyTrigger(
                                                new Handler() {
                                                    @Override
                                                    public void handleMessage(Message msg) {
                                                        if (msg.what == 0) {
                                                            String passMsg = String.format(Locale.US,"%s, %s, %s:%s, %s", "P", "nexTurn", "return", "success","destroyTrigger");
                                                            AylaSystemUtils.saveToLog(passMsg);
                                                        }
                                                        else {
                                                            String errMsg = String.format(Locale.US,"%s, %s, %s:%d, %s, %s", "F", "nexTurn", "error", msg.arg1, msg.obj, "destroyTrigger");
                                                            AylaSystemUtils.saveToLog(errMsg);
                                                        }
                                                    }
                                                },
                                                trigger);
                                    }
                                    else {
                                        String errMsg = String.format(Locale.US,"%s, %s, %s:%d, %s, %s", "F", "nexTurn", "error", msg.arg1, msg.obj, "destroyPropertyTrigger");
                                        AylaSystemUtils.saveToLog(errMsg);
                                    }
                                }
                            },
                            mCurrentAppTrigger);
                }
                else {
                    // With no application trigger known, the property trigger is destroyed in a
                    // single call.
                    mCurrentProperty.destroyTrigger(
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 0) {
                                        String passMsg = String.format(Locale.US,"%s, %s, %s:%s, %s", "P", "nexTurn", "return", "success","destroyTrigger");
                                        AylaSystemUtils.saveToLog(passMsg);
                                    }
                                    else {
                                        String errMsg = String.format(Locale.US,"%s, %s, %s:%d, %s, %s", "F", "nexTurn", "error",msg.arg1, msg.obj, "destroyTrigger");
                                        AylaSystemUtils.saveToLog(errMsg);
                                    }
                                }
                            },
                            mCurrentTrigger);
                }
            }
        }catch(Exception ex) {
            // Exceptions thrown while sending are printed and swallowed; the caller sees no
            // failure.
            ex.printStackTrace();
        }
    }

    private void createTrigger() {
        // If the existing trigger already matches the selected option, nothing is sent. If it does
        // not match, removal and creation are both sent at once, and neither waits for the other;
        // the removal keeps the old trigger, so the new one stays whichever reply comes first.
        if (mCurrentTrigger != null) {
            // Trigger Found, make sure it applies to the current selection
            int selMenuItem = getCurrentPushType();
            // The same option is still selected, so nothing is sent.
            if (selMenuItem == mAdapter.getSelectedIndex()) {
                return;
            }

            // Remove the trigger
            removeTrigger();
        }

        try {
            // The menu index at this moment decides the new trigger's type and value.
            AylaPropertyTrigger trigger = createSensorTrigger();

            mCurrentProperty.createTrigger(
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            String jsonResults = (String) msg.obj;
                            if (msg.what == 0) {
                                // The server reply replaces the local trigger and becomes
                                // mCurrentTrigger, so later reads of the type and later removals
                                // use the server's version.
                                mCurrentProperty.propertyTrigger = AylaSystemUtils.gson.fromJson(jsonResults, AylaPropertyTrigger.class);
                                mCurrentTrigger = mCurrentProperty.propertyTrigger;

                                String passMsg = String.format(Locale.US,"%s, %s, %s:%s, %s", "P", "nexTurn", "value", mCurrentTrigger.value, "createPropertyTrigger");
                                AylaSystemUtils.saveToLog(passMsg);

                                // now we create a push application trigger, meaning this application is the one we want to notify
                                createPushApplicationTrigger(mCurrentTrigger);
                            }
                            else {
                                String errMsg = String.format(Locale.US,"%s, %s, %s:%d, %s, %s", "F", "nexTurn", "error", msg.arg1, msg.obj, "createPropertyTrigger");
                                AylaSystemUtils.saveToLog(errMsg);
                            }
                        }
                    },
                    trigger);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /***************************************************************************
     * UI Operations
     **************************************************************************/

    private void onSaveNotificationSettings() {
        // Without a loaded property, save does nothing and the screen stays open.
        if(mCurrentProperty != null) {
            if (mSwitchView.isChecked()) {
                // Ensure we've saved off push settings
                createTrigger();
            } else {
                // Remove notifications
                removeTrigger();
            }
            // Closes right after sending; results arrive later through the handlers and are not
            // shown to the user.
            mListener.onUnloadModalFragment();
        }
    }

    /***************************************************************************
     * UI callbacks
     **************************************************************************/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel:
                // Closes without sending anything.
                mListener.onUnloadModalFragment();
                break;
            case R.id.action_save:
                onSaveNotificationSettings();
                break;

        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // To be able to control the parent activity
        if (activity instanceof AylaActivityListener) {
            mListener = (AylaActivityListener) activity;
        } else {
            // Fails at attach time when the host activity does not implement AylaActivityListener.
            throw new ClassCastException(activity.toString()
                    + " must implement AylaActivityListener");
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
        // Report the view to analytics when the fragment starts
        Analytics.sendView(this);
    }

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void setData(long deviceLanModuleId, Object object) {
    }

    @Override
    public void setData(String componentId, Object object) {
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
    public void deviceListChanged(ArrayList<AylaClientDevice> list) {
    }

    @Override
    public void updateArguments(Bundle args) {
        // Stored so that a later onCreateView uses these instead of the original arguments;
        // updateDevice applies them now, and updateView skips the widgets when no activity is
        // attached.
        mArgs = args;
        updateDevice(mArgs);
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> list) {
    }

    @Override
    public void onMonitorStatusChanged(AylaClientDevice device) {
    }
}
