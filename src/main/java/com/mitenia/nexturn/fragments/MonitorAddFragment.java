/*
 * Shows two ways to add a monitor: connecting opens the monitor scan screen and enrolling opens
 * the enroll-register screen, both loaded as modal fragments through the hosting activity's
 * AylaActivityListener. The options menu is emptied while this screen shows, the title comes from
 * a string resource, and the other fragment-listener callbacks do nothing.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

public class MonitorAddFragment extends Fragment implements AylaFragmentListener, View.OnClickListener {

    private static final int LAYOUT_RESOURCE = R.layout.monitor_add_fragment;
    public static final String FRAG_TAG = MonitorAddFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    private AylaActivityListener mListener;
    /**
     * Root view inflated in onCreateView; both buttons in it send their clicks to onClick.
     */
    private View mView;

    /**
     * Implement {@link Fragment}
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declares an options menu so that onCreateOptionsMenu is called, where the menu is then
        // emptied.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        mView.findViewById(R.id.connect_monitor).setOnClickListener(this);
        mView.findViewById(R.id.enroll_monitor).setOnClickListener(this);

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        Analytics.logDebug(LOG_TAG, "menu: onCreateOptionsMenu");
        // Removes every item already in the menu, so this screen shows no options.
        m.clear();
    }

    /**
     * Implement {@link View.OnClickListener}
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch(id) {
            case R.id.connect_monitor:
                // Neither screen gets arguments; mListener is set in onAttach and is null after
                // onDetach.
                mListener.onLoadModalFragmentFromClass(MonitorScanFragment.class,
                    MonitorScanFragment.FRAG_TAG, null);
                break;
            case R.id.enroll_monitor:
                mListener.onLoadModalFragmentFromClass(MonitorEnrollRegisterFragment.class,
                    MonitorEnrollRegisterFragment.FRAG_TAG, null);
                break;
        }
    }

    /**
     * Implement {@link Fragment}
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException at attach time if the activity does not implement
        // AylaActivityListener, which onClick relies on.
        if (!(activity instanceof AylaActivityListener)) {
            throw new ClassCastException(activity.toString()
                + " must implemenet AylaActivityListener");
        }

        // Retrieve an instance of the listener interface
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

    /**
     * Implement {@link AylaFragmentListener}
     */

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void setData(long id , Object data) {
    }

    @Override
    public void setData(String s, Object o) {

    }

    @Override
    public String getFragmentLabel(Resources r) {
        // Title for this screen, read from resources; the sub label below is null.
        return r.getString(R.string.title_add_new_monitor);
    }

    @Override
    public String getFragmentSubLabel(Resources resources) {
        return null;
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> arrayList) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> arrayList) {
    }

    /**
     * Arguments are ignored, as nothing on this screen depends on them.
     */
    @Override
    public void updateArguments(Bundle arguments) {
    }
}
