package com.mitenia.aaml.zigbee;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;
import com.mitenia.aaml.*;
import com.mitenia.aaml.AylaSystemUtils;

public class AylaSystemUtilsZigbee extends AylaSystemUtils {

	public static String zigbeeServiceBaseURL() {
		return deviceServiceBaseURL();
	}
}
