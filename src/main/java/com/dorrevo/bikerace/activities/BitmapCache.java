/*
 * Holds full-screen background drawables, decoded on first use and shared by reference count.
 * acquire decodes on a miss, raises the key's count and drops every cached drawable whose count
 * has reached zero. release lowers the count without freeing anything, so a released drawable
 * stays cached until the next acquire or flush. Decoding scales to the screen size taken at init
 * and halves it on out-of-memory, except for keys listed as unscaled; init must run before
 * getInstance, which throws otherwise.
 */
package com.dorrevo.bikerace.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Display;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.engine.graphics.BitmapLoader;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache for bitmaps.
 * <p>
 * Keep background images and other assets that need to be in memory referenced here.
 */
public class BitmapCache {

	/**
	 * Single shared instance. init creates it and the class lock guards it; getInstance only
	 * reads it.
	 */
	private static BitmapCache instance;

	/**
	 * Screen size read once in the constructor; each scaled decode starts from it.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;
	/**
	 * Application context, so the cache does not keep the activity passed to init.
	 */
	private Context appContext = null;
	
	/**
	 * Outstanding acquires minus releases per key; a key absent here counts as zero.
	 */
	private HashMap<BackgroundId, Integer> useCounts = new HashMap<BackgroundId, Integer>();
	private HashMap<BackgroundId, BitmapDrawable> drawableCache = new HashMap<BackgroundId, BitmapDrawable>();
	
	public static void init(Context context, Display display) {
		synchronized (BitmapCache.class) {
			if (instance == null) {
				instance = new BitmapCache(context, display);
			}
		}
	}

	public static BitmapCache getInstance() {
		synchronized (BitmapCache.class) {
			if (instance == null) {
				throw new IllegalStateException("Call init() first!");
			}
			return instance;
		}
	}
	
	private BitmapCache(Context context, Display display) {
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		appContext = context.getApplicationContext();
		
		resourceIds = new HashMap<BackgroundId, Integer>();
		
		// Every BackgroundId constant has an entry; acquire unboxes resourceIds.get(key), so a
		// constant added without one throws NullPointerException on its first acquire.
		resourceIds.put(BackgroundId.START, R.drawable.start_screen);
		resourceIds.put(BackgroundId.DEFAULT, R.drawable.shop_background);
		resourceIds.put(BackgroundId.HELP, R.drawable.help);
		resourceIds.put(BackgroundId.MULTIPLAYER, R.drawable.multi_fundo);
		resourceIds.put(BackgroundId.HOLIDAY, R.drawable.fundo_holiday);
		resourceIds.put(BackgroundId.HALLOWEEN, R.drawable.halloween_background);
		resourceIds.put(BackgroundId.THANKSGIVING, R.drawable.fundo_thanksgiving);
		resourceIds.put(BackgroundId.EASTER, R.drawable.easter_background);
		resourceIds.put(BackgroundId.SUPER_BOWL, R.drawable.fundo_superbowl);
		resourceIds.put(BackgroundId.FEST, R.drawable.fest_bg);
		resourceIds.put(BackgroundId.SPIN, R.drawable.spin_background);
		resourceIds.put(BackgroundId.SPIN_ROULLETE, R.drawable.spin_roleta_background);
		resourceIds.put(BackgroundId.PLAY_PAUSE, R.drawable.pause_bg);
		resourceIds.put(BackgroundId.LOADING, R.drawable.loading);
		resourceIds.put(BackgroundId.JULY_FOURTH, R.drawable.fundo_4thjuly);
		resourceIds.put(BackgroundId.CHRISTMAS, R.drawable.christmas_stage_bg);
		resourceIds.put(BackgroundId.DUEL, R.drawable.duel_main_background);
		resourceIds.put(BackgroundId.DUEL_RESULT, R.drawable.duel_result_background);
		
		resourceIds = Collections.unmodifiableMap(resourceIds);
		
		// Keys decoded at their natural resource size instead of screen size.
		unscaledKeys = new ArrayList<BackgroundId>();
		unscaledKeys.add(BackgroundId.SPIN_ROULLETE);
		unscaledKeys = Collections.unmodifiableList(unscaledKeys);
	}

	private Map<BackgroundId, Integer> resourceIds;
	private List<BackgroundId> unscaledKeys;
	
	private Bitmap decodeBitmap(int id, boolean unscaled) {
		Bitmap bitmap = null;
		
		if (!unscaled) {
			int w = screenWidth;
			int h = screenHeight;
			OutOfMemoryError lastError = null;
			
			int fails = 0;
			
			// Retry at half the size after each out-of-memory failure
			do {
				try {
					bitmap = BitmapLoader.loadScaledResource(appContext.getResources(), id, w, h);
				} catch (OutOfMemoryError e) {
					fails++;
					lastError = e;
					
					Log.d("OutOfMemory", "Could not decode bitmap. fails: " + fails + " w: " + w + "; h: " + h);

					e.printStackTrace();
					
					w /= 2;
					h /= 2;
				}
			} while (bitmap == null && fails <= 3 && w >= 32 && h >= 32);

			// The logged size is the halved size left after the last failure, not the size last
			// attempted.
			if (bitmap == null) {
				String where = BitmapCache.class.getName();
				String msg = "loadBitmap - size: w: " + w + ", h: " + h;
				if (lastError != null) {
					AnalyticsTracker.getInstance().logErrorWithMessage(where, msg, lastError);
				} else {
					AnalyticsTracker.getInstance().logDebug(where, msg);
				}
			}
		} else {
			// Unscaled keys get a single attempt with no out-of-memory handling.
			bitmap = BitmapLoader.loadResource(appContext.getResources(), id);
		}
		
		return bitmap;
	}
	
	public BitmapDrawable acquire(BackgroundId key) {
		BitmapDrawable drawable = null;
		
		if (key != null) {
			drawable = drawableCache.get(key);
			
			if (drawable == null) {
				// A null bitmap still yields a drawable, but that drawable is not cached, so the
				// next acquire for the key decodes again.
				Bitmap bitmap = decodeBitmap(resourceIds.get(key), unscaledKeys.contains(key));
				drawable = new BitmapDrawable(bitmap);
				if (bitmap != null) {
					drawableCache.put(key, drawable);
				}
			}
			
			Integer useCount = useCounts.get(key);
			if (useCount == null) {
				useCount = 0;
			}
			// The count rises even when decoding failed, so each acquire needs a matching release.
			useCounts.put(key, useCount + 1);
			
			// Runs after the increment, so the key just acquired has a count of at least 1 and is
			// not evicted here.
			evictUnused();
			
			Log.d("BITMAP CACHE DEBUG", String.format("%s acquired (%d)", key.toString(), useCount + 1));
		}
		
		return drawable;
	}
	
	private void evictUnused() {
		for (BackgroundId key : useCounts.keySet()) {
			Integer useCount = useCounts.get(key);
			
			if (useCount != null && useCount <= 0) {
				BitmapDrawable drawable = drawableCache.remove(key);
				if (drawable != null) {
					Log.d("BITMAP CACHE DEBUG", String.format("%s was cleaned from cache", key.toString()));
				}
			}
		}
	}
	
	public void release(BackgroundId key) {
		if (key != null) {
			Integer useCount = useCounts.get(key);
			
			// Clamps at zero: releasing a key with no count, or one already at 0, stores 0 instead
			// of -1.
			if (useCount == null || useCount <= 0) {
				useCount = 1;
			}
			
			useCounts.put(key, useCount - 1);
			
			Log.d("BITMAP CACHE DEBUG", String.format("%s released (%d)", key.toString(), useCount - 1));
		}
	}
	
	public void flush() {
		// Keys are gathered first and removed in a second loop, since removing from drawableCache
		// while iterating its keySet would throw ConcurrentModificationException.
		ArrayList<BackgroundId> keysToRemove = new ArrayList<BackgroundId>();
		for (BackgroundId key : drawableCache.keySet()) {
			Integer useCount = useCounts.get(key);
			
			// Drawables that were never counted, or were counted down to 0, are dropped; those
			// still in use stay.
			if (useCount == null || useCount <= 0) {
				keysToRemove.add(key);
			} else {
				Log.d("BITMAP CACHE DEBUG", String.format("%s is still in use in %d places", key.toString(), useCount));
			}
		}
		
		for (BackgroundId key : keysToRemove) {
			BitmapDrawable drawable = drawableCache.remove(key);
			if (drawable != null) {
				Log.d("BITMAP CACHE DEBUG", String.format("%s was cleaned from cache", key.toString()));
			}
		}
		
		// Asks the runtime to reclaim the dropped bitmaps now.
		System.gc();
	}

	public enum BackgroundId {
		START,
		DEFAULT,
		MULTIPLAYER,
		HELP,
		HOLIDAY,
		HALLOWEEN,
		THANKSGIVING,
		EASTER,
		SUPER_BOWL,
		JULY_FOURTH,
		CHRISTMAS,
		FEST,
		SPIN,
		SPIN_ROULLETE,
		PLAY_PAUSE,
		LOADING,
		DUEL,
		DUEL_RESULT
	}
}
