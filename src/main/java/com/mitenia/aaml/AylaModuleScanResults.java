package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaModuleScanResults {

	@Expose public String security;

	@Expose public String ssid;
}
