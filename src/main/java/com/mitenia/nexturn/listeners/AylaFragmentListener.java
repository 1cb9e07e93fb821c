package com.mitenia.nexturn.listeners;

import android.content.res.Resources;
import android.os.Bundle;

import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

// This is implemented by fragments displayed in the UI to allow activities and other fragments
// to get information and alter state of a fragment.
public interface AylaFragmentListener {
    /**
     * These two overloads pass data keyed by either a numeric id or a string; implementations may
     * ignore either one.
     */
    public void setData(long id, Object data);
    public void setData(String key, Object data);

    // This callback is triggered whenever the overall device list is updated. This may be because
    // a new device was added, or content from a device changed, etc. The full device list is provided
    // here so it can be filtered by the fragment as needed. If the fragment is to change state,
    // it may do so immediately.
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList);

    // This callback is triggered whenever the overall device list has been completely received from
    // the platform. We can use this to finalize what widgets to look for, etc. Additionally, a
    // fragment may choose to display a particular fragment, pop to the first entry in the
    // backstack, etc.
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList);

    // Used to get the name of the fragment for the action bar or title
    public String getFragmentLabel(Resources res);

    // Used to get the action bar subtitle content
    public String getFragmentSubLabel(Resources res);

    // Called whenever a fragment becomes visible
    public void onActivateFragment();

    // Called whenever a fragment is hidden
    public void onDeactivateFragment();

    // Used to "replace" a currently visible fragment with a new view.
    // This is used by the fragment container nav list in tablet mode
    public void updateArguments(Bundle newArguments);
}
