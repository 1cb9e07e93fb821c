package com.mitenia.aaml.zigbee;

import com.google.gson.annotations.Expose;

/** The wire container of a group: {"group":{...}}. */
public class AylaGroupZigbeeContainer {

	@Expose public AylaGroupZigbee group;

	public AylaGroupZigbeeContainer() {
	}
}
