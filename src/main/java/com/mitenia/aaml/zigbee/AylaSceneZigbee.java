/*
 * Manages scenes on a Zigbee gateway through REST calls: create, update, get, list (gets), recall
 * and delete each check the scene's fields, build a URL under zigbeeServiceBaseURL() +
 * "devices/<dsn>/scenes", and return an AylaRestService tagged with its own request code (3010,
 * 3110, 3210, 3310, 3115, 3410). Failed checks and caught exceptions are not thrown; they are
 * reported through that same service with code 1004 or 1107. Create, update, recall and delete
 * send their reply to ServiceModeHandler, which on success starts a SceneAck that polls the
 * gateway every 2 seconds until the scene, and optionally its nodes, stop being "pending", then
 * reports 200, 206 or a timeout to the caller's handler. Get and gets reply straight to the
 * caller's handler. The static strip helpers unwrap the server's container JSON into plain scene
 * JSON.
 */
package com.mitenia.aaml.zigbee;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mitenia.aaml.AylaRestService;
import com.mitenia.aaml.AylaSystemUtils;
import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AylaSceneZigbee extends AylaSystemUtilsZigbee {

    /**
     * Each node carries its own status, which SceneAck reads to decide whether the scene is still
     * pending or has failed when node checks are on.
     */
    @Expose public String[] nodeDsns;
    @Expose public AylaDeviceZigbeeNode[] nodes;
    @Expose public Integer[] groups;
    private static final String kAylaSceneZigbeeParamId = "id";
    private static final String kAylaSceneZigbeeParamNodes = "nodes";
    private static final String kAylaSceneZigbeeParamGatewayDsn = "gateway_dsn";

    @Expose
    public String sceneName;
    /**
     * Update, get, recall and delete build their URL from this field; create uses the passed
     * gateway's dsn instead.
     */
    @Expose public String gatewayDsn;
    @Expose public String sceneHexId;
    /**
     * Server-assigned scene id; update, get, recall and delete refuse to run while it is null and
     * put it in the URL as an integer.
     */
    @Expose protected Integer id;
    @Expose public String createdAt;
    /**
     * Polled by SceneAck: "pending" keeps it polling, "failure" turns the final result into 206,
     * and any other non-null value counts as done.
     */
    @Expose public String status;
    @Expose public String errorCode;
    @Expose public String updatedAt;

    @Expose public String action;
    @Expose public String ackedAt;

    public AylaSceneZigbee() {
    }

    /**
     * Builds a multi-line dump of the main fields, with nodes shown through Arrays.toString,
     * writes it to standard output and also returns it.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String NEW_LINE = System.getProperty("line.separator");

        result.append(this.getClass().getName() + " Object {" + NEW_LINE);
        result.append(" id: " + id + NEW_LINE);
        result.append(" sceneName: " + sceneName + NEW_LINE);
        result.append(" gatewayDsn: " + gatewayDsn + NEW_LINE);
        result.append(" sceneHexId: " + sceneHexId + NEW_LINE);
        result.append(" action: " + action + NEW_LINE);
        result.append(" status: " + status + NEW_LINE);
        result.append(" errorCode: " + errorCode + NEW_LINE);
        result.append(" createdAt: " + createdAt + NEW_LINE);
        result.append(" updatedAt: " + updatedAt + NEW_LINE);
        result.append(" ackedAt: " + ackedAt + NEW_LINE);
        result.append(" nodes: " + Arrays.toString(nodes) + NEW_LINE);
        result.append("}");
        System.out.println(result);
        return result.toString();
    }

    public Integer getId() {
        return id;
    }
    /**
     * With no handler the request always runs at once, because the null-handler test in the full
     * overload wins over the true passed for delayExecution.
     */
    public AylaRestService create(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return create(null, gateway, callParams, true);
    }

    public AylaRestService create(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return create(mHandle, gateway, callParams, false);
    }

    /**
     * Checks that the gateway and its dsn are set and that sceneName is not empty, then sends this
     * scene, wrapped in a container, to the gateway's scenes.json; the reply goes to a
     * ServiceModeHandler so success leads into ack polling.
     */
    public AylaRestService create(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution)
    {
        // Placeholder service that carries validation or exception errors back to the caller; it
        // is replaced by the real request once all checks pass.
        AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3010);
        JSONObject errors = new JSONObject();

        try {
            if (gateway == null) {
                errors.put("gateway", "is invalid");
            } else if (TextUtils.isEmpty(gateway.dsn)) {
                errors.put("gateway.dsn", "is invalid");
            }
            // An empty scene name fails the check here, so a scene cannot be created without one.
            if (TextUtils.isEmpty(sceneName)) {
                errors.put(kAylaSceneZigbeeParamNodes, "is invalid");
            }
            // All failed checks are gathered into one JSON object first, so a call that is missing
            // both the gateway and the name reports both with the single code 1004.
            if (errors.length() != 0) {
                saveToLog("%s, %s, %s:%s, %s", "E", "AylaSceneZigbee", "ERRORS", errors.toString(), "create");
                returnToMainActivity(rs, errors.toString(), 1004, 0);
            } else {
                String url = String.format(Locale.getDefault(), "%s%s%s%s", zigbeeServiceBaseURL(), "devices/", gateway.dsn, "/scenes.json");
                ServiceModeHandler handler = new ServiceModeHandler(mHandle, gateway, this);
                rs = new AylaRestService(handler, url, 3010);
                AylaSceneZigbeeContainer sceneZigbeeContainer = new AylaSceneZigbeeContainer();
                sceneZigbeeContainer.scene = this;
                // The body is the whole scene wrapped in the container object, the same shape
                // stripContainer later unwraps from the reply.
                String jsonSceneZigbeeContainer = AylaSystemUtils.gson.toJson(sceneZigbeeContainer, AylaSceneZigbeeContainer.class);
                rs.setEntity(jsonSceneZigbeeContainer);

                saveToLog("%s, %s, %s:%s, %s", "I", "SceneZigbee", "scene", jsonSceneZigbeeContainer, "create");

                // Runs the request now when there is no handler or delay was not asked for;
                // otherwise the caller must call execute on the returned service.
                if ((mHandle == null) || delayExecution == false) {
                    rs.execute();
                }
            }

        } catch (Exception e) {
            saveToLog("%s, %s, %s:%s, %s", "E", "AylaSceneZigbee", "exception", e.getMessage(), "create");
            // Any exception during setup is reported as code 1107 with its message, so callers see
            // it through their handler and not as a thrown exception.
            returnToMainActivity(rs, e.getMessage(), 1107,
                    0);
        }
        return rs;
    }

    public AylaRestService update(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return update(null, gateway, callParams, true);
    }

    public AylaRestService update(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return update(mHandle, gateway, callParams, false);
    }

    /**
     * Unlike create, this needs gatewayDsn and id already set on the scene, for example from an
     * earlier get; the gateway argument only feeds the ack handler that polls the scene
     * afterwards.
     */
    public AylaRestService update(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution)
    {
        AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3110);
        JSONObject errors = new JSONObject();

        try {
            if (TextUtils.isEmpty(gatewayDsn)) {
                errors.put(kAylaSceneZigbeeParamGatewayDsn, "is invalid");
            }
            if (id == null) {
                errors.put(kAylaSceneZigbeeParamId, "is invalid");
            }
            if (TextUtils.isEmpty(sceneName)) {
                errors.put(kAylaSceneZigbeeParamNodes, "is invalid");
            }
            if (errors.length() != 0) {
                saveToLog("%s, %s, %s:%s, %s", "E", "SceneZigbee", "ERRORS", errors.toString(), "update");
                returnToMainActivity(rs, errors.toString(), 1004, 0);
            } else {
                Number sceneId = id.intValue();
                // For example gatewayDsn "ABC" and id 12 give base + "devices/ABC/scenes/12.json".
                String url = String.format(Locale.getDefault(), "%s%s%s%s%d%s", zigbeeServiceBaseURL(), "devices/", gatewayDsn, "/scenes/", sceneId, ".json");
                ServiceModeHandler handler = new ServiceModeHandler(mHandle, gateway, this);
                rs = new AylaRestService(handler, url, 3110);
                AylaSceneZigbeeContainer sceneZigbeeContainer = new AylaSceneZigbeeContainer();
                sceneZigbeeContainer.scene = this;
                String jsonSceneZigbeeContainer = AylaSystemUtils.gson.toJson(sceneZigbeeContainer, AylaSceneZigbeeContainer.class);
                rs.setEntity(jsonSceneZigbeeContainer);

                saveToLog("%s, %s, %s:%s, %s", "I", "SceneZigbee", "scene", jsonSceneZigbeeContainer, "update");

                if ((mHandle == null) || delayExecution == false) {
                    rs.execute();
                }
            }
        } catch (Exception e) {
            saveToLog("%s, %s, %s:%s, %s", "E", "AylaSceneZigbee", "exception", e.getMessage(), "update");
            returnToMainActivity(rs, e.getMessage(), 1107,
                    0);
        }
        return rs;
    }

    public AylaRestService get(Map<String, Object> callParams)
    {
        return get(null, callParams, false);
    }

    public AylaRestService get(Handler mHandle, Map<String, Object> callParams)
    {
        return get(mHandle, callParams, false);
    }

    /**
     * Fetches one scene by gatewayDsn and id; the reply goes straight to the caller's handler with
     * no ack polling, and optional "detail" and "status" entries in callParams become query
     * parameters.
     */
    public AylaRestService get(Handler mHandle, Map<String, Object> callParams, Boolean delayExecution)
    {
        AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3210);
        JSONObject errors = new JSONObject();

        try {
            if (TextUtils.isEmpty(gatewayDsn)) {
                errors.put("gatewayDsn", "is invalid");
            }
            if (id == null) {
                errors.put(kAylaSceneZigbeeParamId, "is invalid");
            }
            if (errors.length() != 0) {
                saveToLog("%s, %s, %s:%s, %s", "E", "SceneZigbee", "ERRORS", errors.toString(), "get");
                returnToMainActivity(rs, errors.toString(), 1004, 0);
            } else {
                Number sceneId = id.intValue();
                String url = String.format(Locale.getDefault(), "%s%s%s%s%d%s", zigbeeServiceBaseURL(), "devices/", gatewayDsn, "/scenes/", sceneId, ".json");
                rs = new AylaRestService(mHandle, url, 3210);
                // A null callParams simply sends the request without query parameters.
                if (callParams != null) {
                    String paramKey = "detail";
                    String paramValue = (String) callParams.get(paramKey);
                    // Only a value equal to "false", in any letter case, adds detail=false;
                    // "FALSE" adds it, while "true" or any other value adds nothing.
                    if (paramValue != null) {
                        if (paramValue.toLowerCase(Locale.getDefault()).equals("false")) {
                            rs.addParam(paramKey, "false");
                        }
                    }

                    paramKey = "status";
                    String statusValue = (String) callParams.get(paramKey);
                    if (!TextUtils.isEmpty(statusValue)) {
                        // Known status values pass silently; any other value is logged as a
                        // warning but still sent, for example "Done" gives status=Done in the
                        // original case.
                        switch (statusValue.toLowerCase(Locale.getDefault())) {
                            case "success":
                            case "failure":
                            case "pending":
                            case "active":
                            case "all":
                                break;
                            default:
                                saveToLog("%s, %s, %s:%s, %s", "W", "SceneZigbee",
                                        "Unrecognized optional parameter status", statusValue, "get");
                                break;
                        }
                        rs.addParam(paramKey, statusValue);
                    }
                }

                saveToLog("%s, %s, %s:%s, %s", "I", "SceneZigbee", "url", url, "get");

                if ((mHandle == null) || (delayExecution == false)) {
                    rs.execute();
                }
            }

        } catch (Exception e) {
            saveToLog("%s, %s, %s:%s, %s", "E", "AylaSceneZigbee",
                    "exception", e.getMessage(), "get");
            returnToMainActivity(rs, e.getMessage(), 1107,
                    0);
        }
        return rs;
    }

    public AylaRestService recall(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return recall(null, gateway, callParams, true);
    }

    public AylaRestService recall(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return recall(mHandle, gateway, callParams, false);
    }

    /**
     * Asks the gateway to apply the stored scene via ".../scenes/<id>/recall.json"; no body is
     * set, and the ack handler is built with node checks off.
     */
    public AylaRestService recall(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution)
    {
        AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3115);
        JSONObject errors = new JSONObject();

        try {
            if (TextUtils.isEmpty(gatewayDsn)) {
                errors.put("gatewayDsn", "is invalid");
            }
            if (id == null) {
                errors.put(kAylaSceneZigbeeParamId, "is invalid");
            }
            if (errors.length() != 0) {
                saveToLog("%s, %s, %s:%s, %s", "E", "AylaSceneZigbee", "ERRORS", errors.toString(), "get");
                returnToMainActivity(rs, errors.toString(), 1004, 0);
            } else {
                Number sceneId = id.intValue();
                String url = String.format(Locale.getDefault(), "%s%s%s%s%d%s", zigbeeServiceBaseURL(), "devices/", gatewayDsn, "/scenes/", sceneId, "/recall.json");
                // recall only waits for the scene status, not for each node
                ServiceModeHandler handler = new ServiceModeHandler(mHandle, gateway, this, false);
                rs = new AylaRestService(handler, url, 3115);

                saveToLog("%s, %s, %s:%s, %s", "I", "AylaSceneZigbee", "url", url, "get");

                if ((mHandle == null) || (delayExecution == false)) {
                    rs.execute();
                }
            }

        } catch (Exception e) {
            saveToLog("%s, %s, %s:%s, %s", "E", "AylaSceneZigbee",
                    "exception", e.getMessage(), "get");
            returnToMainActivity(rs, e.getMessage(), 1107,
                    0);
        }
        return rs;
    }

    /**
     * Unwraps the scene from one container and re-serializes just the scene; the method code only
     * picks the label written to the log, and any code other than 3010, 3110 or 3115 is logged as
     * "get".
     */
    public static String stripContainer(String jsonSceneZigbeeContainer, Integer method) throws Exception {
        String jsonSceneZigbee = "";
        String requestIdStr;
        if (method == 3010) {
            requestIdStr = "create";
        } else if (method == 3110) {
            requestIdStr = "update";
        } else if (method == 3115) {
            requestIdStr = "recall";
        } else {
            requestIdStr = "get";
        }
        try {
            AylaSceneZigbeeContainer sceneZigbeeContainer = AylaSystemUtils.gson.fromJson(jsonSceneZigbeeContainer, AylaSceneZigbeeContainer.class);
            AylaSceneZigbee sceneZigbee = sceneZigbeeContainer.scene;
            jsonSceneZigbee = AylaSystemUtils.gson.toJson(sceneZigbee, AylaSceneZigbee.class);
            AylaSystemUtils.saveToLog("%s %s %s:%s %s.%s", "I", "AylaSceneZigbee", "jsonSceneZigbee", sceneZigbee.sceneName, requestIdStr, "stripContainer");

        } catch (Exception e) {
            // The original exception is rethrown after logging, so the caller still sees the parse
            // failure.
            AylaSystemUtils.saveToLog("%s %s %s:%s %s.%s", "E", "AylaSceneZigbee", "jsonSceneZigbee", jsonSceneZigbee, requestIdStr, "stripContainer");
            e.printStackTrace();
            throw e;
        }
        return jsonSceneZigbee;
    }

    public AylaRestService gets(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return gets(null, gateway, callParams, true);
    }

    public AylaRestService gets(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return gets(mHandle, gateway, callParams, false);
    }

    /**
     * Lists every scene on the gateway given by gateway.dsn; the reply goes straight to the
     * caller's handler, and the "detail" and "status" options are handled as in get.
     */
    public AylaRestService gets(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution)
    {
        AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3310);
        JSONObject errors = new JSONObject();

        try {
            if (gateway == null) {
                errors.put("gateway", "is invalid");
            } else if (TextUtils.isEmpty(gateway.dsn)) {
                errors.put("gateway.dsn", "is invalid");
            }

            if (errors.length() != 0) {
                saveToLog("%s, %s, %s:%s, %s", "E", "SceneZigbee", "ERRORS", errors.toString(), "gets");
                returnToMainActivity(rs, errors.toString(), 1004, 0);
            } else {
                String url = String.format(Locale.getDefault(), "%s%s%s%s", zigbeeServiceBaseURL(), "devices/", gateway.dsn, "/scenes.json");
                rs = new AylaRestService(mHandle, url, 3310);
                if (callParams != null) {
                    String paramKey = "detail";
                    String paramValue;
                    paramValue = (String) callParams.get(paramKey);
                    if (paramValue != null) {
                        if (paramValue.toLowerCase(Locale.getDefault()).equals("false")) {
                            rs.addParam(paramKey, "false");
                        }
                    }

                    paramKey = "status";
                    String statusValue = (String) callParams.get(paramKey);
                    if (!TextUtils.isEmpty(statusValue)) {
                        switch (statusValue.toLowerCase(Locale.getDefault())) {
                            case "success":
                            case "failure":
                            case "pending":
                            case "active":
                            case "all":
                                break;
                            default:
                                saveToLog("%s, %s, %s:%s, %s", "W", "SceneZigbee",
                                        "Unrecognized optional parameter status", statusValue, "get");
                                break;
                        }
                        rs.addParam(paramKey, statusValue);
                    }
                }

                saveToLog("%s, %s, %s:%s, %s", "I", "SceneZigbee", "url", url, "gets");

                if ((mHandle == null) || (delayExecution == false)) {
                    rs.execute();
                }
            }

        } catch (Exception e) {
            saveToLog("%s, %s, %s:%s, %s", "E", "AylaSceneZigbee", "exception", e.getMessage(), "gets");
            returnToMainActivity(rs, e.getMessage(), 1107,
                    0);
        }
        return rs;
    }

    /**
     * Turns a JSON array of containers into a JSON array of bare scenes in the same order, and
     * logs how many were unwrapped.
     */
    public static String stripContainers(String jsonSceneZigbeeContainers) throws Exception {
        int count = 0;
        String jsonSceneZigbees;
        AylaSceneZigbeeContainer[] sceneZigbeeContainers;
        try {
            /* unwrap all containers and return json of array of scenes */
            sceneZigbeeContainers = AylaSystemUtils.gson.fromJson(jsonSceneZigbeeContainers, AylaSceneZigbeeContainer[].class);
            // The result array is sized from the parsed containers, so count ends equal to its
            // length; an empty input array gives "[]".
            AylaSceneZigbee[] sceneZigbees = new AylaSceneZigbee[sceneZigbeeContainers.length];
            for (AylaSceneZigbeeContainer sceneZigbeeContainer : sceneZigbeeContainers) {
                sceneZigbees[count++] = sceneZigbeeContainer.scene;
            }
            jsonSceneZigbees = AylaSystemUtils.gson.toJson(sceneZigbees, AylaSceneZigbee[].class);
            AylaSystemUtils.saveToLog("%s %s %s:%s %s", "I", "AylaSceneZigbees", "count", count, "stripContainers");

        } catch (Exception e) {
            AylaSystemUtils.saveToLog("%s %s %s:%s %s:%s %s", "E", "SceneZigbees", "count", count,
                    "jsonDeviceContainers", jsonSceneZigbeeContainers, "stripContainers");
            e.printStackTrace();
            throw e;
        }
        return jsonSceneZigbees;  // JSON array of scenes
    }

    public AylaRestService delete(AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return delete(null, gateway, callParams, true);
    }

    public AylaRestService delete(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams)
    {
        return delete(mHandle, gateway, callParams, false);
    }

    /**
     * Deletes by gatewayDsn and id; like create and update it uses a ServiceModeHandler with node
     * checks on, so a successful reply starts ack polling of the scene.
     */
    public AylaRestService delete(Handler mHandle, AylaDeviceZigbeeGateway gateway, Map<String, Object> callParams, Boolean delayExecution)
    {
        AylaRestService rs = new AylaRestService(mHandle, "ERRORS", 3410);
        JSONObject errors = new JSONObject();

        try {
            if (TextUtils.isEmpty(gatewayDsn)) {
                errors.put("gateway_dsn", "is invalid");
            }
            if (id == null) {
                errors.put(kAylaSceneZigbeeParamId, "is invalid");
            }
            if (errors.length() != 0) {
                saveToLog("%s, %s, %s:%s, %s", "E", "SceneZigbee", "ERRORS", errors.toString(), "delete");
                returnToMainActivity(rs, errors.toString(), 1004, 0);
            } else {
                Number sceneId = id.intValue();
                String url = String.format(Locale.getDefault(), "%s%s%s%s%d%s", zigbeeServiceBaseURL(), "devices/", gatewayDsn, "/scenes/", sceneId, ".json");
                ServiceModeHandler handler = new ServiceModeHandler(mHandle, gateway, this);
                rs = new AylaRestService(handler, url, 3410);

                saveToLog("%s, %s, %s:%s, %s", "I", "AylaSceneZigbee", "path", url, "delete");

                if ((mHandle == null) || (delayExecution == false)) {
                    rs.execute();
                }
            }
        } catch (Exception e) {
            saveToLog("%s, %s, %s:%s, %s", "E", "AylaSceneZigbee",
                    "exception", e.getMessage(), "delete");
            returnToMainActivity(rs, e.getMessage(), 1107,
                    0);
        }
        return rs;
    }

    /**
     * Stores a preset result, response code and sub-task id on the service and executes it, so
     * errors reach the caller the same way real replies do; SceneAck uses it to deliver its final
     * outcome too.
     */
    private static void returnToMainActivity(AylaRestService rs, String thisJsonResults, int thisResponseCode, int thisSubTaskId) {
        rs.jsonResults = thisJsonResults;
        rs.responseCode = thisResponseCode;
        rs.subTaskFailed = thisSubTaskId;
        rs.execute();
        return;
    }

    /**
     * Sits between the REST reply and the caller: a success reply starts ack polling, and any
     * other reply is passed on to the caller's handler.
     */
    private static class ServiceModeHandler extends Handler {
        private Handler mPostProcessing = null;
        private AylaDeviceZigbeeGateway mGateway;
        private AylaSceneZigbee mCurScene;
        private boolean mCheckNodes = false;

        /**
         * This form turns node checks on, as used by create, update and delete.
         */
        public ServiceModeHandler(Handler post, AylaDeviceZigbeeGateway gateway, AylaSceneZigbee scene) {
            mPostProcessing = post;
            mGateway = gateway;
            mCurScene = scene;
            mCheckNodes = true;
        }

        public ServiceModeHandler(Handler post, AylaDeviceZigbeeGateway gateway, AylaSceneZigbee scene, boolean checkNodes) {
            mPostProcessing = post;
            mGateway = gateway;
            mCurScene = scene;
            mCheckNodes = checkNodes;
        }

        @Override
        public void handleMessage(Message msg) {
            // A what of 0 is taken as success; the reply is parsed as a scene so polling asks
            // about the scene the server returned.
            if (msg.what == 0) {
                String jsonResults = (String) msg.obj;
                try {
                    // If parsing throws, mCurScene keeps the scene given at construction, and
                    // polling goes ahead with that one.
                    mCurScene = AylaSystemUtils.gson.fromJson(jsonResults, AylaSceneZigbee.class);
                } catch (Exception e) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s.", "I", "ServiceModehandler.handleMessage",
                            "Exception", e.getMessage());
                }
                SceneAck ack = new SceneAck(mPostProcessing, mGateway, mCurScene, mCheckNodes);
                ack.waitForScenesAck();
            } else {
                if (mPostProcessing != null) {
                    // A copy is sent because the message being handled is still in use by its
                    // looper and cannot be sent again; with no caller handler the reply is
                    // dropped.
                    Message m = Message.obtain(msg);
                    m.setTarget(mPostProcessing);
                    mPostProcessing.sendMessage(m);
                }
            }
        }
    }

    /**
     * Polls the gateway for one scene until it leaves "pending" or the retries run out, then
     * reports one final result through a service built on the caller's handler with sub-task 3510.
     */
    private static class SceneAck {

        // Number of status polls before giving up on the ack.
        static final int ackRetries = 10;
        AylaDeviceZigbeeGateway gateway = null;
        private AylaSceneZigbee mScene = null;
        private int scenesRetries = 0;
        /**
         * Built on the caller's handler, so the final 200, 206, timeout or passed-on error reaches
         * the code that started the scene request.
         */
        AylaRestService rs = null;
        JSONObject errors = null;
        /**
         * Set when the finished scene, or one of its nodes with checks on, reports "failure"; it
         * makes the result 206 instead of 200.
         */
        boolean failures = false;
        boolean _checkNodes = true;

        public SceneAck(Handler handler, AylaDeviceZigbeeGateway zigbeeGateway, AylaSceneZigbee scene, boolean checkNodes) {
            gateway = zigbeeGateway;
            rs = new AylaRestService(handler, "ERRORS", 3510);
            mScene = scene;
            _checkNodes = checkNodes;
        }

        /**
         * Resets the retry count, errors and failure flag before the first poll, so a later call
         * starts a fresh wait.
         */
        public void waitForScenesAck() {
            scenesRetries = ackRetries;
            errors = new JSONObject();
            failures = false;
            waitForScenesAckRaw();
        }

        /**
         * Callback for each getScene poll; the no-argument Handler is bound to the looper of the
         * thread that built this SceneAck, and polling and delays run there.
         */
        @SuppressLint("HandlerLeak")
        private final Handler waitForScenesAck = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final String jsonResults = (String) msg.obj;
                if (msg.what == 0) {
                    AylaSceneZigbee scene = AylaSystemUtils.gson.fromJson(jsonResults, AylaSceneZigbee.class);
                    // Done only when the scene has a status that is not "pending" and, with node
                    // checks on, no node is "pending"; a missing status counts as not done and is
                    // polled again.
                    if (scene.status != null && !scene.status.equals("pending") && !anyPending(scene)) {
                        failures = failures || anyFailing(scene);

                        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "AylaSceneZigbee", "scene ack finished", scene.sceneName, "waitForScenesAck");
                        String jsonSceneToWaitFor;
                        try {
                            jsonSceneToWaitFor = AylaSystemUtils.gson.toJson(scene, AylaSceneZigbee.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the finished scene cannot be serialized, an empty string is
                            // delivered in its place with the same result code.
                            jsonSceneToWaitFor = new String();
                        }
                        if (failures) {
                            returnToMainActivity(rs, jsonSceneToWaitFor, 206, 3510);
                            AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "W", "AylaSceneZigbee", "returnCode", 206, "waitForScenesAck");
                        } else {
                            returnToMainActivity(rs, jsonSceneToWaitFor, 200, 3510);
                            AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s", "I", "AylaSceneZigbee", "returnCode", 200, "waitForScenesAck");
                        }
                    } else {
                        /* Status missing or still pending: poll again after 2 seconds. */
                        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s:%s, %s", "I", "AylaSceneZigbee", "scene", scene.sceneName, "pending", jsonResults, "waitForScenesAck");
                        // Each retry takes one 2-second delay, so from a count of 10 there are 11
                        // polls in all, at 10 down to 0, before the count reaches -1 and the
                        // timeout is reported, about 22 seconds later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scenesRetries--;
                                waitForScenesAckRaw();
                            }
                        }, 2000);
                    }
                } else {
                    // A failed poll stops the wait at once and passes the gateway's text, code and
                    // sub-task on unchanged.
                    returnToMainActivity(rs, (String) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };

        /**
         * Checks the scene status first; with node checks on, any single node still "pending"
         * keeps the whole scene pending.
         */
        private boolean anyPending(AylaSceneZigbee scene) {
            boolean result = false;
            if (scene.status.equals("pending")) {
                return true;
            }
            if (_checkNodes) {
                for (AylaDeviceZigbeeNode node : scene.nodes) {
                    if (node.status.equals("pending")) {
                        return true;
                    }
                }
            }
            return result;
        }

        /**
         * Same order as anyPending: the scene's own "failure" decides first, then, with node
         * checks on, a single failing node is enough.
         */
        private boolean anyFailing(AylaSceneZigbee scene) {
            boolean result = false;
            if (scene.status.equals("failure")) {
                return true;
            }
            if (_checkNodes) {
                for (AylaDeviceZigbeeNode node : scene.nodes) {
                    if (node.status.equals("failure")) {
                        return true;
                    }
                }
            }
            return result;
        }

        /**
         * A count below zero means the polls are used up, and the result {"result":"TIMEOUT"} is
         * sent with response code 1 and sub-task 3510.
         */
        private void waitForScenesAckRaw() {
            if (scenesRetries < 0) {
                try {
                    errors.put("result", "TIMEOUT");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AylaSceneZigbee.returnToMainActivity(rs, errors.toString(), 1, 3510);
            } else {
                // Passes the callback handler as the reply target, so each poll result comes back
                // to the handler above.
                gateway.getScene(waitForScenesAck, mScene, null);
            }
        }
    }
}
