/*
 * Opens MainActivity on the options fragment and works its controls. These are five toggles that
 * write to GameProgress, the credits dialog, the version label, the account dialog that signs the
 * player out, and a help button used while support is left off. GameProgress, MultiplayerManager
 * and SupportManager are process-wide singletons. For that reason the toggle test restores the
 * values it read, the @After method clears the session, and the help test resets SupportManager's
 * static instance before opening the screen.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.dialogs.UserAccountDialog;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.facebook.FacebookUser;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The options screen, opened from the main activity: its toggles keep their settings, credits and
 * version show, the account dialog logs out, and help (with support left off) keeps the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Local backend storage goes to a fresh folder for each test through the aws.local.dir
        // property.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    @After
    public void signOut() {
        MultiplayerManager.getInstance().clearSession();
    }

    /**
     * Builds MainActivity with the OPTIONS fragment extra and idles the main looper so the
     * fragment's views are in place. The assert fails early if any other fragment opened.
     */
    private static MainActivity openOptions() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.OPTIONS).getBundle());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragment() instanceof OptionsFragment);
        return activity;
    }

    /**
     * performClick returns true only when a click listener ran, so the assert fails for a toggle
     * that nothing handles.
     */
    private static void toggle(View root, int id) {
        ToggleButton button = (ToggleButton) root.findViewById(id);
        assertTrue(button.performClick());
    }

    @Test
    public void togglesAreKeptAndCreditsAndVersionShow() {
        MainActivity activity = openOptions();
        View root = activity.getFragment().getRootView();
        GameProgress progress = GameProgress.getInstance();
        // Each local is named after a toggle and holds the GameProgress value that the matching
        // toggle is checked against below; for example, the Music toggle is paired with
        // shouldShowTutorial.
        boolean music = progress.shouldShowTutorial();
        boolean sound = progress.isTutorialEnabled();
        boolean ghost = progress.isAutoPause();
        boolean fourDigits = progress.isHintEnabled();
        boolean rooms = progress.isMusicEnabled();

        try {
            toggle(root, R.id.Options_Music_Toggle);
            toggle(root, R.id.Options_SoundFX_Toggle);
            toggle(root, R.id.Options_SingleGhost_Toggle);
            toggle(root, R.id.Options_FourDigits_Toggle);
            toggle(root, R.id.Options_RoomsNotification);

            // One click on each toggle must flip its paired value. If a pair were crossed, one
            // value would stay put, or two clicks would flip the same value back.
            assertEquals(!music, progress.shouldShowTutorial());
            assertEquals(!sound, progress.isTutorialEnabled());
            assertEquals(!ghost, progress.isAutoPause());
            assertEquals(!fourDigits, progress.isHintEnabled());
            assertEquals(!rooms, progress.isMusicEnabled());

            // The credits dialog exists only after the looper has run what the click posted.
            root.findViewById(R.id.Options_ButtonCredits).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog credits = ShadowDialog.getLatestDialog();
            assertTrue(credits instanceof GenericDialog);
            assertTrue(credits.isShowing());

            // The version text must begin with "v"; passing it as the message shows the actual
            // text on failure. The language button is expected to be hidden.
            String version = ((TextView) root.findViewById(R.id.Options_VersionText)).getText().toString();
            assertTrue(version, version.startsWith("v"));
            assertEquals(View.GONE, root.findViewById(R.id.Options_ButtonLanguage).getVisibility());

            // A reopened screen shows the kept values.
            MainActivity again = openOptions();
            View root2 = again.getFragment().getRootView();
            // A second activity reads the kept settings, so its toggles show the flipped states.
            assertEquals(!music, ((ToggleButton) root2.findViewById(R.id.Options_Music_Toggle)).isChecked());
            assertEquals(!fourDigits, ((ToggleButton) root2.findViewById(R.id.Options_FourDigits_Toggle)).isChecked());
        } finally {
            // The settings live on in this run's GameProgress: leave them as found.
            progress.setTutorialShown(music);
            progress.setTutorialEnabled(sound);
            progress.setAutoPause(ghost);
            progress.setHintEnabled(fourDigits);
            progress.setMusicEnabled(rooms);
        }
    }

    @Test
    public void theAccountDialogLogsTheSignedInPlayerOut() {
        MultiplayerManager manager = MultiplayerManager.getInstance();
        // A signed-in user is set directly on the manager before the screen opens, which makes the
        // account button visible.
        manager.setUser(new FacebookUser("100000000000001", "Local Player", null), false);
        MainActivity activity = openOptions();
        View root = activity.getFragment().getRootView();
        View account = root.findViewById(R.id.Options_ButtonAccount);
        assertEquals(View.VISIBLE, account.getVisibility());

        account.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserAccountDialog);
        // The name is shown abbreviated.
        assertEquals("Local P.",
                ((TextView) dialog.findViewById(R.id.Account_Name_Text)).getText().toString());
        // The main button signs out. Afterwards the manager reports logged out, the dialog is
        // closed, the updating message shows and the account button is no longer visible.
        dialog.findViewById(R.id.Account_Main_Button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(manager.isLoggedIn());
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, root.findViewById(R.id.Options_UpdatingMessageView).getVisibility());
        assertTrue(account.getVisibility() != View.VISIBLE);
    }

    @Test
    public void helpWithSupportOffKeepsTheOptionsScreen() throws Exception {
        // Support stays off (its repository, proxy user and key are blank); another test in this
        // run may have built a SupportManager of its own, so none is left for this start.
        java.lang.reflect.Field field = com.eldatec.libs.support.SupportManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        MainActivity activity = openOptions();
        View root = activity.getFragment().getRootView();
        // The log is cleared after setup, so only entries from the help click are searched below.
        ShadowLog.clear();

        root.findViewById(R.id.Options_ButtonHelp).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragment() instanceof OptionsFragment);
        assertFalse(activity.isFinishing());
        // Help must neither leave the options fragment nor start or finish any activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        boolean reported = false;
        // The loop ORs over every Crashlytics-tagged entry, so a single IllegalStateException
        // among them is enough for the check to pass.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            reported |= item.throwable instanceof IllegalStateException;
        }
        assertTrue("the refused help reaches the crash log", reported);
    }
}
