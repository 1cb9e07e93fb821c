package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/**
 * One key/value datum of a user (or of a device). The value is text: JSON of the app's own
 * records, a flag, or Base64 bytes.
 */
public class AylaDatum {

	@Expose public String key;

	@Expose public String value;

	public AylaDatum() {
	}

	/** Stores this datum as the owner's; the same call as owner.createDatum(this). */
	public AylaRestService create(AylaUser owner) {
		// A null owner throws NullPointerException here, before any request is built.
		return owner.createDatum(this);
	}

	/** Stores this datum's value under its key; the same call as owner.updateDatum(this). */
	public AylaRestService update(AylaUser owner) {
		return owner.updateDatum(this);
	}
}
