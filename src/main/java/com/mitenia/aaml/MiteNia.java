package com.mitenia.aaml;

import android.content.Context;

/**
 * Entry point of the SDK: the application context, the Wi-Fi setup SSID pattern, the app id and
 * the result codes every reply carries in {@code Message.what}.
 */
public class MiteNia {

	public static final int AML_ERROR_OK = 0;
	public static final int AML_ERROR_FAIL = 1;

	/** LAN mode states; this build talks to the service only. */
	public enum lanMode { DISABLED, ENABLED, RUNNING, STOPPED, FAILED }

	/** Texts for {@code AylaWiFiStatus.connectHistory[i].error}, indexed by that code. */
	public static String[] AML_wifiErrorMsg = {
		"",
		"Connection to the Wi-Fi network timed out",
		"Wrong Wi-Fi key",
		"Wi-Fi network not found",
		"No IP address from the Wi-Fi network",
		"No route to the internet",
		"Could not reach the service",
		"The service refused the module",
	};

	public static Context appContext;
	static String deviceSsidRegex;
	static String appId;

	public static void init(Context context, String deviceSsidRegex, String appId) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		MiteNia.deviceSsidRegex = deviceSsidRegex;
		MiteNia.appId = appId;
	}
}
