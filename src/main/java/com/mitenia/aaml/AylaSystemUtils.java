package com.mitenia.aaml;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's settings, its log, its JSON mapping and the addresses of the service.
 *
 * The service's address is the setting {@code aaml.serviceUrl.<serviceType>} (a Java system
 * property), where unset {@code aaml.serviceUrl}, by default this machine's loopback.
 */
public class AylaSystemUtils {

	public static final String SERVICE_URL_SETTING = "aaml.serviceUrl";
	public static final String DEFAULT_SERVICE_URL = "http://127.0.0.1:18080/";

	private static final String TAG = "AylaSDK";
	private static final String PREFS = "aaml_settings";
	private static final String LOG_FILE = "aaml_log.txt";

	/** Every wire field carries @Expose; wire names are snake_case; a device comes as its own class. */
	public static Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.registerTypeAdapterFactory(AylaDevice.typeAdapterFactory)
			.create();

	public static int serviceType = 0;
	public static MiteNia.lanMode lanModeState = MiteNia.lanMode.DISABLED;
	public static int loggingEnabled = 0;
	public static int loggingLevel = 7;
	public static int serviceReachableTimeout = 5000;
	public static int clearAllCaches = 1;

	private static File logFile;
	private static final List<String> logServiceQueue = new ArrayList<String>();

	/** Base URL of the service of serviceType, ending in '/'. */
	public static String serviceBaseURL() {
		// The setting for the service type wins over the general one, which wins over the default;
		// for serviceType 2 it is aaml.serviceUrl.2.
		String url = System.getProperty(SERVICE_URL_SETTING + "." + serviceType,
				System.getProperty(SERVICE_URL_SETTING, DEFAULT_SERVICE_URL));
		return url.endsWith("/") ? url : url + "/";
	}

	/** Accounts and the user's key/value datum. */
	public static String userServiceBaseURL() {
		return serviceBaseURL() + "users/";
	}

	/** Devices, properties, triggers, schedules and notifications. */
	public static String deviceServiceBaseURL() {
		return serviceBaseURL() + "apiv1/";
	}

	private static SharedPreferences prefs() {
		return MiteNia.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void saveSetting(String key, String value) {
		// commit writes before returning.
		prefs().edit().putString(key, value).commit();
	}

	public static void saveSetting(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static String loadSavedSetting(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public static void saveCurrentSettings() {
		prefs().edit()
				.putInt("serviceType", serviceType)
				.putInt("loggingEnabled", loggingEnabled)
				.putInt("loggingLevel", loggingLevel)
				.commit();
	}

	public static void loggingInit() {
		// A log file is used only when loggingEnabled is 1 and a context is set; otherwise lines
		// go to logcat only.
		if (loggingEnabled == 1 && MiteNia.appContext != null) {
			logFile = new File(MiteNia.appContext.getFilesDir(), LOG_FILE);
		}
	}

	/** Writes a printf-style line to the log; error lines also wait for the log service. */
	public static void saveToLog(String format, Object... args) {
		String line;
		try {
			// A format that doesn't fit its arguments logs the raw format instead of throwing.
			line = String.format(Locale.US, format, args);
		} catch (RuntimeException e) {
			line = format;
		}
		Log.i(TAG, line);
		String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + line;
		// One lock covers the queue and the file, so lines never interleave and a reader never
		// sees half a line.
		synchronized (logServiceQueue) {
			// Callers pass the level as the first argument, so "E" at the start marks an error
			// line.
			if (line.startsWith("E")) {
				logServiceQueue.add(stamped);
			}
			if (logFile != null) {
				try {
					FileWriter w = new FileWriter(logFile, true);
					w.write(stamped + "\n");
					w.close();
				} catch (IOException e) {
					Log.w(TAG, "log not written: " + e);
				}
			}
		}
	}

	/** Sends the queued error lines to the service's log. */
	public static void sendQueuedLogServiceMessages() {
		List<String> lines;
		synchronized (logServiceQueue) {
			if (logServiceQueue.isEmpty()) {
				return;
			}
			// Taken and cleared under the lock and sent outside it; lines logged in between wait
			// for the next call.
			lines = new ArrayList<String>(logServiceQueue);
			logServiceQueue.clear();
		}
		// A Handler makes execute run on a thread of its own, so this returns at once.
		AylaRestService rs = new AylaRestService(new Handler(Looper.getMainLooper()), deviceServiceBaseURL() + "app_logs.json", 0, "POST");
		// The body is a JSON array of the stamped lines.
		rs.setEntity(new Gson().toJson(lines));
		rs.execute();
	}

	/**
	 * A mail to support that carries the log in its text (the log file, private to the app, is
	 * attached too), or null when there is no log or no mail app to send it.
	 */
	public static Intent emailLogsToSupport(String supportId) {
		String log;
		// Read under the log lock, so no line is caught half written.
		synchronized (logServiceQueue) {
			if (logFile == null || !logFile.exists()) {
				return null;
			}
			try {
				StringBuilder sb = new StringBuilder();
				BufferedReader r = new BufferedReader(new FileReader(logFile));
				for (String line = r.readLine(); line != null; line = r.readLine()) {
					sb.append(line).append('\n');
				}
				r.close();
				log = sb.toString();
			} catch (IOException e) {
				Log.w(TAG, "log not read: " + e);
				return null;
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Logs " + supportId);
		intent.putExtra(Intent.EXTRA_TEXT, log);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
		// null when no installed app can handle the mail.
		if (intent.resolveActivity(MiteNia.appContext.getPackageManager()) == null) {
			return null;
		}
		return intent;
	}
}
