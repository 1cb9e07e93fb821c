package com.mitenia.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Part of the stand-in cloud (see Cloud), standing in for the device service: the users' devices
 * (a gateway, the Zigbee nodes behind it, Wi-Fi devices) with their properties, datapoints,
 * triggers, schedules, notifications and key/value datum, and the registration of gateways and
 * nodes.
 *
 * state.devices holds one record per device. Its keys:
 * - the wire fields of the SDK's AylaDevice, snake_case: dsn, key (the device's number),
 *   product_name, model, oem_model, registration_type, connection_status, connected_at, mac, ip,
 *   lan_ip, ssid, sw_version; device_type "Gateway", "Node" or "Wifi", with gateway_type or
 *   node_type "Zigbee" (the SDK builds its device classes from these); gateway_dsn: a node's gateway.
 * - owner: the account's email; absent or null while the device waits to be registered (a node
 *   waits behind its gateway).
 * - properties: [{key, name, value, datapoints: [{value, created_at, updated_at}], triggers: [{key,
 *   trigger_type, compare_type, value, active, device_nickname, property_nickname, trigger_apps:
 *   [{key, name, email_address, phone_number, country_code, message, username, registration_id,
 *   push_sound, push_mdata}]}]}]. A datapoint sets its property's value and is kept.
 * - schedules: [{key, name, active, utc, direction, start_date, start_time_each_day, end_date,
 *   end_time_each_day, duration, interval, days_of_week, schedule_actions: [{key, name, base_type,
 *   value, active, at_start, at_end}]}]
 * - notifications: [{key, notification_type, threshold, apps: [{key, app_type,
 *   notification_app_parameters: {...}}]}]
 * - data: [{key, value}], the device's datum (e.g. "devimg", its background picture).
 * - button_pressed (gateway): see below. join_until (gateway): while its join window is open, when
 *   it closes (ms). load (plugs): what the plugged-in appliance draws while on, in the unit of
 *   1_in_0x0702_0x0000 (W/100).
 * The key numbers of properties, triggers and the rest are given out when first needed.
 *
 * The seed (house.json) is a house not yet registered: gateway AC000W000340001 with its Zigbee
 * nodes waiting to join (plug ...101, dimmable light ...102, door sensor ...103, motion sensor
 * ...104, remote ...105, all 00158D0000000xxx), and the Wi-Fi plug AC000W000340002.
 *
 * The gateway's button: a "Button-Push" registration (POST apiv1/devices/register.json) gives the
 * caller the unregistered gateway whose button_pressed is true, and clears the flag; with none it
 * answers 404, which the app reads as "press the button on the gateway". pressButton(cloud, dsn)
 * presses it (a test, or the start command). Nodes: while the gateway's join window is open its
 * waiting nodes are its registration candidates (412 while it is closed, 404 while none waits), and
 * registering one gives it to the gateway's owner. Unregistering a device, or a factory reset of a
 * node or Wi-Fi device, puts its seed record back (unowned, seed values); a gateway takes its nodes
 * along; a gateway's factory reset puts its nodes and its own values back but leaves it registered
 * until it is unregistered.
 *
 * Paths, under apiv1/; without a signed-in user's token 401; another user's device is not found:
 * devices.json (the user's gateways, with their nodes, and Wi-Fi devices); devices/register.json;
 * devices/DSN.json (GET, PUT product_name, DELETE = unregister); devices/DSN/factory_reset.json;
 * devices/DSN/nodes.json (GET; POST {dsn} registers a candidate); devices/DSN/registration_window.json
 * (POST ?duration=s opens, DELETE closes); devices/DSN/registration_candidates.json;
 * devices/DSN/properties.json (?names=a b c); properties/KEY/datapoints.json (POST {value}; GET
 * ?count=n, newest first); properties/KEY/triggers.json; triggers/KEY.json (PUT, DELETE);
 * triggers/KEY/trigger_apps.json; trigger_apps/KEY.json; devices/DSN/schedules.json;
 * schedules/KEY.json (PUT, with its schedule_actions); schedules/KEY/schedule_actions.json;
 * devices/DSN/notifications.json; notifications/KEY/notification_apps.json;
 * notification_apps/KEY.json; devices/DSN/data.json (POST); devices/DSN/data/KEY.json (GET, PUT).
 * Times are UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'".
 */
public final class Devices {

	interface UserRoute {
		Cloud.Reply handle(Cloud.Request request, String email) throws Exception;
	}

	/** Record keys that are the cloud's own, not the device's wire fields. */
	private static final String[] INTERNAL = { "properties", "schedules", "notifications", "data", "button_pressed", "join_until", "load",
			"setup_token", "regtoken" };
	/** What the app keeps of a trigger's or notification's parts, which may come back in its body. */
	private static final String[] CACHES = { "application_trigger", "application_triggers", "app_notifications" };
	private static final List<String> KEYED = Arrays.asList("properties", "triggers", "trigger_apps", "schedules", "schedule_actions", "notifications", "apps");

	private static JsonArray seedDevices;

	private Devices() {
	}

	static void register(final Cloud cloud) {
		route(cloud, "GET", "/apiv1/devices\\.json", (r, email) -> {
			JsonArray list = new JsonArray();
			for (JsonObject d : owned(cloud, email)) {
				if (!"Node".equals(string(d, "device_type"))) {
					list.add(view(cloud, d, email));
				}
			}
			return Cloud.Reply.ok(list);
		});
		route(cloud, "POST", "/apiv1/devices/register\\.json", (r, email) -> {
			if (!"Button-Push".equals(string(r.json(), "registration_type"))) {
				return Cloud.Reply.error(422, "unsupported registration type");
			}
			for (JsonObject d : all(cloud)) {
				if ("Gateway".equals(string(d, "device_type")) && string(d, "owner") == null
						&& d.has("button_pressed") && d.get("button_pressed").getAsBoolean()) {
					d.addProperty("button_pressed", false);
					giveTo(cloud, d, email);
					return new Cloud.Reply(201, view(cloud, d, email).toString());
				}
			}
			return Cloud.Reply.error(404, "no gateway waits for registration: press its button");
		});
		route(cloud, "GET", "/apiv1/devices/([^/]+)\\.json", (r, email) -> {
			JsonObject d = owned(cloud, email, r.group(1));
			return d == null ? notFound() : Cloud.Reply.ok(view(cloud, d, email));
		});
		route(cloud, "PUT", "/apiv1/devices/([^/]+)\\.json", (r, email) -> {
			JsonObject d = owned(cloud, email, r.group(1));
			String name = string(r.json(), "product_name");
			if (d == null) {
				return notFound();
			}
			if (name == null || name.trim().isEmpty()) {
				return Cloud.Reply.error(422, "product_name can't be blank");
			}
			d.addProperty("product_name", name);
			return Cloud.Reply.ok(view(cloud, d, email));
		});
		route(cloud, "DELETE", "/apiv1/devices/([^/]+)\\.json", (r, email) -> {
			JsonObject d = owned(cloud, email, r.group(1));
			if (d == null) {
				return notFound();
			}
			putBack(cloud, d, false);
			return Cloud.Reply.ok(new JsonObject());
		});
		route(cloud, "PUT", "/apiv1/devices/([^/]+)/factory_reset\\.json", (r, email) -> {
			JsonObject d = owned(cloud, email, r.group(1));
			if (d == null) {
				return notFound();
			}
			putBack(cloud, d, "Gateway".equals(string(d, "device_type")));
			return Cloud.Reply.ok(new JsonObject());
		});

		// a gateway's nodes and their registration
		route(cloud, "GET", "/apiv1/devices/([^/]+)/nodes\\.json", (r, email) -> {
			JsonObject gateway = gateway(cloud, email, r.group(1));
			return gateway == null ? notFound() : Cloud.Reply.ok(nodes(cloud, gateway, email));
		});
		route(cloud, "POST", "/apiv1/devices/([^/]+)/nodes\\.json", (r, email) -> {
			JsonObject gateway = gateway(cloud, email, r.group(1));
			JsonObject node = device(cloud, string(r.json(), "dsn"));
			if (gateway == null || node == null || string(node, "owner") != null
					|| !string(gateway, "dsn").equals(string(node, "gateway_dsn"))) {
				return Cloud.Reply.error(404, "no such registration candidate");
			}
			giveTo(cloud, node, email);
			return new Cloud.Reply(201, view(cloud, node, email).toString());
		});
		route(cloud, "POST", "/apiv1/devices/([^/]+)/registration_window\\.json", (r, email) -> {
			JsonObject gateway = gateway(cloud, email, r.group(1));
			if (gateway == null) {
				return notFound();
			}
			String duration = r.query.containsKey("duration") ? r.query.get("duration") : "240";
			gateway.addProperty("join_until", System.currentTimeMillis() + 1000L * Integer.parseInt(duration.trim()));
			setValue(cloud, gateway, property(gateway, "join_enable"), duration.trim());
			setValue(cloud, gateway, property(gateway, "join_status"), "1");
			return Cloud.Reply.ok(new JsonObject());
		});
		route(cloud, "DELETE", "/apiv1/devices/([^/]+)/registration_window\\.json", (r, email) -> {
			JsonObject gateway = gateway(cloud, email, r.group(1));
			if (gateway == null) {
				return notFound();
			}
			closeJoinWindow(cloud, gateway);
			return Cloud.Reply.ok(new JsonObject());
		});
		route(cloud, "GET", "/apiv1/devices/([^/]+)/registration_candidates\\.json", (r, email) -> {
			JsonObject gateway = gateway(cloud, email, r.group(1));
			if (gateway == null) {
				return notFound();
			}
			if (!joinWindowOpen(cloud, gateway)) {
				return Cloud.Reply.error(412, "the join window is closed");
			}
			JsonArray candidates = new JsonArray();
			for (JsonObject d : all(cloud)) {
				if (string(d, "owner") == null && string(gateway, "dsn").equals(string(d, "gateway_dsn"))) {
					candidates.add(view(cloud, d, email));
				}
			}
			return candidates.size() == 0 ? Cloud.Reply.error(404, "no node waits to join") : Cloud.Reply.ok(candidates);
		});

		// properties and datapoints
		route(cloud, "GET", "/apiv1/devices/([^/]+)/properties\\.json", (r, email) -> {
			JsonObject d = owned(cloud, email, r.group(1));
			if (d == null) {
				return notFound();
			}
			joinWindowOpen(cloud, d);
			String names = r.query.get("names");
			List<String> wanted = names == null || names.trim().isEmpty() ? null : Arrays.asList(names.trim().split("\\s+"));
			JsonArray list = new JsonArray();
			for (JsonElement p : array(d, "properties")) {
				if (wanted == null || wanted.contains(string(p.getAsJsonObject(), "name"))) {
					list.add(propertyView(d, p.getAsJsonObject()));
				}
			}
			return Cloud.Reply.ok(list);
		});
		route(cloud, "POST", "/apiv1/properties/(\\d+)/datapoints\\.json", (r, email) -> {
			JsonObject[] found = find(cloud, email, r.group(1), "properties");
			JsonElement value = r.json().get("value");
			if (found == null) {
				return notFound();
			}
			if (value == null || value.isJsonNull()) {
				return Cloud.Reply.error(422, "value is missing");
			}
			return new Cloud.Reply(201, setValue(cloud, found[0], found[1], value.getAsString()).toString());
		});
		route(cloud, "GET", "/apiv1/properties/(\\d+)/datapoints\\.json", (r, email) -> {
			JsonObject[] found = find(cloud, email, r.group(1), "properties");
			if (found == null) {
				return notFound();
			}
			int count = r.query.containsKey("count") ? Integer.parseInt(r.query.get("count").trim()) : 100;
			JsonArray kept = array(found[1], "datapoints");
			JsonArray list = new JsonArray();
			for (int i = kept.size() - 1; i >= 0 && list.size() < count; i--) {
				list.add(kept.get(i).deepCopy());
			}
			return Cloud.Reply.ok(list);
		});

		// property triggers and their application triggers
		route(cloud, "GET", "/apiv1/properties/(\\d+)/triggers\\.json", (r, email) ->
				list(find(cloud, email, r.group(1), "properties"), "triggers", "trigger_apps"));
		route(cloud, "POST", "/apiv1/properties/(\\d+)/triggers\\.json", (r, email) -> {
			JsonObject trigger = without(r.json(), CACHES);
			if (string(trigger, "trigger_type") == null) {
				return Cloud.Reply.error(422, "trigger_type can't be blank");
			}
			if (!trigger.has("active")) {
				trigger.addProperty("active", true);
			}
			trigger.add("trigger_apps", new JsonArray());
			return add(cloud, find(cloud, email, r.group(1), "properties"), "triggers", trigger, "trigger_apps");
		});
		route(cloud, "PUT", "/apiv1/triggers/(\\d+)\\.json", (r, email) ->
				change(find(cloud, email, r.group(1), "properties", "triggers"), without(r.json(), CACHES), "trigger_apps"));
		route(cloud, "DELETE", "/apiv1/triggers/(\\d+)\\.json", (r, email) ->
				remove(find(cloud, email, r.group(1), "properties", "triggers"), "triggers"));
		route(cloud, "GET", "/apiv1/triggers/(\\d+)/trigger_apps\\.json", (r, email) ->
				list(find(cloud, email, r.group(1), "properties", "triggers"), "trigger_apps"));
		route(cloud, "POST", "/apiv1/triggers/(\\d+)/trigger_apps\\.json", (r, email) ->
				add(cloud, find(cloud, email, r.group(1), "properties", "triggers"), "trigger_apps", r.json()));
		route(cloud, "PUT", "/apiv1/trigger_apps/(\\d+)\\.json", (r, email) ->
				change(find(cloud, email, r.group(1), "properties", "triggers", "trigger_apps"), r.json()));
		route(cloud, "DELETE", "/apiv1/trigger_apps/(\\d+)\\.json", (r, email) ->
				remove(find(cloud, email, r.group(1), "properties", "triggers", "trigger_apps"), "trigger_apps"));

		// schedules
		route(cloud, "GET", "/apiv1/devices/([^/]+)/schedules\\.json", (r, email) ->
				list(ownedChain(cloud, email, r.group(1)), "schedules"));
		route(cloud, "GET", "/apiv1/schedules/(\\d+)/schedule_actions\\.json", (r, email) ->
				list(find(cloud, email, r.group(1), "schedules"), "schedule_actions"));
		route(cloud, "PUT", "/apiv1/schedules/(\\d+)\\.json", (r, email) -> {
			JsonObject[] found = find(cloud, email, r.group(1), "schedules");
			if (found == null) {
				return notFound();
			}
			JsonObject schedule = found[1];
			JsonObject body = r.json();
			JsonArray actions = array(schedule, "schedule_actions");
			if (body.has("schedule_actions")) {
				for (JsonElement a : body.getAsJsonArray("schedule_actions")) {
					JsonObject action = item(actions, a.getAsJsonObject().get("key"));
					if (action != null) {
						for (String field : a.getAsJsonObject().keySet()) {
							action.add(field, a.getAsJsonObject().get(field));
						}
					}
				}
			}
			// the schedule is what the body says, apart from its key, name and actions
			for (String field : new ArrayList<String>(schedule.keySet())) {
				if (!field.equals("key") && !field.equals("name") && !field.equals("schedule_actions")) {
					schedule.remove(field);
				}
			}
			for (String field : body.keySet()) {
				if (!schedule.has(field)) {
					schedule.add(field, body.get(field));
				}
			}
			return Cloud.Reply.ok(schedule.deepCopy());
		});

		// device notifications and their app notifications
		route(cloud, "GET", "/apiv1/devices/([^/]+)/notifications\\.json", (r, email) ->
				list(ownedChain(cloud, email, r.group(1)), "notifications", "apps"));
		route(cloud, "POST", "/apiv1/devices/([^/]+)/notifications\\.json", (r, email) -> {
			JsonObject notification = without(r.json(), CACHES);
			if (string(notification, "notification_type") == null) {
				return Cloud.Reply.error(422, "notification_type can't be blank");
			}
			notification.add("apps", new JsonArray());
			return add(cloud, ownedChain(cloud, email, r.group(1)), "notifications", notification, "apps");
		});
		route(cloud, "GET", "/apiv1/notifications/(\\d+)/notification_apps\\.json", (r, email) ->
				list(find(cloud, email, r.group(1), "notifications"), "apps"));
		route(cloud, "POST", "/apiv1/notifications/(\\d+)/notification_apps\\.json", (r, email) -> {
			JsonObject app = r.json();
			if (!app.has("notification_app_parameters")) {
				app.add("notification_app_parameters", new JsonObject());
			}
			return add(cloud, find(cloud, email, r.group(1), "notifications"), "apps", app);
		});
		route(cloud, "PUT", "/apiv1/notification_apps/(\\d+)\\.json", (r, email) ->
				change(find(cloud, email, r.group(1), "notifications", "apps"), r.json()));
		route(cloud, "DELETE", "/apiv1/notification_apps/(\\d+)\\.json", (r, email) ->
				remove(find(cloud, email, r.group(1), "notifications", "apps"), "apps"));

		// the device's datum
		route(cloud, "GET", "/apiv1/devices/([^/]+)/data/([^/]+)\\.json", (r, email) -> {
			JsonObject d = owned(cloud, email, r.group(1));
			JsonObject datum = d == null ? null : datum(d, r.group(2));
			return datum == null ? notFound() : Cloud.Reply.ok(datum.deepCopy());
		});
		route(cloud, "POST", "/apiv1/devices/([^/]+)/data\\.json", (r, email) -> {
			JsonObject d = owned(cloud, email, r.group(1));
			JsonObject datum = r.json();
			String key = string(datum, "key");
			if (d == null) {
				return notFound();
			}
			if (key == null || datum(d, key) != null) {
				return Cloud.Reply.error(422, "key is missing or taken");
			}
			array(d, "data").add(datum);
			return new Cloud.Reply(201, datum.toString());
		});
		route(cloud, "PUT", "/apiv1/devices/([^/]+)/data/([^/]+)\\.json", (r, email) -> {
			JsonObject d = owned(cloud, email, r.group(1));
			JsonObject datum = d == null ? null : datum(d, r.group(2));
			if (datum == null) {
				return notFound();
			}
			datum.add("value", r.json().get("value"));
			return Cloud.Reply.ok(datum.deepCopy());
		});
	}

	/** The record of the device with this DSN, whoever owns it, or null. */
	public static JsonObject device(Cloud cloud, String dsn) {
		synchronized (cloud) {
			for (JsonObject d : all(cloud)) {
				if (dsn != null && dsn.equals(string(d, "dsn"))) {
					return d;
				}
			}
			return null;
		}
	}

	/** Sets the device's property to value, keeping a datapoint, as the device reporting it would. */
	public static void setPropertyValue(Cloud cloud, String dsn, String propertyName, String value) {
		synchronized (cloud) {
			JsonObject d = device(cloud, dsn);
			JsonObject p = d == null ? null : property(d, propertyName);
			if (p == null) {
				throw new IllegalArgumentException("no property " + propertyName + " on " + dsn);
			}
			setValue(cloud, d, p, value);
		}
	}

	/** Presses the gateway's button: the next "Button-Push" registration finds it. */
	public static void pressButton(Cloud cloud, String dsn) {
		synchronized (cloud) {
			device(cloud, dsn).addProperty("button_pressed", true);
		}
	}

	/**
	 * Registers the waiting gateways and their nodes to the account at once, as the app's own
	 * registration would (which waits on the join window); for tests that start in a registered
	 * house.
	 */
	public static void registerHouse(Cloud cloud, String email) {
		synchronized (cloud) {
			for (JsonObject gateway : all(cloud)) {
				if ("Gateway".equals(string(gateway, "device_type")) && string(gateway, "owner") == null) {
					giveTo(cloud, gateway, email);
					for (JsonObject node : all(cloud)) {
						if (string(gateway, "dsn").equals(string(node, "gateway_dsn")) && string(node, "owner") == null) {
							giveTo(cloud, node, email);
						}
					}
				}
			}
		}
	}

	static void route(Cloud cloud, String method, String path, UserRoute route) {
		cloud.route(method, path, r -> {
			JsonObject user = r.user();
			if (user == null) {
				return Cloud.Reply.error(401, "sign in first");
			}
			return route.handle(r, string(user, "email"));
		});
	}

	private static Cloud.Reply notFound() {
		return Cloud.Reply.error(404, "not found");
	}

	private static List<JsonObject> all(Cloud cloud) {
		return objects(cloud.array("devices"));
	}

	/** The array's items as objects. */
	static List<JsonObject> objects(JsonArray a) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : a) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	private static List<JsonObject> owned(Cloud cloud, String email) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject d : all(cloud)) {
			if (email != null && email.equals(string(d, "owner"))) {
				keys(cloud, d);
				list.add(d);
			}
		}
		return list;
	}

	private static JsonObject owned(Cloud cloud, String email, String dsn) {
		for (JsonObject d : owned(cloud, email)) {
			if (d.get("dsn").getAsString().equals(dsn)) {
				return d;
			}
		}
		return null;
	}

	/** The user's gateway with this DSN, or null. */
	static JsonObject gateway(Cloud cloud, String email, String dsn) {
		JsonObject d = owned(cloud, email, dsn);
		return d != null && "Gateway".equals(string(d, "device_type")) ? d : null;
	}

	/** The chain [device] of the user's device with this DSN, for list and add; null when there is none. */
	private static JsonObject[] ownedChain(Cloud cloud, String email, String dsn) {
		JsonObject d = owned(cloud, email, dsn);
		return d == null ? null : new JsonObject[] { d };
	}

	private static void giveTo(Cloud cloud, JsonObject d, String email) {
		d.addProperty("owner", email);
		d.addProperty("connection_status", "Online");
		d.addProperty("connected_at", now());
		keys(cloud, d);
	}

	/** Puts the device's seed record back (a gateway's nodes too); keepOwner keeps it registered. */
	private static void putBack(Cloud cloud, JsonObject d, boolean keepOwner) {
		String dsn = string(d, "dsn");
		if ("Gateway".equals(string(d, "device_type"))) {
			Zigbee.forget(cloud, dsn);
			for (JsonObject node : all(cloud)) {
				if (dsn.equals(string(node, "gateway_dsn")) && string(node, "owner") != null) {
					putBack(cloud, node, false);
				}
			}
		}
		JsonObject seed = seed(dsn);
		if (seed == null) {
			seed = d.deepCopy();
			seed.remove("owner");
		}
		if (keepOwner) {
			seed.add("owner", d.get("owner"));
		}
		JsonArray devices = cloud.array("devices");
		for (int i = 0; i < devices.size(); i++) {
			if (dsn.equals(string(devices.get(i).getAsJsonObject(), "dsn"))) {
				devices.set(i, seed);
			}
		}
	}

	private static synchronized JsonObject seed(String dsn) {
		if (seedDevices == null) {
			seedDevices = Cloud.seed().getAsJsonArray("devices");
		}
		for (JsonElement e : seedDevices) {
			if (dsn.equals(string(e.getAsJsonObject(), "dsn"))) {
				return e.getAsJsonObject().deepCopy();
			}
		}
		return null;
	}

	/** Gives a key number to each property, trigger, schedule, action and notification lacking one. */
	private static void keys(Cloud cloud, JsonObject o) {
		for (String name : KEYED) {
			if (o.has(name) && o.get(name).isJsonArray()) {
				for (JsonElement e : o.getAsJsonArray(name)) {
					JsonObject item = e.getAsJsonObject();
					if (!item.has("key")) {
						item.addProperty("key", cloud.nextId());
					}
					keys(cloud, item);
				}
			}
		}
	}

	/**
	 * The chain [device, item, sub-item, ...] down to the item with this key among the user's
	 * devices, following the named arrays; null when there is none.
	 */
	private static JsonObject[] find(Cloud cloud, String email, String key, String... arrays) {
		for (JsonObject d : owned(cloud, email)) {
			JsonObject[] chain = find(d, Long.parseLong(key), arrays, 0);
			if (chain != null) {
				chain[0] = d;
				return chain;
			}
		}
		return null;
	}

	private static JsonObject[] find(JsonObject parent, long key, String[] arrays, int depth) {
		for (JsonElement e : array(parent, arrays[depth])) {
			JsonObject o = e.getAsJsonObject();
			JsonObject[] chain = null;
			if (depth == arrays.length - 1) {
				if (o.has("key") && o.get("key").getAsLong() == key) {
					chain = new JsonObject[arrays.length + 1];
				}
			} else {
				chain = find(o, key, arrays, depth + 1);
			}
			if (chain != null) {
				chain[depth + 1] = o;
				return chain;
			}
		}
		return null;
	}

	/** The items of the chain's last object's array, without their inner arrays. */
	private static Cloud.Reply list(JsonObject[] chain, String array, String... inner) {
		if (chain == null) {
			return notFound();
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : array(chain[chain.length - 1], array)) {
			list.add(without(e.getAsJsonObject(), inner));
		}
		return Cloud.Reply.ok(list);
	}

	private static Cloud.Reply add(Cloud cloud, JsonObject[] chain, String array, JsonObject item, String... inner) {
		if (chain == null) {
			return notFound();
		}
		item.remove("key");
		item.addProperty("key", cloud.nextId());
		array(chain[chain.length - 1], array).add(item);
		return new Cloud.Reply(201, without(item, inner).toString());
	}

	/** Sets the body's fields on the chain's last object (its key and inner arrays stay). */
	private static Cloud.Reply change(JsonObject[] chain, JsonObject body, String... inner) {
		if (chain == null) {
			return notFound();
		}
		JsonObject item = chain[chain.length - 1];
		for (String field : body.keySet()) {
			if (!field.equals("key") && !Arrays.asList(inner).contains(field)) {
				item.add(field, body.get(field));
			}
		}
		return Cloud.Reply.ok(without(item, inner));
	}

	private static Cloud.Reply remove(JsonObject[] chain, String array) {
		if (chain == null) {
			return notFound();
		}
		array(chain[chain.length - 2], array).remove(chain[chain.length - 1]);
		return Cloud.Reply.ok(new JsonObject());
	}

	private static JsonObject item(JsonArray items, JsonElement key) {
		for (JsonElement e : items) {
			if (key != null && key.equals(e.getAsJsonObject().get("key"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The item of o's data with this key, or null. */
	static JsonObject datum(JsonObject o, String key) {
		for (JsonElement e : array(o, "data")) {
			if (key.equals(string(e.getAsJsonObject(), "key"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** A device as the service shows it: its wire fields; a gateway with the user's nodes. */
	private static JsonObject view(Cloud cloud, JsonObject d, String email) {
		JsonObject view = without(d, INTERNAL);
		if ("Gateway".equals(string(d, "device_type"))) {
			view.add("nodes", nodes(cloud, d, email));
		}
		return view;
	}

	private static JsonArray nodes(Cloud cloud, JsonObject gateway, String email) {
		JsonArray nodes = new JsonArray();
		for (JsonObject d : owned(cloud, email)) {
			if (string(gateway, "dsn").equals(string(d, "gateway_dsn"))) {
				nodes.add(view(cloud, d, email));
			}
		}
		return nodes;
	}

	/** A property with its current datapoint (the last one kept, or its seed value). */
	private static JsonObject propertyView(JsonObject d, JsonObject p) {
		JsonObject view = without(p, "datapoints", "triggers");
		JsonArray kept = array(p, "datapoints");
		JsonObject datapoint;
		if (kept.size() > 0) {
			datapoint = kept.get(kept.size() - 1).getAsJsonObject().deepCopy();
		} else {
			datapoint = new JsonObject();
			datapoint.add("value", p.get("value"));
			datapoint.add("created_at", d.get("connected_at"));
			datapoint.add("updated_at", d.get("connected_at"));
		}
		view.add("datapoint", datapoint);
		return view;
	}

	private static JsonObject property(JsonObject d, String name) {
		for (JsonElement e : array(d, "properties")) {
			if (name.equals(string(e.getAsJsonObject(), "name"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Sets the property's value and keeps the datapoint; then the device follows it: a dimmer's
	 * level command sets its level, a plug's switch sets its power usage from its load, and a
	 * sensor's zone status (1_in_0x0500_0x0002) sends the commands of its trigger endpoints
	 * (2_out..5_out_0x0006_0x0000), which their bindings carry to the bound nodes.
	 */
	private static JsonObject setValue(Cloud cloud, JsonObject d, JsonObject p, String value) {
		String now = now();
		JsonObject datapoint = new JsonObject();
		datapoint.addProperty("value", value);
		datapoint.addProperty("created_at", now);
		datapoint.addProperty("updated_at", now);
		p.addProperty("value", value);
		array(p, "datapoints").add(datapoint);
		Zigbee.outputChanged(cloud, string(d, "dsn"), string(p, "name"), value);

		String name = string(p, "name");
		JsonObject level = property(d, "1_in_0x0008_0x0000");
		JsonObject power = property(d, "1_in_0x0702_0x0000");
		if ("1_in_0x0008_0x04".equals(name) && level != null) {
			setValue(cloud, d, level, value);
		} else if ("1_in_0x0006_0x0000".equals(name) && power != null && d.has("load")) {
			setValue(cloud, d, power, isOn(value) ? string(d, "load") : "0");
		} else if ("1_in_0x0500_0x0002".equals(name)) {
			// a sensor's zone opening (door open, motion seen) sends on from endpoint 2 and off
			// from 3; closing sends on from 4 and off from 5
			String[][] commands = isOn(value) ? new String[][] { { "2", "1" }, { "3", "0" } } : new String[][] { { "4", "1" }, { "5", "0" } };
			for (String[] command : commands) {
				JsonObject out = property(d, command[0] + "_out_0x0006_0x0000");
				if (out != null) {
					setValue(cloud, d, out, command[1]);
				}
			}
		}
		return datapoint.deepCopy();
	}

	private static boolean isOn(String value) {
		try {
			return Integer.parseInt(value.trim()) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Whether the gateway's join window is open; one that has run out is closed here. */
	private static boolean joinWindowOpen(Cloud cloud, JsonObject gateway) {
		if (!gateway.has("join_until")) {
			return false;
		}
		if (System.currentTimeMillis() < gateway.get("join_until").getAsLong()) {
			return true;
		}
		closeJoinWindow(cloud, gateway);
		return false;
	}

	private static void closeJoinWindow(Cloud cloud, JsonObject gateway) {
		gateway.remove("join_until");
		setValue(cloud, gateway, property(gateway, "join_status"), "0");
		setValue(cloud, gateway, property(gateway, "join_enable"), "0");
	}

	/** The array under name in o, made if missing. */
	static JsonArray array(JsonObject o, String name) {
		if (!o.has(name) || !o.get(name).isJsonArray()) {
			o.add(name, new JsonArray());
		}
		return o.getAsJsonArray(name);
	}

	private static JsonObject without(JsonObject o, String... names) {
		JsonObject copy = o.deepCopy();
		for (String name : names) {
			copy.remove(name);
		}
		return copy;
	}

	/** The member's text, or null when absent or null. */
	static String string(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** Now in UTC, as the service writes times. */
	public static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
