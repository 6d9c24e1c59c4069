/*
 * Runs UserInfoLoaders one at a time and fans each result out to every listener waiting on the
 * same id. enqueue submits a task to a single-thread executor; the task attaches the caller's
 * listener to a loader already registered for that id, or registers the new loader, points its
 * listener at this queue and starts it if the queue was empty. onUserInfo forwards each result,
 * drops the loader's entries and starts the next one. Changes to the queue and its maps are made
 * under the pending list's monitor.
 */
package com.dorrevo.loaders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.dorrevo.facebook.FacebookUser;

public class UserInfoQueue implements UserInfoCallback
{
	private static UserInfoQueue instance = null;
	/**
	 * One worker thread; since start blocks on the info request, the next task waits until it
	 * returns.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private LinkedList<UserInfoLoader> pendingLoaders = new LinkedList<>();
	private Hashtable<String, UserInfoLoader> loadersByKey = new Hashtable<>();
	/**
	 * Listeners waiting on each loader, held weakly; the loader's own listener points at this
	 * queue.
	 */
	private Hashtable<UserInfoLoader, List<WeakReference<UserInfoCallback>>> listenersByLoader = new Hashtable<>();
	private List<WeakReference<Future<Boolean>>> futures = new ArrayList<>();

	private UserInfoQueue()
	{
	}

	public static UserInfoQueue getInstance()
	{
		if (instance == null) {
			instance = new UserInfoQueue();
		}

		return instance;
	}

	public void enqueue(UserInfoLoader loader)
	{
		if (loader != null) {
			Callable<Boolean> worker = new UserInfoLoadTask(loader);
			Future<Boolean> future = executor.submit(worker);
			synchronized (futures) {
				futures.add(new WeakReference<Future<Boolean>>(future));
			}
		}

	}

	@Override
	public void onUserInfo(FacebookUser profile, UserInfoLoader requestingLoader, boolean isMe,
			boolean isCancelled)
	{
		synchronized (pendingLoaders) {
			if (requestingLoader != null) {
				pendingLoaders.remove(requestingLoader);

				String key = requestingLoader.getFacebookId();
				// The id is released before forwarding, so a task for the same id from here on
				// creates a new loader.
				loadersByKey.remove(key);

				List<WeakReference<UserInfoCallback>> currentListenerList = listenersByLoader
						.get(requestingLoader);
				if (currentListenerList != null) {
					for (WeakReference<UserInfoCallback> listenerRef : currentListenerList) {
						UserInfoCallback listener = listenerRef.get();
						if (listener != null) {
							listener.onUserInfo(profile, requestingLoader, isMe, isCancelled);
						}
					}
				}

				// A cancelled result keeps the listener list mapped, so onError still reaches
				// those listeners.
				if (!isCancelled) {
					listenersByLoader.remove(requestingLoader);
				}

				if (pendingLoaders.size() > 0) {
					UserInfoLoader newLoader = pendingLoaders.get(0);
					// Started inside the lock; its info request blocks this thread before
					// onUserInfo returns.
					newLoader.start();
				}
			}
		}
	}

	/**
	 * Cancelling the futures stops tasks not yet run; queued loaders are then dropped with their
	 * entries.
	 */
	public void cancelAll()
	{
		synchronized (futures) {
			for (WeakReference<Future<Boolean>> weakFuture : futures) {
				Future<Boolean> future = weakFuture.get();
				if (future != null) {
					future.cancel(true);
				}
			}

			futures.clear();
		}

		synchronized (pendingLoaders) {
			// The head has already started and keeps its entries until it finishes.
			for (int i = 1; i < pendingLoaders.size(); i++) {
				UserInfoLoader pendingLoader = pendingLoaders.get(i);
				loadersByKey.remove(pendingLoader.getFacebookId());
				listenersByLoader.remove(pendingLoader);
			}
			pendingLoaders.clear();
		}
	}

	@Override
	public void onError()
	{
		// Hashtable methods lock this same monitor, so the map cannot change during the loop.
		synchronized (listenersByLoader) {
			for (List<WeakReference<UserInfoCallback>> listeners : listenersByLoader.values()) {
				for (WeakReference<UserInfoCallback> listenerRef : listeners) {
					UserInfoCallback listener = listenerRef.get();
					if (listener != null) {
						listener.onError();
					}
				}
			}
		}
	}

	private class UserInfoLoadTask implements Callable<Boolean>
	{
		private UserInfoLoader loader;

		public UserInfoLoadTask(UserInfoLoader loader) {
			super();
			this.loader = loader;
		}

		@Override
		public Boolean call()
		{
			return execute();
		}

		public Boolean execute()
		{
			if (loader != null) {
				String key = loader.getFacebookId();
				WeakReference<UserInfoCallback> listener = loader.getListener();

				if (key != null && listener != null ) {
					// Read outside the lock; inside, a missing loader or list still falls through
					// to a new loader.
					final boolean userHashNotContainsRequested = !loadersByKey.keySet().contains(key);
					boolean existingListenerNeedsToBeAdded = false;
					boolean needsNewLoader = true;

					synchronized (pendingLoaders) {
					if (!userHashNotContainsRequested) {
						UserInfoLoader existingLoader = loadersByKey.get(key);
						if (existingLoader != null) {
							List<WeakReference<UserInfoCallback>> existingListenerRefs = listenersByLoader
									.get(existingLoader);
							if (existingListenerRefs != null) {
								// Attach the listener to the loader already running for this id
								needsNewLoader = false;
								existingListenerNeedsToBeAdded = true;
								for (WeakReference<UserInfoCallback> existingListenerRef : existingListenerRefs) {
									UserInfoCallback existingListener = existingListenerRef.get();
									// equals on the referent keeps the same listener from being
									// attached twice; a cleared reference never matches.
									if (existingListener != null && existingListener.equals(listener.get())) {
										existingListenerNeedsToBeAdded = false;
										break;
									}
								}

								if (existingListenerNeedsToBeAdded) {
									existingListenerRefs.add(listener);
								}
							}
						}
					}
					}

					if (needsNewLoader) {
						boolean needsToBeExecuted = false;
						synchronized (pendingLoaders) {
							pendingLoaders.add(loader);
							loadersByKey.put(key, loader);

							List<WeakReference<UserInfoCallback>> listeners = new LinkedList<>();
							listeners.add(listener);
							listenersByLoader.put(loader, listeners);

							loader.setListener(new WeakReference<UserInfoCallback>(UserInfoQueue.this));
							// Only a loader entering an empty queue starts now; others start from
							// onUserInfo.
							needsToBeExecuted = pendingLoaders.size() == 1;
						}

						if (needsToBeExecuted) {
							// Started outside the lock, so other threads can take pendingLoaders
							// while the info request blocks this one.
							loader.start();
						}
					}
				}
			}

			return true;
		}
	}

}
