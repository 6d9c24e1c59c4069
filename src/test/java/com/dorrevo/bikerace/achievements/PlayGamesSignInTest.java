package com.dorrevo.bikerace.achievements;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.xinggang.motofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play Games from the options screen: signing in (the stand-in signs the local player in) enables
 * the achievements list, which opens Play Games' achievements screen; signing out disables it again.
 * One sign-in syncs the achievements once, however often an options screen was left and resumed,
 * and one already closed takes no part in it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesSignInTest {

    @Test
    public void signingInFromTheOptionsOpensTheAchievementsListAndSigningOutClosesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, optionsIntent()).setup().get();
        View root = activity.getFragment().getRootView();
        View signIn = root.findViewById(R.id.Options_GoogleSignInButton);
        View signOut = root.findViewById(R.id.Options_GoogleSignOutButton);
        View achievements = root.findViewById(R.id.Options_GoogleAchievementsButton);
        AchievementTracker tracker = AchievementTracker.getInstance(activity);
        if (tracker.isSignedIn()) {
            signOut.performClick();
        }
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertFalse(achievements.isEnabled());

        signIn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.isSignedIn());
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals(View.VISIBLE, signOut.getVisibility());
        assertTrue(achievements.isEnabled());

        achievements.performClick();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertNotNull(shown);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.getAction());

        signOut.performClick();
        assertFalse(tracker.isSignedIn());
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertFalse(achievements.isEnabled());
    }

    /**
     * Play Games as the stand-in in stubs/, except that what the game sends to its achievements
     * client (one "unlock" or "steps" per achievement with progress, each time the game syncs) is
     * written down. Used only by the tests that ask for it, which then run in a sandbox of their own.
     */
    @Implements(PlayGames.class)
    public static class RecordingPlayGames {
        /** The ids sent to Play Games, one entry per unlock or setSteps call. */
        static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected static AchievementsClient getAchievementsClient(Activity activity) {
            return new AchievementsClient() {
                @Override
                public void unlock(String id) {
                    sent.add(id);
                }

                @Override
                public void setSteps(String id, int numSteps) {
                    sent.add(id);
                }

                @Override
                public Task<Intent> getAchievementsIntent() {
                    return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
                }
            };
        }
    }

    private static ActivityController<MainActivity> openOptions() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, optionsIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Intent optionsIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.OPTIONS).getBundle());
        return intent;
    }

    /** Signs out (if a sign-in is left over) and makes progress on the device while signed out. */
    private static void crashOnceWhileSignedOut(MainActivity activity) {
        AchievementTracker tracker = AchievementTracker.getInstance(activity);
        if (tracker.isSignedIn()) {
            activity.getFragment().getRootView().findViewById(R.id.Options_GoogleSignOutButton).performClick();
        }
        assertFalse(tracker.isSignedIn());
        tracker.increment("AchievDieXTimes", 1);
    }

    @Test
    @Config(shadows = RecordingPlayGames.class, instrumentedPackages = "com.google.android.gms.games")
    public void oneSignInSyncsTheAchievementsOnceAfterTheOptionsWereResumedAndClosed() {
        ActivityController<MainActivity> first = openOptions();
        View firstSignIn = first.get().getFragment().getRootView().findViewById(R.id.Options_GoogleSignInButton);
        crashOnceWhileSignedOut(first.get());
        // The player leaves for another app and comes back, three times, then closes the screen.
        for (int i = 0; i < 3; i++) {
            first.pause().stop().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        first.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity second = openOptions().get();
        View signIn = second.getFragment().getRootView().findViewById(R.id.Options_GoogleSignInButton);
        RecordingPlayGames.sent.clear();
        signIn.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AchievementTracker.getInstance(second).isSignedIn());
        assertEquals(View.GONE, signIn.getVisibility());
        // The crash made while signed out reaches Play Games once: one sync for one sign-in.
        assertEquals(RecordingPlayGames.sent.toString(), 1, frequency(RecordingPlayGames.sent, "AchievDieXTimes"));
        // The closed screen is left as it was.
        assertEquals(View.VISIBLE, firstSignIn.getVisibility());
    }
}
