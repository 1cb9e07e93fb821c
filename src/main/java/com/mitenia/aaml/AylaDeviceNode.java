package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/** A node behind a gateway (gatewayDsn). */
public class AylaDeviceNode extends AylaDevice {

	@Expose public AylaDeviceGateway gateway;

	@Expose private String nodeType;

	@Expose private String gatewayDsn;

	/** The account the node belongs to; the service names it only to that account, and not for a candidate. */
	@Expose private String owner;

	/** Whether the node belongs to the signed-in user. */
	public boolean amOwner() {
		// Any owner value counts; a candidate, which comes without one, reads as not owned.
		return owner != null;
	}
}
