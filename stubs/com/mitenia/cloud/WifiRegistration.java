package com.mitenia.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitenia.cloud.Cloud.Reply;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Part of the stand-in cloud (see Cloud): registration of new devices to a user, and the bridge by
 * which the Wi-Fi module stand-in (com.mitenia.module.WifiModule) reaches the cloud in this JVM.
 *
 * A module handed a network reports itself through moduleConnected: its record in state.devices
 * gets "setup_token" (the token the phone gave it), "connected_at", "ssid" and connection_status
 * "Online". A device waiting for Button-Push registration is a candidate while its record has
 * "button_pressed": true. A candidate gets a "regtoken" that its registration must bring.
 *
 * GET /apiv1/devices/connected.json?dsn=&setup_token=  the module's connection, 404 while it has none
 * GET /apiv1/devices/register.json?regtype=&dsn=&setup_token=  {"dsn","regtoken"}, 404 with none
 * POST /apiv1/devices.json {"device":{"dsn","regtoken"}}  registers the candidate to the caller
 * DELETE /apiv1/devices/(dsn).json  the caller gives the device (and a gateway's nodes) back
 */
public final class WifiRegistration {

	/** Keys of the cloud's own bookkeeping, never sent to the phone. */
	private static final String[] PRIVATE_KEYS = { "owner", "regtoken", "setup_token", "button_pressed" };

	static void register(final Cloud cloud) {
		cloud.route("GET", "/apiv1/devices/connected\\.json", r -> {
			if (r.user() == null) {
				return Reply.error(401, "sign in first");
			}
			JsonObject device = device(cloud, r.query.get("dsn"));
			if (device == null || !device.has("setup_token") || !device.get("setup_token").getAsString().equals(r.query.get("setup_token"))) {
				return Reply.error(404, "the device has not connected to the service");
			}
			JsonObject connection = new JsonObject();
			for (String key : new String[] { "dsn", "product_name", "model", "oem_model", "mac", "registration_type", "connected_at", "ssid" }) {
				if (device.has(key)) {
					connection.add(key, device.get(key));
				}
			}
			if (ownedBy(device, r.user())) {
				connection.add("connection_status", device.get("connection_status"));
			}
			return Reply.ok(connection);
		});

		cloud.route("GET", "/apiv1/devices/register\\.json", r -> {
			if (r.user() == null) {
				return Reply.error(401, "sign in first");
			}
			String type = String.valueOf(r.query.get("regtype"));
			JsonObject candidate = null;
			for (JsonElement e : cloud.array("devices")) {
				JsonObject device = e.getAsJsonObject();
				if (!waiting(device) || !type.equals(string(device, "registration_type"))) {
					continue;
				}
				if ("AP-Mode".equals(type) ? device.has("setup_token") && string(device, "dsn").equals(r.query.get("dsn"))
						&& string(device, "setup_token").equals(r.query.get("setup_token"))
						: device.has("button_pressed") && device.get("button_pressed").getAsBoolean()) {
					candidate = device;
					break;
				}
			}
			if (candidate == null) {
				return Reply.error(404, "no registration candidate");
			}
			candidate.addProperty("regtoken", UUID.randomUUID().toString().substring(0, 8));
			JsonObject reply = new JsonObject();
			reply.add("dsn", candidate.get("dsn"));
			reply.add("regtoken", candidate.get("regtoken"));
			return Reply.ok(reply);
		});

		cloud.route("POST", "/apiv1/devices\\.json", r -> {
			JsonObject user = r.user();
			if (user == null) {
				return Reply.error(401, "sign in first");
			}
			JsonObject wanted = r.json().getAsJsonObject("device");
			JsonObject device = wanted == null ? null : device(cloud, string(wanted, "dsn"));
			if (device == null || !waiting(device) || !device.has("regtoken") || !string(device, "regtoken").equals(string(wanted, "regtoken"))) {
				return Reply.error(422, "no such registration candidate");
			}
			device.add("owner", user.get("email"));
			device.remove("regtoken");
			device.remove("button_pressed");
			System.out.println("cloud: " + string(device, "dsn") + " registered to " + string(user, "email"));
			return Reply.ok(wire(device));
		});

		cloud.route("DELETE", "/apiv1/devices/([^/]+)\\.json", r -> {
			JsonObject user = r.user();
			JsonObject device = device(cloud, r.group(1));
			if (user == null || device == null || !ownedBy(device, user)) {
				return Reply.error(404, "no such device");
			}
			for (JsonElement e : cloud.array("devices")) {
				JsonObject d = e.getAsJsonObject();
				if (d == device || r.group(1).equals(string(d, "gateway_dsn"))) {
					d.remove("owner");
					d.remove("setup_token");
				}
			}
			return new Reply(204, "");
		});
	}

	/**
	 * The module with this dsn has joined a network and reaches the service with the setup token the
	 * phone gave it; false when the service knows no such device.
	 */
	public static boolean moduleConnected(Cloud cloud, String dsn, String setupToken, String ssid) {
		synchronized (cloud) {
			JsonObject device = device(cloud, dsn);
			if (device == null) {
				return false;
			}
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			device.addProperty("setup_token", setupToken);
			device.addProperty("connected_at", iso.format(new Date()));
			device.addProperty("ssid", ssid);
			device.addProperty("connection_status", "Online");
			return true;
		}
	}

	private static JsonObject device(Cloud cloud, String dsn) {
		for (JsonElement e : cloud.array("devices")) {
			if (e.getAsJsonObject().has("dsn") && e.getAsJsonObject().get("dsn").getAsString().equals(dsn)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static boolean waiting(JsonObject device) {
		return !device.has("owner") || device.get("owner").isJsonNull();
	}

	private static boolean ownedBy(JsonObject device, JsonObject user) {
		return !waiting(device) && device.get("owner").getAsString().equals(string(user, "email"));
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** The record as the phone sees it. */
	private static JsonObject wire(JsonObject device) {
		JsonObject copy = device.deepCopy();
		for (String key : PRIVATE_KEYS) {
			copy.remove(key);
		}
		return copy;
	}
}
