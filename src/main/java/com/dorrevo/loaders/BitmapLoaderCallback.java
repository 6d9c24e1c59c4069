/*
 * Reports a bitmap load with its id, request and success flag; onError comes from RefreshCallback.
 */
package com.dorrevo.loaders;

import android.graphics.Bitmap;

public interface BitmapLoaderCallback extends RefreshCallback
{
	void onBitmapLoaded(Bitmap bitmap, String facebookId, ImageRequest request, boolean success);
}
