package com.mitenia.aaml;

import android.os.Handler;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * A property of a device: its name, its current value and the datapoint that set it. A new
 * datapoint sets the value; the property's triggers act on its values.
 */
public class AylaProperty {

	@Expose public AylaDatapoint datapoint;

	@Expose public AylaDatapoint[] datapoints;

	@Expose public String name;

	@Expose public AylaPropertyTrigger propertyTrigger;

	@Expose public AylaPropertyTrigger[] propertyTriggers;

	@Expose public String value;

	/** The service's number for this property. */
	@Expose private Integer key;

	public AylaRestService createDatapoint(Handler handler, AylaDatapoint datapoint) {
		// delayExecution false: the datapoint is sent now.
		return createDatapoint(handler, datapoint, false);
	}

	/** Sent now unless delayExecution is true. */
	public AylaRestService createDatapoint(Handler handler, AylaDatapoint datapoint, Boolean delayExecution) {
		// A null datapoint is reported before a missing property key.
		String invalid = datapoint == null ? "datapoint" : invalidKey();
		// delayExecution is a Boolean, so null counts as false and the datapoint is sent.
		return AylaDevice.request(handler, 1300, "POST", "properties/" + key + "/datapoints.json",
				invalid == null ? AylaSystemUtils.gson.toJson(datapoint) : null, null, invalid,
				!Boolean.TRUE.equals(delayExecution), "createDatapoint");
	}

	public AylaRestService createTrigger(Handler handler, AylaPropertyTrigger trigger) {
		return createTrigger(handler, trigger, false);
	}

	/** Sent now unless delayExecution is true, even without a Handler. */
	public AylaRestService createTrigger(Handler handler, AylaPropertyTrigger trigger, boolean delayExecution) {
		String invalid = trigger == null ? "trigger" : invalidKey();
		return AylaDevice.request(handler, 1320, "POST", "properties/" + key + "/triggers.json",
				invalid == null ? AylaSystemUtils.gson.toJson(trigger) : null, null, invalid, !delayExecution, "createTrigger");
	}

	public AylaRestService destroyTrigger(Handler handler, AylaPropertyTrigger trigger) {
		// With no trigger there is no key, so the null path is never used; the error request is
		// sent now, like the real delete.
		return trigger == null ? AylaDevice.request(handler, 1322, "DELETE", null, null, null, "trigger", true, "destroyTrigger")
				: trigger.destroyTrigger(handler, trigger, false);
	}

	/** callParams "count": how many of the latest datapoints, newest first. */
	public AylaRestService getDatapointsByActivity(Handler handler, Map<String,String> callParams) {
		return AylaDevice.request(handler, 1310, "GET", "properties/" + key + "/datapoints.json", null, callParams, invalidKey(), true, "getDatapointsByActivity");
	}

	public AylaRestService getTriggers(Handler handler, Map<String,String> callParams) {
		return AylaDevice.request(handler, 1321, "GET", "properties/" + key + "/triggers.json", null, callParams, invalidKey(), true, "getTriggers");
	}

	public AylaRestService getTriggers(Map<String,String> callParams) {
		// The Handler-less form returns the request unsent, for the caller's execute().
		return AylaDevice.request(null, 1321, "GET", "properties/" + key + "/triggers.json", null, callParams, invalidKey(), false, "getTriggers");
	}

	public String name() {
		return name;
	}

	public AylaRestService updateTrigger(AylaPropertyTrigger trigger) {
		// trigger.update() addresses the trigger by its own key; this property's key is not
		// checked.
		return trigger == null ? AylaDevice.request(null, 1323, "PUT", null, null, null, "trigger", false, "updateTrigger")
				: trigger.update();
	}

	private String invalidKey() {
		// Every property path needs the key, so without one nothing is sent.
		return key == null ? "property" : null;
	}
}
