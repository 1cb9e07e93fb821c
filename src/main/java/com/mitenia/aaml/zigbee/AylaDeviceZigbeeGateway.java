package com.mitenia.aaml.zigbee;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mitenia.aaml.AylaDeviceGateway;
import com.mitenia.aaml.AylaRestService;
import com.mitenia.aaml.AylaSystemUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Zigbee gateway: its groups and scenes (run by AylaGroupZigbee and AylaSceneZigbee) and the
 * bindings between its nodes and groups. A binding is named by its bindingName on the gateway,
 * and its create and delete are acknowledged like a group's: the binding is fetched every
 * 2000 ms until it is no longer pending, then the caller gets 200, or 206 when it failed, or 1
 * when the wait timed out.
 */
public class AylaDeviceZigbeeGateway extends AylaDeviceGateway {

	public AylaRestService getGroups(Handler mHandle, Map<String, Object> callParams, boolean delayExecution) {
		return new AylaGroupZigbee().gets(mHandle, this, callParams, delayExecution);
	}

	public AylaRestService getGroup(Handler mHandle, AylaGroupZigbee group, Map<String, Object> callParams) {
		return group.get(mHandle, this, callParams);
	}

	public AylaRestService createGroup(Handler mHandle, AylaGroupZigbee group, Map<String, Object> callParams) {
		return group.create(mHandle, this, callParams);
	}

	public AylaRestService updateGroup(Handler mHandle, AylaGroupZigbee group, Map<String, Object> callParams) {
		return group.update(mHandle, this, callParams);
	}

	public AylaRestService deleteGroup(Handler mHandle, AylaGroupZigbee group, Map<String, Object> callParams) {
		return group.delete(mHandle, this, callParams);
	}

	public AylaRestService getScene(Handler mHandle, AylaSceneZigbee scene, Map<String, Object> callParams) {
		return scene.get(mHandle, callParams);
	}

	/**
	**	@brief Gets all bindings on this gateway.
	**	@param callParams optional "detail" and "status" parameters, as for groups
	**	@return the AylaRestService that's managing the result.
	 */
	public AylaRestService getBindings(Handler mHandle, Map<String, Object> callParams) {
		AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3320);
		try {
			if (TextUtils.isEmpty(dsn)) {
				JSONObject errJson = new JSONObject();
				errJson.put("gateway.dsn", "is invalid");
				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "BindingZigbee", "ERRORS", errJson.toString(), "getBindings");
				returnToMainActivity(rs, errJson.toString(), 1004, 0);
			} else {
				String url = String.format(Locale.getDefault(), "%s%s%s%s",
						AylaSystemUtilsZigbee.zigbeeServiceBaseURL(), "devices/", dsn, "/bindings.json");
				rs = new AylaRestService(mHandle, url, 3320);
				if (callParams != null) {
					String val = (String) callParams.get("detail");
					if ((val != null) && val.toLowerCase(Locale.getDefault()).equals("false")) {
						rs.addParam("detail", "false");
					}
					val = (String) callParams.get("status");
					if (!TextUtils.isEmpty(val)) {
						rs.addParam("status", val);
					}
				}
				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "BindingZigbee", "url", url, "getBindings");
				rs.execute();
			}
		} catch (Exception anyException) {
			AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "BindingZigbee", "exception", anyException.getMessage(), "getBindings");
			returnToMainActivity(rs, anyException.getMessage(), 1107, 0);
		}
		return rs;
	}

	/**
	**	@brief Creates a binding on this gateway, from a node's output to a group or a node.
	**	@return the AylaRestService that's managing the result.
	 */
	public AylaRestService createBinding(Handler mHandle, AylaBindingZigbee binding, Map<String, Object> callParams) {
		AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3020);
		try {
			JSONObject errJson = validate(binding);
			if (binding != null) {
				if (TextUtils.isEmpty(binding.fromId)) {
					errJson.put("from_id", "is invalid");
				}
				if (TextUtils.isEmpty(binding.fromName)) {
					errJson.put("from_name", "is invalid");
				}
				if (TextUtils.isEmpty(binding.toId)) {
					errJson.put("to_id", "is invalid");
				}
			}
			if (errJson.length() != 0) {
				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "BindingZigbee", "ERRORS", errJson.toString(), "createBinding");
				returnToMainActivity(rs, errJson.toString(), 1004, 0);
			} else {
				String url = String.format(Locale.getDefault(), "%s%s%s%s",
						AylaSystemUtilsZigbee.zigbeeServiceBaseURL(), "devices/", dsn, "/bindings.json");
				String jsonBinding = AylaSystemUtils.gson.toJson(binding, AylaBindingZigbee.class);
				rs = new AylaRestService(new ServiceModeHandler(mHandle, this, binding.bindingName), url, 3020, "POST");
				rs.setEntity(jsonBinding);
				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "BindingZigbee", "binding", jsonBinding, "createBinding");
				rs.execute();
			}
		} catch (Exception anyException) {
			AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "BindingZigbee", "exception", anyException.getMessage(), "createBinding");
			returnToMainActivity(rs, anyException.getMessage(), 1107, 0);
		}
		return rs;
	}

	/**
	**	@brief Deletes a binding from this gateway.
	**	@return the AylaRestService that's managing the result.
	 */
	public AylaRestService deleteBinding(Handler mHandle, AylaBindingZigbee binding, Map<String, Object> callParams) {
		AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3420);
		try {
			JSONObject errJson = validate(binding);
			if (errJson.length() != 0) {
				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "BindingZigbee", "ERRORS", errJson.toString(), "deleteBinding");
				returnToMainActivity(rs, errJson.toString(), 1004, 0);
			} else {
				String url = bindingUrl(binding.bindingName);
				rs = new AylaRestService(new ServiceModeHandler(mHandle, this, binding.bindingName), url, 3420, "DELETE");
				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "BindingZigbee", "path", url, "deleteBinding");
				rs.execute();
			}
		} catch (Exception anyException) {
			AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "BindingZigbee", "exception", anyException.getMessage(), "deleteBinding");
			returnToMainActivity(rs, anyException.getMessage(), 1107, 0);
		}
		return rs;
	}

	private JSONObject validate(AylaBindingZigbee binding) throws JSONException {
		JSONObject errJson = new JSONObject();
		if (TextUtils.isEmpty(dsn)) {
			errJson.put("gateway.dsn", "is invalid");
		}
		if (binding == null) {
			errJson.put("binding", "is invalid");
		} else if (TextUtils.isEmpty(binding.bindingName)) {
			errJson.put("binding_name", "is invalid");
		}
		return errJson;
	}

	private String bindingUrl(String bindingName) {
		return String.format(Locale.getDefault(), "%s%s%s%s%s%s",
				AylaSystemUtilsZigbee.zigbeeServiceBaseURL(), "devices/", dsn, "/bindings/", Uri.encode(bindingName), ".json");
	}

	private static void returnToMainActivity(AylaRestService rs, String thisJsonResults, int thisResponseCode, int thisSubTaskId) {
		rs.jsonResults = thisJsonResults;
		rs.responseCode = thisResponseCode;
		rs.subTaskFailed = thisSubTaskId;
		rs.execute();
	}

	/**
	 * Gets the create or delete reply; on success it waits for the binding's acknowledgement,
	 * otherwise it passes the reply on to the caller.
	 */
	@SuppressLint("HandlerLeak")
	private static class ServiceModeHandler extends Handler {
		private final Handler mPostProcessing;
		private final AylaDeviceZigbeeGateway mGateway;
		private final String mBindingName;

		ServiceModeHandler(Handler post, AylaDeviceZigbeeGateway gateway, String bindingName) {
			mPostProcessing = post;
			mGateway = gateway;
			mBindingName = bindingName;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new BindingAck(mPostProcessing, mGateway, mBindingName).waitForBindingAck();
			} else {
				returnToMainActivity(new AylaRestService(mPostProcessing, "ERRORS", 3520), (String) msg.obj, msg.arg1, msg.arg2);
			}
		}
	}

	/**
	 * Fetches the binding every 2000 ms, 11 times at most, until its status leaves pending. It
	 * then reports 200, or 206 when the binding failed, or 1 with {"result":"TIMEOUT"}, or the
	 * fetch's own error, all with subtask 3520.
	 */
	private static class BindingAck {
		static final int ackRetries = 10;
		private final AylaDeviceZigbeeGateway mGateway;
		private final String mBindingName;
		private final AylaRestService rs;
		private int bindingRetries;

		BindingAck(Handler handler, AylaDeviceZigbeeGateway gateway, String bindingName) {
			mGateway = gateway;
			mBindingName = bindingName;
			rs = new AylaRestService(handler, "ERRORS", 3520);
		}

		void waitForBindingAck() {
			bindingRetries = ackRetries;
			waitForBindingAckRaw();
		}

		private void waitForBindingAckRaw() {
			if (bindingRetries < 0) {
				returnToMainActivity(rs, "{\"result\":\"TIMEOUT\"}", 1, 3520);
				return;
			}
			new AylaRestService(waitForBindingAck, mGateway.bindingUrl(mBindingName), 3220).execute();
		}

		@SuppressLint("HandlerLeak")
		private final Handler waitForBindingAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String jsonResults = (String) msg.obj;
				if (msg.what == 0) {
					AylaBindingZigbee binding = AylaSystemUtils.gson.fromJson(jsonResults, AylaBindingZigbee.class);
					if ((binding.status == null) || binding.status.equals("pending")) {
						AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s:%s, %s",
								"I", "AylaBindingZigbee", "binding", mBindingName, "pending", jsonResults, "waitForBindingAck");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								bindingRetries--;
								waitForBindingAckRaw();
							}
						}, 2000);
					} else if (binding.status.equals("failure")) {
						AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "W", "AylaBindingZigbee", "returnCode", 206, "waitForBindingAck");
						returnToMainActivity(rs, jsonResults, 206, 3520);
					} else {
						AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", "AylaBindingZigbee", "returnCode", 200, "waitForBindingAck");
						returnToMainActivity(rs, jsonResults, 200, 3520);
					}
				} else {
					returnToMainActivity(rs, jsonResults, msg.arg1, msg.arg2);
				}
			}
		};
	}
}
