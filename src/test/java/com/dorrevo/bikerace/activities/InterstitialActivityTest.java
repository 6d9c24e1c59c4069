/*
 * Starts the interstitial screen with the extras a caller would set and checks where it sends the
 * player when no ad is shown. From a race it goes to the next phase, and with phase 9 it goes to
 * the world's level list. After a pause and resume it returns straight to the main screen. The
 * fallback fires on a timer, so each test waits in real time through awaitNext for the next
 * started activity.
 */
package com.dorrevo.bikerace.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.GameController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The interstitial between screens. The ad networks here serve no ad, so the screen's fallback
 * timer (2 s after the request) leads on to where the player was going.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest {

    /**
     * Polls for up to 5000 ms with peek, which leaves the intent in place, then takes it with get.
     * getNextStartedActivity gives null when nothing was started, which the callers' assertNotNull
     * reports.
     */
    private static Intent awaitNext(InterstitialActivity activity) throws InterruptedException {
        Await.until(5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void betweenRacesWithNoAdServedTheNextPhaseStarts() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialActivity.class);
        // as PlayActivity starts it after phase 1 of world 1
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withWorldSelected(1)
                .withPhaseSelected(2)
                .withCallingActivity(PlayActivity.class)
                .getBundle());
        // setup() runs create, start and resume, which sends the ad request and arms the fallback
        // timer that awaitNext waits out.
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();

        Intent next = awaitNext(activity);

        assertNotNull("the fallback went on", next);
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(next.getExtras());
        // The phase passed in is the one to start, so phase 2 comes through unchanged, with the
        // single-player game type added.
        assertEquals(1, reader.getWorldSelected());
        assertEquals(2, reader.getPhaseSelected());
        assertEquals(GameController.GameType.SINGLE_PLAYER, reader.getGameType());
    }

    @Test
    public void afterTheLastPhaseTheWorldsLevelsOpen() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withWorldSelected(1)
                .withPhaseSelected(9)
                .withCallingActivity(PlayActivity.class)
                .getBundle());
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();

        Intent next = awaitNext(activity);

        assertNotNull(next);
        // Phase 9 leads to no further race: the player lands on world 1's level list instead.
        assertEquals(LevelSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, new ActivityIntents.ExtrasReader(next.getExtras()).getWorldSelected());
    }

    @Test
    public void comingBackFromAnAdGoesOnAtOnce() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN)
                .withCallingActivity(MainActivity.class)
                .getBundle());
        ActivityController<InterstitialActivity> controller =
                Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        // an ad screen covers this one and closes: the second resume quits to the destination
        controller.pause().resume();

        // The destination comes from the main-fragment extra, so MainActivity is started on the
        // multiplayer screen.
        Intent next = awaitNext(controller.get());

        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.ScreenType.MULTIPLAYER_MAIN,
                new ActivityIntents.ExtrasReader(next.getExtras()).getMainFragment());
    }
}
