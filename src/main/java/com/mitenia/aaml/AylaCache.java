package com.mitenia.aaml;

/**
 * What the SDK keeps from earlier replies: the device it talks to in LAN mode. Replies themselves
 * are not kept; every call asks the service.
 */
public class AylaCache {

	/** Forgets what is kept, as after a sign-out or a change to the user's devices. */
	public static void clearAll() {
		// Only the LAN-mode device is kept, so clearing it clears everything.
		AylaLanMode.device = null;
	}
}
