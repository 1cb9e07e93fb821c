/*
 * Wraps one Wi-Fi host scan result with its list identifier; a null result stands for a "None"
 * entry, for which the name and key management both read as the localized none string.
 */
package com.mitenia.nexturn.server;

import android.content.Context;

import com.mitenia.aaml.AylaHostScanResults;
import com.mitenia.nexturn.R;

public class AylaScanResults {

	private long mId;
	private AylaHostScanResults mDevice; // could be none, if this just says "None"
	private String mNoneStr;
	
	public AylaScanResults(Context c, long id, AylaHostScanResults d) {
		mId = id;
		mDevice = d;
		// The string is read once here, so the Context is not kept.
		mNoneStr = c.getString(R.string.none);
	}

	public long getIdentifier() { return mId; }
	
	public boolean hasDevice() { return mDevice != null; }
	public AylaHostScanResults getDevice() { return mDevice; }

	public String getName() { return mDevice == null ? mNoneStr : mDevice.ssid; }
	public String getKeyManagement() { return mDevice == null ? mNoneStr : mDevice.keyMgmt; }
}
