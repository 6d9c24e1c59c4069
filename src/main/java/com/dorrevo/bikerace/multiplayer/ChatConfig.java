package com.dorrevo.bikerace.multiplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.match.MultiplayerMatch;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The identity of this device for chat, rankings and pushes when nobody is signed in: a guest id
 * made once and kept, and a guest name. Also the ids the player has blocked or muted in chat
 * (kept in the same preferences under "blocked" and "muted").
 */
public class ChatConfig {
	private static final String PREFS = "com.dorrevo.bikerace.multiplayer.ChatConfig";
	private static final String GUEST_ID = "guest_id";
	private static final String GUEST_PREFIX = "guest_";
	private static final String GUEST_NAME = "Guest";

	private static ChatConfig instance;

	private final SharedPreferences preferences;
	private final String guestId;

	private ChatConfig(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = preferences.getString(GUEST_ID, null);
		if (id == null) {
			id = GUEST_PREFIX + UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(GUEST_ID, id).commit();
		}
		guestId = id;
	}

	public static synchronized ChatConfig getInstance(Context context) {
		if (instance == null) {
			instance = new ChatConfig(context);
		}
		return instance;
	}

	/** This device's guest id, the same on every start. */
	public String getGuestId() {
		return guestId;
	}

	public String getGuestName() {
		return GUEST_NAME;
	}

	/** The signed-in player's id, or the guest id when nobody is signed in. */
	public String getUserId() {
		MultiplayerManager manager = MultiplayerManager.getInstance();
		String playerId = manager.isLoggedIn() ? manager.getPlayerId() : null;
		return playerId != null && !playerId.isEmpty() ? playerId : guestId;
	}

	/** True for an id the player blocked; false before any ChatConfig exists. */
	public static boolean isBlocked(String id) {
		return contains("blocked", id);
	}

	/** True for an id the player muted; false before any ChatConfig exists. */
	public static boolean isMuted(String id) {
		return contains("muted", id);
	}

	/**
	 * Facebook ids are all digits; guest ids, bot ids ("#…") and empty ids are not Facebook ids.
	 */
	public static boolean isNonFacebookId(String id) {
		return id == null || !MultiplayerMatch.isNumeric(id);
	}

	private static boolean contains(String key, String id) {
		ChatConfig config;
		synchronized (ChatConfig.class) {
			config = instance;
		}
		if (config == null || id == null) {
			return false;
		}
		Set<String> ids = config.preferences.getStringSet(key, Collections.<String>emptySet());
		return new HashSet<String>(ids).contains(id);
	}
}
