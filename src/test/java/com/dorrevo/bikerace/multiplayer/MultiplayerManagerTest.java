package com.dorrevo.bikerace.multiplayer;

import android.content.Intent;
import android.view.View;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.match.MultiplayerMatch;
import com.dorrevo.facebook.FacebookUser;
import com.facebook.login.LoginManager;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * Poking a friend who is late: a match that has waited for the opponent a day shows the poke
 * button in the lobby; a tap sends the poke and the match can't be poked again for a day.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    @After
    public void tearDown() {
        MultiplayerManager.getInstance().clearSession();
    }

    private static View findVisible(View root, int id) {
        return OnScreen.withId(root, id).stream().filter(View::isShown).findFirst().orElse(null);
    }

    @Test
    public void aFriendLateADayIsPokedFromTheLobbyOnceADay() throws Exception {
        MultiplayerManager manager = MultiplayerManager.getInstance();
        MultiplayerManager.init(RuntimeEnvironment.getApplication());
        LoginManager.getInstance().logInWithReadPermissions(null, null);
        manager.setUser(new FacebookUser("100000000000001", "Local Player", null), false);

        Match match = manager.startMatch("100000000000002", "Ana Lima");
        SampleRecording path = new SampleRecording();
        path.addSample(new PlayerEntry(0, 0, 0));
        match.addRace(Bike.BikeType.REGULAR, 30f, path, null, "Local Player");
        assertFalse("just raced", manager.canPoke(RuntimeEnvironment.getApplication(), match));
        // The friend has not raced for two days.
        MultiplayerMatch stored = manager.getMatchRepository().load(match.getMatchId());
        stored.setUpdatedAtTimestamp(new Date(System.currentTimeMillis() - 2 * MultiplayerManager.POKE_INTERVAL_MILLIS));
        manager.getMatchRepository().save(stored);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN).getBundle());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View root = activity.getFragment().getRootView();

        Await.until(() -> findVisible(root, R.id.MultiplayerItem_Button_Poke) != null);
        View poke = findVisible(root, R.id.MultiplayerItem_Button_Poke);
        assertNotNull("the late friend's row offers a poke", poke);
        poke.performClick();
        String sent = activity.getString(R.string.MultiplayerMain_PokeSent, "Ana Lima");
        Await.until(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, poke.getVisibility());

        Match reloaded = new Match(match.getMatchId(), "100000000000001");
        assertEquals(Match.MatchState.WAITING, reloaded.getState());
        assertFalse("poked today", manager.canPoke(activity, reloaded));
    }
}
