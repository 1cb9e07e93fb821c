package com.mitenia.aaml;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Wi-Fi setup of a new module, one step per call; each step runs off the calling thread and hands
 * exactly one Message to its Handler:
 * returnHostScanForNewDevices (the modules' access points in the phone's scan, SSIDs matching the
 * pattern given to MiteNia.init), connectToNewDevice (the phone joins newDevice.hostScanResults'
 * access point and asks the module who it is), getNewDeviceScanForAPs (the networks the module
 * sees), connectNewDeviceToService (the module gets lanSsid and lanPassword with this session's
 * setup token, then the phone goes back to its own network), confirmNewDeviceToServiceConnection
 * (the service's record of the module's connection; 404 while it has none) and
 * getNewDeviceWiFiStatus (the module's own account of its connection attempts, newest first).
 *
 * The module's setup server is at the setting aaml.moduleUrl (a Java system property), by default
 * this machine's loopback. The phone's radio is the platform's WifiManager.
 */
public class AylaSetup {

	private static final String MODULE_URL_SETTING = "aaml.moduleUrl";
	private static final String DEFAULT_MODULE_URL = "http://127.0.0.1:18081/";

	/** Steps, as lastMethodCompleted reports them. */
	private static final int HOST_SCAN = 1;
	private static final int CONNECT_TO_NEW_DEVICE = 2;
	private static final int NEW_DEVICE_SCAN = 3;
	private static final int CONNECT_TO_SERVICE = 4;
	private static final int CONFIRM_CONNECTION = 5;
	private static final int WIFI_STATUS = 6;

	/** The module's error code for a wrong network key (an index into MiteNia.AML_wifiErrorMsg). */
	private static final int WRONG_KEY = 2;

	/**
	 * Up to 5 reads with 1 s between them, so at most 4 pauses before the last answer counts.
	 */
	private static final int CONFIRM_TRIES = 5;
	private static final int CONFIRM_PAUSE = 1000;
	/**
	 * Longest wait, in ms, to join or rejoin a network, polled every 250 ms (about 60 checks).
	 */
	private static final int JOIN_WAIT = 15000;

	public static String lanPassword;

	public static String lanSecurityType;

	public static String lanSsid;

	public static int lastMethodCompleted;

	/**
	 * connectToNewDevice replaces it whole; its hostScanResults is the access point later steps
	 * join.
	 */
	public static AylaModule newDevice = new AylaModule();

	/** Handed to the module with the network; the service knows the module's connection by it. */
	static String setupToken;

	/** The phone's own network before setup, and the module's access point while joined. */
	private static int homeNetworkId = -1;
	private static int moduleNetworkId = -1;
	private static String moduleSsid;

	/** Forgets the whole setup session, after the phone has left the module. */
	public static void clear() {
		// The phone leaves the module first, while the module's network id is still known.
		exit();
		newDevice = new AylaModule();
		lanSsid = null;
		lanPassword = null;
		lanSecurityType = null;
		setupToken = null;
		lastMethodCompleted = 0;
	}

	public static void confirmNewDeviceToServiceConnection(final Handler handler) {
		step(handler, CONFIRM_CONNECTION, new Step() {
			AylaRestService run() throws Exception {
				// The service is reached over the phone's own network, so the module is left first
				// and the rejoin waited for.
				returnHome(true);
				Message msg = null;
				for (int i = 0; i < CONFIRM_TRIES; i++) {
					AylaRestService rs = new AylaRestService(null, AylaSystemUtils.deviceServiceBaseURL() + "devices/" + newDevice.dsn + "/connection.json", CONFIRM_CONNECTION, "GET");
					rs.addParam("setup_token", String.valueOf(setupToken));
					msg = rs.execute();
					// Only 404 (no connection recorded yet) is retried; any other answer ends the
					// loop, and the last try does not sleep.
					if (msg.arg1 != 404 || i == CONFIRM_TRIES - 1) {
						break;
					}
					Thread.sleep(CONFIRM_PAUSE);
				}
				saveToLog("I", "confirm", msg.arg1, "confirmNewDeviceToServiceConnection");
				if (msg.what == MiteNia.AML_ERROR_OK) {
					lastMethodCompleted = CONFIRM_CONNECTION;
				}
				return reply(handler, CONFIRM_CONNECTION, msg.arg1, (String) msg.obj);
			}
		});
	}

	public static void connectNewDeviceToService(final Handler handler, final Map<String,Object> callParams) {
		step(handler, CONNECT_TO_SERVICE, new Step() {
			AylaRestService run() throws Exception {
				// Needs the network chosen for the module (lanSsid) and the module's access point.
				if (lanSsid == null || newDevice == null || newDevice.hostScanResults == null) {
					return reply(handler, CONNECT_TO_SERVICE, 400, "no network chosen for the new device");
				}
				if (!joinModule(newDevice.hostScanResults.ssid)) {
					return reply(handler, CONNECT_TO_SERVICE, 1105, "could not join " + newDevice.hostScanResults.ssid);
				}
				// A new token for each attempt: 4 random bytes as 8 hex digits, which
				// AylaRegistration later sends to the service.
				setupToken = newToken();
				AylaRestService rs = new AylaRestService(null, moduleBaseURL() + "wifi_connect.json", CONNECT_TO_SERVICE, "POST");
				rs.addParam("ssid", lanSsid);
				// A missing password is sent as an empty key.
				rs.addParam("key", lanPassword == null ? "" : lanPassword);
				rs.addParam("setup_token", setupToken);
				if (callParams != null && callParams.get("latitude") != null && callParams.get("longitude") != null) {
					// Sent only when both coordinates are there, as "latitude,longitude".
					rs.addParam("location", callParams.get("latitude") + "," + callParams.get("longitude"));
				}
				Message msg = rs.execute();
				if (msg.what != MiteNia.AML_ERROR_OK) {
					return reply(handler, CONNECT_TO_SERVICE, msg.arg1, (String) msg.obj);
				}
				// The module keeps its access point up while it tries the network, so its account of
				// the attempt can be read before the phone leaves.
				msg = moduleRequest("wifi_status.json", WIFI_STATUS);
				if (msg.what != MiteNia.AML_ERROR_OK) {
					return reply(handler, CONNECT_TO_SERVICE, msg.arg1, (String) msg.obj);
				}
				AylaWiFiStatus status = AylaSystemUtils.gson.fromJson((String) msg.obj, AylaWiFiStatus.class);
				// Only the newest attempt (index 0) is checked for a wrong key.
				if (status.connectHistory != null && status.connectHistory.length > 0 && status.connectHistory[0].error == WRONG_KEY) {
					saveToLog("W", "ssid", lanSsid, "connectNewDeviceToService");
					// Returns without calling returnHome, so the phone stays on the module's
					// access point.
					return reply(handler, CONNECT_TO_SERVICE, 400, "Wi-Fi network " + lanSsid + ": invalid key");
				}
				// Leaves the module before reporting, so the caller's next step can reach the
				// service.
				returnHome(true);
				lastMethodCompleted = CONNECT_TO_SERVICE;
				// The reply text is the module's own status JSON.
				return reply(handler, CONNECT_TO_SERVICE, 200, (String) msg.obj);
			}
		});
	}

	public static void connectToNewDevice(final Handler handler) {
		step(handler, CONNECT_TO_NEW_DEVICE, new Step() {
			AylaRestService run() throws Exception {
				AylaHostScanResults host = newDevice == null ? null : newDevice.hostScanResults;
				if (host == null) {
					return reply(handler, CONNECT_TO_NEW_DEVICE, 400, "no new device chosen");
				}
				if (!joinModule(host.ssid)) {
					return reply(handler, CONNECT_TO_NEW_DEVICE, 1105, "could not join " + host.ssid);
				}
				Message msg = moduleRequest("status.json", CONNECT_TO_NEW_DEVICE);
				if (msg.what != MiteNia.AML_ERROR_OK) {
					return reply(handler, CONNECT_TO_NEW_DEVICE, msg.arg1, (String) msg.obj);
				}
				// The module's answer becomes newDevice; the access point is carried over so later
				// steps can rejoin it.
				AylaModule module = AylaSystemUtils.gson.fromJson((String) msg.obj, AylaModule.class);
				module.hostScanResults = host;
				newDevice = module;
				lastMethodCompleted = CONNECT_TO_NEW_DEVICE;
				saveToLog("I", "dsn", module.dsn, "connectToNewDevice");
				return reply(handler, CONNECT_TO_NEW_DEVICE, 200, AylaSystemUtils.gson.toJson(module));
			}
		});
	}

	/** Leaves the module: the phone goes back to its own network. What was learnt is kept. */
	public static void exit() {
		// Does not wait for the phone to be back on its network.
		returnHome(false);
	}

	public static void getNewDeviceScanForAPs(final Handler handler) {
		step(handler, NEW_DEVICE_SCAN, new Step() {
			AylaRestService run() throws Exception {
				return fromModule(handler, "wifi_scan_results.json", NEW_DEVICE_SCAN);
			}
		});
	}

	public static void getNewDeviceWiFiStatus(final Handler handler) {
		step(handler, WIFI_STATUS, new Step() {
			AylaRestService run() throws Exception {
				return fromModule(handler, "wifi_status.json", WIFI_STATUS);
			}
		});
	}

	public static void returnHostScanForNewDevices(final Handler handler) {
		step(handler, HOST_SCAN, new Step() {
			AylaRestService run() throws Exception {
				WifiManager wifi = wifi();
				if (!wifi.isWifiEnabled()) {
					return reply(handler, HOST_SCAN, 1110, "Wi-Fi is DISABLED");
				}
				// startScan only asks for a scan; getScanResults gives the latest results the
				// platform holds, which may be older than this call.
				wifi.startScan();
				Pattern pattern = Pattern.compile(MiteNia.deviceSsidRegex);
				List<AylaHostScanResults> found = new ArrayList<AylaHostScanResults>();
				List<String> seen = new ArrayList<String>();
				for (ScanResult result : wifi.getScanResults()) {
					// find() matches anywhere in the SSID unless the pattern is anchored; an SSID
					// seen from several access points is listed once.
					if (result.SSID == null || !pattern.matcher(result.SSID).find() || seen.contains(result.SSID)) {
						continue;
					}
					seen.add(result.SSID);
					AylaHostScanResults host = new AylaHostScanResults();
					host.ssid = result.SSID;
					host.keyMgmt = keyManagement(result.capabilities);
					found.add(host);
				}
				// Set even when no module was found.
				lastMethodCompleted = HOST_SCAN;
				saveToLog("I", "found", found.size(), "returnHostScanForNewDevices");
				return reply(handler, HOST_SCAN, 200, AylaSystemUtils.gson.toJson(found.toArray(new AylaHostScanResults[found.size()])));
			}
		});
	}

	/** One step's work; it returns the service whose preset results report the step. */
	private abstract static class Step {
		abstract AylaRestService run() throws Exception;
	}

	/**
	 * Whatever happens, including a throw, the step hands handler one Message, with 1107 for an
	 * exception.
	 */
	private static void step(final Handler handler, final int method, final Step work) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AylaRestService done;
				try {
					done = work.run();
				} catch (Exception e) {
					saveToLog("E", "exception", e, "step " + method);
					done = reply(handler, method, 1107, String.valueOf(e.getMessage()));
				}
				done.execute();
			}
		}, "AylaSetup-" + method).start();
	}

	private static AylaRestService reply(Handler handler, int method, int code, String text) {
		// The request id is the step number; subTaskFailed stays 0.
		AylaRestService rs = new AylaRestService(handler, AylaRestService.ERRORS, method);
		rs.responseCode = code;
		rs.jsonResults = text;
		return rs;
	}

	/** A request to the module that the phone is (re)joined to first. */
	private static AylaRestService fromModule(Handler handler, String path, int method) {
		AylaHostScanResults host = newDevice == null ? null : newDevice.hostScanResults;
		if (host == null) {
			return reply(handler, method, 400, "no new device chosen");
		}
		if (!joinModule(host.ssid)) {
			return reply(handler, method, 1105, "could not join " + host.ssid);
		}
		Message msg = moduleRequest(path, method);
		if (msg.what == MiteNia.AML_ERROR_OK) {
			// Records the step only when the module answered with a 2xx status.
			lastMethodCompleted = method;
		}
		return reply(handler, method, msg.arg1, (String) msg.obj);
	}

	private static Message moduleRequest(String path, int method) {
		return new AylaRestService(null, moduleBaseURL() + path, method, "GET").execute();
	}

	private static String moduleBaseURL() {
		String url = System.getProperty(MODULE_URL_SETTING, DEFAULT_MODULE_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	private static WifiManager wifi() {
		return (WifiManager) MiteNia.appContext.getSystemService(Context.WIFI_SERVICE);
	}

	/** Joins the module's open access point, remembering the phone's own network. */
	private static synchronized boolean joinModule(String ssid) {
		WifiManager wifi = wifi();
		// Already on the module: nothing changes, and homeNetworkId is not read again.
		if (isOn(wifi, ssid)) {
			return true;
		}
		// A network added earlier for another module is dropped; homeNetworkId is kept, since the
		// phone is not on its own network now.
		if (moduleNetworkId != -1 && !ssid.equals(moduleSsid)) {
			wifi.removeNetwork(moduleNetworkId);
			moduleNetworkId = -1;
		} else if (moduleNetworkId == -1) {
			// On the first join, the network the phone is on is remembered as home, or -1 if it
			// has none.
			WifiInfo info = wifi.getConnectionInfo();
			homeNetworkId = info == null ? -1 : info.getNetworkId();
		}
		if (moduleNetworkId == -1) {
			WifiConfiguration config = new WifiConfiguration();
			// The platform wants the SSID in double quotes.
			config.SSID = "\"" + ssid + "\"";
			// Only open access points can be joined.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			moduleNetworkId = wifi.addNetwork(config);
			if (moduleNetworkId == -1) {
				saveToLog("E", "addNetwork", ssid, "joinModule");
				return false;
			}
			moduleSsid = ssid;
		}
		// enableNetwork with true disables the other networks, so the phone moves to the module.
		wifi.enableNetwork(moduleNetworkId, true);
		wifi.reconnect();
		for (long end = System.currentTimeMillis() + JOIN_WAIT; !isOn(wifi, ssid); ) {
			if (System.currentTimeMillis() > end) {
				saveToLog("E", "timeout", ssid, "joinModule");
				return false;
			}
			sleep(250);
		}
		saveToLog("I", "joined", ssid, "joinModule");
		return true;
	}

	/** Drops the module's access point and rejoins the phone's own network, if it had one. */
	private static synchronized void returnHome(boolean wait) {
		if (moduleNetworkId == -1) {
			return;
		}
		WifiManager wifi = wifi();
		wifi.removeNetwork(moduleNetworkId);
		moduleNetworkId = -1;
		// With no home network known, the module's network is removed and no other one is enabled
		// here.
		if (homeNetworkId == -1) {
			return;
		}
		wifi.enableNetwork(homeNetworkId, true);
		wifi.reconnect();
		// When wait is false this returns right after reconnect; a timeout is only logged, never
		// reported.
		for (long end = System.currentTimeMillis() + JOIN_WAIT; wait && !isOnNetwork(wifi, homeNetworkId); ) {
			if (System.currentTimeMillis() > end) {
				saveToLog("E", "timeout", homeNetworkId, "returnHome");
				break;
			}
			sleep(250);
		}
		saveToLog("I", "network", homeNetworkId, "returnHome");
	}

	private static boolean isOn(WifiManager wifi, String ssid) {
		WifiInfo info = wifi.getConnectionInfo();
		return info != null && ssid.equals(unquote(info.getSSID()));
	}

	private static boolean isOnNetwork(WifiManager wifi, int networkId) {
		WifiInfo info = wifi.getConnectionInfo();
		return info != null && info.getNetworkId() == networkId;
	}

	private static String unquote(String ssid) {
		// getSSID quotes UTF-8 names: "\"Home\"" gives Home; a lone quote (length 1) is returned
		// unchanged.
		return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
	}

	private static String keyManagement(String capabilities) {
		String caps = capabilities == null ? "" : capabilities;
		// WPA2 is tested first because "WPA2" contains "WPA", e.g. "[WPA-PSK][WPA2-PSK]" gives
		// WPA2_Personal.
		if (caps.contains("WPA2")) {
			return "WPA2_Personal";
		}
		if (caps.contains("WPA")) {
			return "WPA_Personal";
		}
		return caps.contains("WEP") ? "WEP" : "None";
	}

	private static String newToken() {
		byte[] bytes = new byte[4];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// & 0xff keeps negative bytes to two digits, e.g. -1 gives "ff".
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the wait loops go on polling.
			Thread.currentThread().interrupt();
		}
	}

	private static void saveToLog(String level, String key, Object value, String method) {
		AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", level, "AylaSetup", key, value, method);
	}
}
