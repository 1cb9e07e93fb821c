package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/** One value a property took, and when. */
public class AylaDatapoint {

	@Expose private String value;

	@Expose private String createdAt;

	@Expose private String updatedAt;

	public AylaDatapoint() {
	}

	public String createdAt() {
		return createdAt;
	}

	/** The value as a number, or null when it is not one. */
	public Number nValue() {
		if (value == null) {
			return null;
		}
		try {
			// Integer is tried first, so "5" stays an Integer; "5.5", or "3000000000" (out of int
			// range), falls through to Double.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException notInt) {
			try {
				return Double.valueOf(value.trim());
			} catch (NumberFormatException notNumber) {
				// Text such as "on" is not a number, so the result is null; value() still returns
				// the text.
				return null;
			}
		}
	}

	public void nValue(Number value) {
		this.value = value == null ? null : value.toString();
	}

	public void sValue(String value) {
		this.value = value;
	}

	public String updatedAt() {
		return updatedAt;
	}

	public String value() {
		return value;
	}
}
