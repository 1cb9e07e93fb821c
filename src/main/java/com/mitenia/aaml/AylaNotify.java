package com.mitenia.aaml;

/**
 * A notice from the SDK to the app about a device's change; the app names only the type.
 */
public class AylaNotify {
}
