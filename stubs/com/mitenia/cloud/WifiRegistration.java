package com.mitenia.cloud;

import com.google.gson.JsonObject;
import com.mitenia.cloud.Cloud.Reply;

import java.util.UUID;

/**
 * Part of the stand-in cloud (see Cloud): the registration of Wi-Fi modules set up through their
 * access point ("AP-Mode"), and the bridge by which the module stand-in (com.mitenia.module.WifiModule)
 * reaches the cloud in this JVM.
 *
 * A module handed a network reports itself through moduleConnected: its record in state.devices
 * gets "setup_token" (the token the phone gave it), "connected_at", "ssid" and connection_status
 * "Online". While it waits (no owner), the phone that holds the setup token may register it: it is
 * that phone's candidate, and gets a "regtoken" that the registration must bring.
 *
 * GET apiv1/devices/(dsn)/connection.json?setup_token=  the module's connection, 404 while it has none
 * GET apiv1/devices/(dsn)/registration.json?regtype=AP-Mode&setup_token=  {"dsn","regtoken"}, 404 with none
 * POST apiv1/devices.json {"device":{"dsn","regtoken"}}  registers the candidate to the caller
 * Without a signed-in user's token: 401.
 */
public final class WifiRegistration {

	/** The record's keys that the phone sees of a device. */
	private static final String[] WIRE = { "dsn", "key", "device_type", "product_name", "model", "oem_model", "registration_type",
			"connection_status", "connected_at", "mac", "ip", "lan_ip", "ssid", "sw_version" };

	private WifiRegistration() {
	}

	static void register(final Cloud cloud) {
		Devices.route(cloud, "GET", "/apiv1/devices/([^/]+)/connection\\.json", (r, email) -> {
			JsonObject device = connected(cloud, r.group(1), r.query.get("setup_token"));
			if (device == null) {
				return Reply.error(404, "the device has not connected to the service");
			}
			// Whether it is online is its owner's to know.
			JsonObject connection = wire(device);
			if (!Accounts.text(device, "owner").equals(email)) {
				connection.remove("connection_status");
			}
			return Reply.ok(connection);
		});

		Devices.route(cloud, "GET", "/apiv1/devices/([^/]+)/registration\\.json", (r, email) -> {
			JsonObject candidate = connected(cloud, r.group(1), r.query.get("setup_token"));
			if (candidate == null || !waiting(candidate) || !"AP-Mode".equals(r.query.get("regtype"))) {
				return Reply.error(404, "no registration candidate");
			}
			candidate.addProperty("regtoken", UUID.randomUUID().toString().substring(0, 8));
			JsonObject reply = new JsonObject();
			reply.add("dsn", candidate.get("dsn"));
			reply.add("regtoken", candidate.get("regtoken"));
			return Reply.ok(reply);
		});

		Devices.route(cloud, "POST", "/apiv1/devices\\.json", (r, email) -> {
			JsonObject wanted = r.json().getAsJsonObject("device");
			JsonObject device = wanted == null ? null : Devices.device(cloud, Accounts.text(wanted, "dsn"));
			if (device == null || !waiting(device) || Accounts.text(device, "regtoken").isEmpty() || !Accounts.text(device, "regtoken").equals(Accounts.text(wanted, "regtoken"))) {
				return Reply.error(422, "no such registration candidate");
			}
			device.addProperty("owner", email);
			device.remove("regtoken");
			System.out.println("cloud: " + Accounts.text(device, "dsn") + " registered to " + email);
			return new Reply(201, wire(device).toString());
		});
	}

	/**
	 * The module with this dsn has joined a network and reaches the service with the setup token the
	 * phone gave it; false when the service knows no such device.
	 */
	public static boolean moduleConnected(Cloud cloud, String dsn, String setupToken, String ssid) {
		synchronized (cloud) {
			JsonObject device = Devices.device(cloud, dsn);
			if (device == null) {
				return false;
			}
			device.addProperty("setup_token", setupToken);
			device.addProperty("connected_at", Devices.now());
			device.addProperty("ssid", ssid);
			device.addProperty("connection_status", "Online");
			return true;
		}
	}

	/** The device that reached the service with this setup token, or null. */
	private static JsonObject connected(Cloud cloud, String dsn, String setupToken) {
		JsonObject device = Devices.device(cloud, dsn);
		return device != null && setupToken != null && setupToken.equals(Accounts.text(device, "setup_token")) ? device : null;
	}

	private static boolean waiting(JsonObject device) {
		return Accounts.text(device, "owner").isEmpty();
	}

	private static JsonObject wire(JsonObject device) {
		JsonObject copy = new JsonObject();
		for (String key : WIRE) {
			if (device.has(key)) {
				copy.add(key, device.get(key));
			}
		}
		return copy;
	}
}
