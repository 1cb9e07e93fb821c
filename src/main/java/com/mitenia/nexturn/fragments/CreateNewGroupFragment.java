package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The CreateNewGroup Fragment class lets the user create
 * a new group or a new room by name.
 */
public class CreateNewGroupFragment extends Fragment
        implements AylaFragmentListener, MonitorDeviceListListener,
        MonitorStatusListener, View.OnClickListener {
    private static final int LAYOUT_RESOURCE = R.layout.create_new_group_fragment;
    public static final String FRAG_TAG = CreateNewGroupFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;
    private AylaActivityListener mListener;
    private ImageView mRoomGlyph;
    private ImageView mGroupGlyph;
    private TextView mNameView;

    private AylaClientThreadListener mUserListener;
    boolean mRoomSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_new_group_fragment, container, false);
        mNameView = (TextView) view.findViewById(R.id.name_device);

        mRoomGlyph = (ImageView) view.findViewById(R.id.room_glyph);
        mRoomGlyph.setOnClickListener(this);
        mGroupGlyph = (ImageView) view.findViewById(R.id.group_glyph);
        mGroupGlyph.setOnClickListener(this);

        view.findViewById(R.id.action_save).setOnClickListener(this);
        view.findViewById(R.id.action_cancel).setOnClickListener(this);

        // The listener is shared through the AylaClientThread singleton, so it hears every group
        // creation; only the call whose context is this fragment closes the dialog.
        AylaClientThread.getInstance().addListener(mUserListener = new AylaClientThreadListener() {

            @Override
            public void onAddGroupCompleted(AylaGroup group, int statusCode, Object context) {
                // Matches the context object passed as the last argument of createGroup in
                // saveGroup, which is this fragment.
                if (context == CreateNewGroupFragment.this) {
                    AylaMainActivity.getInstance().showBusyIndicator(false);
                    if (statusCode != 0) {
                        // The group was not stored, so the dialog stays open and the user can try again.
                        Analytics.logDebug(LOG_TAG, "zg: onAddGroupCompleted failed [%s:%s]", group.getName(), statusCode);
                        return;
                    }
                    Analytics.logDebug(LOG_TAG, "zg: onAddGroupCompleted [%s:%s]",
                                       group.getName(), group.getId());
                    // Closes the modal only after the server has answered, so the busy indicator
                    // shown in saveGroup is hidden before the fragment goes away.
                    mListener.onUnloadModalFragment();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the listener added in onCreateView so that a callback cannot reach views or
        // mListener after they are gone; the null check keeps a second call harmless.
        if (mUserListener != null) {
            AylaClientThread.getInstance().removeListener(mUserListener);
            mUserListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Swaps both glyphs together so exactly one of room or group appears highlighted; callers pass
     * the white drawable for the chosen one and the gray drawable for the other.
     */
    private void updateSelection(int roomImage, int groupImage) {
        Resources res = getResources();
        mRoomGlyph.setImageDrawable(res.getDrawable(roomImage));
        mGroupGlyph.setImageDrawable(res.getDrawable(groupImage));
    }

    /**
     * Validates the name, then starts an asynchronous create; the dialog closes only in
     * onAddGroupCompleted, not here.
     */
    private void saveGroup() {
        String name = mNameView.getText().toString();
        // An empty name is refused with a toast and no server call is made.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), R.string.group_no_name, Toast.LENGTH_LONG).show();
        } else {
            // A name already used by a known group is refused locally, so no duplicate group is
            // ever requested by this screen.
            AylaGroup group = AylaAPIGroup.getGroupWithName(name);
            if (group != null) {
                Toast.makeText(getActivity(), R.string.group_duplicate, Toast.LENGTH_LONG).show();
            } else {
                AylaMainActivity.getInstance().showBusyIndicator(true);
                Map<String, String> callParams = new HashMap<String, String>();
                callParams.put("group_name", name);
                // is_room is sent only when the room glyph was chosen last; otherwise the key is
                // left out of the map entirely.
                if (mRoomSelected) callParams.put("is_room", "true");

                // Passing this as the context lets the shared thread listener match this call's
                // completion.
                AylaAPIGroup.createGroup(callParams, true, true, null, this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard before any action, including cancel and save.
        Utils.hideSoftKeyboard(this);
        switch (v.getId()) {
            case R.id.action_cancel:
                mListener.onUnloadModalFragment();
                break;

            case R.id.room_glyph:
                // mRoomSelected starts false, so with no glyph tapped the group is created as a
                // plain group.
                mRoomSelected = true;
                updateSelection(R.drawable.ic_action_floorplan_white_100, R.drawable.ic_action_groups_gray_100);
                break;
            case R.id.group_glyph:
                mRoomSelected = false;
                updateSelection(R.drawable.ic_action_floorplan_gray_100, R.drawable.ic_action_groups_white_100);
                break;

            case R.id.action_save:
                saveGroup();
                break;
        }
    }

    @Override
    public void updateArguments(Bundle bundle) {
    }

    /**
     * Ensures the parent Activity implements the right listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AylaActivityListener) {
            mListener = (AylaActivityListener) activity;
        } else {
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
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the options menu flag is in place as the fragment is
        // created.
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Sends a view event to the Analytics tracker.
     */
    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
    }

    /**
     * Described in AylaFragmentListener. No specific work to be performed here.
     */
    @Override
    public void onActivateFragment() {
    }

    /**
     * Described in AylaFragmentListener. No specific work to be performed here.
     */
    @Override
    public void onDeactivateFragment() {
    }

    /**
     * Described in AylaFragmentListener.
     */
    @Override
    public String getFragmentLabel(Resources res) {
        return null;
    }

    /**
     * Described in AylaFragmentListener.
     */
    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;

    }

    /**
     * Called when the device list changes. Nothing to do here.
     *
     * @param deviceList  the list of Ayla Monitor Devices associated with this user.
     */
    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
    }

    /**
     * Device list is complete. Do nothing.
     */
    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {
    }


    /**
     * Called when set data occurs with a numeric key ID
     * This interface is described in the AylaFragmentListener.
     */
    @Override
    public void setData(long id, Object data) {
    }

    /**
     * Called when set data occurs with a meaningful String ID
     * This interface is described in the AylaFragmentListener.
     */
    @Override
    public void setData(String stringId, Object data) {
    }


    /**
     * Called when the status of a device has changed.
     * This interface is described in the MonitorStatusListener.
     *
     * @param changedDevice The Ayla Monitor Device that has been changed.
     */
    @Override
    public void onMonitorStatusChanged(AylaClientDevice changedDevice) {
    }

    /**
     * Called when a device entry in the Monitor is selected.
     * This interface is described in the MonitorDeviceListListener.
     *
     * @param index  the index of the selected Monitor entry in the list
     * @param record the Ayla Monitor Device's record representing this entry
     */
    @Override
    public void onMonitorDeviceListItemSelected(long index, AylaClientDevice record) {
    }

    /**
     * Called when the status of a device entry in the Monitor is selected.
     * This interface is described in the MonitorDeviceListListener.
     *
     * @param index  the index of the selected Monitor entry in the list
     * @param record the Ayla Monitor Device's record representing this entry
     */
    @Override
    public void onMonitorDeviceListStatusItemSelected(long index, AylaClientDevice record) {
    }

    @Override
    public void onMonitorDeviceListItemRequestRemoval(long index, AylaClientDevice record) {
    }
}
