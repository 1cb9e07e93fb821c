package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaWiFiStatus {

	@Expose public AylaWiFiConnectHistory[] connectHistory;

	public static class AylaWiFiConnectHistory {
		@Expose public int error;
	}
}
