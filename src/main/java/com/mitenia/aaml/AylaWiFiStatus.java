package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/** A module's account of its Wi-Fi: its connection attempts, newest first; error 0 is success, others index MiteNia.AML_wifiErrorMsg. */
public class AylaWiFiStatus {

	@Expose public AylaWiFiConnectHistory[] connectHistory;

	public static class AylaWiFiConnectHistory {
		@Expose public int error;
	}
}
