package com.dorrevo.engine.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Provides optimization helpers for loading Bitmaps from resources (in particular, helpers
 * for scaling Bitmaps down to save memory).
 */
public class BitmapLoader {

    /**
     * Load a bitmap whose dimensions are as close as possible, while still being larger
     * than the requested size.
     * @param resources
     * @param id The resource id
     * @param screenWidth The width to avoid loading a bitmap significantly larger than what we'll display on screen.
     * @param screenHeight The height to avoid loading a bitmap significantly larger than what we'll display on screen.
     * @return The loaded bitmap.
     */
    public static Bitmap loadScaledResource(Resources resources, int id, int screenWidth, int screenHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);

        options.inPreferredConfig = Bitmap.Config.RGB_565;  // Use a reduced-quality bitmap.
        options.inInputShareable = true;
        options.inSampleSize = computeSampleSize(options, screenWidth, screenHeight);
        // Must be reset, or the second decode returns no bitmap.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(resources, id, options);
    }

    /**
     * Load a bitmap whose dimensions are as close as possible, while still being larger
     * than the requested size.
     * @param image The encoded image data
     * @param screenWidth The width to avoid loading a bitmap significantly larger than what we'll display on screen.
     * @param screenHeight The height to avoid loading a bitmap significantly larger than what we'll display on screen.
     * @return The loaded bitmap.
     */
    public static Bitmap loadScaledBytes(byte[] image, int screenWidth, int screenHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass pattern as loadScaledResource, reading the bounds from the byte array
        // first.
        BitmapFactory.decodeByteArray(image, 0, image.length, options);

        options.inPreferredConfig = Bitmap.Config.RGB_565;  // Use a reduced-quality bitmap.
        options.inSampleSize = computeSampleSize(options, screenWidth, screenHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }

    /**
     * Load a bitmap as it is, without resizing (but still forcing RGB_565 to save memory)
     * @param resources
     * @param id The resource id
     * @return The loaded bitmap.
     */
    public static Bitmap loadResource(Resources resources, int id) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // There is no bounds pass here, so the image is decoded at full size.
        options.inPreferredConfig = Bitmap.Config.RGB_565;  // Use a reduced-quality bitmap.
        return BitmapFactory.decodeResource(resources, id, options);
    }

    /**
     * Returns a power of two, or 1 when the image already fits. Example: 2048x1536 with a 500x400
     * target gives 2, decoding at 1024x768. A value of 4 would give 512x384, below the target
     * height.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int targetW, int targetH) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > targetH || width > targetW) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= targetH
                    && (halfWidth / inSampleSize) >= targetW) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
