package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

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

	public AylaApplicationTrigger() {
	}

	public AylaRestService destroyTrigger() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService updateTrigger(AylaPropertyTrigger a0) {
		throw new UnsupportedOperationException("not written yet");
	}
}
