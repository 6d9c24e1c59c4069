/*
 * Runs image requests one at a time in arrival order and routes each result back to the listener
 * that asked for it. enqueue submits a LoadTask to a single-thread executor; the task registers
 * the request unless the same listener already waits for that id, redirects the request to this
 * loader and starts it if the queue was empty. onBitmapLoaded forwards the result, drops the
 * request's entries and starts the next head.
 */
package com.dorrevo.loaders;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImageLoader implements BitmapLoaderCallback
{
	private static ImageLoader instance = null;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private LinkedList<ImageRequest> pendingRequests = new LinkedList<>();
	/**
	 * Latest request per id; a later request for the same id overwrites the entry.
	 */
	private Hashtable<String, ImageRequest> requestsByKey = new Hashtable<>();
	/**
	 * Original listener of each request, kept because the request itself is redirected here.
	 */
	private Hashtable<ImageRequest, BitmapLoaderCallback> listenersByRequest = new Hashtable<>();
	private List<WeakReference<Future<Boolean>>> futures = new ArrayList<>(0);

	private ImageLoader()
	{
	}

	public static ImageLoader getInstance()
	{
		if (instance == null) {
			instance = new ImageLoader();
		}

		return instance;
	}

	public void enqueue(ImageRequest request)
	{
		if (request != null) {
			Callable<Boolean> worker = new LoadTask(request);
			Future<Boolean> future = executor.submit(worker);
			synchronized (futures) {
				futures.add(new WeakReference<Future<Boolean>>(future));
			}
		}
	}

	/**
	 * Cancelling the futures stops registrations not yet run; queued requests are then dropped.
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

		synchronized (pendingRequests) {
			// The head has already started and keeps its listener until it finishes.
			for (int i = 1; i < pendingRequests.size(); i++) {
				forgetRequest(pendingRequests.get(i));
			}
			pendingRequests.clear();
		}
	}

	/**
	 * The id entry is removed only if it still points at this request; e.g. if a second request
	 * for the same id replaced it, the newer entry stays.
	 */
	private void forgetRequest(ImageRequest request)
	{
		listenersByRequest.remove(request);
		String facebookId = request.getFacebookId();
		if (requestsByKey.get(facebookId) == request) {
			requestsByKey.remove(facebookId);
		}
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, String facebookId, ImageRequest request, boolean isSuccessful)
	{
		synchronized (pendingRequests) {
			if (request != null) {
				pendingRequests.remove(request);
				BitmapLoaderCallback listener = listenersByRequest.get(request);
				if (listener != null) {
					listener.onBitmapLoaded(bitmap, facebookId, request, isSuccessful);
					// The finished request drops its entries, so a later request with the same id
					// and listener is queued again.
					forgetRequest(request);
				}

				// Starts the next head, continuing the one-at-a-time chain begun in LoadTask.
				if (pendingRequests.size() > 0) {
					ImageRequest newRequest = pendingRequests.get(0);
					newRequest.start();
				}

			}
		}
	}

	@Override
	public void onError()
	{
		// Hashtable methods lock this same monitor, so the map cannot change during the loop.
		synchronized (listenersByRequest) {
			for (BitmapLoaderCallback listener : listenersByRequest.values()) {
				listener.onError();
			}
		}
	}

	private class LoadTask implements Callable<Boolean>
	{
		private ImageRequest request;

		public LoadTask(ImageRequest request)
		{
			super();
			this.request = request;
		}

		@Override
		public Boolean call()
		{
			return execute();
		}

		public Boolean execute()
		{

			synchronized (pendingRequests) {
				if (request != null) {
					BitmapLoaderCallback listener = request.getListener();
					if (listener != null) {
						String facebookId = request.getFacebookId();
						boolean addListener = true;
						// A new id, or a listener not yet registered anywhere, is always added;
						// otherwise the scan below looks for the same listener on the same id.
						if (!requestsByKey.keySet().contains(facebookId) || !(listenersByRequest.containsValue(listener))) {
							addListener = true;
						} else {
							// Skip when the same listener already waits for this id
							for (ImageRequest existingRequest : listenersByRequest.keySet()) {
								if (facebookId.equals(existingRequest.getFacebookId())) {
									BitmapLoaderCallback existingListener = listenersByRequest.get(existingRequest);
									if (existingListener == listener) {
										addListener = false;
										break;
									}
								}
							}
						}

						if (addListener) {
							pendingRequests.add(request);
							requestsByKey.put(facebookId, request);
							listenersByRequest.put(request, listener);

							// Redirects the result to onBitmapLoaded, which forwards it to the
							// stored listener.
							request.setListener(ImageLoader.this);

							// Only a request entering an empty queue starts here; later ones wait
							// for onBitmapLoaded.
							if (pendingRequests.size() == 1) {
								request.start();
							}
						}
					}

				}
			}

			return null;
		}
	}

}
