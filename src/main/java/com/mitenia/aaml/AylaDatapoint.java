package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaDatapoint {

	public AylaDatapoint() {
	}

	public String createdAt() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Number nValue() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void nValue(Number a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sValue(String a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String updatedAt() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String value() {
		throw new UnsupportedOperationException("not written yet");
	}
}
