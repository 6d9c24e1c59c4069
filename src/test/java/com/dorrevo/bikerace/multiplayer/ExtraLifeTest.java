/*
 * Plays a friend match through to a crash and works with the extra-life dialog it brings up. The
 * shared helper signs in with two users, opens the friends list, starts a game from the friend's
 * row and rides to a crash. With no video served, Get it opens a generic dialog and starts no
 * activity. With a video made ready first, Get it leads to a new race. Crashing there brings no
 * second offer.
 */
package com.dorrevo.bikerace.multiplayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.ads.ServedVideo;
import com.dorrevo.bikerace.dialogs.ExtraLifeDialog;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A friend match's extra life: after a crash the extra-life dialog (the bike, Get it, Cancel)
 * asks for a rewarded video. With none served Get it tells the player so and nothing starts; a
 * watched one races again, once.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraLifeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Points the aws.local.dir system property at a new folder, so each test starts with an
        // empty directory there.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    @After
    public void tearDown() {
        // Clears these system properties after each test, so a value set during one test does not
        // reach the next.
        System.clearProperty("facebook.local.user");
        System.clearProperty("facebook.local.friends");
    }

    @Test
    public void withNoVideoThePlayerIsToldAndNothingStarts() throws Exception {
        PlayActivity race = crashAgainstAFriend();
        ExtraLifeDialog offer = OnScreen.dialog(ExtraLifeDialog.class);
        assertNotNull("the extra life is offered", offer);
        offer.findViewById(R.id.ExtraLifeDialog_GetItBtn).performClick();
        assertNotNull("no video: the player is told", OnScreen.dialog(GenericDialog.class));
        // No intent was started from the race, so the player is not sent into a new race.
        assertNull("no race again", shadowOf(race).getNextStartedActivity());
    }

    @Test
    public void aWatchedVideoRacesAgainOnce() throws Exception {
        // The video is made ready before the match starts, so Get it has one to play.
        ServedVideo.ready("{" + ServedVideo.VIDEOS_ON + "}");
        PlayActivity race = crashAgainstAFriend();
        OnScreen.dialog(ExtraLifeDialog.class).findViewById(R.id.ExtraLifeDialog_GetItBtn).performClick();
        PlayActivity again = Lobby.next(race, PlayActivity.class);
        assertTrue(Lobby.rideToCrash(again).isCrashed());
        // After the second crash, no extra-life dialog comes up again.
        assertNull("one extra life", OnScreen.dialog(ExtraLifeDialog.class));
    }

    /** Signed in, a new game against a friend, crashed. */
    private static PlayActivity crashAgainstAFriend() throws Exception {
        // Each user is given as id:name; the friend's row is found below by the shortened name the
        // list shows.
        MainActivity lobby = Lobby.signInAs("100000000000001:Local Player", "100000000000002:Ana Lima");
        Lobby.friends(lobby);
        Lobby.tapInRow(lobby, "Ana L.", R.id.MultiplayerFriendItem_Button_Play);
        PlayActivity race = Lobby.next(lobby, PlayActivity.class);
        assertTrue(Lobby.rideToCrash(race).isCrashed());
        return race;
    }
}
