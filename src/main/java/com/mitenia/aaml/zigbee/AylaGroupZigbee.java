/*
 * Builds and sends the cloud REST requests that create, update, fetch, list, delete and trigger
 * groups hosted on a Zigbee gateway, and returns the AylaRestService carrying each request. Each
 * request method first collects invalid inputs into a JSON object and, if any are found, executes
 * an "ERRORS" service against the caller's handler instead of contacting the cloud. Create,
 * update, delete and the cloud trigger path route their reply through ServiceModeHandler, which
 * parses the returned group and starts a GroupAck. GroupAck polls the gateway every two seconds
 * until the group and, optionally, its nodes stop being pending. It then reports 200, 206 or a
 * timeout to the caller's handler. The static stripContainer helpers unwrap the {group: ...}
 * containers the cloud returns into bare group JSON.
 */
package com.mitenia.aaml.zigbee;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaLanMode;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaRestService;
import com.mitenia.aaml.AylaSystemUtils;
import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that represents an Mitenia Group for Zigbee gateways
 */
public class AylaGroupZigbee extends AylaSystemUtilsZigbee {	
    /**
     * Name of the gateway property whose datapoints carry group trigger commands in LAN mode;
     * trigger looks it up on AylaLanMode.device.
     */
    private static final String kAylaGroupZigbeeCmdPropertyName = "group_trigger_cmd";
	
	/**
	 * Request parameter and error keys: the name and gateway keys label validation errors, and the
	 * cluster, attribute and value keys name both the errors and the trigger request body fields.
	 */
	private static final String kAylaGroupZigbeeParamName = "group_name";
	private static final String kAylaGroupZigbeeParamGatewayDsn = "gateway_dsn";
	private static final String kAylaGroupZigbeeParamId = "id";
	private static final String kAylaGroupZigbeeParamClusterId = "clusterId";
	private static final String kAylaGroupZigbeeParamAttributeId = "attribId";
	private static final String kAylaGroupZigbeeParamAttributeType = "attribType";
	private static final String kAylaGroupZigbeeParamValue = "value";

	@Expose public String groupName;
	@Expose public String action;
	@Expose public String status;
	@Expose public String groupHexId;
	@Expose public String gatewayDsn;
	/**
	 * Set only by deserialising a cloud reply; update, get, delete and trigger reject the call
	 * while it is null and use it as the numeric path segment of the group URL.
	 */
	@Expose protected Integer id;
	@Expose public String errorCode;
	@Expose public String createdAt;
	@Expose public String updatedAt;
	/**
	 * Filled from cloud replies; GroupAck reads each node's status when node checking is on.
	 */
	@Expose public String[] nodeDsns;
	@Expose public String ackedAt;
	@Expose public AylaDeviceZigbeeNode[] nodes;
	
	/**
	 * Writes a brief description of the object to the console
	 * @return A string describing several attributes of this object
	 */	
	@Override
	public String toString() {
		   // Builds the description from most scalar fields plus nodeDsns; the nodes array is left
		   // out.
		   StringBuilder result = new StringBuilder();
		   String NEW_LINE = System.getProperty("line.separator");

		   result.append(this.getClass().getName() + " Object {" + NEW_LINE +
				   			" id: " + id + NEW_LINE +
		   		 			" groupName: " + groupName + NEW_LINE +
		   		 			" gatewayDsn: " + gatewayDsn + NEW_LINE +
		   		 			" groupHexId: " + groupHexId + NEW_LINE +
		   		 			" action: " + action + NEW_LINE +
		   		 			" status: " + status + NEW_LINE +
		   		 			" errorCode: " + errorCode + NEW_LINE +
		   		 			" createdAt: " + createdAt + NEW_LINE +
		   		 			" updatedAt: " + updatedAt + NEW_LINE +
		   		 			" nodeDsns: " + Arrays.toString(nodeDsns) + NEW_LINE +
		   		 			" ackedAt: " + ackedAt + NEW_LINE +
			   		 		"}");
		   // The text is also printed to standard output on every call, not just returned.
		   System.out.println(result);

		   return result.toString();
	}

	public Integer getId() {
		return id;
	}
		
	
	/**
	**	@brief Creates a new zigbee group on the cloud.
	**	@param gateway A valid reference to an AylaDeviceZigbeeGateway that will host this new group.
	**	@param callParams optional call parameters
	**	@return the AylaRestService that's managing the result.
	 */
	public AylaRestService create(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		// Without a handler the request is executed at once, since the execute check below always
		// runs when mHandle is null.
		return create(null, gateway, callParams, true);
	}
	
	public AylaRestService create(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		return create(mHandle, gateway, callParams, false);
	}

	/**
	 * Posts this group to the gateway's groups collection. With a handler and delayExecution true
	 * the service is returned unexecuted, so the caller must call execute on it; in every other
	 * case it is executed here.
	 */
	public AylaRestService create(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution) {

		// Placeholder service aimed at the caller's handler; it is only executed when validation
		// fails or an exception occurs before the real service replaces it.
		AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3000);
		JSONObject errJson = new JSONObject();
	
		try {
			
			// validation of the request
			if (gateway == null) {
				// A null gateway skips the dsn check, so errJson gets one gateway key at most,
				// e.g. {"gateway":"is invalid"}.
				errJson.put("gateway", "is invalid");
			} 
			else if (TextUtils.isEmpty(gateway.dsn)) {
				errJson.put("gateway.dsn", "is invalid");
			}
			
			// groupName is the only field of this object that create requires; id is assigned by
			// the cloud.
			if(TextUtils.isEmpty(groupName)) {
				errJson.put(kAylaGroupZigbeeParamName, "is invalid");
			}
			
			// Any recorded error stops the request: the errors are delivered as jsonResults with
			// response code 1004 and subTaskFailed 0.
			if (errJson.length() != 0) {
				saveToLog("%s, %s, %s:%s, %s", "E", "AylaGroupZigbee", "ERRORS", errJson.toString(), "create");
				rs.subTaskFailed = 0;
				rs.jsonResults = errJson.toString();
				rs.responseCode = 1004;
				rs.execute();
			} else {
				// For gateway dsn D1 this gives zigbeeServiceBaseURL() + "devices/D1/groups.json".
				String url = String.format(Locale.getDefault(), "%s%s%s%s",
										   			zigbeeServiceBaseURL(),
										   			"devices/",
										   				gateway.dsn,
										   				"/groups.json");
																										
				// The reply goes to ServiceModeHandler first, so on success the caller hears back
				// only after GroupAck sees the group leave the pending state.
				final ServiceModeHandler handler = new ServiceModeHandler(mHandle, gateway, this);
				rs = new AylaRestService(handler, url, 3000);
				
				AylaGroupZigbeeContainer groupZigbeeContainer = new AylaGroupZigbeeContainer();
				// The body wraps this object under the container's group field and is serialised
				// with the shared gson instance.
				groupZigbeeContainer.group = this;
				// jsonGroupZigbeeContainer is the container which is model class to provide the required payload in the json
				String jsonGroupZigbeeContainer = AylaSystemUtils.gson.toJson(groupZigbeeContainer, AylaGroupZigbeeContainer.class);
				
				rs.setEntity(jsonGroupZigbeeContainer);

				saveToLog("%s, %s, %s:%s, %s", "I", "GroupZigbee", "group", jsonGroupZigbeeContainer, "create");
				
				// Equivalent to mHandle == null || !delayExecution.
				if(mHandle == null || (mHandle != null && delayExecution == false)) {
					rs.execute();
				}
			}
		} 
		catch (Exception anyException) {
			// The exception may come from validation or from building the request, so rs is either
			// the placeholder or the new service; either way it is executed with code 1107 and the
			// exception message.
			saveToLog("%s, %s, %s:%s, %s", "E", "AylaGroupZigbee", "exception", anyException.getMessage(), "create");
			rs.jsonResults = anyException.getMessage();
			rs.subTaskFailed = 0;
			rs.responseCode = 1107;
			rs.execute();
		}
		
		// When execution was deferred this service has not been run yet.
		return rs;
	}

	/**
	**	@brief Updates this group on this gateway.
	**	@param gateway A valid reference to an AylaDeviceZigbeeGateway that hosts this group.
	**	@param callParams optional call parameters
	**	@return the AylaRestService that's managing the result.
	 */
	
	public AylaRestService update(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		return update(null, gateway, callParams, true);
	}
	
	public AylaRestService update(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		return update(mHandle, gateway, callParams, false);
	}

	/**
	 * Puts this group to its own URL. The URL uses this object's gatewayDsn and id, not the
	 * gateway argument, which only goes to ServiceModeHandler for the acknowledgement polling.
	 */
	public AylaRestService update(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution) {
		
		AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3100);
		JSONObject errJson = new JSONObject();
	
		try {
			// validation of the request
			if(TextUtils.isEmpty(gatewayDsn)) {
				errJson.put(kAylaGroupZigbeeParamGatewayDsn, "is invalid");
			}
			if(id == null) {
				errJson.put(kAylaGroupZigbeeParamId, "is invalid");
			}
			if(TextUtils.isEmpty(groupName)) {
				errJson.put(kAylaGroupZigbeeParamName, "is invalid");
			}
			if (errJson.length() != 0) {
				saveToLog("%s, %s, %s:%s, %s", "E", "GroupZigbee", "ERRORS", errJson.toString(), "update");
				rs.subTaskFailed = 0;
				rs.jsonResults = errJson.toString();
				rs.responseCode = 1004;
				rs.execute();
			} else {
				// For gatewayDsn D1 and id 42 the URL becomes zigbeeServiceBaseURL() +
				// "devices/D1/groups/42.json".
				Number validNumericValue = id.intValue();
				String url = String.format(Locale.getDefault(), "%s%s%s%s%d%s",
										   zigbeeServiceBaseURL(),
										   "devices/",
										   gatewayDsn,
										   "/groups/",
										   validNumericValue,
										   ".json");
				
				// The default constructor turns node checking on, so the acknowledgement also
				// waits for every node to leave the pending state.
				final ServiceModeHandler handler = new ServiceModeHandler(mHandle, gateway, this);
				rs = new AylaRestService(handler, url, 3100);
				
				AylaGroupZigbeeContainer groupZigbeeContainer = new AylaGroupZigbeeContainer();
				groupZigbeeContainer.group = this;
				
				String jsonGroupZigbeeContainer = AylaSystemUtils.gson.toJson(groupZigbeeContainer, AylaGroupZigbeeContainer.class);
				
				rs.setEntity(jsonGroupZigbeeContainer);

				saveToLog("%s, %s, %s:%s, %s", "I", "GroupZigbee", "group", jsonGroupZigbeeContainer, "update");

				if(mHandle == null || (mHandle != null && delayExecution == false)) {
					rs.execute();
				}
			}
		} catch (Exception anyException) {
			saveToLog("%s, %s, %s:%s, %s", "E", "AylaGroupZigbee", "exception", anyException.getMessage(), "update");
			rs.jsonResults = anyException.getMessage();
			rs.subTaskFailed = 0;
			rs.responseCode = 1107;
			rs.execute();
		}
		
		return rs;
	}
	
	/**
	**	@brief Gets the meta data info for this existing group.
	**	@param gateway A valid reference to an AylaDeviceZigbeeGateway that hosts this group.
	**	@param callParams optional "detail" and "status" parameters
	**	@return the AylaRestService that's managing the result.
	 */
	public AylaRestService get(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		return get(null, gateway, callParams, true);	
	}
	
	public AylaRestService get(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		return get(mHandle, gateway, callParams, false);	
	}

	/**
	 * Fetches this group's record. Unlike create, update and delete, the reply goes straight to
	 * the caller's handler with no acknowledgement polling, and the gateway argument is not used.
	 */
	public AylaRestService get(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution) {
		
		AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3200);
		JSONObject errJson = new JSONObject();
	
		try {
			// validation of the request
			if(TextUtils.isEmpty(this.gatewayDsn)) {
				errJson.put("gatewayDsn", "is invalid");
			}
			
			if (this.id== null) {
				errJson.put("id", "is invalid");
			}
			
			if (errJson.length() != 0) {
				saveToLog("%s, %s, %s:%s, %s", "E", "GroupZigbee", "ERRORS", errJson.toString(), "get");
				rs.subTaskFailed = 0;
				rs.jsonResults = errJson.toString();
				rs.responseCode = 1004;
				rs.execute();
			} else {
				Number validNumericValue = this.id.intValue();
				String url = String.format(Locale.getDefault(), "%s%s%s%s%d%s",
										   zigbeeServiceBaseURL(),
										   "devices/",
										   this.gatewayDsn,
										   "/groups/",
										   validNumericValue,
										   ".json");

				// Built with the caller's handler directly, so the cloud reply is not parsed or
				// polled here.
				rs = new AylaRestService(mHandle, url, 3200);
				
				// Both call parameters are optional and a missing map adds no query parameters.
				if (callParams != null) {
					String key = "detail";
					String val = (String) callParams.get(key);
					// "detail" is sent only when its value is "false" in any letter case; any
					// other value is dropped, leaving the default.
					if ((val != null) && (val.toLowerCase(Locale.getDefault()).equals("false"))) {
						rs.addParam(key, "false");
					}
					
					key = "status";
					val = (String) callParams.get(key);
					if (!TextUtils.isEmpty(val)) {
	    				// unknown status values are only warned about and still passed on
	    				switch (val.toLowerCase(Locale.getDefault())) {
							case "success":
							case "failure":
							case "pending":
							case "active":
							case "all":
								break;
							default:
								saveToLog("%s, %s, %s:%s, %s", "W", "GroupZigbee", "Unrecognized optional parameter status", val, "get");
								break;
						}
						// The original text of val is sent, not the lower-cased copy used for the
						// check.
						rs.addParam(key, val);
					}
				}
				
				saveToLog("%s, %s, %s:%s, %s", "I", "GroupZigbee", "url", url, "get");
				
				if(mHandle == null || (mHandle != null && delayExecution == false)) {
					rs.execute();
				}
			}
		} catch (Exception anyException) {
			saveToLog("%s, %s, %s:%s, %s", "E", "AylaGroupZigbee", "exception", anyException.getMessage(), "get");
			rs.jsonResults = anyException.getMessage();
			rs.subTaskFailed = 0;
			rs.responseCode = 1107;
			rs.execute();
		}
		
		return rs;
	}

	/**
	 * Takes a reply such as {"group":{...}} and returns the inner group re-serialised as bare
	 * JSON. Parse failures are logged and rethrown to the caller.
	 */
	public static String stripContainer(String jsonGroupZigbeeContainer, final Integer method) throws Exception {
		
		String jsonGroupZigbee = new String();
        String requestIdStr;
		// The method code is used only to label the log line: 3000 is create, 3100 is update and
		// any other value, including null, is logged as get.
		if(method == 3000) {
			requestIdStr = "create";
		} else if(method == 3100) {
			requestIdStr = "update";
		} else {
			requestIdStr = "get";
		}
		try {
			AylaGroupZigbeeContainer groupZigbeeContainer = AylaSystemUtils.gson.fromJson(jsonGroupZigbeeContainer,
																						AylaGroupZigbeeContainer.class);
			// The group is read from the container's group field; the log line below reads its
			// groupName, so a missing group field fails there and takes the error path.
			AylaGroupZigbee groupZigbee = groupZigbeeContainer.group;
			jsonGroupZigbee = AylaSystemUtils.gson.toJson(groupZigbee, AylaGroupZigbee.class);
			AylaSystemUtils.saveToLog("%s %s %s:%s %s.%s", "I", "AylaGroupZigbee", "jsonGroupZigbee", groupZigbee.groupName, requestIdStr, "stripContainer");
		} catch(Exception anyException){
			AylaSystemUtils.saveToLog("%s %s %s:%s %s.%s", "E", "AylaGroupZigbee", "jsonGroupZigbee", jsonGroupZigbee, requestIdStr, "stripContainer");
			anyException.printStackTrace();
			throw anyException;
		}
		return jsonGroupZigbee;
	}
	
	/**
	**	@brief Gets the meta data info for all existing groups on the gateway.
	**	@param gateway A valid reference to an AylaDeviceZigbeeGateway that hosts the groups.
	**	@param callParams optional "detail" and "status" parameters
	**	@return the AylaRestService that's managing the result.
	 */
	public AylaRestService gets(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		return gets(null, gateway, callParams, true);
	}
	
	public AylaRestService gets(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		return gets(mHandle, gateway, callParams, false);
	}
	
	/**
	 * Lists all groups on the gateway. It validates the gateway argument instead of this object's
	 * fields, accepts the same "detail" and "status" parameters as get, and sends the reply
	 * straight to the caller's handler.
	 */
	public AylaRestService gets(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution) {
		
		AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3300);
		JSONObject errJson = new JSONObject();

		try {
			// Only the gateway is checked; this object's own fields play no part in the listing.
			if(gateway == null) {
				errJson.put("gateway", "is invalid");
			} 
			else if(TextUtils.isEmpty(gateway.dsn)) {
				errJson.put("gateway.dsn", "is invalid");
			}
			
			if (errJson.length() != 0) {
				saveToLog("%s, %s, %s:%s, %s", "E", "GroupZigbee", "ERRORS", errJson.toString(), "gets");
				rs.subTaskFailed = 0;
				rs.jsonResults = errJson.toString();
				rs.responseCode = 1004;
				rs.execute();
			} else {

				String url = String.format(Locale.getDefault(), "%s%s%s%s",
										   zigbeeServiceBaseURL(),
										   "devices/",
										   gateway.dsn,
										   "/groups.json");
				
				// Same URL as create, but with no entity set on the service.
				rs = new AylaRestService(mHandle, url, 3300);
				if (callParams != null) {
					String key = "detail";
					String val = (String) callParams.get(key);
					if ((val != null) && (val.toLowerCase(Locale.getDefault()).equals("false"))) {
						rs.addParam(key, "false");
					}
					key = "status";
					val = (String) callParams.get(key);
					if (!TextUtils.isEmpty(val)) {
						
	    				// unknown status values are only warned about and still passed on
	    				switch (val.toLowerCase(Locale.getDefault())) {
	    					case "success":
	    					case "failure":
	    					case "pending":
	    					case "active":
	    					case "all":
	    						break;
							default:
								saveToLog("%s, %s, %s:%s, %s", "W", "GroupZigbee", "Unrecognized optional parameter status", val, "get");
	    						break;
	    				}
					
						rs.addParam(key, val);
					}
				}
				
				saveToLog("%s, %s, %s:%s, %s", "I", "GroupZigbee", "url", url, "gets");
				
				if(mHandle == null || (mHandle != null && delayExecution == false)) {
					rs.execute();
				}
			}
		}
		catch (Exception anyException) {
			saveToLog("%s, %s, %s:%s, %s", "E", "AylaGroupZigbee", "exception", anyException.getMessage(), "gets");
			rs.jsonResults = anyException.getMessage();
			rs.subTaskFailed = 0;
			rs.responseCode = 1107;
			rs.execute();
		}
		
		return rs;
	}

	/**
	 * Array form of stripContainer: turns a JSON array of {group: ...} containers into a JSON
	 * array of the bare groups, keeping their order.
	 */
	public static String stripContainers(String jsonGroupZigbeeContainers) throws Exception {
		
		String jsonGroupZigbees = new String();
		int count = 0;
		
		try {
			AylaGroupZigbeeContainer[] groupZigbeeContainers = AylaSystemUtils.gson
																	.fromJson(	jsonGroupZigbeeContainers,
																				AylaGroupZigbeeContainer[].class);
			// The output array has one slot per container, so count ends equal to the container
			// count, e.g. 3 containers give count 3.
			AylaGroupZigbee[] groupZigbees = new AylaGroupZigbee[groupZigbeeContainers.length];
			for (AylaGroupZigbeeContainer groupZigbeeContainer : groupZigbeeContainers) {
				groupZigbees[count++] = groupZigbeeContainer.group;
			}
			jsonGroupZigbees = AylaSystemUtils.gson.toJson(groupZigbees, AylaGroupZigbee[].class);
			// count is logged on success; on failure it shows how many containers were copied
			// before the error.
			AylaSystemUtils.saveToLog("%s %s %s:%s %s", "I", "AylaGroupZigbees", "count", count, "stripContainers");
		} catch(Exception anyException) {
			AylaSystemUtils.saveToLog("%s %s %s:%s %s:%s %s", "E", "GroupZigbees", 
														"count", count, 
														"jsonDeviceContainers", jsonGroupZigbeeContainers, 
														"stripContainers");
			anyException.printStackTrace();
			throw anyException;
		}
		return jsonGroupZigbees;
	}

	/**
	** @brief Deletes this group from this gateway.
	**	@param gateway A valid reference to an AylaDeviceZigbeeGateway that hosts this group.
	**	@param callParams optional call parameters
	**	@return the AylaRestService that's managing the result.
	 */
	public AylaRestService delete(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		return delete(null, gateway, callParams, true);
	}
	
	public AylaRestService delete(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams) {
		return delete(mHandle, gateway, callParams, false);
	}
	
	/**
	 * Deletes this group at its own URL. The reply passes through ServiceModeHandler, so success
	 * is reported only after GroupAck's polling ends.
	 */
	public AylaRestService delete(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution) {

		AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3400);
		JSONObject errJson = new JSONObject();

		try {
			// The error key here is "gateway_dsn", the same text as
			// kAylaGroupZigbeeParamGatewayDsn.
			if(TextUtils.isEmpty(gatewayDsn)) {
				errJson.put("gateway_dsn", "is invalid");
			}
			
			if(id == null) {
				errJson.put("id", "is invalid");
			}
			
			if(errJson.length() != 0) {
				saveToLog("%s, %s, %s:%s, %s", "E", "GroupZigbee", "ERRORS", errJson.toString(), "delete");
				rs.subTaskFailed = 0;
				rs.jsonResults = errJson.toString();
				rs.responseCode = 1004;
				rs.execute();
			} else {
				Number validNumericValue = id.intValue();
				String url = String.format(Locale.getDefault(), "%s%s%s%s%d%s",
										   zigbeeServiceBaseURL(),
										   "devices/",
										   gatewayDsn,
										   "/groups/",
										   validNumericValue,
										   ".json");
				// No entity is set; the URL alone names the group to remove.
				final ServiceModeHandler handler = new ServiceModeHandler(mHandle, gateway, this);
				rs = new AylaRestService(handler, url, 3400);
				saveToLog("%s, %s, %s:%s, %s", "I", "GroupZigbee", "path", url, "delete");
		
				if(mHandle == null || (mHandle != null && delayExecution == false)) {
					rs.execute();
				}
			}
		} catch (Exception anyException) {
			saveToLog("%s, %s, %s:%s, %s", "E", "AylaGroupZigbee", "exception", anyException.getMessage(), "delete");
			rs.jsonResults = anyException.getMessage();
			rs.subTaskFailed = 0;
			rs.responseCode = 1107;
			rs.execute();
		}
		
		return rs;
	}
	
	/**
     ** @brief Sends a trigger with a state change to zigbee group.
     ** @param gateway A valid reference to an AylaDeviceZigbeeGateway that hosts this group.
     ** @param clusterId cluster Id of state change
     ** @param attributeId attribute Id of state change
     ** @param attributeType attribute type of state change
     ** @param value attribute value of state change
     ** @return the AylaRestService that's managing the result.
     */
    public AylaRestService trigger(AylaDeviceZigbeeGateway gateway, AylaZigbeeLibrary.AylaZigbeeClusterId clusterId, String attributeId, AylaZigbeeLibrary.AylaZigbeeAttribType attributeType, Integer value) {
        return trigger(null, gateway, clusterId, attributeId, attributeType, value, true);
    }
    public AylaRestService trigger(Handler mHandle, AylaDeviceZigbeeGateway gateway, AylaZigbeeLibrary.AylaZigbeeClusterId clusterId, String attributeId, AylaZigbeeLibrary.AylaZigbeeAttribType attributeType, Integer value) {
        return trigger(mHandle, gateway, clusterId, attributeId, attributeType, value, false);
    }

    /**
     * Sends an attribute write to every member of this group. When the LAN-mode device is the
     * gateway, is LAN-active and has the group command property, the command goes as a datapoint
     * on that property; otherwise it is posted to the cloud group trigger URL.
     */
    public AylaRestService trigger(Handler mHandle, AylaDeviceZigbeeGateway gateway, AylaZigbeeLibrary.AylaZigbeeClusterId clusterId, String attributeId, AylaZigbeeLibrary.AylaZigbeeAttribType attributeType, Integer value, Boolean delayExecution) {
        AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3120);
        JSONObject errJson = new JSONObject();

        JSONObject postData = new JSONObject();

        try {

            // gatewayDsn only has to be non-null here, and attributeType is not part of the
            // checks.
            if(gatewayDsn == null){
                errJson.put("gatewayDsn", "is invalid");
            }

            if(id == null) {
                errJson.put("id", "is invalid");
            }

            if(clusterId == null) {
                errJson.put(kAylaGroupZigbeeParamClusterId, "is invalid");
            }

            if(attributeId == null) {
                errJson.put(kAylaGroupZigbeeParamAttributeId, "is invalid");
            }

            if(value == null) {
                errJson.put(kAylaGroupZigbeeParamValue, "is invalid");
            }

            if(errJson.length() != 0) {
                saveToLog("%s, %s, %s:%s, %s", "E", "GroupZigbee", "ERRORS", errJson.toString(), "trigger");
                rs.subTaskFailed = 0;
                rs.jsonResults = errJson.toString();
                rs.responseCode = 1004;
                rs.execute();
            } else {
                Number validNumericValue = id.intValue();

                // LAN mode support
                AylaProperty prop = null;

                // LAN mode for the group trigger command
                AylaDevice device = AylaLanMode.device;
                // The LAN path needs a current LAN-mode device that also exposes the group command
                // property; either missing leaves canTriggerViaLan false.
                boolean canTriggerViaLan = (device != null);
                if (canTriggerViaLan) {
                    prop = device.findProperty(kAylaGroupZigbeeCmdPropertyName);
                    canTriggerViaLan = (prop != null);
                }

                // The cluster id is sent as a four-digit upper-case hex string; a value of 6
                // becomes "0x0006" and 768 becomes "0x0300".
                postData.put(kAylaGroupZigbeeParamClusterId, String.format("0x%04X", clusterId.getValue()));
                postData.put(kAylaGroupZigbeeParamAttributeId,attributeId);
                postData.put(kAylaGroupZigbeeParamAttributeType, attributeType.getValue());
                postData.put(kAylaGroupZigbeeParamValue, value);

                String url;
                final String postDataString = postData.toString();

                // The DSN comparison makes sure the LAN device is the gateway hosting this group,
                // not some other device.
                if(canTriggerViaLan && TextUtils.equals(gatewayDsn, device.dsn) && device.isLanModeActive()){

                    // the trigger is sent as a datapoint of the gateway's group command property
                    JSONObject jsonValue = new JSONObject();

                    // This local shadows the id field; it becomes a JSON object serialised to a
                    // string, so the datapoint's id member is a string such as
                    // {"action":"trigger","group_id":42}.
                    JSONObject id = new JSONObject();
                    id.put("action", "trigger");
                    id.put("group_id",validNumericValue);
                    jsonValue.put("id", id.toString());

                    // The group is addressed by groupHexId here, while the cloud path addresses it
                    // by id in the URL.
                    jsonValue.put("addr",groupHexId);

                    jsonValue.put("clusterId", String.format("0x%04X", clusterId.getValue()));

                    JSONObject attribute = new JSONObject();
                    attribute.put("attribId",attributeId);
                    attribute.put("attribType",attributeType.getValue());
                    // The attribute goes inside a one-element actions array of the cmd object,
                    // which is the datapoint's cmd member.
                    attribute.put("value",value.intValue());

                    JSONArray actions = new JSONArray();
                    actions.put(attribute);

                    JSONObject cmd = new JSONObject();
                    cmd.put("actions", actions);

                    jsonValue.put("cmd",cmd);

                    AylaDatapoint datapoint = new AylaDatapoint();

                    Log.d("grouptrigger lan","datapoint.value:" + jsonValue.toString());
                    datapoint.sValue(jsonValue.toString());

                    // The service comes from the property's datapoint creation, so this path gets
                    // no ServiceModeHandler and no acknowledgement polling.
                    rs = prop.createDatapoint(mHandle, datapoint,
                            delayExecution);

                } else {

                    url = String.format(Locale.getDefault(), "%s%s%s%s%d%s",
                            zigbeeServiceBaseURL(),
                            "devices/",
                            gatewayDsn,
                            "/groups/",
                            validNumericValue,
                            "/trigger.json");

                    // Node checking is turned off for triggers, so the acknowledgement waits only
                    // for the group's own status.
                    final ServiceModeHandler handler = new ServiceModeHandler(mHandle, gateway, this, false);
                    rs = new AylaRestService(handler, url, 3120);
                    rs.setEntity(postDataString);

                    saveToLog("%s, %s, %s:%s, %s", "I", "GroupZigbee", "group", postDataString, "trigger");
                    if (mHandle == null || (mHandle != null && delayExecution == false))
                        rs.execute();

                }
            }
        } catch (Exception anyException) {
            saveToLog("%s, %s, %s:%s, %s", "E", "AylaGroupZigbee", "exception", anyException.getMessage(), "trigger");
            rs.jsonResults = anyException.getMessage();
            rs.subTaskFailed = 0;
            rs.responseCode = 1107;
            rs.execute();
        }
        return rs;
    }

	/**
	 * Fills in the result fields and executes the service, which hands the result to the handler
	 * it was built with.
	 */
	private static void returnToMainActivity(AylaRestService rs, final String thisJsonResults, final int thisResponseCode, final int thisSubTaskId) {
		rs.jsonResults = thisJsonResults;
		rs.responseCode = thisResponseCode;
		rs.subTaskFailed = thisSubTaskId;
		rs.execute();
	}
	/**
	 * Receives the cloud reply to create, update, delete or trigger and decides whether to start
	 * acknowledgement polling or forward the reply unchanged to the caller's handler.
	 */
	private static class ServiceModeHandler extends Handler {
		private Handler mPostProcessing = null;
		private boolean mCheckNodes = true;
		private AylaDeviceZigbeeGateway mGateway;
		private AylaGroupZigbee mCurGroup;
		
		public ServiceModeHandler(Handler post, AylaDeviceZigbeeGateway gateway, AylaGroupZigbee group) {
			mPostProcessing = post;
			mGateway = gateway;
			mCheckNodes = true;
			mCurGroup = group;
		}

		/**
		 * Same as the three-argument constructor but lets the caller choose whether node statuses
		 * are polled too; trigger passes false.
		 */
		public ServiceModeHandler(Handler post, AylaDeviceZigbeeGateway gateway, AylaGroupZigbee group, boolean checkNodes) {
			mPostProcessing = post;
			mGateway = gateway;
			mCheckNodes = checkNodes;
			mCurGroup = group;
		}

	    @Override
	    public void handleMessage(Message msg) {
	    	/* 
	    	 * On success, parse the returned group and wait for its acknowledgement.
	    	 * Otherwise pass the message on to the caller's handler.
	    	 */
	    	if (msg.what == 0) {
	    		
	            // On success msg.obj holds the returned group JSON.
	            String jsonResults = (String) msg.obj;
	    		
	            try {
	            	// If parsing fails, mCurGroup keeps the group passed to the constructor, and
	            	// polling starts from that object.
	            	mCurGroup = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
	            } catch (Exception e){
					AylaSystemUtils.saveToLog("%s, %s, %s:%s.", "I", "ServiceModehandler.handleMessage", "Exception", e.getMessage());
	            }
	    		
	    		/* Launch the GroupAck to wait for the cloud to tell us that the group has been completed. */
				GroupAck ack = new GroupAck(mPostProcessing, mGateway, mCurGroup, mCheckNodes);
				// The caller's handler gets its result from GroupAck, not from this handler.
				ack.waitForGroupsAck();
	    	} else {
	    		// The message is copied before it is retargeted, because the received message is
	    		// recycled by the looper after handleMessage returns. mPostProcessing is null
	    		// when no handler was given, and the failure is then only logged.
	    		if (mPostProcessing != null) {
	    			// Message.obtain(msg) copies what, arg1, arg2 and obj, so the caller receives
	    			// the same result data.
	    			Message m = Message.obtain(msg);
	    			m.setTarget(mPostProcessing);
	    			mPostProcessing.sendMessage(m);
	    		} else {
	    			AylaSystemUtils.saveToLog("%s, %s, %s:%s.", "E", "ServiceModehandler.handleMessage", "error", String.valueOf(msg.obj));
	    		}
	    	}
	    }
	};

	/**
	 * Polls one group until the cloud reports it finished, then reports to the caller's handler
	 * through its own 3500 service. Its state is only valid after waitForGroupsAck has reset the
	 * counter, error object and failure flag.
	 */
	private static class GroupAck {
		
		/**
		 * With 10, the group is fetched up to 11 times, with counter values 10 down to 0, and 2
		 * seconds between fetches before the timeout is reported.
		 */
		static final int ackRetries = 10;
		AylaDeviceZigbeeGateway gateway = null;
		private AylaGroupZigbee mGroup = null;
		private int groupsRetries = 0;
        AylaRestService rs = null;
        JSONObject errors = null;
        boolean failures = false;
        boolean _checkNodes = true;

        public GroupAck(Handler handler, AylaDeviceZigbeeGateway zigbeeGateway, AylaGroupZigbee group, boolean checkNodes) {
        	gateway = zigbeeGateway;
            // All outcomes, whether success, partial failure, timeout or a failed fetch, are
            // delivered through this one service.
            rs = new AylaRestService(handler, "ERRORS", 3500);
            mGroup = group;
            this._checkNodes = checkNodes;
        }
        
        /**
         * Resets the counter, error object and failure flag, so the same GroupAck can be
         * restarted.
         */
        public void waitForGroupsAck() {
            groupsRetries = ackRetries;
            errors = new JSONObject();
            failures = false;
            waitForGroupsAckRaw();
        }
        
        private void waitForGroupsAckRaw() {

        	// The counter goes below zero only after the fetch made at 0 still came back pending;
        	// the caller then gets {"result":"TIMEOUT"} with response code 1.
        	if (groupsRetries < 0) {
	    		try {
					errors.put("result", "TIMEOUT");
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			returnToMainActivity(rs, errors.toString(), 1, 3500);
    			return;
    		}

        	// Passes the latest known group and the polling handler to the gateway; each reply
        	// arrives in waitForGroupsAck below.
        	gateway.getGroup(waitForGroupsAck, mGroup, null);
        }

		@SuppressLint("HandlerLeak")
		private final Handler waitForGroupsAck = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				final String jsonResults = (String) msg.obj;   
				
	    		if (msg.what == 0) {
	    			
	    			// mGroup is replaced on every reply, so the next fetch and the final result
	    			// use the newest group data.
	    			AylaGroupZigbee group = AylaSystemUtils.gson.fromJson(jsonResults, AylaGroupZigbee.class);
		    		mGroup = group;
		    		
		    		/* Only a non-pending status tells that the cloud group operation is complete.
		    		 * Until then the group is fetched again.
		    		 */
	    			if ((group.status == null) || group.status.equals("pending") || anyPendingNodes(group)) {
	    				// A null status short-circuits the test before anyPendingNodes, which
	    				// reads status without a null check.
	    				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s:%s, %s",
								"I", "AylaGroupZigbee", "group", mGroup.groupName, "pending", jsonResults, "waitForGroupsAck");

	    				final Handler handler = new Handler();

	    				handler.postDelayed(new Runnable() {
	    					@Override
	    					public void run() {
	    						// The decrement happens in the delayed task, just before the next
	    						// fetch, so the counter reflects fetches already made.
	    						groupsRetries--;
	    						waitForGroupsAckRaw();
	    					}
	    				}, 2000);
	    			} else {
	    				
	    				// Ored with earlier results, so a failure seen once stays reported even if
	    				// later checks find none.
	    				failures = failures || anyFailingNodes(group);

	    				AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AylaGroupZigbee", "group ack finished", mGroup.groupName, "waitForGroupsAck");

	    				String jsonGroupToWaitFor = null;

	    				try {
							// If serialisation throws, an empty string is sent as the result and
							// the response code is still chosen below.
							jsonGroupToWaitFor = AylaSystemUtils.gson.toJson(mGroup, AylaGroupZigbee.class);
						} catch (Exception e) {
							e.printStackTrace();
							jsonGroupToWaitFor = new String();
						}

	    				// 206 tells the caller the operation finished with the group or at least
	    				// one node in "failure"; 200 means none were.
	    				if (failures) {
	    					returnToMainActivity(rs, jsonGroupToWaitFor, 206, 3500);
	    					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "W", "AylaGroupZigbee", "returnCode", 206, "waitForGroupsAcks");
	    				} else {
	    					returnToMainActivity(rs, jsonGroupToWaitFor, 200, 3500);
	    					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", "AylaGroupZigbee", "returnCode", 200, "waitForGroupsAcks");
	    				}
	    			}
	    		} else {
	    			// A failed fetch ends polling at once and passes its text and both message
	    			// arguments on as result, response code and subtask id.
	    			returnToMainActivity(rs, (String) msg.obj, msg.arg1, msg.arg2);
	    		}
				
			}
		};
		
		/**
		 * True if the group status is "pending" or, with node checking on, any node's status is;
		 * the loop stops at the first pending node.
		 */
		private boolean anyPendingNodes(AylaGroupZigbee group) {
			boolean any = group.status.equals("pending");
			
			if (!any && _checkNodes) { 
				for (AylaDeviceZigbeeNode node : group.nodes) {
					any = node.status.equals("pending");
					if (any) break;
				}
			} 
			return any;
		}

		/**
		 * Same scan as anyPendingNodes but for the "failure" status.
		 */
		private boolean anyFailingNodes(AylaGroupZigbee group) {
			boolean any = group.status.equals("failure");
			
			if (!any && _checkNodes) {
				for (AylaDeviceZigbeeNode node : group.nodes) {
					any = node.status.equals("failure");
					if (any) break;
				}
			} 
			return any; 
		}	
		
		/**
		 * Instance copy of the outer returnToMainActivity with the same steps, used for every
		 * GroupAck result.
		 */
		private void returnToMainActivity(AylaRestService rs, final String thisJsonResults, final int thisResponseCode, final int thisSubTaskId) {
			rs.jsonResults = thisJsonResults;
			rs.responseCode = thisResponseCode;
			rs.subTaskFailed = thisSubTaskId;
			rs.execute();
		}
	}
}
