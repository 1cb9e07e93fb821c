package com.mitenia.cloud;

/** Part of the stand-in cloud (see Cloud). */
final class WifiRegistration {

	static void register(Cloud cloud) {
	}
}
