package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/** A new device's access point in the phone's Wi-Fi scan. */
public class AylaHostScanResults {

	/**
	 * Used as AylaModule.hostScanResults for the access point the phone joined.
	 */
	@Expose public String keyMgmt;

	@Expose public String ssid;
}
