/*
 * Exercises the AdManager singleton with ad networks that serve nothing. In the first test, a
 * rewarded video request starts VideoActivity, and running it should trigger the caller's fallback
 * rather than the reward. Interstitials are expected to report no success, and reward dispatch
 * must pick the action by tag. Because the singleton persists across tests, each test registers
 * its own reward actions and flags before acting.
 */
package com.dorrevo.bikerace.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.VideoActivity;
import com.eldatec.libs.ads.AdRequestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The game's ad logic on a started screen, with ad networks that serve nothing: a rewarded video
 * opens the video screen, which finds no video and runs the caller's fallback, an interstitial is
 * not shown, and a reward reaches the action of its own video.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private static MainActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs create, start and resume, and the idle afterwards flushes the main-thread
        // work those steps post.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withNoVideoServedTheVideoScreenRunsTheCallersFallback() throws InterruptedException {
        MainActivity activity = start();
        AdManager ads = AdManager.getInstance();
        // One-element arrays let the anonymous Runnables record a result, since they may only
        // capture effectively final locals.
        final boolean[] rewarded = {false};
        final boolean[] fallback = {false};
        // The action is tied to the tag "Shop_Video"; it must stay false because no video plays.
        ads.setRewardAction(new Runnable() {
            @Override
            public void run() {
                rewarded[0] = true;
            }
        }, "Shop_Video");

        // The bundle travels with the video intent; world 2 only gives it a recognisable payload.
        ads.showRewardedVideo(activity, new ActivityIntents.ExtrasBuilder().withWorldSelected(2).getBundle(),
                new Runnable() {
                    @Override
                    public void run() {
                        fallback[0] = true;
                    }
                });

        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        Robolectric.buildActivity(VideoActivity.class, video).setup();
        // idleFor advances the main looper's clock by 200 ms, so delayed posts from VideoActivity
        // run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Await.until polls because the fallback may be set off the main thread.
        Await.until(() -> fallback[0]);

        assertTrue(fallback[0]);
        assertFalse(rewarded[0]);
        // With no interstitial loaded, any result other than SUCCESS is accepted.
        assertNotEquals(AdRequestResult.SUCCESS, ads.showGamePlayAd());
        assertFalse(ads.isInterstitialReady());
    }

    @Test
    public void aRewardRunsTheActionOfItsOwnVideo() {
        // start() is not called here: reward dispatch is checked on the singleton alone.
        AdManager ads = AdManager.getInstance();
        final int[] lives = {0};
        final int[] coins = {0};
        ads.setRewardAction(new Runnable() {
            @Override
            public void run() {
                lives[0]++;
            }
        }, "Multiplayer_ExtraLife");
        ads.setRewardAction(new Runnable() {
            @Override
            public void run() {
                coins[0]++;
            }
        }, "Coins_Video");

        // A named tag reaches only its own action: lives goes from 0 to 1 and coins stays at 0.
        ads.onVideoRewarded("Multiplayer_ExtraLife");
        assertEquals(1, lives[0]);
        assertEquals(0, coins[0]);

        // a network that names no tag rewards the current video, the one set last
        ads.onVideoRewarded(null);
        // The null-tag reward went to "Coins_Video", the tag set last, so coins goes to 1 and
        // lives stays at 1.
        assertEquals(1, lives[0]);
        assertEquals(1, coins[0]);
    }

    @Test
    public void aScreenThatTurnsAdsOffAllowsNoInterstitialUntilAdsResume() {
        start();
        AdManager ads = AdManager.getInstance();
        // Turning ads off must block interstitials and make the world selection ad report DISABLED
        // rather than just failing to load.
        ads.setAdsEnabled(false);
        assertFalse(ads.isInterstitialAllowed());
        assertEquals(AdRequestResult.DISABLED, ads.showWorldSelectionAd());
        // resume() alone restores interstitial permission, with no explicit setAdsEnabled(true).
        ads.resume();
        assertTrue(ads.isInterstitialAllowed());
    }
}
