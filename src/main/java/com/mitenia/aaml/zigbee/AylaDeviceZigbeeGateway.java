package com.mitenia.aaml.zigbee;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;
import com.mitenia.aaml.*;

public class AylaDeviceZigbeeGateway extends AylaDeviceGateway {

	public AylaRestService createBinding(Handler a0, AylaBindingZigbee a1, Map<String,Object> a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createGroup(Handler a0, AylaGroupZigbee a1, Map<String,Object> a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService deleteBinding(Handler a0, AylaBindingZigbee a1, Map<String,Object> a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService deleteGroup(Handler a0, AylaGroupZigbee a1, Map<String,Object> a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getBindings(Handler a0, Map<String,Object> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getGroup(Handler a0, AylaGroupZigbee a1, Map<String,Object> a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getGroups(Handler a0, Map<String,Object> a1, boolean a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getScene(Handler a0, AylaSceneZigbee a1, Map<String,Object> a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService updateGroup(Handler a0, AylaGroupZigbee a1, Map<String,Object> a2) {
		throw new UnsupportedOperationException("not written yet");
	}
}
