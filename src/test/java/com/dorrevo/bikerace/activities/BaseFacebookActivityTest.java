/*
 * Opens MainActivity on the multiplayer lobby, accepts the Facebook sign-in dialog and checks the
 * lobby switches from the login button to the new-game button with the local player's id and name.
 * It then waits for a known friend, opens the friends list through the new-game dialog and finds a
 * friend's name among the row texts. Logging out must bring back the login button and clear the
 * friends map, the login state and the access token. Each test starts with a fresh aws.local.dir
 * folder and a cleared multiplayer session, since MultiplayerManager.getInstance can carry state
 * over from an earlier test.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.callbacks.FacebookManager;
import com.xinggang.motofree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook sign-in from the lobby (the stand-in signs the local user in), the friends list it
 * brings, and the sign-out that takes the player back to the sign-in button.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFacebookActivityTest {
    /**
     * JUnit creates and deletes this folder around each test, so the aws folder below is new and
     * empty every run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so anything that reads aws.local.dir during the test
        // uses this test's folder.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        MultiplayerManager.getInstance().clearSession();
    }

    private static void waitFor(View view, int visibility) throws InterruptedException {
        // Polls until the visibility matches; the assertEquals afterwards reports the actual
        // visibility if the wait ended without it.
        Await.until(() -> view.getVisibility() == visibility);
        assertEquals(visibility, view.getVisibility());
    }

    private static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<String>();
        // List rows repeat the same id, so findViewById, which returns one match, would miss rows;
        // withId collects every match in tree order.
        for (View view : OnScreen.withId(root, id)) {
            if (view instanceof TextView) {
                // Trimmed so that padding spaces in a row's text do not break the contains check.
                found.add(((TextView) view).getText().toString().trim());
            }
        }
        return found;
    }

    @Test
    public void signingInFromTheLobbyShowsTheFriendsAndSigningOutEndsTheSession() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN).getBundle());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View root = activity.getFragment().getRootView();
        View login = root.findViewById(R.id.MultiplayerMain_ButtonLogin);
        View newGame = root.findViewById(R.id.MultiplayerMain_ButtonNewGame);

        login.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The login click opens a two-button dialog, and Button1 is the one that goes ahead with
        // sign-in.
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.Dialog_Two_Buttons_Button1).performClick();
        waitFor(newGame, View.VISIBLE);
        assertEquals(View.GONE, login.getVisibility());
        MultiplayerManager manager = MultiplayerManager.getInstance();
        assertTrue(manager.isLoggedIn());
        assertEquals("100000000000001", manager.getPlayerId());
        assertEquals("Local Player", FacebookManager.getInstance().getUserName());

        // Waits for friend 100000000000002 in the manager's friends map before opening the list,
        // so the list has rows to show.
        Await.offLooper(10000, () -> manager.getFriends().containsKey("100000000000002"));
        newGame.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.NewMultiGameDialog_ButtonFriends).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only name texts inside the lobby list are read, so a matching id elsewhere on the screen
        // cannot count.
        List<String> names = texts(root.findViewById(R.id.MultiplayerMain_List), R.id.MultiplayerFriendItem_Name_Text);
        assertTrue(names.toString(), names.contains("Ana L."));

        // Logs out through the manager directly rather than a button, then waits for the lobby to
        // show the login button again.
        manager.logout(activity);
        waitFor(login, View.VISIBLE);
        assertEquals(View.GONE, newGame.getVisibility());
        assertFalse(manager.isLoggedIn());
        assertTrue(manager.getFriends().isEmpty());
        assertNull(FacebookManager.getInstance().getAccessToken());
    }
}
