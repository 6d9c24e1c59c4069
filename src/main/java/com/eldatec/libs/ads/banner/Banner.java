/*
 * Gives each network's banner view one lifecycle: loadAd, stopAd and destroyAd keep a loaded flag
 * and pass the real work to the subclass's hooks, and setBannerSize passes a size straight to its
 * hook. stopAd reaches onStopAd only while a load is marked, so a second stop does nothing, and
 * destroyAd runs that stop step before onDestroyAd.
 */
package com.eldatec.libs.ads.banner;

import android.app.Activity;
import android.widget.RelativeLayout;

/** One network's banner view; the subclass talks to the network's SDK. */
public abstract class Banner extends RelativeLayout {

    /** Standard banner sizes, in dp. */
    public enum BannerSize {
        SMALL(320, 50),
        MEDIUM(468, 60),
        LARGE(728, 90);

        private final int width;
        private final int height;

        BannerSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** The largest size that fits the given width in dp. */
        public static BannerSize forWidth(float widthDp) {
            // Starts from SMALL so widths under 320 dp still get a size; values() runs in
            // declaration order, smallest first, so the last match is the largest fit, e.g. 500 dp
            // passes 320 and 468 but not 728 and gives MEDIUM.
            BannerSize result = SMALL;
            for (BannerSize size : values()) {
                if (size.width <= widthDp) {
                    result = size;
                }
            }
            return result;
        }
    }

    protected final String LOG_TAG;
    private boolean loaded;

    public Banner(Activity activity, String logTag) {
        super(activity);
        // A null tag falls back to the subclass's simple name.
        LOG_TAG = logTag != null ? logTag : getClass().getSimpleName();
    }

    public void setBannerSize(BannerSize size) {
        onSetBannerSize(size);
    }

    public void loadAd() {
        // The flag is set before the hook runs and stays set until stopAd, whatever the network
        // then reports.
        loaded = true;
        onLoadAd();
    }

    public void stopAd() {
        if (loaded) {
            loaded = false;
            onStopAd();
        }
    }

    public void destroyAd() {
        stopAd();
        onDestroyAd();
    }

    public boolean isLoading() {
        return loaded;
    }

    protected abstract void onLoadAd();

    protected abstract void onStopAd();

    protected abstract void onDestroyAd();

    protected abstract void onSetBannerSize(BannerSize size);
}
