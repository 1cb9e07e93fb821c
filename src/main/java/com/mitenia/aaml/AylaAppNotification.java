package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/** How a device notification reaches the user: appType "sms", "email" or "push_android", with its parameters. */
public class AylaAppNotification {

	@Expose public String appType;

	@Expose public AylaAppNotificationParameters notificationAppParameters;

	/** The service's number for this app notification. */
	@Expose private Integer key;

	/**
	 * A new notification starts with empty parameters, so callers can fill in
	 * notificationAppParameters without a null check.
	 */
	public AylaAppNotification() {
		notificationAppParameters = new AylaAppNotificationParameters();
	}

	Integer key() {
		return key;
	}
}
