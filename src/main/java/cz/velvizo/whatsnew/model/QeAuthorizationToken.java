/*
 * Holds an access token and its expiry, read from and written to JSON under the keys id,
 * token_type, access_token and .expires. Both directions format the expiry with the same US-locale
 * GMT pattern, so a token written with a non-null expiry parses back with readJSON.
 */
package cz.velvizo.whatsnew.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class QeAuthorizationToken {

	private String fUserId;
	private String fTokenType;
	private String fToken;
	Date fExpires;

	public QeAuthorizationToken(String userId, String tokenType, String token, Date expires) {
		fUserId = userId;
		fTokenType = tokenType;
		fToken = token;
		fExpires = expires;
	}

	public static QeAuthorizationToken readJSON(JSONObject json) throws JSONException, ParseException {

		String userId = json.getString("id");
		String tokenType = json.getString("token_type");
		String token = json.getString("access_token");
		String expiresString = json.getString(".expires");

		// Expects an English day name, day, month name, year, time and zone; other layouts throw
		// ParseException.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		return new QeAuthorizationToken(userId, tokenType, token, dateFormat.parse(expiresString));
	}

	public static void writeJSON(QeAuthorizationToken token, JSONObject json) throws JSONException, ParseException {

		// Null fields are written as empty strings rather than left out, so the keys are always
		// present.
		json.put("id", token.fUserId == null ? "" : token.fUserId);
		json.put("token_type", token.fTokenType == null ? "" : token.fTokenType);
		json.put("access_token", token.fToken == null ? "" : token.fToken);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		json.put(".expires", token.fExpires == null ? "" : dateFormat.format(token.fExpires));
	}

	public String getUserId() {
		return fUserId;
	}

	public String getTokenType() {
		return fTokenType;
	}

	public String getToken() {
		return fToken;
	}
	
	/**
	 * Joins type and token with one space; for example, type "Bearer" and token "abc" give "Bearer
	 * abc".
	 */
	public String getCompleteToken() {
		return fTokenType + " " + fToken;
	}

	public Date getExpires() {
		return fExpires;
	}

	/**
	 * True only while the expiry lies after the current time; it needs a non-null expiry.
	 */
	public Boolean isValid()
	{
		Date today = new Date();
		return fExpires.after(today);
	}	
}
