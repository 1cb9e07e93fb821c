package com.mitenia.aaml;

import android.os.Handler;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A device's schedule: when it starts (startDate, startTimeEachDay, on daysOfWeek 1..7, every
 * interval seconds), how long it lasts (duration seconds), and its actions, which set properties
 * at its start or end. AylaDevice.updateSchedule saves it.
 */
public class AylaSchedule {

	/**
	 * Boxed, so an unset value stays null and Gson leaves it out of the JSON.
	 */
	@Expose public Boolean active;

	@Expose public int[] daysOfWeek;

	@Expose public String direction;

	/**
	 * Plain int, so an unset duration is sent as 0.
	 */
	@Expose public int duration;

	@Expose public String endDate;

	@Expose public String endTimeEachDay;

	@Expose public int interval;

	@Expose public String name;

	@Expose public AylaScheduleAction[] scheduleActions;

	@Expose public String startDate;

	@Expose public String startTimeEachDay;

	@Expose public Boolean utc;

	/** The service's number for this schedule. */
	@Expose private Integer key;

	/**
	 * Request 1152; the reply reaches handler.
	 */
	public AylaRestService getAllActions(Handler handler, Map<String,String> callParams) {
		return AylaDevice.request(handler, 1152, "GET", "schedules/" + key + "/schedule_actions.json", null, callParams,
				key == null ? "schedule" : null, true, "getAllActions");
	}

	/**
	 * Package access only; key has no public setter.
	 */
	Integer key() {
		return key;
	}

	/** The actions that are there, without the empty slots. */
	static AylaScheduleAction[] present(AylaScheduleAction[] actions) {
		// Never returns null: a null array gives an empty one, and order is kept, e.g. [a, null,
		// b] gives [a, b].
		List<AylaScheduleAction> list = new ArrayList<AylaScheduleAction>();
		if (actions != null) {
			for (AylaScheduleAction action : actions) {
				if (action != null) {
					list.add(action);
				}
			}
		}
		return list.toArray(new AylaScheduleAction[list.size()]);
	}
}
