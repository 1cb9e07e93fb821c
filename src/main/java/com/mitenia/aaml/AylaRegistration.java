package com.mitenia.aaml;

import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Registration of a new device to the signed-in user, and its undoing.
 *
 * registerNewDevice runs its steps off the calling thread and hands one Message to the Handler: the
 * registered device, or a failure whose arg2 names the step: 1500 the registration type and what it
 * needs (arg1 404: a type not supported here; 1001: no setup token, the Wi-Fi setup has not handed
 * the module a network), 1501 the service's registration candidate (404: none, the button was not
 * pressed or the module has not reached the service), 1503 the registration itself.
 * "Button-Push": the gateway whose button was pressed. "AP-Mode": the module that AylaSetup handed
 * its network with this session's setup token.
 */
public class AylaRegistration {

	private static final int GET_REGISTER_NEW_DEVICE = 1500;
	private static final int GET_REGISTRATION_CANDIDATE = 1501;
	private static final int REGISTER_DEVICE = 1503;
	private static final int UNREGISTER_DEVICE = 1510;

	/**
	 * Always returns null; the outcome arrives only as the one Message handed to handler, after
	 * the steps have run on their own thread.
	 */
	public static AylaRestService registerNewDevice(final Handler handler, final AylaDevice device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AylaRestService done;
				try {
					done = register(handler, device);
				} catch (Exception e) {
					AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "AylaRegistration", "exception", e, "registerNewDevice");
					// A throw from any step still reaches the Handler, as code 1107 with the
					// exception's message and arg2 0.
					done = result(handler, 1107, String.valueOf(e.getMessage()), 0);
				}
				// Every outcome is an ERRORS service, so this makes no call: it hands the preset
				// results to handler.
				done.execute();
			}
		}, "AylaRegistration").start();
		return null;
	}

	public static AylaRestService unregisterDevice(Handler handler, AylaDevice device) {
		// With a null Handler this blocks on the calling thread; otherwise it returns at once and
		// the reply goes to handler with arg2 0.
		AylaRestService rs = new AylaRestService(handler, AylaSystemUtils.deviceServiceBaseURL() + "devices/" + device.dsn + ".json", UNREGISTER_DEVICE, "DELETE");
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AylaRegistration", "dsn", device.dsn, "unregisterDevice");
		rs.execute();
		return rs;
	}

	private static AylaRestService register(Handler handler, AylaDevice device) {
		String type = device.registrationType;
		if ("Button-Push".equals(type)) {
			// The service gives the caller the device whose button was pressed, in one request.
			JsonObject body = new JsonObject();
			body.addProperty("registration_type", type);
			body.addProperty("dsn", device.dsn);
			// No Handler, so execute blocks here and returns the reply, which result then passes
			// on to the caller's handler.
			AylaRestService rs = new AylaRestService(null, AylaSystemUtils.deviceServiceBaseURL() + "devices/register.json", REGISTER_DEVICE, "POST");
			rs.setEntity(body.toString());
			Message msg = rs.execute();
			// A 404 from the single request means no candidate, so it is reported as the candidate
			// step; other failures as the registration step, and 0 on success.
			int subTask = msg.what == MiteNia.AML_ERROR_OK ? 0 : (msg.arg1 == 404 ? GET_REGISTRATION_CANDIDATE : REGISTER_DEVICE);
			return result(handler, msg.arg1, (String) msg.obj, subTask);
		}
		if (!"AP-Mode".equals(type)) {
			return result(handler, 404, "unsupported registration type " + type, GET_REGISTER_NEW_DEVICE);
		}
		// Set by AylaSetup.connectNewDeviceToService and reset to null by AylaSetup.clear().
		String setupToken = AylaSetup.setupToken;
		if (setupToken == null) {
			return result(handler, 1001, "no setup token available", GET_REGISTER_NEW_DEVICE);
		}

		AylaRestService rs = new AylaRestService(null, AylaSystemUtils.deviceServiceBaseURL() + "devices/" + device.dsn + "/registration.json", GET_REGISTRATION_CANDIDATE, "GET");
		rs.addParam("regtype", type);
		rs.addParam("setup_token", setupToken);
		Message msg = rs.execute();
		if (msg.what != MiteNia.AML_ERROR_OK) {
			return result(handler, msg.arg1, (String) msg.obj, GET_REGISTRATION_CANDIDATE);
		}
		// The reply must be a JSON object; any other shape throws here and becomes a 1107 failure.
		JsonObject candidate = JsonParser.parseString((String) msg.obj).getAsJsonObject();
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AylaRegistration", "candidate", candidate.get("dsn"), "registerNewDevice");

		JsonObject body = new JsonObject();
		// The candidate goes back unchanged, wrapped as {"device": candidate}.
		body.add("device", candidate);
		rs = new AylaRestService(null, AylaSystemUtils.deviceServiceBaseURL() + "devices.json", REGISTER_DEVICE, "POST");
		rs.setEntity(body.toString());
		msg = rs.execute();
		return result(handler, msg.arg1, (String) msg.obj, msg.what == MiteNia.AML_ERROR_OK ? 0 : REGISTER_DEVICE);
	}

	private static AylaRestService result(Handler handler, int code, String text, int subTask) {
		// Every outcome has request id REGISTER_DEVICE; callers tell the steps apart by arg2
		// alone.
		AylaRestService rs = new AylaRestService(handler, AylaRestService.ERRORS, REGISTER_DEVICE);
		rs.responseCode = code;
		rs.jsonResults = text;
		rs.subTaskFailed = subTask;
		return rs;
	}
}
