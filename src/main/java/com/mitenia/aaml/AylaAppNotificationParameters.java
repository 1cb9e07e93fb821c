package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaAppNotificationParameters {

	@Expose public String applicationId;

	@Expose public String countryCode;

	@Expose public String email;

	@Expose public String emailBodyHtml;

	@Expose public String emailSubject;

	@Expose public String emailTemplateId;

	@Expose public String message;

	@Expose public String phoneNumber;

	@Expose public String pushSound;

	@Expose public String registrationId;

	@Expose public String username;
}
