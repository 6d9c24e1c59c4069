/*
 * Covers the multiplayer lobby fragment inside MainActivity, link parsing and the ranking builder.
 * Backend storage goes to a temporary folder named by a system property. setUp sets that property
 * before any activity starts. tearDown clears the facebook.local properties and the
 * MultiplayerManager session, because that singleton would otherwise carry a login into the next
 * test. Lobby helpers sign in, switch users and step through the screens a new game opens.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.dorrevo.bikerace.multiplayer.Lobby;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The multiplayer lobby and ranking: the lobby opens on the main screen and asks a player who is
 * not signed in to sign in; a new-game link reaches the main screen and opens the lobby, and names
 * the opponent, by their profile when no friend; the ranking is empty without a sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerMainFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The aws.local.dir property points local backend storage at a fresh folder for each test.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    @After
    public void tearDown() {
        // System properties and the manager's session are process-wide. Clearing them lets each
        // test start signed out.
        System.clearProperty("facebook.local.user");
        System.clearProperty("facebook.local.friends");
        MultiplayerManager.getInstance().clearSession();
    }

    @Test
    public void lobbyOpensFromTheMainScreenAndAsksToSignIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN).getBundle());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Nobody is signed in, so the fragment shows the login button and hides the new-game
        // button.
        assertTrue(activity.getFragment() instanceof MultiplayerMainFragment);
        View root = activity.getFragment().getRootView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.MultiplayerMain_ButtonLogin).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.MultiplayerMain_ButtonNewGame).getVisibility());
    }

    /** A bikerace://newgame link reaches the running main screen (the manifest's filter), which opens the lobby. */
    @Test
    public void aNewGameLinkOpensTheLobby() {
        // The package manager must resolve the browsable link to MainActivity, which shows that
        // the manifest's filter matches the bikerace scheme and the newgame host.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bikerace://newgame?id=100000000000002"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        assertTrue(main.get().getFragment() instanceof MainMenuFragment);
        // newIntent hands the link to the already running activity, which must swap its menu
        // fragment for the lobby.
        main.newIntent(link);
        assertTrue(main.get().getFragment() instanceof MultiplayerMainFragment);
    }

    /** Find with the link of Dora, who signed in here once and is no friend: the match is hers, by her profile's name. */
    @Test
    public void aLinkOfAPlayerWhoIsNoFriendStartsTheMatchUnderTheirProfileName() throws Exception {
        // One player signs in first, then a local user whose friend list holds a different id
        // takes over. The id typed into Find therefore belongs to a player known only through that
        // earlier profile, and the match takes its name from it.
        Lobby.signInAs("100000000000009:Dora Reis", "");
        MainActivity lobby = Lobby.switchTo("100000000000001:Local Player", "100000000000002:Ana Lima");
        Lobby.newGame(lobby, R.id.NewMultiGameDialog_ButtonFind);
        Dialog find = ShadowDialog.getLatestDialog();
        ((EditText) find.findViewById(R.id.Find_LinkInput)).setText("bikerace://newgame?id=100000000000009");
        find.findViewById(R.id.Find_Open).performClick();
        // Lobby.next waits for the PlayActivity that the Find dialog launches, so the match exists
        // before it is read.
        Lobby.next(lobby, PlayActivity.class);
        assertEquals("Dora Reis", MultiplayerManager.getInstance().getMatch().getOpponentName());
    }

    @Test
    public void aNewGameLinkNamesTheOpponentAndOtherLinksNone() {
        assertEquals("100000000000002",
                MultiplayerMainFragment.newGamePlayerId(Uri.parse("bikerace://newgame?id=100000000000002")));
        assertNull(MultiplayerMainFragment.newGamePlayerId(Uri.parse("http://127.0.0.1/i/1001")));
        assertNull(MultiplayerMainFragment.newGamePlayerId(Uri.parse("bikerace://shop?id=1")));
        assertNull(MultiplayerMainFragment.newGamePlayerId(Uri.parse("bikerace://newgame")));
        assertNull(MultiplayerMainFragment.newGamePlayerId(Uri.parse("bikerace://newgame?id=%20")));
        assertNull(MultiplayerMainFragment.newGamePlayerId(null));
    }

    @Test
    public void rankingIsEmptyWithoutSignIn() {
        MultiplayerManager manager = MultiplayerManager.getInstance();
        // The session is cleared here as well, so a login left by another test cannot fill the
        // ranking.
        manager.clearSession();
        assertTrue(MultiplayerRankingActivity.buildRanking(manager).isEmpty());
    }
}
