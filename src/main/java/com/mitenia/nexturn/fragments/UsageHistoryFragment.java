/*
 * Shows the usage history of one device, chosen by the BUNDLE_DEVICE_ID argument, with its name
 * and type icon and a list adapter in power-usage mode. It asks the device for 25 data points of
 * one property. Results come back through a listener registered with the shared AylaClientThread
 * in onCreateView and removed in onDestroyView. mViewActive keeps late callbacks from touching
 * views after destruction. A progress view stays visible from each request until its success or
 * failure callback.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaProperty;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.adapters.PropertyListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.ArrayList;

public class UsageHistoryFragment extends Fragment implements AylaFragmentListener {
    private static final int LAYOUT_RESOURCE = R.layout.usage_history_fragment;

    public static final String FRAG_TAG =
                    UsageHistoryFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    private long                            mDeviceId;
    private AylaClientDevice                mDevice;

    /**
     * mPropKey is the key of the data now in the adapter; null makes the next result load whatever
     * its key.
     */
    private String                          mPropKey, mPropName;

    /**
     * True between onCreateView and onDestroyView; callbacks check it before touching any view.
     */
    private boolean                         mViewActive;

    private View                            mProgressView;

    private PropertyListAdapter             mHistoryAdapter;
    private ListView                        mHistoryList;

    private View                            mView;

    private AylaActivityListener            mListener;
    private AylaClientThreadListener        mUserListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mViewActive = true;

        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        mHistoryAdapter = new PropertyListAdapter(getActivity());
        // Power-usage mode is switched on before any property reaches the adapter.
        mHistoryAdapter.setPowerUsage(true);
        mHistoryList = (ListView) mView.findViewById(R.id.list);
        mHistoryList.setAdapter(mHistoryAdapter);
        mProgressView = mView.findViewById(R.id.list_progress_container);
        mProgressView.setVisibility(View.VISIBLE);
        // Reset on each new view, so the first result after recreation always fills the fresh
        // adapter.
        mPropKey = null;
        mPropName = null;
        // Registered before updateArguments runs, because updateDevice passes mUserListener to
        // getDataPoints; registering later would pass null.
        AylaClientThread.getInstance().addListener(
                        mUserListener = new AylaClientThreadListener() {
            @Override
            public void onGetDataPointsSuccess(final AylaClientDevice device, final AylaProperty prop,
                            final String key) {
                if (mViewActive) {
                    // A repeated result with the same key keeps the current adapter data, and the
                    // progress view is hidden either way.
                    if (!TextUtils.equals(key, mPropKey)) {
                        mPropKey = key;
                        mHistoryAdapter.setProperty(prop);
                    }
                    mProgressView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onGetDataPointsFailure(final AylaClientDevice device, final int err) {
                if (mViewActive) {
                    // A failure only hides the progress view, leaving the list as it was.
                    mProgressView.setVisibility(View.GONE);
                }
            }
        });

        updateArguments(getArguments());

        return mView;
    }

    @Override
    public void onDestroyView() {

        // Cleared first, so callbacks still in flight ignore the views being torn down.
        mViewActive = false;

        if (mUserListener != null) {
            // Removing the listener from the shared thread stops it from holding this fragment
            // after its view is gone.
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }

        super.onDestroyView();
    }


    /**
     * Starts the data point request, then fills in the name and icon. The type checks run in order
     * and the first match wins; a device that matches none keeps the layout's default glyph.
     */
    private void updateDevice(AylaClientDevice device) {

        mDevice = device;

        mProgressView.setVisibility(View.VISIBLE);
        mPropName = "1_in_0x0702_0x0000";
        // Requests 25 points, reported through mUserListener.
        mDevice.getDataPoints(mPropName, 25, mUserListener);
        mDevice.getDevice();

        String text = mDevice.getName();
        TextView tv = (TextView) mView.findViewById(R.id.name);
        tv.setText(text);

        final Resources res = getResources();
        Drawable d = null;
        if (mDevice.isDoorSensor()) {
            d = res.getDrawable(R.drawable.ic_action_door_white_100);
        } else if (mDevice.isRemoteSwitch()) {
            d = res.getDrawable(R.drawable.ic_action_remote_white_100);
        } else if (mDevice.isLightSwitch()) {
            d = res.getDrawable(R.drawable.ic_action_lightbulb_white_100);
        } else if (mDevice.isSmartPlug()) {
            d = res.getDrawable(R.drawable.ic_action_outlet_white_100);
        } else if (mDevice.isMotionSensor()) {
            d = res.getDrawable(R.drawable.ic_action_motionsensor_white_100);
        }

        if (d != null) {
            ((ImageView) mView.findViewById(R.id.type_glyph)).setImageDrawable(d);
        }
    }

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement AylaActivityListener fails at attach time, with the
            // activity named in the rethrown exception.
            mListener = (AylaActivityListener) activity;
        } catch (ClassCastException e) {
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
        // Reports a screen view each time the fragment starts.
        Analytics.sendView(this);
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
    }

    /**
     * Called from onCreateView with the fragment arguments and open to later calls with new ones.
     * It reads BUNDLE_DEVICE_ID, which is 0 when absent, and reloads that device. A null bundle
     * leaves the current device unchanged.
     */
    @Override
    public void updateArguments(Bundle args) {
        if (args != null) {
            mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
            updateDevice(AylaAPIDevice.getDeviceById(mDeviceId));
        }
    }

    /**
     * The remaining AylaFragmentListener hooks do nothing, and the label methods return null.
     */
    @Override
    public void setData(long id, Object data) {
    }

    @Override
    public void setData(String key, Object data) {
    }

    @Override
    public String getFragmentLabel(Resources res) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;
    }
}
