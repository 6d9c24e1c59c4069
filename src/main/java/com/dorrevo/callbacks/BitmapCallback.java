/*
 * Callback interface whose one method receives a bitmap and an id string.
 */
package com.dorrevo.callbacks;

import android.graphics.Bitmap;

public interface BitmapCallback
{
	void onBitmap(Bitmap bitmap, String facebookId);
}
