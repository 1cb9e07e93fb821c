package com.mitenia.aaml.zigbee;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;
import com.mitenia.aaml.*;

public class AylaBindingZigbee {

	@Expose public String action;

	@Expose public String bindingName;

	@Expose public String fromId;

	@Expose public String fromName;

	@Expose public String gatewayDsn;

	@Expose public Boolean isGroup;

	@Expose public String status;

	@Expose public String toId;

	@Expose public String toName;

	public AylaBindingZigbee() {
	}
}
