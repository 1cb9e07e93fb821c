package com.mitenia.aaml;

import android.os.Handler;

import com.google.gson.annotations.Expose;

/**
 * What a property trigger sets off, by name: "email" (emailAddress), "sms" (phoneNumber,
 * countryCode) or "push_android" (registrationId, pushSound, pushMdata), with its message.
 */
public class AylaApplicationTrigger {

	@Expose public String countryCode;

	@Expose public String emailAddress;

	@Expose public String message;

	@Expose public String name;

	@Expose public String phoneNumber;

	@Expose public String pushMdata;

	@Expose public String pushSound;

	@Expose public String registrationId;

	@Expose public String username;

	/** The service's number for this application trigger. */
	@Expose private Integer key;

	public AylaApplicationTrigger() {
	}

	public AylaRestService destroyTrigger() {
		return destroy(null, false);
	}

	/** Saves this application trigger's fields; parent is the property trigger it belongs to. */
	public AylaRestService updateTrigger(AylaPropertyTrigger parent) {
		// A null parent is reported as "trigger" before the key is checked; the parent's own key
		// is not used in the path.
		String invalid = parent == null ? "trigger" : invalidKey();
		return AylaDevice.request(null, 1333, "PUT", "trigger_apps/" + key + ".json",
				invalid == null ? AylaSystemUtils.gson.toJson(this) : null, null, invalid, false, "updateTrigger");
	}

	/**
	 * Package-private so AylaPropertyTrigger can choose the Handler and send it at once;
	 * destroyTrigger() returns it unsent.
	 */
	AylaRestService destroy(Handler handler, boolean execute) {
		return AylaDevice.request(handler, 1332, "DELETE", "trigger_apps/" + key + ".json", null, null, invalidKey(), execute, "destroyTrigger");
	}

	/**
	 * Without a key there is no path to address, so the request only reports "application_trigger"
	 * as invalid.
	 */
	private String invalidKey() {
		return key == null ? "application_trigger" : null;
	}
}
