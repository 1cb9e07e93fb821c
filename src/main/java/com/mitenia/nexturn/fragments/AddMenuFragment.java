/*
 * Shows a small modal menu with three touchable rows: add a device, create a group, or cancel.
 * Each row has two listeners. A touch listener recolours the row while a finger is down. A click
 * listener asks the host activity to load the matching modal screen or to close this one. The host
 * activity is held from onAttach until onDetach, and the listener-interface methods have empty
 * bodies or return null.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

public class AddMenuFragment extends Fragment implements AylaFragmentListener, MonitorDeviceListListener,
        MonitorStatusListener, View.OnClickListener, View.OnTouchListener {
    public static final String FRAG_TAG       = AddMenuFragment.class.getSimpleName();
    private static final String LOG_TAG       = FRAG_TAG;

    private static final int LAYOUT_RESOURCE  = R.layout.add_menu_fragment;
    private View                  mView;
    /**
     * Host activity that onClick calls; set in onAttach and set to null in onDetach.
     */
    private AylaActivityListener  mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks the fragment as taking part in the options menu; this is set before super.onCreate
        // runs.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
        // Each row registers the fragment for both clicks and touches. The touch handler only
        // recolours, so it has to leave the event unconsumed for the click to fire.
        mView.findViewById(R.id.new_device).setOnClickListener(this);
        mView.findViewById(R.id.new_device).setOnTouchListener(this);
        mView.findViewById(R.id.new_group).setOnClickListener(this);
        mView.findViewById(R.id.new_group).setOnTouchListener(this);
        mView.findViewById(R.id.cancel).setOnClickListener(this);
        mView.findViewById(R.id.cancel).setOnTouchListener(this);
        return mView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Zero means "no change". Actions other than down, up and cancel (ACTION_MOVE, for
        // example) leave bgc at 0, and the recolouring block below is skipped.
        int id = 0;
        int bgc = 0;
        int fgc = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                id = R.drawable.ic_action_add_red_100;
                fgc = R.color.theme_1;
                bgc = R.color.selected;
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is grouped with up, so a gesture the system cancels still restores the white
            // icon, white text and transparent background.
            case MotionEvent.ACTION_UP:
                id = R.drawable.ic_action_add_white_100;
                fgc = R.color.white;
                bgc = R.color.transparent;
                break;
        }

        if (bgc != 0) {
            Resources res = getResources();
            v.setBackgroundColor(res.getColor(bgc));
            // The cast requires each touched row to be a RelativeLayout. Its ImageView children
            // get the red or white add icon, and its TextView children get the matching text
            // colour.
            RelativeLayout rl = (RelativeLayout)v;
            for (int i = rl.getChildCount()-1; i >= 0; i--) {
                View child = rl.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setImageDrawable(res.getDrawable(id));
                } else if (child instanceof TextView) {
                    ((TextView) child).setTextColor(res.getColor(fgc));
                }
            }
        }
        // Returning false leaves the touch unconsumed, so the view still performs its click and
        // onClick runs afterwards.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The click sound is played for every row before the switch on the view id.
        v.playSoundEffect(SoundEffectConstants.CLICK);
        switch (v.getId()) {
            case R.id.new_device:
                // Both add choices load their modal screen with no arguments and ask the host to
                // clear the back stack.
                mListener.onLoadModalFragmentFromClassClearBackStack(FindDeviceFragment.class,
                        FindDeviceFragment.FRAG_TAG, null);
                break;
            case R.id.new_group:
                mListener.onLoadModalFragmentFromClassClearBackStack(CreateNewGroupFragment.class,
                        CreateNewGroupFragment.FRAG_TAG, null);
                break;
            case R.id.cancel:
                mListener.onUnloadModalFragment();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the host cannot receive the load and unload requests that
        // onClick sends.
        if (!(activity instanceof AylaActivityListener))
            throw new ClassCastException(activity.toString() + " must implement AylaActivityListener");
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

    //---------------------------------------------------------------
    // AylaFragmentListener methods
    //---------------------------------------------------------------
    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void setData(long id, Object data) {
    }

    @Override
    public void setData(String id, Object data) {
    }

    @Override
    public String getFragmentLabel(Resources resources) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources resources) {
        return null;
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> list) {
    }

    @Override
    public void onMonitorStatusChanged(AylaClientDevice device) {
    }

    //---------------------------------------------------------------
    // MonitorDeviceListListener methods
    //---------------------------------------------------------------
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
    public void updateArguments(Bundle bundle) {

    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {

    }


}
