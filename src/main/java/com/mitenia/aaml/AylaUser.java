package com.mitenia.aaml;

import android.os.Handler;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Map;

/**
 * The signed-in user: account fields, the session's tokens, and the account and datum calls.
 */
public class AylaUser {

	/** The current user, or null before anyone signs in. */
	public static AylaUser user;

	@Expose private String accessToken;
	@Expose private String refreshToken;
	@Expose private int expiresIn;
	@Expose private String authHeaderValue;

	public AylaUser() {
	}

	public static AylaUser getCurrent() {
		return user;
	}

	public static AylaUser setCurrent(AylaUser current) {
		user = current;
		return user;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/** "auth_token &lt;access token&gt;", or "none" once signed out. */
	public String getauthHeaderValue() {
		if (authHeaderValue == null) {
			authHeaderValue = accessToken == null ? "none" : "auth_token " + accessToken;
		}
		return authHeaderValue;
	}

	public void setauthHeaderValue(String value) {
		authHeaderValue = value;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}


	@Expose public String country;

	@Expose public String email;

	@Expose public String firstname;

	@Expose public String lastname;

	@Expose public String password;

	@Expose public String phone;

	public static AylaRestService changePassword(Handler a0, String a1, String a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService delete(Handler a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService getInfo(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService getInfo(Map<String,String> a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService login(Handler a0, String a1, String a2, String a3, String a4) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService logout(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService resendConfirmation(Handler a0, String a1, Map<String,String> a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService resetPassword(Handler a0, String a1, Map<String,String> a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService resetPasswordWithToken(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService signUp(Handler a0, Map<String,String> a1, String a2, String a3) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService signUpConfirmation(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AylaRestService updateInfo(Map<String,String> a0, String a1, String a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createDatum(AylaDatum a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService deleteDatum(AylaDatum a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService deleteDatum(Handler a0, AylaDatum a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getDatum(Map<String, ArrayList<String>> a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getDatumWithKey(String a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService updateDatum(AylaDatum a0) {
		throw new UnsupportedOperationException("not written yet");
	}
}
