package com.dorrevo.bikerace.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.xinggang.motofree.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The multiplayer lobby as a player uses it: opened the way the program opens it (MainActivity's
 * MULTIPLAYER_MAIN extra), its sign-in, new-game dialog and rows, and the screens it starts.
 */
public final class Lobby {
    private Lobby() {
    }

    /** The lobby, opened as PlayActivity.leave and the notifications open it. */
    public static MainActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN).getBundle());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Signs in with the sign-in button and its dialog; waits for the new-game button. */
    public static void signIn(MainActivity lobby) throws InterruptedException {
        View root = lobby.getFragment().getRootView();
        root.findViewById(R.id.MultiplayerMain_ButtonLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_Two_Buttons_Button1).performClick();
        View newGame = root.findViewById(R.id.MultiplayerMain_ButtonNewGame);
        Await.until(() -> newGame.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, newGame.getVisibility());
    }

    /** Signs in from the lobby as this Facebook user ("id:name") with these friends ("id:name,..."). */
    public static MainActivity signInAs(String user, String friends) throws InterruptedException {
        System.setProperty("facebook.local.user", user);
        System.setProperty("facebook.local.friends", friends);
        MainActivity lobby = open();
        signIn(lobby);
        return lobby;
    }

    /** Signs out in the options' account dialog, and in again from the lobby as another user. */
    public static MainActivity switchTo(String user, String friends) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.OPTIONS).getBundle());
        MainActivity options = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        options.getFragment().getRootView().findViewById(R.id.Options_ButtonAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.Account_Main_Button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return signInAs(user, friends);
    }

    /** New game, then Friends once the friends have come from Facebook: the friends' rows. */
    public static void friends(MainActivity lobby) throws InterruptedException {
        Await.offLooper(10000, () -> !MultiplayerManager.getInstance().getFriends().isEmpty());
        newGame(lobby, R.id.NewMultiGameDialog_ButtonFriends);
    }

    /** New game, then the dialog's button with this id. */
    public static void newGame(MainActivity lobby, int buttonId) {
        lobby.getFragment().getRootView().findViewById(R.id.MultiplayerMain_ButtonNewGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view with this id in the row (of the lobby's list) that shows this name. */
    public static View inRow(MainActivity lobby, String name, int id) {
        View list = lobby.getFragment().getRootView().findViewById(R.id.MultiplayerMain_List);
        for (View row : children(list)) {
            for (View text : OnScreen.withId(row, R.id.MultiplayerItem_Name_Text)) {
                if (((TextView) text).getText().toString().trim().equals(name)) {
                    return shown(row, id);
                }
            }
            for (View text : OnScreen.withId(row, R.id.MultiplayerFriendItem_Name_Text)) {
                if (((TextView) text).getText().toString().trim().equals(name)) {
                    return shown(row, id);
                }
            }
        }
        return null;
    }

    /** Waits for the row of this name to show the view with this id, and taps it. */
    public static void tapInRow(MainActivity lobby, String name, int id) throws InterruptedException {
        Await.until(() -> inRow(lobby, name, id) != null);
        View view = inRow(lobby, name, id);
        assertNotNull("no " + name + " row with that button", view);
        view.performClick();
    }

    private static View shown(View row, int id) {
        for (View v : OnScreen.withId(row, id)) {
            if (v.isShown()) {
                return v;
            }
        }
        return null;
    }

    private static List<View> children(View list) {
        List<View> rows = new ArrayList<View>();
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            rows.add(group.getChildAt(i));
        }
        return rows;
    }

    /** The screen that this one started (waiting for a start made off the UI thread), built and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<Intent>();
        Await.until(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(type.getName())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        assertNotNull("did not open " + type.getSimpleName(), started.get());
        return Robolectric.buildActivity(type, started.get()).setup().get();
    }

    /** The panel's button that shows this text, tapped. */
    public static void tapPanel(PlayActivity race, String text) {
        ArrayList<View> found = new ArrayList<View>();
        race.getPanel().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals("one " + text + " button", 1, found.size());
        found.get(0).performClick();
    }

    /** Throttle held low on the right and the rider leaning back through the top strip: the bike loops over. */
    public static GameController rideToCrash(PlayActivity race) {
        GameController controller = race.getController();
        View view = race.getRaceView();
        float width = Math.max(10, view.getWidth());
        float height = Math.max(10, view.getHeight());
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        float[][] fingers = {{width * 0.9f, height * 0.9f}, {width * 0.1f, height * 0.1f}};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 60 * 60 && controller.isRacing(); i++) {
            looper.idleFor(Duration.ofMillis(16));
        }
        // The crash panel follows the tumble.
        looper.idleFor(Duration.ofSeconds(2));
        return controller;
    }
}
