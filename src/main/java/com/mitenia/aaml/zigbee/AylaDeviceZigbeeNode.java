package com.mitenia.aaml.zigbee;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;
import com.mitenia.aaml.*;

public class AylaDeviceZigbeeNode extends AylaDeviceNode {

	@Expose public String action;

	@Expose public String status;
}
