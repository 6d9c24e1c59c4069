package com.dorrevo.bikerace.duel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.views.DuelActivity;
import com.dorrevo.bikerace.duel.views.DuelMainFragment;
import com.dorrevo.bikerace.duel.views.DuelPopupView;
import com.dorrevo.bikerace.duel.views.DuelRankingFragment;
import com.dorrevo.bikerace.duel.views.DuelUpgradeFragment;
import com.dorrevo.bikerace.fest.FestManager;
import com.sun.net.httpserver.HttpServer;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import servers.DuelServer;
import servers.FestApiServer;

/**
 * The duel lobby's upgrade and ranking screens, opened from its boxes, and the rename from its
 * header, against the game-server stand-in (and the fest API, where the lobby registers a new
 * player and a rename is kept).
 */
@RunWith(RobolectricTestRunner.class)
public class DuelLobbyTest {
    private DuelServer server;
    private HttpServer fest;
    private ActivityController<DuelActivity> controller;
    private DuelActivity lobby;

    @Before
    public void setUp() throws Exception {
        server = DuelServer.start(DuelServer.PORT);
        fest = FestApiServer.start(FestApiServer.PORT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DuelActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withReturnToActivity(MainActivity.class).getBundle());
        controller = Robolectric.buildActivity(DuelActivity.class, intent).setup();
        lobby = controller.get();
        Await.until(20000, () -> !text(R.id.Duel_Header_Coins).isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        fest.stop(0);
    }

    /** The view of this id on the screen shown (the current fragment's), or null. */
    private View shown(int id) {
        View screen = lobby.getFragment() != null ? lobby.getFragment().getView() : null;
        return screen == null ? null : screen.findViewById(id);
    }

    private String text(int id) {
        View view = shown(id);
        return view == null ? "" : ((TextView) view).getText().toString().trim();
    }

    private void tap(int id) throws InterruptedException {
        Await.until(() -> shown(id) != null);
        shown(id).performClick();
    }

    /** No coins for the upgrade: the pot is filled with rubies, the upgrade starts and is finished now with rubies. */
    @Test
    public void anUpgradePaidWithRubiesIsFinishedNow() throws InterruptedException {
        assertEquals("50", text(R.id.Duel_Header_Rubies));
        assertEquals("1", text(R.id.Duel_LevelBox_LevelValue));
        tap(R.id.Duel_UpgradeBox_Background);
        tap(R.id.Duel_Upgrade_FinishButton);
        tap(R.id.Duel_NotEnoughCoins_StartButton);
        Await.until(() -> lobby.getFragment() instanceof DuelMainFragment && "100".equals(text(R.id.Duel_Header_Coins)));
        assertEquals("the pot filled for 20 rubies, the upgrade started for 100 coins", "30", text(R.id.Duel_Header_Rubies));
        tap(R.id.Duel_UpgradeBox_Background);
        tap(R.id.Duel_Upgrade_FinishButton);
        Await.until(() -> lobby.getFragment() instanceof DuelMainFragment && "2".equals(text(R.id.Duel_LevelBox_LevelValue)));
        assertEquals("the next bike level", "2", text(R.id.Duel_LevelBox_LevelValue));
        assertEquals("finished now for a ruby", "29", text(R.id.Duel_Header_Rubies));
    }

    /** The level reached by an upgrade is shown again as it is when the lobby refreshes the player. */
    @Test
    public void theNewLevelStaysOnARefresh() throws InterruptedException {
        tap(R.id.Duel_UpgradeBox_Background);
        tap(R.id.Duel_Upgrade_FinishButton);
        tap(R.id.Duel_NotEnoughCoins_StartButton);
        Await.until(() -> lobby.getFragment() instanceof DuelMainFragment && "100".equals(text(R.id.Duel_Header_Coins)));
        tap(R.id.Duel_UpgradeBox_Background);
        tap(R.id.Duel_Upgrade_FinishButton);
        Await.until(() -> lobby.getFragment() instanceof DuelMainFragment && "2".equals(text(R.id.Duel_LevelBox_LevelValue)));
        ((DuelMainFragment) lobby.getFragment()).updateDuelInfo(DuelManager.getLobby().player);
        assertEquals("2", text(R.id.Duel_LevelBox_LevelValue));
    }

    /**
     * A first entry asks for the player only once connected, so no failure shows; below the
     * trophies that unlock it, the ranking says how many it takes.
     */
    @Test
    public void theRankingOpensLockedForANewPlayer() throws InterruptedException {
        assertNull("no player update failure", OnScreen.dialog(GenericDialog.class));
        tap(R.id.Duel_RankingBox_Background);
        Await.until(() -> shown(R.id.DuelRanking_LockText) != null);
        assertTrue(lobby.getFragment() instanceof DuelRankingFragment);
        assertEquals(View.VISIBLE, shown(R.id.DuelRanking_LockText).getVisibility());
        assertEquals("Win 50 trophies to unlock the ranking", text(R.id.DuelRanking_LockText));
    }

    /**
     * The duel player goes by the name of the fest account the lobby registered; a new name
     * chosen on the rename screen (a tap on the name) is kept by the fest server and the header
     * shows it.
     */
    @Test
    public void aRenameShowsInTheHeader() throws InterruptedException {
        assertEquals(FestManager.getInstance().getPlayerProfile().getName(), text(R.id.Duel_Header_PlayerName));
        tap(R.id.Duel_Header_Profile_View);
        View rename = DuelRaceTest.find(lobby.getWindow().getDecorView(), DuelPopupView.class);
        DuelRaceTest.find(rename, EditText.class).setText("Zora Duel2");
        ArrayList<View> ok = new ArrayList<View>();
        rename.findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        Await.until(() -> "Zora Duel2".equals(text(R.id.Duel_Header_PlayerName)));
        assertEquals("Zora Duel2", text(R.id.Duel_Header_PlayerName));
    }

    /** The lobby follows the rankings once the player is loaded, and no longer once the player has left it. */
    @Test
    public void aLeftLobbyNoLongerFollowsTheRankings() {
        Object follower = ReflectionHelpers.getField(lobby.getFragment(), "duelListener");
        List<?> following = ReflectionHelpers.getField(DuelManager.getLobby(), "rankingListeners");
        assertTrue(following.contains(follower));
        controller.pause().stop();
        assertFalse("a lobby left behind keeps no ranking listener", following.contains(follower));
    }
}
