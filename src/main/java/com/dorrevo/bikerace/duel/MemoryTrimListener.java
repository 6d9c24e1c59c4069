/*
 * When Android reports the UI-hidden trim level, tells the DuelManager singleton the app entered
 * the background. All other trim levels and callbacks are ignored.
 */
package com.dorrevo.bikerace.duel;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public class MemoryTrimListener implements ComponentCallbacks2{
    @Override
    public void onTrimMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            DuelManager.getInstance().onEnterBackground();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

}
