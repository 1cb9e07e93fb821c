package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaHostScanResults {

	@Expose public String keyMgmt;

	@Expose public String ssid;
}
