package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaDeviceGateway extends AylaDevice {

	@Expose public AylaDeviceNode[] nodes;

	public AylaRestService closeRegistrationJoinWindow(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getNodes(Map<String,String> a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getRegistrationCandidates(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isZigbeeGateway() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService openRegistrationJoinWindow(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService registerCandidate(Handler a0, AylaDeviceNode a1) {
		throw new UnsupportedOperationException("not written yet");
	}
}
