package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaSchedule {

	@Expose public Boolean active;

	@Expose public int[] daysOfWeek;

	@Expose public String direction;

	@Expose public int duration;

	@Expose public String endDate;

	@Expose public String endTimeEachDay;

	@Expose public int interval;

	@Expose public String name;

	@Expose public AylaScheduleAction[] scheduleActions;

	@Expose public String startDate;

	@Expose public String startTimeEachDay;

	@Expose public Boolean utc;

	public AylaRestService getAllActions(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}
}
