package com.mitenia.aaml.zigbee;

import com.google.gson.annotations.Expose;

/** The wire container of a scene: {"scene":{...}}. */
public class AylaSceneZigbeeContainer {

	@Expose public AylaSceneZigbee scene;

	public AylaSceneZigbeeContainer() {
	}
}
