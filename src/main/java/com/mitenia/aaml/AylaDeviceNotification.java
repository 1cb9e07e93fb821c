package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaDeviceNotification {

	@Expose public AylaAppNotification[] appNotifications;

	@Expose public String notificationType;

	@Expose public int threshold;

	public AylaDeviceNotification() {
	}

	public AylaRestService createApp(AylaAppNotification a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService destroyApp(AylaAppNotification a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getApps(Map<String,String> a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService updateApp(AylaAppNotification a0) {
		throw new UnsupportedOperationException("not written yet");
	}
}
