/*
 * Builds requests about a device notification's app notifications through AylaDevice.request, each
 * left unsent for the caller's execute(). Create and list put this notification's key in the path.
 * Update and destroy put the app notification's own key there instead. A missing key or appType
 * turns the call into a validation error that names that field.
 */
package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * A notification the service sends about a device (notificationType "on_connection_lost",
 * "on_connection_restore", after threshold seconds), through its app notifications.
 */
public class AylaDeviceNotification {

	@Expose public AylaAppNotification[] appNotifications;

	@Expose public String notificationType;

	@Expose public int threshold;

	/** The service's number for this notification. */
	@Expose private Integer key;

	public AylaDeviceNotification() {
	}

	public AylaRestService createApp(AylaAppNotification app) {
		// appType is checked before this notification's key, so a request missing both reports
		// only "app_type".
		String invalid = (app == null || app.appType == null) ? "app_type" : invalidKey();
		return AylaDevice.request(null, 1163, "POST", "notifications/" + key + "/notification_apps.json",
				invalid == null ? AylaSystemUtils.gson.toJson(app) : null, null, invalid, false, "createApp");
	}

	public AylaRestService destroyApp(AylaAppNotification app) {
		return AylaDevice.request(null, 1165, "DELETE", "notification_apps/" + (app == null ? null : app.key()) + ".json",
				null, null, app == null || app.key() == null ? "notification_app" : null, false, "destroyApp");
	}

	public AylaRestService getApps(Map<String,String> callParams) {
		return AylaDevice.request(null, 1162, "GET", "notifications/" + key + "/notification_apps.json", null, callParams,
				invalidKey(), false, "getApps");
	}

	public AylaRestService updateApp(AylaAppNotification app) {
		// Only the app notification's key is checked, because the path names that app notification
		// alone.
		String invalid = app == null || app.key() == null ? "notification_app" : null;
		return AylaDevice.request(null, 1164, "PUT", "notification_apps/" + (app == null ? null : app.key()) + ".json",
				invalid == null ? AylaSystemUtils.gson.toJson(app) : null, null, invalid, false, "updateApp");
	}

	private String invalidKey() {
		return key == null ? "notification" : null;
	}
}
