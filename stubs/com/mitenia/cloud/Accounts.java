/*
 * Keeps every account, session token, datum and mail only in the Cloud's in-memory JSON arrays and
 * sends no mail: each message is only recorded in state.mail and printed, so a test reads the
 * confirmation or reset token from there instead of from a mailbox.
 */
package com.mitenia.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Part of the stand-in cloud (see Cloud) standing in for the service's accounts: sign-up with a
 * mailed confirmation link, sign-in sessions, password reset by mailed link, the profile, the
 * user's key/value datum, and the app's log lines.
 *
 * state.users: one object per account:
 *   email (lower case), password, firstname, lastname, country, phone, confirmed (boolean),
 *   confirmation_token while unconfirmed, reset_password_token while a reset is asked for,
 *   access_token and refresh_token while signed in,
 *   data: [{"key": ..., "value": ...}] the user's datum, in the order made.
 * state.mail: the mail the service would send, the last one last:
 *   {"to", "subject", "template", "link", "token"}; each is also printed to stdout.
 * state.app_logs: the log lines apps sent.
 *
 * Paths (under /users/, replies bare JSON; the session is the Authorization header
 * "auth_token <access_token>" or the parameter access_token):
 *   POST sign_up.json, PUT confirmation.json, POST confirmation.json (resend),
 *   POST sign_in.json, POST sign_out.json, POST password.json (mail a reset link),
 *   PUT password.json (new password with the reset token),
 *   GET|PUT|DELETE profile.json, PUT profile/password.json,
 *   GET data.json?filters=<LIKE pattern>[,...], POST data.json, GET|PUT|DELETE data/<key>.json.
 * Field errors answer 422 with {"field": "message"}.
 */
final class Accounts {

	private interface AccountRoute {
		Cloud.Reply handle(Cloud.Request request, JsonObject account) throws Exception;
	}

	static final String LINK = "nexturnkit://app/";
	static final int MIN_PASSWORD = 6;

	private static final SecureRandom random = new SecureRandom();
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	static void register(final Cloud cloud) {
		cloud.route("POST", "/users/sign_up\\.json", req -> signUp(cloud, req.json()));
		cloud.route("PUT", "/users/confirmation\\.json", req -> {
			JsonObject account = withToken(cloud, "confirmation_token", text(req.json(), "confirmation_token"));
			if (account == null) {
				return fieldError(422, "confirmation_token", "is invalid");
			}
			account.addProperty("confirmed", true);
			account.remove("confirmation_token");
			return Cloud.Reply.ok(profile(account));
		});
		cloud.route("POST", "/users/confirmation\\.json", req -> {
			JsonObject body = req.json();
			JsonObject account = account(cloud, text(body, "email"));
			if (account == null) {
				return Cloud.Reply.error(404, "email not found");
			}
			if (account.get("confirmed").getAsBoolean()) {
				return fieldError(422, "email", "was already confirmed, please try signing in");
			}
			mail(cloud, account, body, "Confirm your account", "user_sign_up_token", text(account, "confirmation_token"));
			return Cloud.Reply.ok(new JsonObject());
		});
		cloud.route("POST", "/users/sign_in\\.json", req -> {
			JsonObject body = req.json();
			JsonObject account = account(cloud, text(body, "email"));
			if (account == null || !text(account, "password").equals(text(body, "password"))) {
				return Cloud.Reply.error(401, "Invalid credentials: wrong email or password");
			}
			if (!account.get("confirmed").getAsBoolean()) {
				return Cloud.Reply.error(401, "You have to confirm your account before continuing.");
			}
			account.addProperty("access_token", token());
			account.addProperty("refresh_token", token());
			JsonObject reply = profile(account);
			reply.addProperty("access_token", text(account, "access_token"));
			reply.addProperty("refresh_token", text(account, "refresh_token"));
			// The reply reports a fixed lifetime of 86400 seconds that is not enforced: nothing
			// stores or checks an expiry, so withToken keeps matching the access token until
			// sign-out, or until a new sign-in replaces it, which also ends any earlier session's
			// token.
			reply.addProperty("expires_in", 86400);
			return Cloud.Reply.ok(reply);
		});
		cloud.route("POST", "/users/sign_out\\.json", req -> {
			JsonObject account = withToken(cloud, "access_token", text(req.json(), "access_token"));
			if (account == null) {
				return Cloud.Reply.error(401, "not signed in");
			}
			account.remove("access_token");
			account.remove("refresh_token");
			return Cloud.Reply.ok(new JsonObject());
		});
		cloud.route("POST", "/users/password\\.json", req -> {
			JsonObject body = req.json();
			JsonObject account = account(cloud, text(body, "email"));
			if (account == null) {
				return Cloud.Reply.error(404, "email not found");
			}
			if (!account.get("confirmed").getAsBoolean()) {
				return Cloud.Reply.error(422, "You have to confirm your account before continuing.");
			}
			account.addProperty("reset_password_token", token());
			mail(cloud, account, body, "Reset your password", "user_reset_password_token", text(account, "reset_password_token"));
			return Cloud.Reply.ok(new JsonObject());
		});
		cloud.route("PUT", "/users/password\\.json", req -> {
			JsonObject body = req.json();
			JsonObject account = withToken(cloud, "reset_password_token", text(body, "reset_password_token"));
			if (account == null) {
				return fieldError(422, "reset_password_token", "is invalid");
			}
			String password = text(body, "password");
			if (!password.equals(text(body, "password_confirmation"))) {
				return fieldError(422, "password_confirmation", "doesn't match password");
			}
			if (password.length() < MIN_PASSWORD) {
				return fieldError(422, "password", tooShort());
			}
			account.addProperty("password", password);
			account.remove("reset_password_token");
			return Cloud.Reply.ok(profile(account));
		});
		route(cloud, "GET", "/users/profile\\.json", (req, account) -> Cloud.Reply.ok(profile(account)));
		route(cloud, "PUT", "/users/profile\\.json", (req, account) -> {
			JsonObject body = req.json();
			JsonObject errors = new JsonObject();
			for (String field : new String[] { "firstname", "lastname" }) {
				if (body.has(field) && text(body, field).trim().isEmpty()) {
					errors.addProperty(field, "can't be blank");
				}
			}
			if (errors.size() > 0) {
				return new Cloud.Reply(422, errors.toString());
			}
			for (String field : new String[] { "firstname", "lastname", "country", "phone" }) {
				if (body.has(field)) {
					account.add(field, body.get(field));
				}
			}
			return Cloud.Reply.ok(profile(account));
		});
		route(cloud, "DELETE", "/users/profile\\.json", (req, account) -> {
			cloud.array("users").remove(account);
			// Its devices wait to be registered again.
			for (JsonElement d : cloud.array("devices")) {
				JsonObject device = d.getAsJsonObject();
				if (text(account, "email").equals(text(device, "owner"))) {
					device.add("owner", null);
				}
			}
			return Cloud.Reply.ok(new JsonObject());
		});
		route(cloud, "PUT", "/users/profile/password\\.json", (req, account) -> {
			JsonObject body = req.json();
			if (!text(account, "password").equals(text(body, "current_password"))) {
				return Cloud.Reply.error(401, "Invalid credentials: wrong current password");
			}
			String password = text(body, "password");
			if (password.length() < MIN_PASSWORD) {
				return fieldError(422, "password", tooShort());
			}
			account.addProperty("password", password);
			return Cloud.Reply.ok(profile(account));
		});

		route(cloud, "GET", "/users/data\\.json", (req, account) -> {
			List<Pattern> filters = new ArrayList<Pattern>();
			String param = req.query.get("filters");
			if (param != null && !param.isEmpty()) {
				for (String like : param.split(",")) {
					filters.add(like(like));
				}
			}
			JsonArray list = new JsonArray();
			for (JsonElement d : Devices.array(account, "data")) {
				String key = text(d.getAsJsonObject(), "key");
				boolean listed = filters.isEmpty();
				for (Pattern filter : filters) {
					listed |= filter.matcher(key).matches();
				}
				if (listed) {
					list.add(d.deepCopy());
				}
			}
			return Cloud.Reply.ok(list);
		});
		route(cloud, "POST", "/users/data\\.json", (req, account) -> {
			JsonObject body = req.json();
			String key = text(body, "key");
			if (key.isEmpty()) {
				return fieldError(422, "key", "can't be blank");
			}
			if (Devices.datum(account, key) != null) {
				return fieldError(422, "key", "has already been taken");
			}
			JsonObject datum = new JsonObject();
			datum.addProperty("key", key);
			datum.add("value", body.get("value"));
			Devices.array(account, "data").add(datum);
			return new Cloud.Reply(201, datum.toString());
		});
		route(cloud, "GET", "/users/data/([^/]+)\\.json", (req, account) -> {
			JsonObject datum = Devices.datum(account, req.group(1));
			return datum == null ? Cloud.Reply.error(404, "datum not found") : Cloud.Reply.ok(datum);
		});
		route(cloud, "PUT", "/users/data/([^/]+)\\.json", (req, account) -> {
			JsonObject datum = Devices.datum(account, req.group(1));
			if (datum == null) {
				return Cloud.Reply.error(404, "datum not found");
			}
			datum.add("value", req.json().get("value"));
			return Cloud.Reply.ok(datum);
		});
		route(cloud, "DELETE", "/users/data/([^/]+)\\.json", (req, account) -> {
			JsonObject datum = Devices.datum(account, req.group(1));
			if (datum == null) {
				return Cloud.Reply.error(404, "datum not found");
			}
			Devices.array(account, "data").remove(datum);
			return Cloud.Reply.ok(new JsonObject());
		});

		cloud.route("POST", "/apiv1/app_logs\\.json", req -> {
			JsonArray logs = cloud.array("app_logs");
			for (JsonElement line : JsonParser.parseString(req.body).getAsJsonArray()) {
				logs.add(line);
			}
			return new Cloud.Reply(201, new JsonObject().toString());
		});
	}

	private static Cloud.Reply signUp(Cloud cloud, JsonObject body) {
		String email = text(body, "email").trim().toLowerCase(Locale.US);
		String password = text(body, "password");
		JsonObject errors = new JsonObject();
		if (!EMAIL.matcher(email).matches()) {
			errors.addProperty("email", "is invalid");
		} else if (account(cloud, email) != null) {
			errors.addProperty("email", "has already been taken");
		}
		if (password.length() < MIN_PASSWORD) {
			errors.addProperty("password", tooShort());
		}
		if (errors.size() > 0) {
			return new Cloud.Reply(422, errors.toString());
		}
		JsonObject account = new JsonObject();
		account.addProperty("email", email);
		account.addProperty("password", password);
		for (String field : new String[] { "firstname", "lastname", "country", "phone" }) {
			account.add(field, body.has(field) ? body.get(field) : null);
		}
		account.addProperty("confirmed", false);
		account.addProperty("confirmation_token", token());
		account.add("data", new JsonArray());
		cloud.array("users").add(account);
		mail(cloud, account, body, "Confirm your account", "user_sign_up_token", text(account, "confirmation_token"));
		return new Cloud.Reply(201, profile(account).toString());
	}

	/** A route for a signed-in account (see session); without one it answers 401. */
	private static void route(Cloud cloud, String method, String path, AccountRoute route) {
		cloud.route(method, path, req -> {
			JsonObject account = session(cloud, req);
			return account == null ? notSignedIn() : route.handle(req, account);
		});
	}

	/** The account with this email, or null. */
	static JsonObject account(Cloud cloud, String email) {
		String wanted = email == null ? "" : email.trim().toLowerCase(Locale.US);
		for (JsonElement u : cloud.array("users")) {
			if (wanted.equals(text(u.getAsJsonObject(), "email"))) {
				return u.getAsJsonObject();
			}
		}
		return null;
	}

	/** The account the request is signed in as: by its Authorization header or its access_token. */
	static JsonObject session(Cloud cloud, Cloud.Request req) {
		JsonObject account = req.user();
		return account != null ? account : withToken(cloud, "access_token", req.query.get("access_token"));
	}

	/** The account whose member name holds this token, or null. */
	static JsonObject withToken(Cloud cloud, String name, String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		for (JsonElement u : cloud.array("users")) {
			if (token.equals(text(u.getAsJsonObject(), name))) {
				return u.getAsJsonObject();
			}
		}
		return null;
	}

	/** What the service tells of an account: no password, no tokens. */
	private static JsonObject profile(JsonObject account) {
		JsonObject p = new JsonObject();
		for (String field : new String[] { "email", "firstname", "lastname", "country", "phone" }) {
			p.add(field, account.get(field));
		}
		return p;
	}

	/** A SQL LIKE pattern as a regular expression: % any run of characters, _ one character. */
	static Pattern like(String like) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : like.toCharArray()) {
			if (c == '%' || c == '_') {
				regex.append(Pattern.quote(literal.toString())).append(c == '%' ? ".*" : ".");
				literal.setLength(0);
			} else {
				literal.append(c);
			}
		}
		regex.append(Pattern.quote(literal.toString()));
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	/** Prints the mail the service would send and keeps it in state.mail. */
	private static void mail(Cloud cloud, JsonObject account, JsonObject request, String defaultSubject, String linkPath, String token) {
		String subject = request.has("email_subject") ? text(request, "email_subject") : defaultSubject;
		String link = LINK + linkPath + "?token=" + token;
		JsonObject mail = new JsonObject();
		mail.addProperty("to", text(account, "email"));
		mail.addProperty("subject", subject);
		mail.add("template", request.get("email_template_id"));
		mail.addProperty("link", link);
		mail.addProperty("token", token);
		cloud.array("mail").add(mail);
		System.out.println("[cloud mail] to " + text(account, "email") + ": " + subject + "\n  " + link);
	}

	private static String token() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String tooShort() {
		return "is too short (minimum is " + MIN_PASSWORD + " characters)";
	}

	private static Cloud.Reply fieldError(int status, String field, String message) {
		JsonObject o = new JsonObject();
		o.addProperty(field, message);
		return new Cloud.Reply(status, o.toString());
	}

	private static Cloud.Reply notSignedIn() {
		return Cloud.Reply.error(401, "not signed in");
	}

	/** The member's text, or "" when absent or null. */
	static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}
}
