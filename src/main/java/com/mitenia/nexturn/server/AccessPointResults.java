/*
 * Wraps one Wi-Fi module scan result, or no result, under a numeric identifier. It supplies
 * display strings for the network name and security, and falls back to a localized "none" string
 * when no result is held.
 */
package com.mitenia.nexturn.server;

import android.content.Context;

import com.mitenia.aaml.AylaModuleScanResults;
import com.mitenia.nexturn.R;

public class AccessPointResults {
    private long mId;
    private AylaModuleScanResults mAccessPoint;
    private String mNoneStr;

    public AccessPointResults(final Context context, long id, AylaModuleScanResults accessPoint) {
        mId = id;
        mAccessPoint = accessPoint;
        // The fallback string is read once here, so the getters never need a Context.
        mNoneStr = context.getString(R.string.none);
    }

    public long getIdentifier() {
        return mId;
    }

    public boolean hasAccessPoint() {
        return (mAccessPoint != null);
    }

    public AylaModuleScanResults getAccessPoint() {
        return mAccessPoint;
    }

    public String getName() {
        return (mAccessPoint == null) ? mNoneStr : mAccessPoint.ssid;
    }

    public String getKeyManagement() {
        return (mAccessPoint == null) ? mNoneStr : mAccessPoint.security;
    }

    public boolean isSecurityOpen() {
        // Only a held result whose security is exactly "None" counts as open. With no result this
        // is false, even though getKeyManagement then shows the none string.
        return (mAccessPoint != null && mAccessPoint.security.compareTo("None") == 0);
    }
}
