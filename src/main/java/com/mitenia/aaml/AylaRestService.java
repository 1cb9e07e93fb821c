package com.mitenia.aaml;

import android.os.Handler;
import android.os.Message;

import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.aaml.zigbee.AylaSceneZigbee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the service. execute() runs it: without a Handler it blocks on the calling
 * thread and returns the reply; with a Handler it runs on a thread of its own and hands exactly
 * one Message to that Handler. A service built with the URL "ERRORS" makes no call: it reports
 * the results preset in jsonResults, responseCode and subTaskFailed.
 *
 * Reply: what is MiteNia.AML_ERROR_OK for a 2xx status, else AML_ERROR_FAIL; arg1 the status
 * (1105 when the service can't be reached); arg2 subTaskFailed; obj the reply text.
 */
public class AylaRestService {

	/**
	 * A service whose URL equals this makes no call and only reports its preset fields.
	 */
	public static final String ERRORS = "ERRORS";

	public String jsonResults;
	public int responseCode;
	/**
	 * Copied into arg2 of every reply, from real calls as well as ERRORS results.
	 */
	public int subTaskFailed;

	private final Handler handler;
	private final String url;
	private final int requestId;
	private final String method;
	private final List<String> params = new ArrayList<String>();
	private String entity;

	public AylaRestService(Handler handler, String url, int requestId) {
		// The method follows from the request id; ids not listed in zigbeeMethod are GET.
		this(handler, url, requestId, zigbeeMethod(requestId));
	}

	public AylaRestService(Handler handler, String url, int requestId, String method) {
		this.handler = handler;
		this.url = url;
		this.requestId = requestId;
		this.method = method;
	}

	/** HTTP verb of the Zigbee group and scene requests, which name only a request id. */
	private static String zigbeeMethod(int requestId) {
		switch (requestId) {
		case 3000: case 3010: return "POST";
		case 3100: case 3110: case 3115: case 3120: return "PUT";
		case 3400: case 3410: return "DELETE";
		default: return "GET";
		}
	}

	public void addParam(String key, String value) {
		try {
			params.add(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setEntity(String json) {
		entity = json;
	}

	public Message execute() {
		if (ERRORS.equals(url)) {
			// The ERRORS path runs on the calling thread: it posts to handler, if any, and also
			// returns the reply.
			return deliver(result(jsonResults, responseCode, subTaskFailed));
		}
		if (handler == null) {
			return call();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(call());
			}
		}, "AylaRestService-" + requestId).start();
		// With a Handler the reply comes only through it.
		return null;
	}

	private Message deliver(Message msg) {
		if (handler != null) {
			// The Handler gets a copy, so the returned Message and the delivered one are separate
			// objects.
			Message m = Message.obtain(msg);
			m.setTarget(handler);
			handler.sendMessage(m);
		}
		return msg;
	}

	private static Message result(String obj, int code, int subTask) {
		Message msg = Message.obtain();
		// Only 2xx counts as success: 204 gives OK, while 304 and 1105 give FAIL.
		msg.what = (code >= 200 && code < 300) ? MiteNia.AML_ERROR_OK : MiteNia.AML_ERROR_FAIL;
		msg.arg1 = code;
		msg.arg2 = subTask;
		msg.obj = obj;
		return msg;
	}

	private Message call() {
		HttpURLConnection c = null;
		try {
			// Parameters join with '&' and start with '?', or '&' if the URL has a query: "x.json"
			// with a=1, b=2 becomes "x.json?a=1&b=2".
			String query = params.isEmpty() ? "" : (url.contains("?") ? "&" : "?") + join(params);
			c = (HttpURLConnection) new URL(url + query).openConnection();
			c.setRequestMethod(method);
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			c.setRequestProperty("Accept", "application/json");
			AylaUser user = AylaUser.getCurrent();
			// Authorization is sent only when the current user has a header value without "none"
			// in it.
			if (user != null && user.getauthHeaderValue() != null && !user.getauthHeaderValue().contains("none")) {
				c.setRequestProperty("Authorization", user.getauthHeaderValue());
			}
			if (entity != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				OutputStream out = c.getOutputStream();
				out.write(entity.getBytes("UTF-8"));
				out.close();
			}
			int code = c.getResponseCode();
			// Below 400 the body stream is read, from 400 up the error stream; read turns a null
			// stream into "".
			String body = read(code < 400 ? c.getInputStream() : c.getErrorStream());
			AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s %s", "I", "AylaRestService", "status", code, method, url);
			if (code < 200 || code >= 300) {
				// A failure carries the reply text, or the status line's message when the body is
				// empty.
				return result(body.length() > 0 ? body : c.getResponseMessage(), code, subTaskFailed);
			}
			// Only 2xx replies are unwrapped.
			return result(stripContainers(body), code, subTaskFailed);
		} catch (IOException e) {
			AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "AylaRestService", "unreachable", e.toString(), url);
			// Any I/O failure (connect after 10 s, read after 30 s, write or read errors) is
			// reported as 1105.
			return result("Unable to reach the service: " + e, 1105, subTaskFailed);
		} catch (Exception e) {
			// Any other throw, including one from stripContainers, becomes 1107.
			return result(String.valueOf(e.getMessage()), 1107, subTaskFailed);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/** The Zigbee replies come in containers ({"group":{...}}); callers get the bare objects. */
	private String stripContainers(String body) throws Exception {
		// These ids must match the ones the Zigbee requests use; an id not listed here gets the
		// body as it came.
		switch (requestId) {
		case 3000: case 3100: case 3120: case 3200: case 3400:
			return AylaGroupZigbee.stripContainer(body, requestId);
		case 3300:
			return AylaGroupZigbee.stripContainers(body);
		case 3010: case 3110: case 3115: case 3210: case 3410:
			return AylaSceneZigbee.stripContainer(body, requestId);
		case 3310:
			return AylaSceneZigbee.stripContainers(body);
		default:
			return body;
		}
	}

	private static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (sb.length() > 0) sb.append('&');
			sb.append(p);
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Stops when read returns -1 at end of stream (or 0).
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
