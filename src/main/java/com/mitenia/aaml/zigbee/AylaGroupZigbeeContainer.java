package com.mitenia.aaml.zigbee;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;
import com.mitenia.aaml.*;

public class AylaGroupZigbeeContainer {

	@Expose public AylaGroupZigbee group;

	public AylaGroupZigbeeContainer() {
	}
}
