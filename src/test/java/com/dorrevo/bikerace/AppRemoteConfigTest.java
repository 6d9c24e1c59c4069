/*
 * Tests the app's remote config in two ways. The first serves a config that the main menu picks
 * up, and the duel button's visibility must follow duel_enabled. The other tests wrap a
 * RemoteConfig whose source answers at once with fixed JSON. With "{}" the defaults must hold, and
 * a full JSON must replace each value, except one whose type does not fit.
 */
package com.dorrevo.bikerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.RemoteConfigSource;
import com.eldatec.libs.remoteconfig.UpdateListener;

import android.view.View;

import com.dorrevo.bikerace.activities.MainActivity;
import com.xinggang.motofree.R;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRemoteConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, so every serveDuel call in the menu test reaches the
        // same server.
        ServedConfig.startServer();
    }

    /** Serves duel_enabled, then lets the main menu take the update. */
    private static void serveDuel(boolean enabled) throws Exception {
        // The JSON is built by concatenation: true gives {"duel_enabled":true}.
        ServedConfig.serve("{\"duel_enabled\":" + enabled + "}", "duel_enabled", enabled);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theServersConfigAndTheABGroupSwitchTheMainMenusDuelOnUpdate() throws Exception {
        // Gives the screen a new temporary folder under this property before it is built.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        serveDuel(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View duel = activity.getFragment().getRootView().findViewById(R.id.MainMenu_Button_Duel_Container);
        // The default config and the A/B group that this machine's server gives (2) show duels.
        assertEquals(View.VISIBLE, duel.getVisibility());

        // The finally block serves true again even when the assert fails, so the server is not
        // left with duels turned off.
        try {
            serveDuel(false);
            assertEquals(View.GONE, duel.getVisibility());
        } finally {
            serveDuel(true);
        }
        assertEquals(View.VISIBLE, duel.getVisibility());
    }

    private static AppRemoteConfig configServing(final String json) {
        RemoteConfigSource source = new RemoteConfigSource() {
            @Override
            public void retrieve(Listener listener) {
                // Answers synchronously on the caller's thread, so RemoteConfig.forceUpdate
                // applies this JSON before it returns and no download is made.
                listener.onSuccess(json);
            }
        };
        // Because a source is given, RemoteConfig never builds its online source.
        return new AppRemoteConfig(new RemoteConfig(RuntimeEnvironment.getApplication(), source, false));
    }

    @Test
    public void withoutAConfigTheDefaultsHold() {
        AppRemoteConfig config = configServing("{}");

        // Under "{}" no key is present, so each value read here is the fallback that
        // AppRemoteConfig itself defines.
        assertTrue(config.isDuelEnabled());
        assertEquals(0L, config.getSantaEndTime());
        assertEquals(1, config.getMultiplayerQueues().length);
        assertEquals(0, config.getBikeUnlockSlots().length);
    }

    @Test
    public void anUpdateReplacesTheDefaultsAndTellsTheListeners() {
        // santa_end_time comes as a string and rating_prompt_threshold as a word; the asserts
        // expect the first read as the number 1700000000000 and the second to leave its default of
        // 5.
        AppRemoteConfig config = configServing(
                "{\"duel_enabled\":false,\"duel_star_limit\":40,\"bike_unlock_slots\":[[3,0],[5,10]],"
                        + "\"santa_end_time\":\"1700000000000\",\"rating_prompt_threshold\":\"many\"}");
        final boolean[] finished = {false};
        config.addUpdateListener(new UpdateListener() {
            public void onUpdateStarted() { }
            public void onUpdateFinished() { finished[0] = true; }
            public void onUpdateFailed() { }
            public void onUpdateUnnecessary() { }
        });

        // One idle of the main looper between start and stop is enough, because the source
        // delivers synchronously.
        config.startPolling();
        shadowOf(Looper.getMainLooper()).idle();
        config.stopPolling();

        assertTrue(finished[0]);
        assertFalse(config.isDuelEnabled());
        assertEquals(40, config.getDuelStarLimit());
        assertEquals(2, config.getBikeUnlockSlots().length);
        // The second slot is [5,10], and its index is expected to be the second number, 10.
        assertEquals("the progress the config gives", 10, config.getBikeUnlockSlots()[1].getIndex());
        assertEquals(1700000000000L, config.getSantaEndTime());
        assertEquals("a value of the wrong type keeps the default", 5, config.getRatingPromptThreshold());
    }
}
