/*
 * Serves bitmaps for URLs through three tiers: an in-memory LRU cache, private app files, and a
 * network download. loadImage checks memory on the caller's thread. On a miss, a new thread reads
 * the file, and if that also misses, writeCallback files the caller's callback under the URL and
 * starts ImageDownloader with this object as listener. onDataReceived then decodes the bytes,
 * writes them to a file on another thread, stores the bitmap in memory and calls the callback it
 * removes from pendingCallbacks. Every decode is scaled to the thumbnail pixel size worked out in
 * the constructor.
 */
package com.dorrevo.bikerace.imagecache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.engine.graphics.BitmapLoader;
import com.xinggang.motofree.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class manages image caching and manages image loading
 */
public class BitmapCache implements ImageDownloader.DownloadListener {

	private LruCache<String, Bitmap> memoryCache = null;
	/**
	 * Maps each URL to the single callback awaiting its download, so a second request for the same
	 * URL replaces the first callback; every access locks the map because downloads finish on
	 * other threads.
	 */
	private HashMap<String, ImageCallback> pendingCallbacks = new HashMap<String, ImageCallback>();
	private Context context = null;

	private int thumbnailWidth = -1;
	private int thumbnailHeight = -1;
	
	private WriteCallback writeCallback =  new WriteCallback() {

		// The callback is put in the map before the download starts, so it is already there when
		// onDataReceived looks for it.
		public void store(ImageRequest request, ImageCallback callback, ImageDownloader.DownloadListener listener) {
			synchronized (pendingCallbacks) {
				pendingCallbacks.put(request.getUrl(), callback);	
			}

			ImageDownloader.download(request, listener);
		}
	};

	/**
	 * Image callback
	 */
	public static interface ImageCallback {
		void onLoaded(Bitmap result);
	}

	/**
	 * Registers the pending callback and starts the download
	 */
	private static interface WriteCallback {
		void store(ImageRequest request, ImageCallback callback, ImageDownloader.DownloadListener downloadListener);
	}

	public BitmapCache(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		int cacheSize = 1024 * 1024 * memClass / 8;		
		// The limit is in bytes because sizeOf reports each bitmap's row bytes times height; for
		// example, a memory class of 64 gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes.
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return entrySize(key, bitmap);
			}

			protected int entrySize(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}			
		};

		// The application context is kept rather than the one passed in, so later file access does
		// not hold on to the caller's context.
		this.context = context.getApplicationContext();

		// Retrieve thumbnail dimensions
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		String thumbnailWidthText = this.context.getString(R.dimen.UserLevelsItemView_ThumbnailWidth);
		String thumbnailHeightText = this.context.getString(R.dimen.UserLevelsItemView_ThumbnailHeight);
		// Drops the last five characters of the dimension's text and parses the rest as a whole
		// number, so the text must be digits followed by exactly five characters or parseInt
		// throws.
		this.thumbnailWidth = Integer.parseInt(thumbnailWidthText.substring(0, thumbnailWidthText.length()-5));
		// Converts to pixels by scaling with display density and rounding to nearest: 75 at
		// density 1.5 gives (int)(112.5 + 0.5) = 113.
		this.thumbnailWidth = (int) (dm.density * this.thumbnailWidth + 0.5);
		this.thumbnailHeight = Integer.parseInt(thumbnailHeightText.substring(0, thumbnailHeightText.length()-5));
		this.thumbnailHeight = (int) (dm.density * this.thumbnailHeight + 0.5);
	}

	/**
	 * Loads image from web
	 * @param request
	 * @param callback
	 */
	public void loadImage(final ImageRequest request, final ImageCallback callback) {
		if (request != null) {
			// A memory hit calls back at once on the caller's thread; a null request is ignored
			// and no callback fires.
			Bitmap result = getCachedBitmap(request.getUrl());
			if (result == null) {
				loadInBackground(request, callback, writeCallback);
			} else if (callback != null){
				// Perform on the same thread
				callback.onLoaded(result);
			}
		}
	}

	/**
	 * Loads image from web
	 * @param url
	 * @param callback
	 */
	public void loadUrl(String url, ImageCallback callback) {
		if (url != null) {
			// The key comes from the same buildKey call that names the file on disk.
			loadImage(new ImageRequest(url, ImageDownloader.buildKey(url, false)), callback);
		}
	}

	/**
	 * Cancel image loading request
	 * @param url
	 */
	public void cancelRequest(String url) {
		if (url != null) {
			synchronized (pendingCallbacks) {
				// This only forgets the callback: onDataReceived still decodes and caches the data
				// but finds no callback to call.
				pendingCallbacks.remove(url);
			}				
		}
	}

	/**
	 * Gets cached bitmap
	 * @param url
	 * @return
	 */
	private Bitmap getCachedBitmap(String url) {
		return memoryCache.get(url);
	}

	/**
	 * Loads bitmap in the background
	 * @param request
	 */
	private void loadInBackground(final ImageRequest request, final ImageCallback callback, final WriteCallback writeCallback) {
		final BitmapCache self = this;
		new Thread(new Runnable() {
			public void run() {
				// Each miss gets its own thread, so a file hit calls back on that thread, not the
				// caller's.
				Bitmap result = readFromFile(request.getUrl());
				if (result == null) {
					// Passing self as listener routes the downloaded bytes back through
					// onDataReceived.
					writeCallback.store(request, callback, self);
				} else if (callback != null) {
					callback.onLoaded(result);
				}
			}
		}).start();
	}

	/**
	 * Clears all pending callbacks.
	 */
	public void clearCallbacks() {
		synchronized (pendingCallbacks) {
			pendingCallbacks.clear();
		}
	}

	/*
	 * ImageDownloader.DownloadListener
	 */

	@Override
	public void onDataReceived(final String url, final byte[] data) {
		Bitmap result = null;
		// With null data or url the result stays null, yet any callback for the url is still
		// removed and called with null, so callers must handle a null bitmap.
		if (data != null && url != null) {
			result = decodeBitmap(data);
			// The raw bytes, not the scaled bitmap, are written, so a later file read decodes and
			// scales them again.
			saveToFile(url, data);
			if (result != null){
				memoryCache.put(url, result);
			}
		}

		ImageCallback callback;
		synchronized (pendingCallbacks) {
			callback = pendingCallbacks.remove(url);
		}
		
		if (callback != null) {
			callback.onLoaded(result);
		}
	}

	/**
	 * Saves data block to file
	 * @param fileName
	 */
	private void saveToFile(final String fileName, final byte[] data) {
		new Thread(new Runnable() {
			public void run() {
				if (context != null && fileName != null && data != null) {
					FileOutputStream fos = null;
					try {
						// Uses the same buildKey naming as readFromFile, so a saved download is
						// found on the next load; errors are printed only in debug builds and
						// otherwise ignored.
						fos = context.openFileOutput(ImageDownloader.buildKey(fileName, false), Context.MODE_PRIVATE);
						fos.write(data);
					} catch (FileNotFoundException e) {
						if (BuildFlags.isDebug()) {
							e.printStackTrace();
						}
					} catch (IOException e) {
						if (BuildFlags.isDebug()) {
							e.printStackTrace();
						}
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}).start();		
	}

	/**
	 * Reads bitmap from file
	 * @param filename
	 * @return
	 */
	private Bitmap readFromFile(String filename) {
		byte[] data = null;

		if (context != null && filename != null) {
			FileInputStream fis = null;
			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;

			try {
				// A missing file throws before bos is created, so data stays null and the method
				// returns null, which sends the caller on to the network.
				fis = context.openFileInput(ImageDownloader.buildKey(filename, false));
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);

				byte[] buf = new byte[4096];
				int len = fis.read(buf);
				while(len != -1) {
					dos.write(buf, 0, len);
					len = fis.read(buf);
				}
			}  catch (FileNotFoundException e) {
				// No cached file yet
			} catch (IOException e) {
				if (BuildFlags.isDebug()) {
					e.printStackTrace();
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}

				if (bos != null) {
					try {
						// The bytes are taken in finally, after the loop has copied the file in
						// 4096-byte chunks.
						data = bos.toByteArray();
						bos.close();
					} catch (IOException e) {
					}

				}

				if (dos != null) {
					try {
						dos.close();
					} catch (IOException e) {
					}

				}				
			}
		}

		return decodeBitmap(data);	
	}

	private Bitmap decodeBitmap(byte[] data) {
		// Null input gives null without calling the loader.
		return data == null ? null : BitmapLoader.loadScaledBytes(data, thumbnailWidth, thumbnailHeight);
	}
}
