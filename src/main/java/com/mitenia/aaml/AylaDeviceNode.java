package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaDeviceNode extends AylaDevice {

	@Expose public AylaDeviceGateway gateway;

	public boolean amOwner() {
		throw new UnsupportedOperationException("not written yet");
	}
}
