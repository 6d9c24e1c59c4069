package com.dorrevo.bikerace.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.dialogs.GdprDialog;
import com.vungle.warren.Vungle;
import com.xinggang.motofree.R;

import org.robolectric.Robolectric;

/**
 * A rewarded video that a network serves: the served config switches videos on, the player
 * answers the first start's consent question, and the Vungle stand-in readies one video.
 */
public final class ServedVideo {
    /** The config entry that switches rewarded videos on, first session included. */
    public static final String VIDEOS_ON = "\"TFGAds\":{\"enable\":true,\"videosEnable\":true,\"videosAllowFirstSession\":true}";

    private ServedVideo() {
    }

    /**
     * Opens the menu, consents there, serves the config (which holds VIDEOS_ON) and readies one
     * video. The config is served before the menu opens, so the menu's own fetch brings it too.
     */
    public static void ready(String json) throws Exception {
        ServedConfig.startServer();
        ServedConfig.useConfig(json);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GdprDialog consent = OnScreen.dialog(GdprDialog.class);
        if (consent != null) {
            consent.findViewById(R.id.Dialog_Button).performClick();
        }
        Vungle.readyVideo();
        ServedConfig.serve(json, () -> AdManager.getInstance().isVideoAvailable());
    }
}
