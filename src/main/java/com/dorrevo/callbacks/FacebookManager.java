package com.dorrevo.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.facebook.FriendsFilter;
import com.dorrevo.facebook.requests.BooleanCallback;
import com.dorrevo.loaders.BitmapLoaderCallback;
import com.dorrevo.loaders.FriendsLoader;
import com.dorrevo.loaders.FriendsLoaderCallback;
import com.dorrevo.loaders.ImageLoader;
import com.dorrevo.loaders.ImageRequest;
import com.dorrevo.loaders.UserInfoCallback;
import com.dorrevo.loaders.UserInfoLoader;
import com.dorrevo.loaders.UserInfoQueue;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's one door to Facebook: sign-in and sign-out (reported to StateListeners), the
 * signed-in user's token and id, profiles, friends and avatars (through the loaders, cached by id),
 * and sharing. Every request is registered with its callback and an optional owner; removeCallback
 * with either drops the request, so its result is no longer delivered.
 */
public class FacebookManager
{
	/** How long a profile, friends or picture load may take before it is reported as failed. */
	public static final long TIMEOUT_MILLIS = 10000L;
	private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "user_friends");

	private static FacebookManager instance;

	private final List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();
	private final Map<String, FacebookUser> users = new ConcurrentHashMap<String, FacebookUser>();
	/** Requests whose results are still wanted; each holds its loader's listener strongly. */
	private final List<Pending> pending = new CopyOnWriteArrayList<Pending>();
	private CallbackManager callbackManager;
	private boolean loginForced;

	private static class Pending
	{
		final Object callback;
		final Object owner;
		Object loaderListener;

		Pending(Object callback, Object owner)
		{
			this.callback = callback;
			this.owner = owner;
		}
	}

	private FacebookManager()
	{
	}

	public static synchronized FacebookManager getInstance()
	{
		if (instance == null) {
			instance = new FacebookManager();
		}
		return instance;
	}

	/** Sets up the sign-in callback; safe to call from every screen's onCreate. */
	public synchronized void initialize()
	{
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult result)
				{
					notifyResult(result != null && result.getAccessToken() != null);
				}

				@Override
				public void onCancel()
				{
					notifyResult(false);
				}

				@Override
				public void onError(FacebookException error)
				{
					notifyResult(false);
				}
			});
		}
	}

	/** Drops the sign-in callback; the next initialize sets it up again. */
	public synchronized void release()
	{
		callbackManager = null;
	}

	public void addListener(StateListener listener)
	{
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(StateListener listener)
	{
		listeners.remove(listener);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		CallbackManager cm;
		synchronized (this) {
			cm = callbackManager;
		}
		if (cm != null) {
			cm.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Starts the Facebook sign-in from this activity. Listeners get onResult(success, forced).
	 */
	public void login(Activity activity, boolean forced)
	{
		initialize();
		synchronized (this) {
			loginForced = forced;
		}
		LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
	}

	/**
	 * Finishes a sign-in: loads the signed-in user's profile ("me") and caches it. Without a
	 * session the callback gets (null, false) at once.
	 */
	public void login(boolean loadPicture, ProfileCallback callback, Object owner)
	{
		if (AccessToken.getCurrentAccessToken() == null) {
			if (callback != null) {
				callback.onProfile(null, false);
			}
			return;
		}
		requestProfile("me", loadPicture, callback, owner);
	}

	/** Signs out; listeners get onFinished. */
	public void logout()
	{
		String id = getUserId();
		LoginManager.getInstance().logOut();
		if (id != null) {
			users.remove(id);
		}
		for (StateListener l : listeners) {
			l.onFinished();
		}
	}

	private void notifyResult(boolean success)
	{
		boolean forced;
		synchronized (this) {
			forced = loginForced;
		}
		for (StateListener l : listeners) {
			l.onResult(success, forced);
		}
	}

	/** The session's token, or null when nobody is signed in. */
	public String getAccessToken()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token == null ? null : token.getToken();
	}

	/** The signed-in user's Facebook id, or null. */
	public String getUserId()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token == null ? null : token.getUserId();
	}

	/** The signed-in user's name once the profile has been loaded, else null. */
	public String getUserName()
	{
		String id = getUserId();
		FacebookUser user = id == null ? null : users.get(id);
		return user == null ? null : user.getName();
	}

	/**
	 * The cached profile of this id; null when none is cached, or when withPicture asks for a
	 * picture that the cached profile lacks.
	 */
	public FacebookUser getUser(String id, boolean withPicture)
	{
		if (id == null) {
			return null;
		}
		FacebookUser user = users.get(id);
		if (user == null || (withPicture && user.getPicture() == null)) {
			return null;
		}
		return user;
	}

	/**
	 * Loads a profile (and its picture when loadPicture) and delivers it on a loader thread:
	 * onProfile(user, true) once loaded, onProfile(null or partial, false) on failure or timeout.
	 */
	public void requestProfile(String id, boolean loadPicture, final ProfileCallback callback, Object owner)
	{
		final Pending p = new Pending(callback, owner);
		FacebookUser cached = id == null ? null : users.get(id);
		UserInfoCallback listener = new UserInfoCallback() {
			@Override
			public void onUserInfo(FacebookUser user, UserInfoLoader loader, boolean isMe, boolean isCancelled)
			{
				if (user != null && user.getId() != null) {
					users.put(user.getId(), user);
				}
				if (pending.remove(p) && callback != null) {
					callback.onProfile(user, user != null && !isCancelled);
				}
			}

			@Override
			public void onError()
			{
			}
		};
		p.loaderListener = listener;
		pending.add(p);
		UserInfoLoader loader = new UserInfoLoader(new WeakReference<UserInfoCallback>(listener), id, loadPicture,
				cached == null ? null : cached.getPicture(), TIMEOUT_MILLIS);
		UserInfoQueue.getInstance().enqueue(loader);
	}

	/** Loads the signed-in user's friends (with pictures when loadPhotos) and caches them. */
	public void requestFriends(boolean loadPhotos, final FriendsListCallback callback, Object owner)
	{
		final Pending p = new Pending(callback, owner);
		FriendsLoaderCallback listener = new FriendsLoaderCallback() {
			@Override
			public void onFriendsLoaded(Dictionary<String, FacebookUser> profiles, FriendsLoader loader, FriendsFilter filter,
					boolean hadErrors)
			{
				for (java.util.Enumeration<FacebookUser> e = profiles.elements(); e.hasMoreElements(); ) {
					FacebookUser u = e.nextElement();
					users.put(u.getId(), u);
				}
				if (pending.remove(p) && callback != null) {
					callback.onFriends(profiles, filter);
				}
			}

			@Override
			public void onError()
			{
			}
		};
		p.loaderListener = listener;
		pending.add(p);
		new FriendsLoader(listener).load(getUserId(), loadPhotos, FriendsFilter.ALL_FRIENDS, TIMEOUT_MILLIS);
	}

	/** Loads each id's picture; the callback gets onBitmap(bitmap or null, id) per id. */
	public void requestAvatars(List<String> ids, final BitmapCallback callback, Object owner)
	{
		if (ids == null) {
			return;
		}
		for (String id : ids) {
			final Pending p = new Pending(callback, owner);
			BitmapLoaderCallback listener = new BitmapLoaderCallback() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, String facebookId, ImageRequest request, boolean success)
				{
					FacebookUser user = users.get(facebookId);
					if (user != null && bitmap != null) {
						user.setPhoto(bitmap);
					}
					if (pending.remove(p) && callback != null) {
						callback.onBitmap(bitmap, facebookId);
					}
				}

				@Override
				public void onError()
				{
				}
			};
			p.loaderListener = listener;
			pending.add(p);
			ImageLoader.getInstance().enqueue(new ImageRequest(listener, id, TIMEOUT_MILLIS));
		}
	}

	/** Drops every request made with this callback or this owner. */
	public void removeCallback(Object callbackOrOwner)
	{
		if (callbackOrOwner == null) {
			return;
		}
		List<Pending> gone = new ArrayList<Pending>();
		for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
			Pending p = it.next();
			if (p.callback == callbackOrOwner || p.owner == callbackOrOwner) {
				gone.add(p);
			}
		}
		pending.removeAll(gone);
	}

	/**
	 * Posts a link with a message to the signed-in user's feed; the callback (optional) gets
	 * whether it was posted.
	 */
	public void share(Activity activity, String link, String playerId, String pictureUrl, String message, String data,
			final BooleanCallback callback, Object owner)
	{
		final AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) {
			if (callback != null) {
				callback.onResult(false);
			}
			return;
		}
		final Bundle params = new Bundle();
		params.putString("link", link);
		params.putString("message", message);
		if (pictureUrl != null) {
			params.putString("picture", pictureUrl);
		}
		if (data != null) {
			params.putString("data", data);
		}
		if (playerId != null) {
			params.putString("ref", playerId);
		}
		final Pending p = new Pending(callback, owner);
		pending.add(p);
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				GraphResponse response = new GraphRequest(token, "me/feed", params, HttpMethod.POST, null).executeAndWait();
				if (pending.remove(p) && callback != null) {
					callback.onResult(response.getError() == null);
				}
			}
		}).start();
	}
}
