package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaPropertyTrigger {

	@Expose public Boolean active;

	@Expose public AylaApplicationTrigger applicationTrigger;

	@Expose public AylaApplicationTrigger[] applicationTriggers;

	@Expose public String compareType;

	@Expose public String deviceNickname;

	@Expose public String propertyNickname;

	@Expose public String triggerType;

	@Expose public String value;

	public AylaPropertyTrigger() {
	}

	public AylaRestService createEmailApplicationTrigger(AylaApplicationTrigger a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createPushApplicationTrigger(AylaApplicationTrigger a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createPushApplicationTrigger(Handler a0, AylaApplicationTrigger a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createSMSApplicationTrigger(AylaApplicationTrigger a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService destroyTrigger() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService destroyTrigger(Handler a0, AylaApplicationTrigger a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService destroyTrigger(Handler a0, AylaPropertyTrigger a1, boolean a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getTriggers(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getTriggers(Map<String,String> a0) {
		throw new UnsupportedOperationException("not written yet");
	}
}
