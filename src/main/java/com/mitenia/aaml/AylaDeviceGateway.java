package com.mitenia.aaml;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.mitenia.aaml.zigbee.AylaDeviceZigbeeGateway;

import java.util.Map;

/**
 * A gateway and the nodes behind it. New nodes join through its registration join window: while it
 * is open, the nodes that joined are its registration candidates, and registerCandidate gives one
 * to the user.
 */
public class AylaDeviceGateway extends AylaDevice {

	/** The user's nodes behind this gateway, as the device list last described them. */
	@Expose public AylaDeviceNode[] nodes;

	@Expose private String gatewayType;

	public AylaRestService closeRegistrationJoinWindow(Handler handler, Map<String,String> callParams) {
		// Only the dsn is needed; callParams go in the query as given.
		return request(handler, 1210, "DELETE", "devices/" + dsn + "/registration_window.json", null, callParams, invalidDsn(), true, "closeRegistrationJoinWindow");
	}

	public AylaRestService getNodes(Map<String,String> callParams) {
		return request(null, 1200, "GET", "devices/" + dsn + "/nodes.json", null, callParams, invalidDsn(), false, "getNodes");
	}

	/** Fails with 412 while the join window is closed, 404 while no node waits. */
	public AylaRestService getRegistrationCandidates(Handler handler, Map<String,String> callParams) {
		return request(handler, 1220, "GET", "devices/" + dsn + "/registration_candidates.json", null, callParams, invalidDsn(), true, "getRegistrationCandidates");
	}

	public boolean isZigbeeGateway() {
		return this instanceof AylaDeviceZigbeeGateway;
	}

	/** callParams "duration": seconds the window stays open. */
	public AylaRestService openRegistrationJoinWindow(Handler handler, Map<String,String> callParams) {
		return request(handler, 1211, "POST", "devices/" + dsn + "/registration_window.json", null, callParams, invalidDsn(), true, "openRegistrationJoinWindow");
	}

	/** Replies with the registered node; a failure names the sub-task 1503 (registerDevice) in arg2. */
	public AylaRestService registerCandidate(Handler handler, AylaDeviceNode candidate) {
		// A candidate without a dsn is reported before this gateway's own dsn is checked.
		String invalid = (candidate == null || TextUtils.isEmpty(candidate.dsn)) ? "candidate" : invalidDsn();
		JsonObject body = new JsonObject();
		body.addProperty("dsn", candidate == null ? null : candidate.dsn);
		// Built unsent so that subTaskFailed can be set before the request runs, even when it only
		// reports an invalid field.
		AylaRestService rs = request(handler, 1230, "POST", "devices/" + dsn + "/nodes.json", body.toString(), null, invalid, false, "registerCandidate");
		// This overwrites the 0 that request sets for a validation error, so that reply names 1503
		// too.
		rs.subTaskFailed = 1503;
		rs.execute();
		return rs;
	}
}
