package com.dorrevo.bikerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.dorrevo.bikerace.activities.MainActivity;
import com.xinggang.motofree.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import servers.RemoteConfigServer;

/**
 * The remote config that a user sets: the server answers what its config file holds, with end
 * times counted from the moment of serving, and an edited file reaches the running app at its
 * next update.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String json) throws Exception {
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void anEditedConfigFileReachesTheMenuAtItsNextUpdate() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        File file = folder.newFile("remote-config.json");
        write(file, "{\"tele_sena_enabled\":false,\"fest_end_time\":\"now+2d\"}");
        System.setProperty(RemoteConfigServer.CONFIG_FILE, file.getPath());
        ServedConfig.startServer();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AppRemoteConfig config = AppRemoteConfig.getInstance();
        Await.until(() -> config.getFestEndTime() > 0);
        long inTwoDays = System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000L;
        assertTrue("the end time lies two days after serving", Math.abs(config.getFestEndTime() - inTwoDays) < 60 * 60 * 1000L);
        View teleSena = main.getFragment().getRootView().findViewById(R.id.MainMenu_Button_TeleSena_Parent);
        assertEquals(View.GONE, teleSena.getVisibility());

        write(file, "{\"tele_sena_enabled\":true,\"fest_end_time\":\"now+2d\"}");
        // Twenty minutes on, the held config is due for an update, which the menu's next check
        // (every five minutes) makes.
        SharedPreferences held = main.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        held.edit().putLong("updated_at", held.getLong("updated_at", 0) - 20 * 60 * 1000L).commit();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        Await.until(config::isTeleSenaEnabled);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, teleSena.getVisibility());
    }
}
