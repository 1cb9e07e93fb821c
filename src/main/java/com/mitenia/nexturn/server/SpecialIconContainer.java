/*
 * A list item that carries only a text message: it reports itself online, present and a special
 * icon, has no switch, and shows the stored message as its name.
 */
package com.mitenia.nexturn.server;

import android.content.Context;

/**
 * A recyclerView item to hold a special icon
 */
public class SpecialIconContainer extends AylaClientDevice {

    public SpecialIconContainer(Context context, String message) {
        super(context);
        mMessage = message;
    }

    @Override
    public boolean isStatusOffline() {
        return false;
    }

    @Override
    public boolean hasDevice() {
        return true;
    }

    @Override
    public boolean isSpecialIcon() {
        return true;
    }

    public boolean hasSwitch() { return false; }

    public boolean isSwitchChecked() { return false; }

    /**
     * Left empty because this item has no switch to enable or disable.
     */
    public void setSwitchEnabled(boolean enabled) { }

    @Override
    public String getName() {
        return mMessage;
    }

    public String mMessage;
}
