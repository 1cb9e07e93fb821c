package com.mitenia.aaml;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;

/** A handler on the main looper that keeps the SDK's reply, for the tests that call the SDK. */
public class ReplyHandler extends Handler {

	private Message reply;

	public ReplyHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// The reply is copied, because the looper recycles the message it hands in once
		// handleMessage returns.
		reply = Message.obtain(msg);
	}

	/**
	 * Runs the main looper, its clock too (the gateway's acknowledgement polls every 2 s), until
	 * the reply; returns it.
	 */
	public Message await() throws InterruptedException {
		// This gives at most 1000 rounds: about 10 s of real time and 100 s of looper clock before
		// "no reply".
		for (int i = 0; i < 1000 && reply == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull("no reply", reply);
		Message msg = reply;
		// Cleared, so the same handler can await a later reply.
		reply = null;
		return msg;
	}
}
