package com.mitenia.aaml;

/**
 * LAN mode: talking to the gateway itself on the home network. This build leaves it off
 * (AylaSystemUtils.lanModeState is DISABLED), so no device is set here and calls go to the service.
 */
public class AylaLanMode {

	/** The gateway reached in LAN mode, or null. */
	public static AylaDevice device;
}
