package com.dorrevo.bikerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.RemoteConfigSource;
import com.eldatec.libs.remoteconfig.UpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRemoteConfigTest {

    private static AppRemoteConfig configServing(final String json) {
        RemoteConfigSource source = new RemoteConfigSource() {
            @Override
            public void retrieve(Listener listener) {
                listener.onSuccess(json);
            }
        };
        return new AppRemoteConfig(new RemoteConfig(RuntimeEnvironment.getApplication(), source, false));
    }

    @Test
    public void withoutAConfigTheDefaultsHold() {
        AppRemoteConfig config = configServing("{}");

        assertTrue(config.isDuelEnabled());
        assertEquals(0L, config.getSantaEndTime());
        assertEquals(1, config.getMultiplayerQueues().length);
        assertEquals(0, config.getBikeUnlockSlots().length);
    }

    @Test
    public void anUpdateReplacesTheDefaultsAndTellsTheListeners() {
        AppRemoteConfig config = configServing(
                "{\"duel_enabled\":false,\"duel_star_limit\":40,\"bike_unlock_slots\":[3,5],"
                        + "\"santa_end_time\":\"1700000000000\",\"rating_prompt_threshold\":\"many\"}");
        final boolean[] finished = {false};
        config.addUpdateListener(new UpdateListener() {
            public void onUpdateStarted() { }
            public void onUpdateFinished() { finished[0] = true; }
            public void onUpdateFailed() { }
            public void onUpdateUnnecessary() { }
        });

        config.startPolling();
        shadowOf(Looper.getMainLooper()).idle();
        config.stopPolling();

        assertTrue(finished[0]);
        assertFalse(config.isDuelEnabled());
        assertEquals(40, config.getDuelStarLimit());
        assertEquals(2, config.getBikeUnlockSlots().length);
        assertEquals(1, config.getBikeUnlockSlots()[1].getIndex());
        assertEquals(1700000000000L, config.getSantaEndTime());
        assertEquals("a value of the wrong type keeps the default", 5, config.getRatingPromptThreshold());
    }
}
