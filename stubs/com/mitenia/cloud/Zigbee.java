package com.mitenia.cloud;

/** Part of the stand-in cloud (see Cloud). */
final class Zigbee {

	static void register(Cloud cloud) {
	}
}
