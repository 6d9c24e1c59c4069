/*
 * Tests how remote values meet the defaults. setUp serves the same config each time: a JSON object
 * whose limits value is itself a JSON string and whose plain value is a number. Limits merges only
 * its non-null fields, so a partial update keeps the rest. Recorder logs every listener call in
 * order, so tests can compare the whole sequence. The tests cover the served path, a callback that
 * refuses the config, a failing source, a value sent as an object, and a newer config that leaves
 * a key out.
 */
package com.eldatec.libs.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.ServedConfig;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.gdpr.GDPRHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servers.RemoteConfigServer;

/** Remote config: the server's values merged over the defaults, kept, and listeners told. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteConfigTest {

    /** A config value of the kind the libraries define. */
    public static class Limits implements RemoteConfigCustomDataType<Limits> {
        /**
         * Boxed so that null can mean a field is absent from an update.
         */
        Integer maxLives;
        String title;

        Limits(Integer maxLives, String title) {
            this.maxLives = maxLives;
            this.title = title;
        }

        @Override
        public void mergeData(Limits update) {
            // Only fields present in the update overwrite: the update {maxLives:7} over (3,
            // "Welcome") gives (7, "Welcome").
            if (update.maxLives != null) maxLives = update.maxLives;
            if (update.title != null) title = update.title;
        }
    }

    static class Recorder implements UpdateListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onUpdateStarted() { calls.add("started"); }
        @Override public void onUpdateFinished() { calls.add("finished"); }
        @Override public void onUpdateFailed() { calls.add("failed"); }
        @Override public void onUpdateUnnecessary() { calls.add("unnecessary"); }

        boolean ended() {
            // True once the update has ended either way; an unnecessary update alone does not end
            // a wait.
            return calls.contains("finished") || calls.contains("failed");
        }
    }

    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class; setUp picks the config it returns.
        ServedConfig.startServer();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AnalyticsManager.init(context, new GDPRHelper.Builder(context).build()).finishInit();
        // limits is sent as an escaped JSON string and plain as a number, and both must come out
        // as values.
        ServedConfig.useConfig("{\"limits\":\"{\\\"maxLives\\\":7}\",\"plain\":5}");
    }

    @Test
    public void serverValuesAreMergedOverDefaultsAndKept() throws Exception {
        RemoteConfig config = new RemoteConfig(context, true);
        Limits defaults = new Limits(3, "Welcome");
        config.defineDefaultValue("limits", defaults);
        Recorder recorder = new Recorder();
        config.registerListener(recorder);

        // The test waits on ended, since the listener calls may come after onStart returns.
        config.onStart();
        Await.until(recorder::ended);

        assertEquals("[started, finished]", recorder.calls.toString());
        Limits merged = (Limits) config.getData("limits");
        assertEquals(Integer.valueOf(7), merged.maxLives);
        assertEquals("Welcome", merged.title);
        // The defaults passed in still hold 3, so the merged value is a different object.
        assertEquals(Integer.valueOf(3), defaults.maxLives);
        assertEquals(5, config.getData("plain"));
        // The query sent to the server names the platform.
        assertTrue(RemoteConfigServer.getLastQuery().contains("platform=android"));

        config.onStart();
        // A second onStart right after a successful update reports unnecessary, and does so before
        // returning, since no wait comes before this check.
        assertEquals("[started, finished, unnecessary]", recorder.calls.toString());

        RemoteConfig nextRun = new RemoteConfig(context, true);
        nextRun.defineDefaultValue("limits", new Limits(3, "Welcome"));
        // A new instance sees the kept value at once, before any update, merged over its own
        // defaults.
        assertEquals(Integer.valueOf(7), ((Limits) nextRun.getData("limits")).maxLives);
    }

    @Test
    public void refusedOrFailedUpdateKeepsTheDefaults() throws Exception {
        RemoteConfig config = new RemoteConfig(context, true);
        config.defineDefaultValue("limits", new Limits(3, "Welcome"));
        config.registerCallback(new UpdateCallback() {
            @Override
            public boolean shouldAcceptConfig(JSONObject json) {
                // Refusing the JSON counts as a failed update.
                return false;
            }
        });
        Recorder recorder = new Recorder();
        config.registerListener(recorder);
        config.forceUpdate();
        Await.until(recorder::ended);
        assertEquals("[started, failed]", recorder.calls.toString());
        assertEquals(Integer.valueOf(3), ((Limits) config.getData("limits")).maxLives);

        RemoteConfig broken = new RemoteConfig(context, new RemoteConfigSource() {
            @Override
            public void retrieve(Listener listener) {
                // Fails at once, so forceUpdate has ended by the time it returns and no wait is
                // needed.
                listener.onError(new java.io.IOException("offline"));
            }
        }, false);
        broken.defineDefaultValue("limits", new Limits(3, "Welcome"));
        Recorder second = new Recorder();
        broken.registerListener(second);
        broken.forceUpdate();
        assertEquals("[started, failed]", second.calls.toString());
        // The failure leaves the defaults in place.
        assertEquals("Welcome", ((Limits) broken.getData("limits")).title);
    }

    @Test
    public void valueSentAsObjectIsMergedToo() throws Exception {
        RemoteConfig config = new RemoteConfig(context, new RemoteConfigSource() {
            @Override
            public void retrieve(Listener listener) {
                // Here limits arrives as a JSON object instead of a string and merges the same
                // way, changing only title.
                listener.onSuccess("{\"limits\":{\"title\":\"Season 2\"}}");
            }
        }, false);
        config.defineDefaultValue("limits", new Limits(3, "Welcome"));
        Recorder recorder = new Recorder();
        config.registerListener(recorder);
        config.forceUpdate();
        assertEquals("[started, finished]", recorder.calls.toString());
        Limits merged = (Limits) config.getData("limits");
        assertEquals("Season 2", merged.title);
        assertEquals(Integer.valueOf(3), merged.maxLives);
    }

    @Test
    public void keyLeftOutOfANewerConfigIsGone() throws Exception {
        // Each retrieve serves the next entry: first plain 5 with event 1, then plain 6 alone.
        final List<String> served = new ArrayList<>(Arrays.asList("{\"plain\":5,\"event\":1}", "{\"plain\":6}"));
        RemoteConfig config = new RemoteConfig(context, new RemoteConfigSource() {
            @Override
            public void retrieve(Listener listener) {
                listener.onSuccess(served.remove(0));
            }
        }, false);
        config.forceUpdate();
        assertEquals(1, config.getData("event"));
        config.forceUpdate();
        assertEquals(6, config.getData("plain"));
        // The second config replaces the first as a whole instead of merging into it, so event is
        // gone.
        assertNull(config.getData("event"));
    }
}
