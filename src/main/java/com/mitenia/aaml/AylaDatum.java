package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaDatum {

	@Expose public String key;

	@Expose public String value;

	public AylaDatum() {
	}

	public AylaRestService create(AylaUser a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService update(AylaUser a0) {
		throw new UnsupportedOperationException("not written yet");
	}
}
