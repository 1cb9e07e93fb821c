package com.mitenia.aaml.zigbee;

import com.google.gson.annotations.Expose;

/**
 * A binding on a Zigbee gateway: the output fromName (e.g. "1_out_0x0006_0x0000") of node fromId
 * drives the group toId (isGroup) or the node toId. It is made and removed through
 * AylaDeviceZigbeeGateway, which names it by bindingName.
 */
public class AylaBindingZigbee {

	@Expose public String bindingName;
	@Expose public String gatewayDsn;
	@Expose public String fromId;
	@Expose public String fromName;
	@Expose public String toId;
	@Expose public String toName;
	@Expose public Boolean isGroup;
	@Expose public String action;
	@Expose public String status;

	public AylaBindingZigbee() {
	}
}
