/*
 * Signs one e-mail up twice through AylaUser.signUp. The second attempt, with a short password,
 * must come back as AML_ERROR_FAIL with arg1 1004, and its JSON body, read as an AylaUser, must
 * carry the field messages.
 */
package com.mitenia.aaml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Message;

import com.mitenia.cloud.Cloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AylaUserTest {

	/** The service's field errors reach the sign-up handler as 1004 with the fields of an AylaUser. */
	@Test
	public void signUpFieldErrorsComeAsValidationResult() throws Exception {
		// The reset leaves the e-mail free, so the first sign-up succeeds and takes it.
		Cloud.start().reset();
		MiteNia.init(RuntimeEnvironment.getApplication(), "", "app");
		assertEquals(0, signUp("ann@example.com", "secret1").what);

		Message msg = signUp("ann@example.com", "123");

		assertEquals(MiteNia.AML_ERROR_FAIL, msg.what);
		assertEquals(1004, msg.arg1);
		AylaUser errors = AylaSystemUtils.gson.fromJson((String) msg.obj, AylaUser.class);
		assertEquals("has already been taken", errors.email);
		assertNotNull(errors.password);
	}

	/**
	 * Builds the form fields, passes "app" and "secret" to signUp, and waits for the reply on the
	 * main looper.
	 */
	private static Message signUp(String email, String password) throws InterruptedException {
		ReplyHandler handler = new ReplyHandler();
		Map<String, String> params = new HashMap<String, String>();
		params.put("firstname", "Ann");
		params.put("email", email);
		params.put("password", password);
		AylaUser.signUp(handler, params, "app", "secret");
		return handler.await();
	}
}
