package com.mitenia.aaml;

import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The signed-in user: account fields, the session's tokens, and the account and datum calls.
 */
public class AylaUser {

	/** The current user; before anyone signs in, a signed-out one (auth header "none"). */
	public static AylaUser user = new AylaUser();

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

	/** Field errors the service answers with 422 reach the caller as the SDK's validation result. */
	static final int AML_VALIDATION_ERROR = 1004;

	private static final int SIGN_UP = 1600;
	private static final int SIGN_UP_CONFIRMATION = 1601;
	private static final int RESEND_CONFIRMATION = 1602;
	private static final int LOGIN = 1603;
	private static final int LOGOUT = 1604;
	private static final int RESET_PASSWORD = 1605;
	private static final int RESET_PASSWORD_WITH_TOKEN = 1606;
	private static final int CHANGE_PASSWORD = 1607;
	private static final int GET_INFO = 1608;
	private static final int UPDATE_INFO = 1609;
	private static final int DELETE = 1610;
	private static final int CREATE_DATUM = 1620;
	private static final int GET_DATUM = 1621;
	private static final int GET_DATUM_WITH_KEY = 1622;
	private static final int UPDATE_DATUM = 1623;
	private static final int DELETE_DATUM = 1624;

	// ---------------------------------------------------------------------------------------------
	// The account

	/** New account, left unconfirmed; the service mails the confirmation link. Reply: the user. */
	public static AylaRestService signUp(Handler mHandle, Map<String,String> callParams, String appId, String appSecret) {
		String url = AylaSystemUtils.userServiceBaseURL() + "sign_up.json";
		AylaRestService rs = new FieldErrorsService(mHandle, url, SIGN_UP, "POST");
		rs.setEntity(entity(callParams, appId, appSecret));
		rs.execute();
		return rs;
	}

	/** callParams: confirmation_token. Reply: the confirmed user; 422 for an unknown token. */
	public static AylaRestService signUpConfirmation(Handler mHandle, Map<String,String> callParams) {
		String url = AylaSystemUtils.userServiceBaseURL() + "confirmation.json";
		AylaRestService rs = new AylaRestService(mHandle, url, SIGN_UP_CONFIRMATION, "PUT");
		rs.setEntity(entity(callParams, null, null));
		rs.execute();
		return rs;
	}

	/** Mails the confirmation link again. callParams: emailTemplateId, emailSubject. */
	public static AylaRestService resendConfirmation(Handler mHandle, String email, Map<String,String> callParams) {
		String url = AylaSystemUtils.userServiceBaseURL() + "confirmation.json";
		AylaRestService rs = new AylaRestService(mHandle, url, RESEND_CONFIRMATION, "POST");
		rs.setEntity(entity(withEmail(callParams, email), null, null));
		rs.execute();
		return rs;
	}

	/** Signs in. Reply: the user with its access token; 401 for wrong credentials or an unconfirmed account. */
	public static AylaRestService login(Handler mHandle, String userName, String password, String appId, String appSecret) {
		Map<String,String> callParams = new HashMap<String,String>();
		callParams.put("email", userName);
		callParams.put("password", password);
		String url = AylaSystemUtils.userServiceBaseURL() + "sign_in.json";
		AylaRestService rs = new AylaRestService(mHandle, url, LOGIN, "POST");
		rs.setEntity(entity(callParams, appId, appSecret));
		rs.execute();
		return rs;
	}

	/** Ends the session. callParams: access_token (the caller clears its auth header at once). */
	public static AylaRestService logout(Handler mHandle, Map<String,String> callParams) {
		String url = AylaSystemUtils.userServiceBaseURL() + "sign_out.json";
		AylaRestService rs = new AylaRestService(mHandle, url, LOGOUT, "POST");
		rs.setEntity(entity(callParams, null, null));
		rs.execute();
		return rs;
	}

	/** Mails a password reset link. callParams: emailTemplateId, emailSubject. */
	public static AylaRestService resetPassword(Handler mHandle, String email, Map<String,String> callParams) {
		String url = AylaSystemUtils.userServiceBaseURL() + "password.json";
		AylaRestService rs = new AylaRestService(mHandle, url, RESET_PASSWORD, "POST");
		rs.setEntity(entity(withEmail(callParams, email), null, null));
		rs.execute();
		return rs;
	}

	/** callParams: reset_password_token, password, password_confirmation; 422 for an unknown token. */
	public static AylaRestService resetPasswordWithToken(Handler mHandle, Map<String,String> callParams) {
		String url = AylaSystemUtils.userServiceBaseURL() + "password.json";
		AylaRestService rs = new AylaRestService(mHandle, url, RESET_PASSWORD_WITH_TOKEN, "PUT");
		rs.setEntity(entity(callParams, null, null));
		rs.execute();
		return rs;
	}

	/** Changes the signed-in user's password; 401 when the current one is wrong. */
	public static AylaRestService changePassword(Handler mHandle, String currentPassword, String newPassword) {
		Map<String,String> callParams = new HashMap<String,String>();
		callParams.put("current_password", currentPassword);
		callParams.put("password", newPassword);
		String url = AylaSystemUtils.userServiceBaseURL() + "profile/password.json";
		AylaRestService rs = new FieldErrorsService(mHandle, url, CHANGE_PASSWORD, "PUT");
		rs.setEntity(entity(callParams, null, null));
		rs.execute();
		return rs;
	}

	/** The signed-in user's account. callParams: access_token. */
	public static AylaRestService getInfo(Handler mHandle, Map<String,String> callParams) {
		AylaRestService rs = getInfoService(mHandle, callParams);
		rs.execute();
		return rs;
	}

	public static AylaRestService getInfo(Map<String,String> callParams) {
		return getInfoService(null, callParams);
	}

	private static AylaRestService getInfoService(Handler mHandle, Map<String,String> callParams) {
		String url = AylaSystemUtils.userServiceBaseURL() + "profile.json";
		AylaRestService rs = new AylaRestService(mHandle, url, GET_INFO, "GET");
		if (callParams != null) {
			for (Map.Entry<String,String> param : callParams.entrySet()) {
				if (param.getValue() != null) {
					rs.addParam(param.getKey(), param.getValue());
				}
			}
		}
		return rs;
	}

	/** Updates the signed-in user's names, country and phone. Reply: the user. */
	public static AylaRestService updateInfo(Map<String,String> callParams, String appId, String appSecret) {
		String url = AylaSystemUtils.userServiceBaseURL() + "profile.json";
		AylaRestService rs = new FieldErrorsService(null, url, UPDATE_INFO, "PUT");
		rs.setEntity(entity(callParams, appId, appSecret));
		return rs;
	}

	/** Deletes the signed-in user's account. */
	public static AylaRestService delete(Handler mHandle) {
		String url = AylaSystemUtils.userServiceBaseURL() + "profile.json";
		AylaRestService rs = new AylaRestService(mHandle, url, DELETE, "DELETE");
		rs.execute();
		return rs;
	}

	// ---------------------------------------------------------------------------------------------
	// The user's key/value datum

	/** Reply: the new datum; 422 when the key is taken. */
	public AylaRestService createDatum(AylaDatum datum) {
		String url = AylaSystemUtils.userServiceBaseURL() + "data.json";
		AylaRestService rs = new AylaRestService(null, url, CREATE_DATUM, "POST");
		rs.setEntity(AylaSystemUtils.gson.toJson(datum, AylaDatum.class));
		return rs;
	}

	/** Reply: the datum as stored; 404 when there is none with its key. */
	public AylaRestService updateDatum(AylaDatum datum) {
		AylaRestService rs = new AylaRestService(null, datumURL(datum.key), UPDATE_DATUM, "PUT");
		rs.setEntity(AylaSystemUtils.gson.toJson(datum, AylaDatum.class));
		return rs;
	}

	public AylaRestService deleteDatum(AylaDatum datum) {
		return new AylaRestService(null, datumURL(datum.key), DELETE_DATUM, "DELETE");
	}

	public AylaRestService deleteDatum(Handler mHandle, AylaDatum datum) {
		AylaRestService rs = new AylaRestService(mHandle, datumURL(datum.key), DELETE_DATUM, "DELETE");
		rs.execute();
		return rs;
	}

	/** Reply: the datum with this key; 404 when there is none. */
	public AylaRestService getDatumWithKey(String key) {
		return new AylaRestService(null, datumURL(key), GET_DATUM_WITH_KEY, "GET");
	}

	/**
	 * Reply: an array of the user's datum. callParams "filters": key patterns as SQL LIKE reads
	 * them ("group-%"); a datum is listed when its key matches one of them.
	 */
	public AylaRestService getDatum(Map<String, ArrayList<String>> callParams) {
		String url = AylaSystemUtils.userServiceBaseURL() + "data.json";
		AylaRestService rs = new AylaRestService(null, url, GET_DATUM, "GET");
		ArrayList<String> filters = callParams == null ? null : callParams.get("filters");
		if (filters != null && !filters.isEmpty()) {
			StringBuilder patterns = new StringBuilder();
			for (String filter : filters) {
				if (patterns.length() > 0) {
					patterns.append(',');
				}
				patterns.append(filter);
			}
			rs.addParam("filters", patterns.toString());
		}
		return rs;
	}

	private static String datumURL(String key) {
		try {
			return AylaSystemUtils.userServiceBaseURL() + "data/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20") + ".json";
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------

	/** The call's parameters as a JSON object with snake_case names, plus the app's id and secret. */
	private static String entity(Map<String,String> callParams, String appId, String appSecret) {
		JsonObject json = new JsonObject();
		if (callParams != null) {
			for (Map.Entry<String,String> param : callParams.entrySet()) {
				String name = param.getKey().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US);
				json.addProperty(name, param.getValue());
			}
		}
		if (appId != null) {
			json.addProperty("app_id", appId);
		}
		if (appSecret != null) {
			json.addProperty("app_secret", appSecret);
		}
		return json.toString();
	}

	private static Map<String,String> withEmail(Map<String,String> callParams, String email) {
		Map<String,String> params = new HashMap<String,String>();
		if (callParams != null) {
			params.putAll(callParams);
		}
		params.put("email", email);
		return params;
	}

	/**
	 * A call that sends the user's own fields: the service answers their errors with 422 and a
	 * JSON object of field and message ({"password":"is too short"}), which the caller gets as
	 * the SDK's validation result 1004, parsed like an AylaUser.
	 */
	private static class FieldErrorsService extends AylaRestService {

		FieldErrorsService(final Handler mHandle, String url, int requestId, String method) {
			super(mHandle == null ? null : new Handler(mHandle.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Message m = Message.obtain(msg);
					mHandle.sendMessage(fieldErrors(m));
				}
			}, url, requestId, method);
		}

		@Override
		public Message execute() {
			Message msg = super.execute();
			return msg == null ? null : fieldErrors(msg);
		}

		private static Message fieldErrors(Message msg) {
			if (msg.arg1 == 422) {
				msg.arg1 = AML_VALIDATION_ERROR;
			}
			return msg;
		}
	}
}
