package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaProperty {

	@Expose public AylaDatapoint datapoint;

	@Expose public AylaDatapoint[] datapoints;

	@Expose public String name;

	@Expose public AylaPropertyTrigger propertyTrigger;

	@Expose public AylaPropertyTrigger[] propertyTriggers;

	@Expose public String value;

	public AylaRestService createDatapoint(Handler a0, AylaDatapoint a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createDatapoint(Handler a0, AylaDatapoint a1, Boolean a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createTrigger(Handler a0, AylaPropertyTrigger a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createTrigger(Handler a0, AylaPropertyTrigger a1, boolean a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService destroyTrigger(Handler a0, AylaPropertyTrigger a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getDatapointsByActivity(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getTriggers(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getTriggers(Map<String,String> a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String name() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService updateTrigger(AylaPropertyTrigger a0) {
		throw new UnsupportedOperationException("not written yet");
	}
}
