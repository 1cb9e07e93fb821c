package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/** What a schedule does: sets the property name to value at its start (atStart) or end (atEnd), while active. */
public class AylaScheduleAction {

	/**
	 * Boxed flags: null ones are left out of the JSON Gson writes.
	 */
	@Expose public Boolean active;

	@Expose public Boolean atEnd;

	@Expose public Boolean atStart;

	@Expose public String baseType;

	@Expose public String name;

	@Expose public String value;

	/** The service's number for this action. */
	@Expose private Integer key;
}
