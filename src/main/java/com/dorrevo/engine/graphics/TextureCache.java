/*
 * Caches Drawables under string keys and registers itself for system memory callbacks, so the
 * cache empties when memory runs low. Plain resources use the id as key, and scaled ones use id,
 * width and height, so id 7 at 100x50 gives "7_100_50". Every caller gets the same Drawable
 * instance back, and release must be called to unregister.
 */
package com.dorrevo.engine.graphics;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import java.util.HashMap;

public class TextureCache implements ComponentCallbacks2 {

    private HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

    public TextureCache(Context context) {
        context.registerComponentCallbacks(this);
    }

    public Drawable getResourceDrawable(Context context, int resourceId) {
        String name = Integer.toString(resourceId);
        // Loading happens inside the lock, so a caller that wants an uncached entry blocks other
        // callers until it finishes.
        synchronized (cache) {
            Drawable drawable = cache.get(name);
            if (drawable == null) {
                drawable = ResourcesCompat.getDrawable(context.getResources(), resourceId, null);
                cache.put(name, drawable);
            }
            return drawable;
        }
    }
    
    public Drawable getGeneratedDrawable(Context context, int resourceId, int w, int h) {
        String name = resourceId + "_" + w + "_" + h;
        synchronized (cache) {
            Drawable drawable = cache.get(name);
            if (drawable == null) {
                // The bitmap is shrunk by power-of-two steps while it still stays at least w by h.
                Bitmap bitmap = BitmapLoader.loadScaledResource(context.getResources(), resourceId, w, h);
                drawable = new BitmapDrawable(context.getResources(), bitmap);
                cache.put(name, drawable);
            }
            return drawable;
        }
    }

    public void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public void release(Context context) {
        clear();
        context.unregisterComponentCallbacks(this);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onTrimMemory(int level) {
		// Only these two trim levels clear the cache; other levels keep it.
		if(level==TRIM_MEMORY_RUNNING_LOW || level==TRIM_MEMORY_UI_HIDDEN) clear();
	}

	@Override
	public void onLowMemory() {
		clear();
	}
}
