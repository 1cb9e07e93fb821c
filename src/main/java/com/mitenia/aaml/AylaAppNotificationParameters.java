package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/** The parameters of an app notification: whom it reaches and with what. */
public class AylaAppNotificationParameters {

	/**
	 * Nothing here checks these fields; which of them matter follows the owning notification's
	 * appType.
	 */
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
