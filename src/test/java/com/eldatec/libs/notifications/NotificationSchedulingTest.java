/*
 * Exercises local notifications against Robolectric's shadow alarm service. Each test starts from
 * a fresh manager: setUp clears the static instance through reflection, then inits the manager
 * with notifications enabled, a default icon and a default channel. Each code gets one alarm and
 * one saved schedule. A repeated code replaces the old entry instead of adding one, and clearing a
 * code removes both. A due alarm's intent, handed to the receiver, drops the saved schedule, and
 * the display service then posts the notification under the id derived from its code.
 */
package com.eldatec.libs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

/** Local notifications: scheduled with the alarm service, replaced by code, cancelled, shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationSchedulingTest {
    private Context context;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // The singleton field is nulled so each test gets its own manager instead of one an
        // earlier test configured.
        Field instance = NotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        // The shadow records every alarm set on the real service, so the tests can count and
        // inspect them.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        NotificationManager.init(context)
                .withDefaultConfig(new NotificationConfig()
                        .setEnabled(true)
                        .setDefaultIcon(android.R.drawable.star_on)
                        .setDefaultChannel("GENERAL_GAME_NOTIFICATIONS"))
                .withDebug(false);
    }

    @Test
    public void scheduleReplaceAndCancelByCode() {
        long before = System.currentTimeMillis();
        NotificationManager.getInstance().notify(new NotificationInfo().withCode("42").withText("Your bike is ready").withDelayInMillis(60000));
        NotificationManager.getInstance().notify(new NotificationInfo().withCode("7").withText("Come back").withDelayInMillis(3600000));

        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm first = alarms.getScheduledAlarms().get(0);
        // With before = T, the 60000 ms delay puts the trigger in [T+60000, T+70000), which leaves
        // ten seconds of slack for slow runs.
        assertTrue(first.getTriggerAtMs() >= before + 60000 && first.getTriggerAtMs() < before + 70000);
        assertEquals(2, NotificationState.load(context).getSchedules().size());

        // the same code again replaces the earlier schedule
        NotificationManager.getInstance().notify(new NotificationInfo().withCode("42").withText("Ready now").withDelayInMillis(120000));
        // Still two: the new schedule for 42 took the place of the old one instead of adding a
        // third.
        assertEquals(2, NotificationState.load(context).getSchedules().size());

        // Cancelling by code removes both the alarm and the saved entry for 42, which leaves only
        // code 7.
        NotificationManager.getInstance().clearSchedules("42");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, NotificationState.load(context).getSchedules().size());
        assertEquals("7", NotificationState.load(context).getSchedules().get(0).getCode());

        NotificationManager.getInstance().clearSchedules("7");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(NotificationState.load(context).getSchedules().isEmpty());
    }

    @Test
    public void disabledNotificationsAreNotScheduled() {
        // Replacing the default config with a disabled one makes notify schedule nothing.
        NotificationManager.getInstance().withDefaultConfig(new NotificationConfig().setEnabled(false).setDefaultIcon(android.R.drawable.star_on));
        NotificationManager.getInstance().notify(new NotificationInfo().withCode("42").withText("Ride").withDelayInMillis(1000));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dueNotificationIsShownAndRecorded() throws Exception {
        NotificationManager.getInstance().notify(new NotificationInfo().withCode("42").withText("Your bike is ready").withDelayInMillis(1000));
        // Takes the intent the alarm would fire, so the test can deliver it by hand.
        Intent alarmIntent = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();

        new NotificationBroadcastReceiver().onReceive(context, alarmIntent);
        // Delivering the intent removes the saved schedule for 42, the only one there was.
        assertTrue(NotificationState.load(context).getSchedules().isEmpty());

        NotificationDisplayService service = Robolectric.buildService(NotificationDisplayService.class).create().get();
        // Called directly, so the notification is posted by the time the next lines look for it.
        service.onHandleWork(alarmIntent);

        android.app.NotificationManager system = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the id idForCode gives for "42", the id the display service posts under.
        Notification shown = shadowOf(system).getNotification(NotificationInfo.idForCode("42"));
        assertNotNull(shown);
        assertEquals("Your bike is ready", shadowOf(shown).getContentText().toString());
        // The channel comes from the default config set in setUp, since the NotificationInfo names
        // none.
        assertEquals("GENERAL_GAME_NOTIFICATIONS", shown.getChannelId());
    }
}
