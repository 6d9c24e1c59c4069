package com.dorrevo.bikerace.achievements;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.xinggang.motofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play Games from the options screen: signing in (the stand-in signs the local player in) enables
 * the achievements list, which opens Play Games' achievements screen; signing out disables it again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesSignInTest {

    @Test
    public void signingInFromTheOptionsOpensTheAchievementsListAndSigningOutClosesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.OPTIONS).getBundle());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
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
}
