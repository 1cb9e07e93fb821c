package com.mitenia.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitenia.cloud.Cloud;
import com.mitenia.cloud.Devices;
import com.mitenia.cloud.WifiRegistration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;

/**
 * Stand-in for a new Wi-Fi module's own setup server (the web server a module answers on its access
 * point while it waits to be given a home network; the real one can't be had here): a small HTTP
 * server on this machine's loopback. start() runs it on a free port and points the SDK's setting
 * aaml.moduleUrl at it.
 *
 * Its memory is the house's "wifi_module" in the stand-in cloud's state, seeded from house.json (so
 * Cloud.reset() resets the module too): "dsn", "mac", "ap_ssid" (its access point, which a phone's
 * scan shows), "networks" (the networks around it: ssid, security, signal, and the key each takes)
 * and, as it goes, "network" (the one it joined) and "connect_history" (newest first; error 0: joined
 * and reached the service, 2: wrong key, 3: no such network, 7: the service refused it).
 *
 * GET  /status.json  who it is: dsn, mac, device_service (the service it reports to)
 * GET  /wifi_scan_results.json  the networks it sees: ssid, security, signal
 * POST /wifi_connect.json?ssid=&amp;key=&amp;setup_token=  joins that network, then reports to the
 *      cloud with the setup token (in this JVM, through WifiRegistration.moduleConnected)
 * GET  /wifi_status.json  dsn, mac, network, connect_history
 */
public final class WifiModule {

	private static final int JOINED = 0;
	private static final int WRONG_KEY = 2;
	private static final int NO_SUCH_NETWORK = 3;
	private static final int REFUSED = 7;

	private static HttpServer server;

	private WifiModule() {
	}

	/** Starts the module once for this cloud and points the SDK at it. */
	public static synchronized void start(final Cloud cloud) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", ex -> serve(cloud, ex));
			server.start();
		}
		System.setProperty("aaml.moduleUrl", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
	}

	private static void serve(Cloud cloud, HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			synchronized (cloud) {
				body = answer(cloud, ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), Cloud.query(ex.getRequestURI().getRawQuery()));
			}
			if (body == null) {
				status = 404;
				body = error("no such request");
			}
		} catch (RuntimeException e) {
			status = e instanceof IllegalArgumentException ? 400 : 500;
			body = error(String.valueOf(e.getMessage()));
		}
		byte[] out = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
		ex.close();
	}

	private static String answer(Cloud cloud, String request, Map<String, String> query) {
		JsonObject module = cloud.state.getAsJsonObject("wifi_module");
		switch (request) {
		case "GET /status.json": {
			JsonObject status = new JsonObject();
			status.add("dsn", module.get("dsn"));
			status.add("mac", module.get("mac"));
			status.addProperty("device_service", URI.create(cloud.baseUrl()).getAuthority());
			return status.toString();
		}
		case "GET /wifi_scan_results.json": {
			JsonArray seen = new JsonArray();
			for (JsonElement e : module.getAsJsonArray("networks")) {
				JsonObject network = e.getAsJsonObject();
				JsonObject result = new JsonObject();
				result.add("ssid", network.get("ssid"));
				result.add("security", network.get("security"));
				result.add("signal", network.get("signal"));
				seen.add(result);
			}
			return seen.toString();
		}
		case "POST /wifi_connect.json":
			connect(cloud, module, query);
			return "{}";
		case "GET /wifi_status.json": {
			JsonObject status = new JsonObject();
			status.add("dsn", module.get("dsn"));
			status.add("mac", module.get("mac"));
			status.add("network", module.get("network"));
			status.add("connect_history", history(module));
			return status.toString();
		}
		default:
			return null;
		}
	}

	/** Tries the network; the outcome goes to the front of the connect history. */
	private static void connect(Cloud cloud, JsonObject module, Map<String, String> query) {
		String ssid = query.get("ssid");
		if (ssid == null || ssid.isEmpty()) {
			throw new IllegalArgumentException("ssid is missing");
		}
		String key = query.containsKey("key") ? query.get("key") : "";
		JsonObject network = null;
		for (JsonElement e : module.getAsJsonArray("networks")) {
			if (e.getAsJsonObject().get("ssid").getAsString().equals(ssid)) {
				network = e.getAsJsonObject();
			}
		}
		int error;
		if (network == null) {
			error = NO_SUCH_NETWORK;
		} else if (!"None".equals(network.get("security").getAsString()) && !network.get("key").getAsString().equals(key)) {
			error = WRONG_KEY;
		} else {
			module.addProperty("network", ssid);
			error = WifiRegistration.moduleConnected(cloud, module.get("dsn").getAsString(), query.get("setup_token"), ssid) ? JOINED : REFUSED;
		}
		JsonObject attempt = new JsonObject();
		attempt.addProperty("ssid", ssid);
		attempt.addProperty("error", error);
		attempt.addProperty("mtime", Devices.now());
		JsonArray history = new JsonArray();
		history.add(attempt);
		history.addAll(history(module));
		module.add("connect_history", history);
		System.out.println("module " + module.get("dsn").getAsString() + ": network " + ssid + ", error " + error);
	}

	private static JsonArray history(JsonObject module) {
		if (!module.has("connect_history")) {
			module.add("connect_history", new JsonArray());
		}
		return module.getAsJsonArray("connect_history");
	}

	private static String error(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("error", text);
		return o.toString();
	}
}
