package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaReachability {

	public static int getConnectivity() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static int getDeviceReachability() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean isCloudServiceAvailable() {
		throw new UnsupportedOperationException("not written yet");
	}
}
