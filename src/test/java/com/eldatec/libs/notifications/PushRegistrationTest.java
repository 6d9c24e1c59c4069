/*
 * Checks push enabling against a local push API server started once per JVM. enablePush schedules
 * the GCM registration task but leaves the device unregistered. registerOnGoogle then schedules
 * the backend task, and registerOnTfg sends the stored token with the user id and marks the device
 * registered. Enabling for another user clears that mark.
 */
package com.eldatec.libs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.Task;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.List;

import servers.PushApiServer;

/** Enabling push: the token is fetched, then registered with the push backend for the user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushRegistrationTest {
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        try {
            // Only a bind failure is tolerated here; any other startup error fails the class.
            PushApiServer.start(PushApiServer.PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resets the manager singleton, so the remote-enabled config below is the one in force.
        Field instance = NotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        NotificationManager.init(context).withDefaultConfig(new NotificationConfig()
                .setEnabled(true)
                .setRemoteEnabled(true)
                .setDefaultIcon(android.R.drawable.star_on)
                .setGcmProjectNumber("123456")
                .setGcmAppName("bikeracefree"));
    }

    private static boolean scheduled(String tag) {
        // Linear scan over every scheduled task: true on the first tag match, false if none
        // matches or the list is empty.
        List<Task> tasks = GcmNetworkManager.getInstance(null).getScheduledTasks();
        for (Task t : tasks) {
            if (tag.equals(t.getTag())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void enablePushRegistersTheTokenForTheUser() throws Exception {
        NotificationManager.getInstance().enablePush("player-7");
        assertTrue(scheduled(GcmController.TAG_REG_GOOGLE));
        // Scheduling alone does not register; the flag stays false until the backend call has run.
        assertFalse(NotificationState.load(context).isRegistered());

        GcmController controller = GcmController.getInstance(context);
        // The two steps run by hand in order, because registerOnGoogle schedules the task checked
        // next and saves the token that registerOnTfg sends.
        assertTrue(controller.registerOnGoogle());
        assertTrue(scheduled(GcmController.TAG_REG_TFG));
        // Counted before the call because the server keeps registrations from earlier tests in the
        // same JVM.
        int before = PushApiServer.getRegistrations().size();
        assertTrue(controller.registerOnTfg());

        List<String> registrations = PushApiServer.getRegistrations();
        assertEquals(before + 1, registrations.size());
        // The newest registration is the JSON body this call sent.
        JSONObject sent = new JSONObject(registrations.get(registrations.size() - 1));
        assertEquals("player-7", sent.getString("user_id"));
        assertEquals(NotificationState.load(context).getGcmToken(), sent.getString("token"));
        assertTrue(NotificationState.load(context).isRegistered());

        // another player on this device must be registered again
        NotificationManager.getInstance().enablePush("player-8");
        // A different user id undoes the registered flag, so the token has to be registered again
        // for that player.
        assertFalse(NotificationState.load(context).isRegistered());
    }
}
