package com.dorrevo.bikerace;

import static org.junit.Assert.assertEquals;

import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import servers.RemoteConfigServer;

/** The remote-config stand-in for tests that switch the game's settings through the server. */
public final class ServedConfig {
    private ServedConfig() {
    }

    public static void startServer() throws Exception {
        try {
            RemoteConfigServer.start(RemoteConfigServer.PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        }
    }

    /** Writes the config to a file and points the server at it: its next answer is this config. */
    public static void useConfig(String json) throws Exception {
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(RemoteConfigServer.CONFIG_FILE, file.getPath());
    }

    /** Serves the config and waits until the app's remote config holds the key's new value. */
    public static void serve(String json, String key, Object expected) throws Exception {
        RemoteConfig config = AppRemoteConfig.getInstance().getRemoteConfig();
        serve(json, () -> String.valueOf(expected).equals(String.valueOf(config.getData(key))));
        assertEquals(String.valueOf(expected), String.valueOf(config.getData(key)));
    }

    /** Serves the config and waits until it has arrived as the caller sees it. */
    public static void serve(String json, BooleanSupplier arrived) throws Exception {
        useConfig(json);
        RemoteConfig config = AppRemoteConfig.getInstance().getRemoteConfig();
        // A fetch begun in an earlier test lost its main-thread reply when Robolectric reset the
        // looper, which leaves the config marked as updating: clear the mark.
        java.lang.reflect.Field updating = RemoteConfig.class.getDeclaredField("updating");
        updating.setAccessible(true);
        updating.set(config, false);
        config.forceUpdate();
        Await.until(arrived);
    }
}
