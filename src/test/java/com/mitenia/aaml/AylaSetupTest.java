/*
 * Runs the SDK's Wi-Fi setup steps in order and makes the module refuse a wrong key. The steps are
 * the host scan, the connection to the new module, and the request that joins the module to the
 * service, followed by a read of the module's status. They run against the Cloud started
 * in-process. One ReplyHandler serves every step, and its await runs the main looper until that
 * step's reply arrives, so each step begins only after the previous one has answered.
 */
package com.mitenia.aaml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.google.gson.JsonObject;
import com.mitenia.cloud.Cloud;
import com.mitenia.cloud.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Wi-Fi setup against the module and cloud stand-ins; the phone's radio is Robolectric's WifiManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AylaSetupTest {

	@Test
	public void wrongKeyIsRefusedAndLeftInTheModuleStatus() throws Exception {
		Cloud cloud = Cloud.start();
		cloud.reset();
		JsonObject account = new JsonObject();
		account.addProperty("email", "ann@example.com");
		account.addProperty("confirmed", true);
		account.addProperty("access_token", "ann-token");
		// Adds an account whose access_token matches the one given to the current user below.
		cloud.array("users").add(account);
		AylaUser user = new AylaUser();
		user.setAccessToken("ann-token");
		AylaUser.setCurrent(user);
		// The module's record supplies the access point name for the scan and the dsn checked at
		// the end.
		JsonObject module = cloud.state.getAsJsonObject("wifi_module");

		Context app = RuntimeEnvironment.getApplication();
		MiteNia.init(app, "^Ayla-[0-9A-Fa-f]{12}", "test");
		AylaSetup.clear();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"HomeNet\"";
		// Leaves the phone configured and connected to HomeNet before the setup starts.
		wifi.enableNetwork(wifi.addNetwork(home), true);
		wifi.reconnect();
		// The module's access point is the only scan result, so element 0 of the host scan reply
		// is that access point.
		shadowOf(wifi).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance(module.get("ap_ssid").getAsString(), "02:00:00:00:00:01", "[ESS]", -40, 2412)));
		ReplyHandler handler = new ReplyHandler();

		AylaSetup.returnHostScanForNewDevices(handler);
		// The host scan reply is a JSON array, and its first entry is put on newDevice before
		// connectToNewDevice is called.
		AylaSetup.newDevice.hostScanResults = AylaSystemUtils.gson.fromJson((String) handler.await().obj, AylaHostScanResults[].class)[0];
		AylaSetup.connectToNewDevice(handler);
		// This reply is not checked; waiting for it only keeps the next step from starting early.
		handler.await();
		AylaSetup.lanSsid = "HomeNet";
		AylaSetup.lanPassword = "not-the-key";
		Map<String, Object> location = new HashMap<String, Object>();
		location.put("latitude", 0.0);
		location.put("longitude", 0.0);
		AylaSetup.connectNewDeviceToService(handler, location);
		Message reply = handler.await();
		String refusal = (String) reply.obj;
		assertNotEquals(MiteNia.AML_ERROR_OK, reply.what);
		assertTrue(refusal, refusal.contains("invalid key"));

		AylaSetup.getNewDeviceWiFiStatus(handler);
		AylaWiFiStatus status = AylaSystemUtils.gson.fromJson((String) handler.await().obj, AylaWiFiStatus.class);
		// The error code of the first connectHistory entry is an index into AML_wifiErrorMsg.
		assertTrue(MiteNia.AML_wifiErrorMsg[status.connectHistory[0].error].toLowerCase().contains("key"));
		assertFalse(Devices.device(cloud, module.get("dsn").getAsString()).has("setup_token"));
	}
}
