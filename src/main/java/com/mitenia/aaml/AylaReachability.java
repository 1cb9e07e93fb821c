package com.mitenia.aaml;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether the service and the LAN-mode device can be reached, found by asking them.
 */
public class AylaReachability {

	/**
	 * True when the service answers a request for its base URL, with any status, within
	 * AylaSystemUtils.serviceReachableTimeout ms. A negative timeout (set after a LAN-mode
	 * sign-in) means: don't ask, the service is out of reach. The request runs on a thread of
	 * its own, so callers on the main thread only wait for it.
	 */
	public static boolean isCloudServiceAvailable() {
		final int timeout = AylaSystemUtils.serviceReachableTimeout;
		if (timeout < 0) {
			return false;
		}
		final String url = AylaSystemUtils.serviceBaseURL();
		// Atomic so the value set on the probe thread is seen here after the join.
		final AtomicBoolean answered = new AtomicBoolean(false);
		Thread probe = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection c = null;
				try {
					c = (HttpURLConnection) new URL(url).openConnection();
					// Connecting and reading may each take up to timeout, so the probe can outlive
					// the join below; a late answer is then ignored.
					c.setConnectTimeout(timeout);
					c.setReadTimeout(timeout);
					c.getResponseCode();
					// Any status counts: reaching getResponseCode means the service answered.
					answered.set(true);
				} catch (IOException e) {
					AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", "AylaReachability", "unreachable", e.toString(), "isCloudServiceAvailable");
				} finally {
					if (c != null) {
						c.disconnect();
					}
				}
			}
		}, "AylaReachability");
		probe.start();
		try {
			// A timeout of 0 waits without limit, both here and in the connection timeouts.
			probe.join(timeout);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; whatever answer has arrived so far is
			// returned.
			Thread.currentThread().interrupt();
		}
		return answered.get();
	}

	/** 0: the service answers; -1: it can't be reached over the network. */
	public static int getConnectivity() {
		return isCloudServiceAvailable() ? 0 : -1;
	}

	/**
	 * 0 when the LAN-mode device answers on the home network. This build runs no LAN mode
	 * (AylaSystemUtils.lanModeState stays DISABLED), so the device is never reached there: -1.
	 */
	public static int getDeviceReachability() {
		return -1;
	}
}
