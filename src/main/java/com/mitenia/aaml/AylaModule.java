package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/** A new device's Wi-Fi module as it answers during setup, and the access point the phone joined it by. */
public class AylaModule {

	/**
	 * Already in the JSON's underscore form, unlike the camel-case fields elsewhere.
	 */
	@Expose public String device_service;

	@Expose public String dsn;

	@Expose public AylaHostScanResults hostScanResults;
}
