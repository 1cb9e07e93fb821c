package com.mitenia.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitenia.cloud.Cloud.Reply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device cloud's Zigbee part (see Cloud): the groups, scenes and bindings of a
 * user's Zigbee gateway, under /apiv1/devices/<gateway dsn>/. Groups and scenes travel in their
 * containers ({"group":{...}}, [{"group":{...}}], likewise "scene"); bindings travel bare and are
 * named by their binding_name.
 *
 * State: "zigbee_groups", "zigbee_scenes" and "zigbee_bindings", arrays of records that carry the
 * wire fields and "gateway_dsn". Group and scene records hold "node_dsns" (the members) and
 * "nodes" ([{dsn, action, status}]); a scene also holds "groups" (group ids) and, not sent,
 * "captured": {dsn: {property: value}}, the members' on/off and level when it was stored.
 *
 * The gateway's answer is modelled by fetches: a record (and its members) that was just made,
 * changed, triggered or deleted is "pending"; the first fetch after that still shows it pending
 * and the gateway has then acknowledged it: "success", or "failure" for a member or binding
 * naming a node the gateway doesn't have. Once a fetch has shown a deleted record or member as
 * done, it is gone.
 *
 * A group trigger, a scene recall and a binding set the target nodes' input properties through
 * Devices; a binding fires when its node's output property (e.g. a remote's
 * "1_out_0x0006_0x0000") is set, as Devices tells outputChanged of every value it sets. When
 * Devices puts a gateway back (unregistered or reset), forget drops its groups, scenes and
 * bindings.
 */
final class Zigbee {

	private static final String GROUPS = "zigbee_groups";
	private static final String SCENES = "zigbee_scenes";
	private static final String BINDINGS = "zigbee_bindings";
	private static final String GW = "/apiv1/devices/([^/]+)/";
	/** What a scene stores of each node: its on/off and its level. */
	private static final List<String> SCENE_ATTRIBUTES = Arrays.asList("1_in_0x0006_0x0000", "1_in_0x0008_0x0000");

	static void register(final Cloud cloud) {
		for (final String kind : new String[] { "group", "scene" }) {
			final String key = kind.equals("group") ? GROUPS : SCENES;
			cloud.route("POST", GW + kind + "s\\.json", r -> {
				Reply denied = denied(cloud, r);
				if (denied != null) return denied;
				JsonObject in = r.json().getAsJsonObject(kind);
				if (in == null || Devices.string(in, kind + "_name") == null) {
					return Reply.error(422, kind + "_name can't be blank");
				}
				JsonObject rec = new JsonObject();
				rec.addProperty("id", cloud.nextId());
				rec.addProperty(kind + "_hex_id", String.format(Locale.US, "0x%04X", rec.get("id").getAsInt() & 0xFFFF));
				rec.addProperty("gateway_dsn", r.group(1));
				rec.addProperty("created_at", Devices.now());
				store(cloud, rec, in, kind, "create");
				cloud.array(key).add(rec);
				return new Reply(201, contained(kind, rec, true).toString());
			});
			cloud.route("GET", GW + kind + "s\\.json", r -> {
				Reply denied = denied(cloud, r);
				if (denied != null) return denied;
				JsonArray out = new JsonArray();
				for (JsonObject rec : records(cloud, key, r.group(1))) {
					if (matches(rec, r.query.get("status"))) {
						out.add(contained(kind, served(cloud, key, rec), !"false".equals(r.query.get("detail"))));
					}
				}
				return Reply.ok(out);
			});
			cloud.route("GET", GW + kind + "s/(\\d+)\\.json", r -> {
				Reply denied = denied(cloud, r);
				if (denied != null) return denied;
				JsonObject rec = record(cloud, key, r);
				if (rec == null) return Reply.error(404, kind + " not found");
				return Reply.ok(contained(kind, served(cloud, key, rec), !"false".equals(r.query.get("detail"))));
			});
			cloud.route("PUT", GW + kind + "s/(\\d+)\\.json", r -> {
				Reply denied = denied(cloud, r);
				if (denied != null) return denied;
				JsonObject rec = record(cloud, key, r);
				if (rec == null) return Reply.error(404, kind + " not found");
				JsonObject in = r.json().getAsJsonObject(kind);
				if (in == null) return Reply.error(422, kind + " is missing");
				store(cloud, rec, in, kind, "update");
				return Reply.ok(contained(kind, rec, true));
			});
			cloud.route("DELETE", GW + kind + "s/(\\d+)\\.json", r -> {
				Reply denied = denied(cloud, r);
				if (denied != null) return denied;
				JsonObject rec = record(cloud, key, r);
				if (rec == null) return Reply.error(404, kind + " not found");
				rec.addProperty("action", "delete");
				pending(rec);
				for (JsonElement n : rec.getAsJsonArray("nodes")) {
					n.getAsJsonObject().addProperty("action", "delete");
					if (!"failure".equals(Devices.string(n.getAsJsonObject(), "status"))) {
						n.getAsJsonObject().addProperty("status", "pending");
					}
				}
				return Reply.ok(contained(kind, rec, true));
			});
		}

		cloud.route("PUT", GW + "groups/(\\d+)/trigger\\.json", r -> {
			Reply denied = denied(cloud, r);
			if (denied != null) return denied;
			JsonObject rec = record(cloud, GROUPS, r);
			if (rec == null) return Reply.error(404, "group not found");
			JsonObject in = r.json();
			String cluster = Devices.string(in, "clusterId");
			String attribute = Devices.string(in, "attribId");
			if (cluster == null || attribute == null || !in.has("value")) {
				return Reply.error(422, "clusterId, attribId and value are required");
			}
			String property = "1_in_" + cluster + "_" + attribute;
			for (String dsn : members(rec)) {
				setInput(cloud, rec, dsn, property, in.get("value").getAsString());
			}
			rec.addProperty("action", "trigger");
			pending(rec);
			return Reply.ok(contained("group", rec, true));
		});

		cloud.route("PUT", GW + "scenes/(\\d+)/recall\\.json", r -> {
			Reply denied = denied(cloud, r);
			if (denied != null) return denied;
			JsonObject rec = record(cloud, SCENES, r);
			if (rec == null) return Reply.error(404, "scene not found");
			for (Map.Entry<String, JsonElement> node : rec.getAsJsonObject("captured").entrySet()) {
				for (Map.Entry<String, JsonElement> p : node.getValue().getAsJsonObject().entrySet()) {
					setInput(cloud, rec, node.getKey(), p.getKey(), p.getValue().getAsString());
				}
			}
			rec.addProperty("action", "recall");
			pending(rec);
			return Reply.ok(contained("scene", rec, true));
		});

		cloud.route("POST", GW + "bindings\\.json", r -> {
			Reply denied = denied(cloud, r);
			if (denied != null) return denied;
			JsonObject in = r.json();
			String name = Devices.string(in, "binding_name");
			if (name == null || Devices.string(in, "from_id") == null || Devices.string(in, "from_name") == null || Devices.string(in, "to_id") == null) {
				return Reply.error(422, "binding_name, from_id, from_name and to_id are required");
			}
			if (binding(cloud, r.group(1), name) != null) {
				return Reply.error(422, "binding_name has already been taken");
			}
			JsonObject rec = new JsonObject();
			for (String k : new String[] { "binding_name", "from_id", "from_name", "to_id", "to_name" }) {
				if (Devices.string(in, k) != null) rec.addProperty(k, Devices.string(in, k));
			}
			rec.addProperty("is_group", in.has("is_group") && in.get("is_group").getAsBoolean());
			rec.addProperty("gateway_dsn", r.group(1));
			rec.addProperty("action", "create");
			rec.addProperty("created_at", Devices.now());
			pending(rec);
			cloud.array(BINDINGS).add(rec);
			return new Reply(201, rec.toString());
		});
		cloud.route("GET", GW + "bindings\\.json", r -> {
			Reply denied = denied(cloud, r);
			if (denied != null) return denied;
			JsonArray out = new JsonArray();
			for (JsonObject rec : records(cloud, BINDINGS, r.group(1))) {
				if (matches(rec, r.query.get("status"))) {
					out.add(served(cloud, BINDINGS, rec));
				}
			}
			return Reply.ok(out);
		});
		cloud.route("GET", GW + "bindings/([^/]+)\\.json", r -> {
			Reply denied = denied(cloud, r);
			if (denied != null) return denied;
			JsonObject rec = binding(cloud, r.group(1), r.group(2));
			if (rec == null) return Reply.error(404, "binding not found");
			return Reply.ok(served(cloud, BINDINGS, rec));
		});
		cloud.route("DELETE", GW + "bindings/([^/]+)\\.json", r -> {
			Reply denied = denied(cloud, r);
			if (denied != null) return denied;
			JsonObject rec = binding(cloud, r.group(1), r.group(2));
			if (rec == null) return Reply.error(404, "binding not found");
			rec.addProperty("action", "delete");
			pending(rec);
			return Reply.ok(rec);
		});
	}

	/**
	 * Called by Devices when a node's property is set: an output of a bound node (its binding
	 * acknowledged) sets the same cluster attribute on the target's first endpoint, e.g. a
	 * remote's "1_out_0x0006_0x0000" sets "1_in_0x0006_0x0000" of each node of the bound group.
	 */
	static void outputChanged(Cloud cloud, String dsn, String property, String value) {
		int out = property.indexOf("_out_");
		if (out < 0) {
			return;
		}
		String input = "1_in_" + property.substring(out + "_out_".length());
		for (JsonObject b : Devices.objects(cloud.array(BINDINGS))) {
			if (dsn.equalsIgnoreCase(Devices.string(b, "from_id")) && property.equals(Devices.string(b, "from_name"))
					&& "success".equals(Devices.string(b, "status")) && !"delete".equals(Devices.string(b, "action"))) {
				if (b.get("is_group").getAsBoolean()) {
					JsonObject g = group(cloud, b);
					if (g != null) {
						for (String member : members(g)) {
							setInput(cloud, g, member, input, value);
						}
					}
				} else {
					setInput(cloud, b, Devices.string(b, "to_id"), input, value);
				}
			}
		}
	}

	/** Drops the groups, scenes and bindings of a gateway that was unregistered or reset. */
	static void forget(Cloud cloud, String gatewayDsn) {
		for (String key : new String[] { GROUPS, SCENES, BINDINGS }) {
			for (JsonObject rec : records(cloud, key, gatewayDsn)) {
				cloud.array(key).remove(rec);
			}
		}
	}

	/** Sets name and members from the request; each member's status follows the gateway. */
	private static void store(Cloud cloud, JsonObject rec, JsonObject in, String kind, String action) {
		if (Devices.string(in, kind + "_name") != null) {
			rec.addProperty(kind + "_name", Devices.string(in, kind + "_name"));
		}
		List<String> wanted = new ArrayList<String>();
		if (in.has("node_dsns")) {
			for (JsonElement d : in.getAsJsonArray("node_dsns")) wanted.add(d.getAsString());
		} else if (in.has("nodes")) {
			for (JsonObject n : Devices.objects(in.getAsJsonArray("nodes"))) {
				if (!"delete".equals(Devices.string(n, "action"))) wanted.add(Devices.string(n, "dsn"));
			}
		} else if (rec.has("node_dsns")) {
			wanted = members(rec);
		}
		if (kind.equals("scene")) {
			if (in.has("groups")) {
				rec.add("groups", in.getAsJsonArray("groups"));
			} else if (!rec.has("groups")) {
				rec.add("groups", new JsonArray());
			}
		}
		JsonArray dsns = new JsonArray();
		JsonArray nodes = new JsonArray();
		if (rec.has("nodes")) {
			for (JsonObject n : Devices.objects(rec.getAsJsonArray("nodes"))) {
				if (!contains(wanted, Devices.string(n, "dsn")) && !"delete".equals(Devices.string(n, "action"))) {
					n.addProperty("action", "delete");
					n.addProperty("status", "pending");
					nodes.add(n);
				}
			}
		}
		for (String dsn : wanted) {
			if (contains(members(dsns), dsn)) continue;
			dsns.add(dsn);
			JsonObject n = new JsonObject();
			n.addProperty("dsn", dsn);
			n.addProperty("action", action);
			n.addProperty("status", gatewayHas(cloud, Devices.string(rec, "gateway_dsn"), dsn) ? "pending" : "failure");
			nodes.add(n);
		}
		rec.add("node_dsns", dsns);
		rec.add("nodes", nodes);
		rec.addProperty("action", action);
		pending(rec);
		if (kind.equals("scene")) {
			JsonObject captured = new JsonObject();
			List<String> all = members(rec);
			for (JsonObject g : records(cloud, GROUPS, Devices.string(rec, "gateway_dsn"))) {
				for (JsonElement id : rec.getAsJsonArray("groups")) {
					if (id.getAsString().equals(Devices.string(g, "id"))) {
						for (String m : members(g)) if (!contains(all, m)) all.add(m);
					}
				}
			}
			for (String dsn : all) {
				JsonObject device = gatewayHas(cloud, Devices.string(rec, "gateway_dsn"), dsn) ? Devices.device(cloud, dsn) : null;
				if (device == null || !device.has("properties")) continue;
				JsonObject values = new JsonObject();
				for (JsonObject p : Devices.objects(device.getAsJsonArray("properties"))) {
					if (SCENE_ATTRIBUTES.contains(Devices.string(p, "name")) && p.has("value") && !p.get("value").isJsonNull()) {
						values.add(Devices.string(p, "name"), p.get("value"));
					}
				}
				captured.add(dsn, values);
			}
			rec.add("captured", captured);
		}
	}

	private static void pending(JsonObject rec) {
		rec.addProperty("status", "pending");
		rec.addProperty("updated_at", Devices.now());
	}

	/**
	 * The reply for one fetch of rec, after which the gateway's part moves on: what was pending is
	 * acknowledged; what this fetch showed deleted and done is dropped.
	 */
	private static JsonObject served(Cloud cloud, String key, JsonObject rec) {
		JsonObject out = rec.deepCopy();
		out.remove("captured");
		if (rec.has("nodes")) {
			JsonArray nodes = new JsonArray();
			for (JsonObject n : Devices.objects(rec.getAsJsonArray("nodes"))) {
				if ("delete".equals(Devices.string(n, "action")) && !"pending".equals(Devices.string(n, "status"))) continue;
				if ("pending".equals(Devices.string(n, "status"))) n.addProperty("status", "success");
				nodes.add(n);
			}
			rec.add("nodes", nodes);
		}
		if ("pending".equals(Devices.string(rec, "status"))) {
			rec.addProperty("status", rec.has("from_id") && !bindingHolds(cloud, rec) ? "failure" : "success");
			rec.addProperty("acked_at", Devices.now());
		} else if ("delete".equals(Devices.string(rec, "action"))) {
			cloud.array(key).remove(rec);
		}
		return out;
	}

	/** A binding holds when the gateway has its source node and its target group or node. */
	private static boolean bindingHolds(Cloud cloud, JsonObject b) {
		String gateway = Devices.string(b, "gateway_dsn");
		if ("delete".equals(Devices.string(b, "action"))) {
			return true;
		}
		if (!gatewayHas(cloud, gateway, Devices.string(b, "from_id"))) {
			return false;
		}
		if (!b.get("is_group").getAsBoolean()) {
			return gatewayHas(cloud, gateway, Devices.string(b, "to_id"));
		}
		return group(cloud, b) != null;
	}

	/** The group a group binding targets on its gateway, unless it is being deleted; else null. */
	private static JsonObject group(Cloud cloud, JsonObject b) {
		for (JsonObject g : records(cloud, GROUPS, Devices.string(b, "gateway_dsn"))) {
			if (Devices.string(g, "id").equals(Devices.string(b, "to_id")) && !"delete".equals(Devices.string(g, "action"))) {
				return g;
			}
		}
		return null;
	}

	/** "active": not being deleted and not failed; "all" or none: everything; else that status. */
	private static boolean matches(JsonObject rec, String status) {
		if (status == null || status.isEmpty() || status.equalsIgnoreCase("all")) {
			return true;
		}
		if (status.equalsIgnoreCase("active")) {
			return !"delete".equals(Devices.string(rec, "action")) && !"failure".equals(Devices.string(rec, "status"));
		}
		return status.equalsIgnoreCase(Devices.string(rec, "status"));
	}

	private static JsonObject contained(String kind, JsonObject rec, boolean detail) {
		JsonObject body = rec.deepCopy();
		body.remove("captured");
		if (!detail) {
			body.remove("nodes");
		}
		JsonObject out = new JsonObject();
		out.add(kind, body);
		return out;
	}

	private static void setInput(Cloud cloud, JsonObject rec, String dsn, String property, String value) {
		if (!gatewayHas(cloud, Devices.string(rec, "gateway_dsn"), dsn)) {
			return;
		}
		JsonObject device = Devices.device(cloud, dsn);
		if (device.has("properties")) {
			for (JsonObject p : Devices.objects(device.getAsJsonArray("properties"))) {
				if (property.equals(Devices.string(p, "name"))) {
					Devices.setPropertyValue(cloud, dsn, property, value);
				}
			}
		}
	}

	/** Whether the gateway has the node: one of its nodes, registered to the gateway's owner. */
	private static boolean gatewayHas(Cloud cloud, String gatewayDsn, String dsn) {
		JsonObject device = dsn == null ? null : Devices.device(cloud, dsn);
		JsonObject gateway = Devices.device(cloud, gatewayDsn);
		return device != null && gateway != null && gatewayDsn.equals(Devices.string(device, "gateway_dsn"))
				&& Devices.string(device, "owner") != null && Devices.string(device, "owner").equals(Devices.string(gateway, "owner"));
	}

	/** Null when the caller owns the gateway, else the error reply. */
	private static Reply denied(Cloud cloud, Cloud.Request r) {
		JsonObject user = r.user();
		if (user == null) {
			return Reply.error(401, "sign in first");
		}
		return Devices.gateway(cloud, Devices.string(user, "email"), r.group(1)) == null ? Reply.error(404, "device not found") : null;
	}

	/** The record of the request's gateway with the request's id, or null; the caller checked denied. */
	private static JsonObject record(Cloud cloud, String key, Cloud.Request r) {
		for (JsonObject rec : records(cloud, key, r.group(1))) {
			if (Devices.string(rec, "id").equals(r.group(2))) {
				return rec;
			}
		}
		return null;
	}

	private static JsonObject binding(Cloud cloud, String gatewayDsn, String name) {
		for (JsonObject rec : records(cloud, BINDINGS, gatewayDsn)) {
			if (name.equals(Devices.string(rec, "binding_name"))) {
				return rec;
			}
		}
		return null;
	}

	private static List<JsonObject> records(Cloud cloud, String key, String gatewayDsn) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject rec : Devices.objects(cloud.array(key))) {
			if (gatewayDsn.equalsIgnoreCase(Devices.string(rec, "gateway_dsn"))) {
				out.add(rec);
			}
		}
		return out;
	}

	private static List<String> members(JsonObject rec) {
		return rec.has("node_dsns") ? members(rec.getAsJsonArray("node_dsns")) : new ArrayList<String>();
	}

	private static List<String> members(JsonArray dsns) {
		List<String> out = new ArrayList<String>();
		for (JsonElement d : dsns) out.add(d.getAsString());
		return out;
	}

	private static boolean contains(List<String> dsns, String dsn) {
		for (String d : dsns) {
			if (d.equalsIgnoreCase(dsn)) return true;
		}
		return false;
	}
}
