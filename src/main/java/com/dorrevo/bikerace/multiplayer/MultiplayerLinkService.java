package com.dorrevo.bikerace.multiplayer;

import android.app.Activity;
import android.content.Context;

import com.eldatec.libs.core.ServerSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The link service: makes invite links for a player, links an account to a fresh session and turns
 * an app link into a shareable web link. Each call is one GET whose reply is a single line
 * "…?first=X&second=Y" (read by RemoteQueryFetcher); the callback gets its result on the UI thread,
 * or null when the service could not be reached.
 */
public class MultiplayerLinkService {
	private static final String LINK_SERVICE_KEY = "linkservice";
	private static final String CODE_ADDRESS = "https://links.nimbusplay.example";

	public interface LinkCallback {
		/** The requested link, session id or share link; null when none could be made. */
		void onLinkReady(String result);
	}

	private MultiplayerLinkService() {
	}

	static String baseUrl() {
		return ServerSettings.get(LINK_SERVICE_KEY, CODE_ADDRESS);
	}

	/**
	 * An invite link for this player. The reply names the player and the invite code; the link
	 * is the service's address for that code.
	 */
	public static void requestLink(Context context, String playerId, String playerName, final LinkCallback callback) {
		String url = baseUrl() + "/invite?player=" + encode(playerId) + "&name=" + encode(playerName);
		fetch(url, callback, new Result() {
			@Override
			public String from(RemoteQueryFetcher.QueryResponse response) {
				return response.secondValue == null ? null : baseUrl() + "/i/" + response.secondValue;
			}
		});
	}

	/** Links the account to a new session; the callback gets the new session id. */
	public static void linkAccount(Activity activity, String playerId, String playerName, final LinkCallback callback) {
		String url = baseUrl() + "/session?player=" + encode(playerId) + "&name=" + encode(playerName);
		fetch(url, callback, new Result() {
			@Override
			public String from(RemoteQueryFetcher.QueryResponse response) {
				return response.secondValue;
			}
		});
	}

	/** A web link that opens this app link; the callback gets it. */
	public static void requestShareLink(Context context, String link, final LinkCallback callback) {
		String url = baseUrl() + "/share?link=" + encode(link);
		fetch(url, callback, new Result() {
			@Override
			public String from(RemoteQueryFetcher.QueryResponse response) {
				return response.firstValue == null ? null : decode(response.firstValue);
			}
		});
	}

	private interface Result {
		String from(RemoteQueryFetcher.QueryResponse response);
	}

	private static void fetch(String url, final LinkCallback callback, final Result result) {
		new RemoteQueryFetcher(url, new RemoteQueryFetcher.ResponseCallback() {
			@Override
			public void onResponse(RemoteQueryFetcher.QueryResponse response) {
				if (callback != null) {
					callback.onLinkReady(response == null ? null : result.from(response));
				}
			}
		}).start();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
