/*
 * Checks the partial acknowledgement from the gateway. Before each test a fresh Cloud holds a
 * confirmed account with its house registered, the current user carries that account's token, and
 * a gateway object carries the house's gateway dsn. Creating a group or a binding that names a
 * node the gateway lacks replies with what 0 and arg1 206. The JSON body marks each node, or the
 * binding, as success or failure.
 */
package com.mitenia.aaml.zigbee;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Message;

import com.google.gson.JsonParser;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.AylaUser;
import com.mitenia.aaml.ReplyHandler;
import com.mitenia.cloud.Cloud;
import com.mitenia.cloud.Devices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** The gateway's acknowledgement: a member or binding source the gateway doesn't have gives 206. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AylaDeviceZigbeeGatewayTest {

	/**
	 * The asserts below expect PLUG to be acknowledged as success and NOT_JOINED as failure.
	 */
	private static final String PLUG = "00158D0000000101";
	private static final String NOT_JOINED = "00158D00000009FF";

	private ReplyHandler handler;
	private AylaDeviceZigbeeGateway gateway;

	@Before
	public void registeredHouse() throws Exception {
		Cloud cloud = Cloud.start();
		cloud.reset();
		cloud.state.getAsJsonArray("users").add(JsonParser.parseString(
				"{\"email\":\"ann@example.com\",\"password\":\"secret1\",\"confirmed\":true,\"access_token\":\"t1\"}"));
		Devices.registerHouse(cloud, "ann@example.com");
		AylaUser user = new AylaUser();
		user.setAccessToken("t1");
		AylaUser.setCurrent(user);
		gateway = new AylaDeviceZigbeeGateway();
		gateway.dsn = "AC000W000340001";
		handler = new ReplyHandler();
	}

	@Test
	public void groupWithANodeTheGatewayLacksIsPartial() throws Exception {
		AylaGroupZigbee group = new AylaGroupZigbee();
		group.groupName = "hall";
		// The order of nodeDsns is the order of the acked nodes: index 0 is PLUG and index 1 is
		// NOT_JOINED.
		group.nodeDsns = new String[] { PLUG, NOT_JOINED };

		gateway.createGroup(handler, group, new HashMap<String, Object>());
		Message msg = handler.await();

		// A partial result still arrives as what 0; only arg1 carries the 206.
		assertEquals(0, msg.what);
		assertEquals(206, msg.arg1);
		AylaGroupZigbee acked = AylaSystemUtils.gson.fromJson((String) msg.obj, AylaGroupZigbee.class);
		assertEquals("success", acked.nodes[0].status);
		assertEquals("failure", acked.nodes[1].status);
	}

	@Test
	public void bindingFromANodeTheGatewayLacksIsPartial() throws Exception {
		AylaBindingZigbee binding = new AylaBindingZigbee();
		binding.bindingName = "remote-" + NOT_JOINED;
		// The binding's source is the missing node, so the binding as a whole is reported as
		// failure.
		binding.fromId = NOT_JOINED;
		binding.fromName = "1_out_0x0006_0x0000";
		binding.toId = PLUG;
		binding.isGroup = false;

		gateway.createBinding(handler, binding, null);
		Message msg = handler.await();

		assertEquals(0, msg.what);
		assertEquals(206, msg.arg1);
		assertEquals("failure", AylaSystemUtils.gson.fromJson((String) msg.obj, AylaBindingZigbee.class).status);
	}
}
