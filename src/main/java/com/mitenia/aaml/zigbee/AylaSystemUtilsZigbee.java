package com.mitenia.aaml.zigbee;

import com.mitenia.aaml.AylaSystemUtils;

/** The SDK utilities for the Zigbee classes, and the base URL of the Zigbee service. */
public class AylaSystemUtilsZigbee extends AylaSystemUtils {

	/** Groups, scenes and bindings live under the device service: {@code <service>apiv1/}. */
	public static String zigbeeServiceBaseURL() {
		return deviceServiceBaseURL();
	}
}
