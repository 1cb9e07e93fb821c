package com.mitenia.aaml;

import android.os.Handler;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * A trigger on a property's values (triggerType "always", or "compare_absolute" with compareType
 * and value), and the application triggers (email, sms, push_android) it sets off.
 */
public class AylaPropertyTrigger {

	@Expose public Boolean active;

	@Expose public AylaApplicationTrigger applicationTrigger;

	@Expose public AylaApplicationTrigger[] applicationTriggers;

	@Expose public String compareType;

	@Expose public String deviceNickname;

	@Expose public String propertyNickname;

	@Expose public String triggerType;

	@Expose public String value;

	/** The service's number for this trigger. */
	@Expose private Integer key;

	public AylaPropertyTrigger() {
	}

	/** Uses the trigger's emailAddress and message. */
	public AylaRestService createEmailApplicationTrigger(AylaApplicationTrigger applicationTrigger) {
		// Sets the application trigger's name to "email", overwriting any name it had.
		return createApplicationTrigger(null, applicationTrigger, "email", false, "createEmailApplicationTrigger");
	}

	/** Uses the trigger's registrationId, pushSound, pushMdata, username and message. */
	public AylaRestService createPushApplicationTrigger(AylaApplicationTrigger applicationTrigger) {
		return createApplicationTrigger(null, applicationTrigger, "push_android", false, "createPushApplicationTrigger");
	}

	public AylaRestService createPushApplicationTrigger(Handler handler, AylaApplicationTrigger applicationTrigger) {
		// The Handler form sends at once; the other create forms return the request unsent.
		return createApplicationTrigger(handler, applicationTrigger, "push_android", true, "createPushApplicationTrigger");
	}

	/** Uses the trigger's phoneNumber, countryCode and message. */
	public AylaRestService createSMSApplicationTrigger(AylaApplicationTrigger applicationTrigger) {
		return createApplicationTrigger(null, applicationTrigger, "sms", false, "createSMSApplicationTrigger");
	}

	/** Destroys this trigger and its application triggers. */
	public AylaRestService destroyTrigger() {
		// Passes itself and sends at once, with no Handler for the reply.
		return destroyTrigger(null, this, true);
	}

	/** Destroys the given application trigger of this trigger. */
	public AylaRestService destroyTrigger(Handler handler, AylaApplicationTrigger applicationTrigger) {
		// A null application trigger only reports the error, sent now like the real delete.
		return applicationTrigger == null ? AylaDevice.request(handler, 1332, "DELETE", null, null, null, "application_trigger", true, "destroyTrigger")
				: applicationTrigger.destroy(handler, true);
	}

	/** Destroys the given trigger; sent now unless delayExecution is true, even without a Handler. */
	public AylaRestService destroyTrigger(Handler handler, AylaPropertyTrigger trigger, boolean delayExecution) {
		// The given trigger's key is used, not this one's, so any AylaPropertyTrigger can delete
		// another.
		String invalid = trigger == null ? "trigger" : trigger.invalidKey();
		return AylaDevice.request(handler, 1322, "DELETE", "triggers/" + (trigger == null ? null : trigger.key) + ".json",
				null, null, invalid, !delayExecution, "destroyTrigger");
	}

	/** This trigger's application triggers. */
	public AylaRestService getTriggers(Handler handler, Map<String,String> callParams) {
		return AylaDevice.request(handler, 1331, "GET", "triggers/" + key + "/trigger_apps.json", null, callParams, invalidKey(), true, "getTriggers");
	}

	public AylaRestService getTriggers(Map<String,String> callParams) {
		return AylaDevice.request(null, 1331, "GET", "triggers/" + key + "/trigger_apps.json", null, callParams, invalidKey(), false, "getTriggers");
	}

	/** Saves this trigger's fields (AylaProperty.updateTrigger). */
	AylaRestService update() {
		// The body is built even when the key is missing; a null trigger is handled by
		// AylaProperty.updateTrigger before this is reached.
		return AylaDevice.request(null, 1323, "PUT", "triggers/" + key + ".json",
				AylaSystemUtils.gson.toJson(this), null, invalidKey(), false, "updateTrigger");
	}

	private AylaRestService createApplicationTrigger(Handler handler, AylaApplicationTrigger applicationTrigger, String name,
			boolean execute, String caller) {
		// A null application trigger is reported before a missing trigger key.
		String invalid = applicationTrigger == null ? "application_trigger" : invalidKey();
		if (applicationTrigger != null) {
			// The name is set before serializing so the body carries the kind; it stays set on the
			// caller's object.
			applicationTrigger.name = name;
		}
		// The path uses this trigger's key, so the trigger must have one, as after it was created.
		return AylaDevice.request(handler, 1330, "POST", "triggers/" + key + "/trigger_apps.json",
				invalid == null ? AylaSystemUtils.gson.toJson(applicationTrigger) : null, null, invalid, execute, caller);
	}

	String invalidKey() {
		// Package-private so destroyTrigger can check another trigger's key.
		return key == null ? "trigger" : null;
	}
}
