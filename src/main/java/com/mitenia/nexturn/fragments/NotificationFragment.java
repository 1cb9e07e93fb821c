/*
 * Shows messages pushed to the app together with recent events from devices that send
 * notifications. onCreateView marks every saved message as read and passes the messages stored in
 * SharedPreferences to the adapter. It then fetches the last 25 datapoints of each notification
 * device's observable property through a listener registered with AylaClientThread. Status changes
 * on those devices trigger new fetches, and deviceListComplete can swap in a new device list.
 * mViewActive and onDestroyView keep late callbacks away from the dead view and remove each
 * listener this fragment added.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.NotificationListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This fragment will display all of recent notifications in list view.
 *
 */
public class NotificationFragment extends Fragment implements AylaFragmentListener, MonitorStatusListener {
    /**
     * Bundle key for the message index that opened this screen; onCreateView reads it into
     * mIndexCurrent, which is -1 when there are no arguments.
     */
    static final public String BUNDLE_MSG_ID = "BUNDLE_MSG_ID";	

    private static final int LAYOUT_RESOURCE = R.layout.notification_fragment;

    public static final String FRAG_TAG = NotificationFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;
    private NotificationListAdapter mAdapter;

    private AylaActivityListener mListener;
    private AylaClientThreadListener mUserListener;
    private View mView;

    private ListView mListview;
    /**
     * True only between onCreateView and onDestroyView; datapoint callbacks check it before
     * touching the screen.
     */
    private boolean mViewActive;

    private long mIndexCurrent;
    /**
     * Highest saved message index, read from INDEX; readMessages loops from 1 up to it.
     */
    private long mIndexTop;
    /**
     * INDEX_READ as it was before this screen marked all messages read.
     */
    private long mIndexPrevious;
    /**
     * Key of the last datapoint result given to the adapter; a callback with the same key is
     * ignored.
     */
    private String mPropKey;
    /**
     * Devices whose status listeners are registered; removeStatusListeners must run on this list
     * before it is replaced.
     */
    private List<AylaClientDevice> mNotificationDeviceList;

    // ----------------------------------------------------------------------------------------
    //
    // Android fragment methods
    //
    // ----------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewActive = true;
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
        mAdapter = new NotificationListAdapter(getActivity());
        mListview = (ListView) mView.findViewById(R.id.list);
        mListview.setAdapter(mAdapter);
        this.mPropKey = null;
        // Callbacks may arrive after the view is gone, so each checks mViewActive first.
        this.mUserListener = new AylaClientThreadListener() {
            @Override
            public void onGetDataPointsSuccess(AylaClientDevice device, AylaProperty prop, String key) {
                if (NotificationFragment.this.mViewActive) {
                    AylaMainActivity.getInstance().showBusyIndicator(false);
                    if (!TextUtils.equals(key, NotificationFragment.this.mPropKey)) {
                        NotificationFragment.this.mPropKey = key;
                        NotificationFragment.this.mAdapter.setProperty(device, prop);
                    }

                }

            }
            @Override
            public void onGetDataPointsFailure(AylaClientDevice device, int what) {
                if (NotificationFragment.this.mViewActive) {
                    AylaMainActivity.getInstance().showBusyIndicator(false);
                }
            }
        };
        // Registered with the shared client thread, so onDestroyView has to remove it.
        AylaClientThread.getInstance().addListener(mUserListener );


        Bundle args = getArguments();
        if(args != null) {
            mIndexCurrent = args.getLong(BUNDLE_MSG_ID);
        } else {
            mIndexCurrent = -1;
        }

        // Must run before readMessages, which reads only up to the mIndexTop set here: with INDEX
        // at 5, MSG_1 to MSG_5 are read, any missing key is skipped, and INDEX_READ becomes 5.
        updateReadPointer();
        // The null device makes every row a message row.
        mAdapter.setData(null, readMessages());
        updateDeviceList();
        return mView;
    }

    /**
     * The messages pushed to this app, which GcmIntentService saved as MSG_n with the time
     * DATE_n (n from 1 to INDEX), as rows among the sensors' events; a row without a device is a
     * message.
     */
    private AylaDatapoint[] readMessages() {
        SharedPreferences settings = AylaMainActivity.getInstance().getSharedPreferences("AylaNotifPrefs", AylaMainActivity.MODE_PRIVATE);
        List<AylaDatapoint> messages = new ArrayList<AylaDatapoint>();
        for (long index = 1; index <= mIndexTop; index++) {
            String msg = settings.getString("MSG_" + index, null);
            if (msg != null) {
                JsonObject message = new JsonObject();
                message.addProperty("value", msg);
                // A missing date falls back to 0, the start of the epoch.
                message.addProperty("created_at", Utils.getAylaDateString(new Date(settings.getLong("DATE_" + index, 0))));
                // Each message is built as JSON and turned into an AylaDatapoint, so the adapter
                // can show it like a device event.
                messages.add(AylaSystemUtils.gson.fromJson(message, AylaDatapoint.class));
            }
        }
        return messages.toArray(new AylaDatapoint[messages.size()]);
    }

    private void updateReadPointer() {
        SharedPreferences settings = AylaMainActivity.getInstance().getSharedPreferences("AylaNotifPrefs", AylaMainActivity.MODE_PRIVATE);
        // Retrieve previous read index number
        mIndexTop = settings.getLong("INDEX", 0);
        mIndexPrevious = settings.getLong("INDEX_READ", 0);
        // read up to top index
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("INDEX_READ", mIndexTop);
        // commit writes synchronously, so the read pointer is stored before the list is built.
        editor.commit();
    }

    @Override
    public void onDestroyView() {
        // Cleared first so any callback arriving during teardown leaves the view alone.
        mViewActive = false;
        removeStatusListeners();
        if (this.mUserListener != null) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }
        // Dropped so a rebuilt view loads the device list afresh instead of comparing against the
        // old one.
        mNotificationDeviceList = null;
        super.onDestroyView();
    }

    private void removeStatusListeners() {
        if (mNotificationDeviceList != null) {
            for(AylaClientDevice d : mNotificationDeviceList) {
                // Special-icon devices are skipped here just as in addStatusListeners, so the adds
                // and removes stay paired.
                if (d.isSpecialIcon())
                    continue;
                d.removeStatusListener(this);
            }
        }
    }

    private void addStatusListeners() {
        if (mNotificationDeviceList != null) {
            for(AylaClientDevice d : mNotificationDeviceList) {
                if (d.isSpecialIcon())
                    continue;
                d.addStatusListener(this);
            }
        }
    }

    private void getDatapoints() {
        if (mNotificationDeviceList != null && mNotificationDeviceList.size() > 0) {
            for (AylaClientDevice d : mNotificationDeviceList ) {
                AylaProperty p = d.getObservableProperty();
                if(p  != null) {
                    // Results go to mUserListener, which hides the busy indicator; devices without
                    // an observable property are not asked.
                    d.getDataPoints(p.name, 25, mUserListener);
                }
            }

        }  else {
            // With no devices, no callback will come, so the busy indicator is hidden here.
            AylaMainActivity.getInstance().showBusyIndicator(false);
        }
    }

    private void updateDeviceList() {
        ArrayList<AylaClientDevice> devices = AylaAPIDevice.getNotificationDeviceList();
        // Listeners are swapped only when the list has changed; the old devices lose this fragment
        // as a listener before the new ones gain it.
        if (!AylaAPIDevice.hasDeviceListChanged(devices, mNotificationDeviceList))	// same as existing; nothing to add
            return;
        AylaMainActivity.getInstance().showBusyIndicator(true);
        removeStatusListeners();
        mNotificationDeviceList = devices;
        addStatusListeners();
        getDatapoints();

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
        // No title or subtitle is supplied for this screen.
        return null;
    }


    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;
    }


    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
        // The finished list is compared with the current one and loaded only if it changed.
        updateDeviceList();
    }

    @Override
    public void onMonitorStatusChanged(AylaClientDevice device) {
        // Any status change refetches datapoints for every notification device, not just the one
        // that changed.
        getDatapoints();
    }

    @Override
    public void updateArguments(Bundle args) {
    }
}
