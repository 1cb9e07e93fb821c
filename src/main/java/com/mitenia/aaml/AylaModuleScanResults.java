package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/** A network that a new device's module sees; security "None" for an open one. */
public class AylaModuleScanResults {

	/**
	 * Compare with "None" to find an open network; any other value names a security type.
	 */
	@Expose public String security;

	@Expose public String ssid;
}
