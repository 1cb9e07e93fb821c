package com.mitenia.cloud;

/** Part of the stand-in cloud (see Cloud). */
final class Devices {

	static void register(Cloud cloud) {
	}
}
