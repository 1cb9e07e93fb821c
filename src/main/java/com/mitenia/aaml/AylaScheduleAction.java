package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaScheduleAction {

	@Expose public Boolean active;

	@Expose public Boolean atEnd;

	@Expose public Boolean atStart;

	@Expose public String baseType;

	@Expose public String name;

	@Expose public String value;
}
