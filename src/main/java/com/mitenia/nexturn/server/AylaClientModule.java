/*
 * Wraps an optional module with a numeric identifier for display. When no module is set, both the
 * name and the summary show the localized none string, read once in the constructor; otherwise
 * they show the module's dsn and device_service.
 */
package com.mitenia.nexturn.server;

import android.content.Context;

import com.mitenia.aaml.AylaModule;
import com.mitenia.nexturn.R;

public class AylaClientModule {

    private long mId;
    private AylaModule mModule;
    private String mNoneStr;

    public AylaClientModule(Context context, long id, AylaModule module) {
        mId = id;
        mModule = module;
        mNoneStr = context.getString(R.string.none);
    }

    public long getIdentifier() { return mId; }

    public boolean hasDevice() {
        return mModule != null;
    }

    public AylaModule getDevice() { return mModule; }

    public String getName() {
        return (mModule == null) ? mNoneStr : mModule.dsn;
    }

    public String getSummary() {
        return (mModule == null) ? mNoneStr : mModule.device_service;
    }
}
