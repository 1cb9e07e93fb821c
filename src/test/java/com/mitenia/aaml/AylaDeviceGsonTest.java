/*
 * Checks that the shared Gson parser picks each device's class from its JSON. device_type chooses
 * gateway, node or plain device, and a Zigbee gateway_type or node_type chooses the Zigbee
 * subclass, also for nodes nested in a gateway.
 */
package com.mitenia.aaml;

import static org.junit.Assert.assertEquals;

import com.mitenia.aaml.zigbee.AylaDeviceZigbeeGateway;
import com.mitenia.aaml.zigbee.AylaDeviceZigbeeNode;

import org.junit.Test;

public class AylaDeviceGsonTest {

	@Test
	public void devicesComeAsTheClassTheirTypeNames() {
		AylaDevice[] devices = AylaSystemUtils.gson.fromJson("["
				+ "{\"dsn\":\"g1\",\"device_type\":\"Gateway\",\"gateway_type\":\"Zigbee\",\"nodes\":[{\"dsn\":\"n1\",\"device_type\":\"Node\",\"node_type\":\"Zigbee\"}]},"
				+ "{\"dsn\":\"g2\",\"device_type\":\"Gateway\"},"
				+ "{\"dsn\":\"n2\",\"device_type\":\"Node\"},"
				+ "{\"dsn\":\"w1\",\"device_type\":\"Wifi\"}]", AylaDevice[].class);

		assertEquals(AylaDeviceZigbeeGateway.class, devices[0].getClass());
		assertEquals(AylaDeviceZigbeeNode.class, ((AylaDeviceGateway) devices[0]).nodes[0].getClass());
		assertEquals(AylaDeviceGateway.class, devices[1].getClass());
		assertEquals(AylaDeviceNode.class, devices[2].getClass());
		assertEquals(AylaDevice.class, devices[3].getClass());
		// Parsing straight to AylaDeviceNode must still yield the Zigbee subclass when node_type
		// says so.
		assertEquals(AylaDeviceZigbeeNode.class,
				AylaSystemUtils.gson.fromJson("{\"device_type\":\"Node\",\"node_type\":\"Zigbee\"}", AylaDeviceNode.class).getClass());
	}
}
