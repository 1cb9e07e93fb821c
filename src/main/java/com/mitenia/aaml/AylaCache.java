package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaCache {

	public static void clearAll() {
		throw new UnsupportedOperationException("not written yet");
	}
}
