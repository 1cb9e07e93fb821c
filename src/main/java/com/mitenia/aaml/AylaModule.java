package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaModule {

	@Expose public String device_service;

	@Expose public String dsn;

	@Expose public AylaHostScanResults hostScanResults;
}
