/*
 * Holds one chat message (id, text, sender name and id, and a timestamp in epoch milliseconds) and
 * converts it to and from a JSON object that nests the sender under "user". toString writes the
 * date as a GMT string with the pattern "yyyy-MM-dd'T'HH:mm:ssZZZ", and parseDate reads that
 * pattern back. Parsing failures give null from fromJson and -1 from parseDate rather than
 * exceptions. Equality and hashing use only the id, so list lookups treat messages with the same
 * id as duplicates.
 */
package com.dorrevo.bikerace.multiplayer.rooms.chat;

import com.dorrevo.bikerace.multiplayer.rooms.RoomGroup;
import com.dorrevo.clock.NtpTime;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChatMessage {

	/*
	 * message: string,
	 * date: string,
	 * id: string,
	 * user: {
	 * 	id: string,
	 * 	name: string,
	 * }
	 */

	private String id;
	private String message;

	private String userName;
	private String userId;

	/**
	 * Epoch milliseconds; -1 when the received date string could not be parsed.
	 */
	private long date;

	public ChatMessage(String id, String message, long date, String userName, String userId) {
		this.id = id;
		this.message = message;
		this.date = date;
		this.userName = userName;
		this.userId = userId;
	}

	/**
	 * The NTP clock is read twice, so the id string and date can differ by the time between the
	 * two calls.
	 */
	public ChatMessage(RoomGroup user, String message) {
		this.id = Long.toString(NtpTime.currentTime().getTime());
		this.message = message;
		this.date = NtpTime.currentTime().getTime();
		this.userName = user.getName();
		this.userId = user.getId();
	}

	public String getId() {
		return this.id;
	}

	public String getMessage() {
		return this.message;
	}

	public String getUserName() {
		return this.userName;
	}

	public String getUserId() {
		return this.userId;
	}

	public long getDate() {
		return this.date;
	}

	/**
	 * Any missing key or malformed JSON leaves result null, so callers get null instead of an
	 * exception; an unparsable date does not fail here but becomes -1.
	 */
	public static ChatMessage fromJson(String string) {
		ChatMessage result = null;

		try {
			JSONObject jsonMessage = new JSONObject(string);
			String id = jsonMessage.getString("id");
			String message = jsonMessage.getString("message");

			JSONObject user = jsonMessage.getJSONObject("user");
			String userId = user.getString("id");
			String userName = user.getString("name");

			long date = ChatMessage.parseDate(jsonMessage.getString("date"));

			result = new ChatMessage(id, message, date, userName, userId);

		} catch (Exception jsonExcpetion) {
		}

		return result;
	}

	@Override
	public String toString() {
		String result = "";

		try {
			// The pattern has no milliseconds, so a round trip through parseDate truncates to
			// whole seconds: 1500 ms is written as 1970-01-01T00:00:01+0000 and parses back as
			// 1000.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			String dateString = formatter.format(this.date);
			JSONObject user = new JSONObject();
			user.put("name", this.userName);
			user.put("id", userId);

			JSONObject json = new JSONObject();
			json.put("date", dateString);
			json.put("id", this.id);
			json.put("message", this.message);
			json.put("user", user);

			// Returns the empty string if building the JSON throws.
			result = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Compares ids only, so id must be non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof ChatMessage) {
			return this.id.equals(((ChatMessage) obj).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	/**
	 * Returns -1 for null or unparsable input.
	 */
	public static long parseDate(String dateString) {
		long result = -1;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			result = formatter.parse(dateString).getTime();
		} catch (Exception parse) {
		}

		return result;
	}
}
