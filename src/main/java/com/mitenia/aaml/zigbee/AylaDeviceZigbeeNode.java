package com.mitenia.aaml.zigbee;

import com.google.gson.annotations.Expose;

import com.mitenia.aaml.AylaDeviceNode;

/**
 * A node as a member of a Zigbee group or scene: action is what the gateway is doing with it
 * ("delete" while it is being removed) and status how far that got ("pending", "success",
 * "failure").
 */
public class AylaDeviceZigbeeNode extends AylaDeviceNode {

	@Expose public String action;

	@Expose public String status;
}
