package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaRegistration {

	public static AylaRestService registerNewDevice(Handler a0, AylaDevice a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService unregisterDevice(Handler a0, AylaDevice a1) {
		throw new UnsupportedOperationException("not written yet");
	}
}
