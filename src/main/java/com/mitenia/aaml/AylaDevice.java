package com.mitenia.aaml;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.mitenia.aaml.zigbee.AylaDeviceZigbeeGateway;
import com.mitenia.aaml.zigbee.AylaDeviceZigbeeNode;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * A device of the user's: a gateway, a node behind a gateway, or a Wi-Fi device. The service tells
 * them apart by device_type ("Gateway", "Node", "Wifi") and, for gateways and nodes, gateway_type or
 * node_type ("Zigbee"); AylaSystemUtils.gson builds the matching class from these.
 *
 * Methods with a Handler send their request at once and hand the reply to the Handler; methods
 * without one return the request unsent, for the caller's execute().
 */
public class AylaDevice {

	@Expose public String connectedAt;

	@Expose public String connectionStatus;

	@Expose public String deviceName;

	@Expose public AylaDeviceNotification[] deviceNotifications;

	@Expose public String dsn;

	@Expose public String ip;

	@Expose public String lanIp;

	@Expose public String mac;

	@Expose public String model;

	@Expose public String oemModel;

	@Expose public String productName;

	@Expose public AylaProperty[] properties;

	@Expose public String registrationType;

	@Expose public AylaSchedule[] schedules;

	@Expose public String ssid;

	@Expose public String swVersion;

	/** The service's number for this device. */
	@Expose private Integer key;

	@Expose private String deviceType;

	public AylaDevice() {
	}

	public static AylaRestService getDevices() {
		// Static because listing needs no device; the request is returned unsent.
		return request(null, 1100, "GET", "devices.json", null, null, null, false, "getDevices");
	}

	public AylaRestService createDatum(AylaDatum datum) {
		// A missing key is reported before a missing dsn; only the first problem is named.
		String invalid = (datum == null || TextUtils.isEmpty(datum.key)) ? "key" : invalidDsn();
		return request(null, 1170, "POST", "devices/" + dsn + "/data.json",
				invalid == null ? AylaSystemUtils.gson.toJson(datum) : null, null, invalid, false, "createDatum");
	}

	public AylaRestService createNotification(AylaDeviceNotification notification) {
		String invalid = (notification == null || TextUtils.isEmpty(notification.notificationType)) ? "notification_type" : invalidDsn();
		return request(null, 1161, "POST", "devices/" + dsn + "/notifications.json",
				invalid == null ? AylaSystemUtils.gson.toJson(notification) : null, null, invalid, false, "createNotification");
	}

	/**
	 * callParams is not passed on, so the reset sends no query.
	 */
	public AylaRestService factoryReset(Handler handler, Map<String,Object> callParams) {
		return request(handler, 1130, "PUT", "devices/" + dsn + "/factory_reset.json", null, null, invalidDsn(), true, "factoryReset");
	}

	/** This device's property of that name among those fetched last, or null. */
	public AylaProperty findProperty(String name) {
		if (properties != null && name != null) {
			for (AylaProperty property : properties) {
				if (property != null && name.equals(property.name)) {
					return property;
				}
			}
		}
		return null;
	}

	public AylaRestService getAllSchedules(Handler handler, Map<String,String> callParams) {
		return request(handler, 1150, "GET", "devices/" + dsn + "/schedules.json", null, callParams, invalidDsn(), true, "getAllSchedules");
	}

	public AylaRestService getDatumWithKey(String datumKey) {
		String invalid = TextUtils.isEmpty(datumKey) ? "key" : invalidDsn();
		return request(null, 1171, "GET", "devices/" + dsn + "/data/" + datumKey + ".json", null, null, invalid, false, "getDatumWithKey");
	}

	public AylaRestService getDeviceDetail(Handler handler) {
		return request(handler, 1110, "GET", "devices/" + dsn + ".json", null, null, invalidDsn(), true, "getDeviceDetail");
	}

	/** The service's number for this device; null for a device the service has not described. */
	public Number getKey() {
		return key;
	}

	public AylaRestService getNotifications(Map<String,String> callParams) {
		return request(null, 1160, "GET", "devices/" + dsn + "/notifications.json", null, callParams, invalidDsn(), false, "getNotifications");
	}

	public String getProductName() {
		return productName;
	}

	/** All of this device's properties. */
	public AylaRestService getProperties() {
		// The same as getProperties(Map) without "names": all properties, returned unsent.
		return getProperties(null);
	}

	public AylaRestService getProperties(Handler handler, Map<String,String> callParams, boolean delayExecution) {
		// When delayExecution is true, the request is left unsent, like the Handler-less
		// overloads.
		return request(handler, 1140, "GET", "devices/" + dsn + "/properties.json", null, callParams, invalidDsn(), !delayExecution, "getProperties");
	}

	/** callParams "names": the wanted properties' names, separated by spaces; without it, all. */
	public AylaRestService getProperties(Map<String,String> callParams) {
		return request(null, 1140, "GET", "devices/" + dsn + "/properties.json", null, callParams, invalidDsn(), false, "getProperties");
	}

	/** A device on its own, neither a gateway nor a node. */
	public boolean isDevice() {
		// Zigbee gateways and nodes still count as gateways and nodes, because these checks test
		// the class that deviceClass built.
		return !isGateway() && !isNode();
	}

	public boolean isGateway() {
		return this instanceof AylaDeviceGateway;
	}

	/** LAN mode is not in use (MiteNia.lanMode.DISABLED), so never. */
	public boolean isLanModeActive() {
		return false;
	}

	public boolean isNode() {
		return this instanceof AylaDeviceNode;
	}

	public boolean isWifi() {
		// Unlike isGateway and isNode, this reads device_type, so a plain AylaDevice can be "Wifi"
		// or neither.
		return "Wifi".equals(deviceType);
	}

	public void lanModeDisable() {
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AylaDevice", "lanModeState", AylaSystemUtils.lanModeState, "lanModeDisable");
	}

	/** LAN mode would talk to the gateway on the home network; it is off, so this only logs. */
	public void lanModeEnable() {
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", "AylaDevice", "lanModeState", AylaSystemUtils.lanModeState, "lanModeEnable");
	}

	/** Registers the device waiting for it by registrationType ("Button-Push": the gateway whose button was pressed). */
	public AylaRestService registerNewDevice(Handler handler) {
		// Only registration_type is checked; dsn is sent as it is, even when it is null.
		String invalid = TextUtils.isEmpty(registrationType) ? "registration_type" : null;
		JsonObject body = new JsonObject();
		body.addProperty("registration_type", registrationType);
		body.addProperty("dsn", dsn);
		return request(handler, 1120, "POST", "devices/register.json", body.toString(), null, invalid, true, "registerNewDevice");
	}

	/** callParams "productName": the device's new name. */
	public AylaRestService update(Handler handler, Map<String,String> callParams) {
		// A null map counts as a missing name and is reported as product_name.
		String name = callParams == null ? null : callParams.get("productName");
		String invalid = TextUtils.isEmpty(name) ? "product_name" : invalidDsn();
		JsonObject body = new JsonObject();
		body.addProperty("product_name", name);
		return request(handler, 1111, "PUT", "devices/" + dsn + ".json", body.toString(), null, invalid, true, "update");
	}

	public AylaRestService updateDatum(AylaDatum datum) {
		String invalid = (datum == null || TextUtils.isEmpty(datum.key)) ? "key" : invalidDsn();
		// datum.key is guarded again because the path is built even when the request will only
		// report the error.
		return request(null, 1172, "PUT", "devices/" + dsn + "/data/" + (datum == null ? null : datum.key) + ".json",
				invalid == null ? AylaSystemUtils.gson.toJson(datum) : null, null, invalid, false, "updateDatum");
	}

	/** Saves the schedule with the given actions (null slots are left out; no array: the schedule's own). */
	public AylaRestService updateSchedule(Handler handler, AylaSchedule schedule, AylaScheduleAction[] actions) {
		// A schedule is addressed by its key; a null schedule gives the same error.
		String invalid = (schedule == null || schedule.key() == null) ? "schedule" : invalidDsn();
		String body = null;
		if (invalid == null) {
			// The schedule's own JSON is kept and only schedule_actions is replaced, so the given
			// actions win over schedule.scheduleActions.
			JsonObject json = AylaSystemUtils.gson.toJsonTree(schedule).getAsJsonObject();
			json.add("schedule_actions", AylaSystemUtils.gson.toJsonTree(
					AylaSchedule.present(actions == null ? schedule.scheduleActions : actions)));
			body = json.toString();
		}
		return request(handler, 1151, "PUT", "schedules/" + (schedule == null ? null : schedule.key()) + ".json",
				body, null, invalid, true, "updateSchedule");
	}

	String invalidDsn() {
		// An empty dsn fails as well as a null one, because every device path needs it.
		return TextUtils.isEmpty(dsn) ? "dsn" : null;
	}

	/**
	 * A request of the device classes to deviceServiceBaseURL() + path. When invalid names a field,
	 * no call is made: the request reports 1004 with {invalid: "is invalid"}. The callParams go
	 * in the query. It is sent now when execute is true, else left for the caller.
	 */
	static AylaRestService request(Handler handler, int requestId, String method, String path, String entity,
			Map<String,String> callParams, String invalid, boolean execute, String caller) {
		AylaRestService rs;
		if (invalid != null) {
			rs = new AylaRestService(handler, AylaRestService.ERRORS, requestId);
			// JSONObject.quote escapes the field name so the body stays valid JSON; e.g. "dsn"
			// gives {"dsn":"is invalid"}.
			rs.jsonResults = "{" + JSONObject.quote(invalid) + ":\"is invalid\"}";
			rs.responseCode = AylaUser.AML_VALIDATION_ERROR;
			// 0 names no failed sub-task; registerCandidate overwrites it afterwards.
			rs.subTaskFailed = 0;
			AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "AylaDevice", "ERRORS", rs.jsonResults, caller);
		} else {
			String url = AylaSystemUtils.deviceServiceBaseURL() + path;
			rs = new AylaRestService(handler, url, requestId, method);
			if (entity != null) {
				rs.setEntity(entity);
			}
			if (callParams != null) {
				for (Map.Entry<String,String> param : callParams.entrySet()) {
					// Entries with a null key or a null value are skipped.
					if (param.getKey() != null && param.getValue() != null) {
						rs.addParam(param.getKey(), param.getValue());
					}
				}
			}
			AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AylaDevice", method, url, caller);
		}
		// An error request goes through the same execute() as a real one, so callers handle both
		// the same way.
		if (execute) {
			rs.execute();
		}
		return rs;
	}

	/** The class a device's JSON stands for, by device_type and gateway_type or node_type. */
	static Class<? extends AylaDevice> deviceClass(JsonObject json) {
		// Unknown or missing types, "Wifi" included, build a plain AylaDevice; e.g. "Gateway"
		// without gateway_type builds AylaDeviceGateway.
		String type = string(json, "device_type");
		if ("Gateway".equals(type)) {
			return "Zigbee".equals(string(json, "gateway_type")) ? AylaDeviceZigbeeGateway.class : AylaDeviceGateway.class;
		}
		if ("Node".equals(type)) {
			return "Zigbee".equals(string(json, "node_type")) ? AylaDeviceZigbeeNode.class : AylaDeviceNode.class;
		}
		return AylaDevice.class;
	}

	private static String string(JsonObject json, String name) {
		JsonElement e = json.get(name);
		// A missing field and a JSON null both read as null, so the equals checks in deviceClass
		// stay null-safe.
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/**
	 * For AylaSystemUtils.gson: reading an AylaDevice, AylaDeviceGateway or AylaDeviceNode builds
	 * the class the JSON stands for (deviceClass); writing one writes its own class's fields.
	 */
	static final TypeAdapterFactory typeAdapterFactory = new TypeAdapterFactory() {
		@Override
		public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
			final Class<? super T> requested = type.getRawType();
			// Only these three types are handled; the Zigbee subclasses, when asked for directly,
			// use Gson's own adapters and are built as themselves.
			if (requested != AylaDevice.class && requested != AylaDeviceGateway.class && requested != AylaDeviceNode.class) {
				return null;
			}
			// Passed to getDelegateAdapter, which skips this factory; asking gson.getAdapter for
			// these types would come back here and recurse.
			final TypeAdapterFactory factory = this;
			final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
			return new TypeAdapter<T>() {
				@Override
				@SuppressWarnings("unchecked")
				public void write(JsonWriter out, T value) throws IOException {
					// Writing uses the value's runtime class, so a gateway held in an AylaDevice
					// field keeps its nodes and gatewayType.
					if (value == null) {
						out.nullValue();
					} else {
						((TypeAdapter<T>) gson.getDelegateAdapter(factory, TypeToken.get(value.getClass()))).write(out, value);
					}
				}

				@Override
				@SuppressWarnings("unchecked")
				public T read(JsonReader in) throws IOException {
					// The JSON is read into a tree first, because the type fields must be seen
					// before the class can be chosen.
					JsonElement json = elements.read(in);
					if (json == null || !json.isJsonObject()) {
						// JSON that is not an object (null, a string, an array) reads as null
						// instead of failing.
						return null;
					}
					Class<?> c = deviceClass(json.getAsJsonObject());
					// Node JSON read where an AylaDeviceGateway is asked for could not be cast, so
					// the requested class is built from it instead.
					if (!requested.isAssignableFrom(c)) {
						c = requested;
					}
					return (T) gson.getDelegateAdapter(factory, TypeToken.get(c)).fromJsonTree(json);
				}
			};
		}
	};
}
