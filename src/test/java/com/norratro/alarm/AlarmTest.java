/*
 * Runs the alarm scheduler, its receiver and the service that receiver starts inside Robolectric,
 * and checks what each kind of alarm does when it fires. Tests schedule through AlarmScheduler.
 * fire() then takes the next alarm from the shadow AlarmManager, idles the main looper so the
 * receiver gets the broadcast, and builds the started AlarmReceiverService by hand, idling its own
 * looper. The static wake lock is cleared after each test so a lock from one test is never seen by
 * the next. Assertions cover the scheduled intent, the stored alarm list and params, and the
 * notification or activity that results.
 */
package com.norratro.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.norratro.Launch;
import com.norratro.LoginActivity;
import com.norratro.game.GameScreenTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * One minute ahead, fixed when the test instance is built, so scheduled alarms count as future
     * ones and triggerAtTime can be compared exactly.
     */
    private final long later = System.currentTimeMillis() + 60000;

    @Before
    public void setUp() {
        Launch.resetTracking();
    }

    @After
    public void tearDown() {
        // wakeLock is static, so without this the isHeld check in one test could see a lock left
        // by another.
        AlarmReceiverService.wakeLock = null;
    }

    /** Fires the next alarm and runs the service its receiver starts. */
    private void fire() {
        ShadowAlarmManager shadow = shadowOf(alarms);
        // Firing sends the alarm's PendingIntent broadcast; Launch.idle on the next line lets the
        // queued broadcast reach AlarmReceiver.
        shadow.fireAlarm(shadow.peekNextScheduledAlarm());
        Launch.idle();
        // Robolectric only records started services, so the start is run here;
        // getNextStartedService also removes it from the queue, so each fire handles one start.
        runService(shadowOf(app).getNextStartedService());
    }

    private void runService(Intent start) {
        // The service's work runs on the looper held in its private mServiceLooper field, and that
        // looper is idled so the work is done before any assertion.
        AlarmReceiverService service = Robolectric.buildService(AlarmReceiverService.class, start).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    @Test
    public void anAlarmIsSetWithItsParamsStoredAndRemoved() {
        // Alarm number 5 with arguments 0 and 1; the test expects it under id 30005 in the fire
        // intent, the comma-ended list and the params store. Fired, these arguments post a
        // notification, while 1, 0 in the dialog test start AlarmActivity.
        AlarmScheduler.setAlarm(app, later, 5, 0, 1, "Stamina is full");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // RTC_WAKEUP counts wall-clock time, which is why the trigger is compared with a
        // currentTimeMillis-based value.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(later, alarm.triggerAtTime);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals(30005, fire.getIntExtra("id", 0));
        assertEquals("30005,", AlarmScheduler.getAlarmList(app));
        assertEquals("Stamina is full", AlarmScheduler.getAlarmParams(app, 30005).get("msg"));

        // removeAlarm takes the alarm number 5, not the id 30005, and must cancel the scheduled
        // entry and clear both the list and the params.
        AlarmScheduler.removeAlarm(app, 5);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("", AlarmScheduler.getAlarmList(app));
        // An unknown id gives an empty map rather than null.
        assertTrue(AlarmScheduler.getAlarmParams(app, 30005).isEmpty());
    }

    @Test
    public void aFiredAlarmNotifiesOnceAndItsTapOpensTheGameDirectly() {
        AlarmScheduler.setAlarm(app, later, 5, 0, 1, "Stamina is full");
        fire();

        // The notification is posted under the alarm id itself.
        Notification n = shadowOf(notifications).getNotification(30005);
        assertEquals("Stamina is full", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        // The tap carries appid 35 and playtype direct; the dialog path below opens LoginActivity
        // with no playtype.
        assertEquals("35", open.getStringExtra("appid"));
        assertEquals("direct", open.getStringExtra("playtype"));
        // Firing also clears the stored list entry and params, so the alarm leaves nothing for a
        // later boot to set again.
        assertEquals("", AlarmScheduler.getAlarmList(app));
        assertTrue(AlarmScheduler.getAlarmParams(app, 30005).isEmpty());
        // The service set the static lock while working and must have released it before
        // finishing.
        assertFalse(AlarmReceiverService.wakeLock.isHeld());
    }

    @Test
    public void bannersShowForThisAppOrWhenThisAppSetThem() {
        String banner = "file:///nonexistent/banner.png";
        // Banner 3 for app 35 is expected under id 350003. Its image file does not exist, yet the
        // notification is still posted with its title.
        AlarmScheduler.setAlarmBanner(app, later, 3, "35", "Event today", "Vivid", banner);
        fire();
        Notification own = shadowOf(notifications).getNotification(350003);
        assertEquals("Vivid", shadowOf(own).getContentTitle());
        assertEquals(LoginActivity.class.getName(), shadowOf(own.contentIntent).getSavedIntent().getComponent().getClassName());
        boolean tracked = false;
        for (FlurryAgent.Event e : FlurryAgent.getLoggedEvents()) {
            // With |=, tracked stays true once any logged event matches this path.
            tracked |= e.name.equals("/v2/35/page/35/alarm_banner/350003");
        }
        assertTrue(tracked);

        // another app's banner set here: shown, no tap target without the trial activity
        AlarmScheduler.setAlarmBanner(app, later, 4, "36", "New game", "Try it", banner);
        // getGlobalAlarmId maps another app's banner id back to the app that set it, here 35.
        assertEquals("35", AlarmScheduler.getGlobalAlarmId("360004"));
        fire();
        // The notification is posted, but its contentIntent is null.
        assertNull(shadowOf(notifications).getNotification(360004).contentIntent);

        // another app's banner this app did not set
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("intent.action.notification").putExtra("id", 370001)
                .putExtra("appid", "37").putExtra("msg", "x").putExtra("title", "t").putExtra("banner", banner));
        Launch.idle();
        runService(shadowOf(app).getNextStartedService());
        // Nothing is posted for a banner this app never scheduled.
        assertNull(shadowOf(notifications).getNotification(370001));
    }

    @Test
    public void aDialogAlarmShowsItsMessageAndOkOpensTheGame() {
        // Alarm 6 with arguments 1 and 0 starts AlarmActivity when fired instead of posting a
        // notification.
        AlarmScheduler.setAlarm(app, later, 6, 1, 0, "Raid starts");
        fire();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), dialog.getComponent().getClassName());

        // setup() runs create through resume, after which the dialog is shown; latestDialog idles
        // first so it is present.
        ActivityController<AlarmActivity> activity = Robolectric.buildActivity(AlarmActivity.class, dialog).setup();
        AlertDialog shown = GameScreenTest.latestDialog();
        assertEquals("Raid starts", shadowOf(shown).getMessage());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertNull(open.getStringExtra("playtype"));
        // OK finishes the activity after starting the game; close() then destroys it so it does
        // not carry into later tests.
        assertTrue(activity.get().isFinishing());
        activity.close();
    }

    @Test
    public void aBootSetsOnlyTheFutureAlarmsAgainWithTheirValues() {
        // A trigger one second in the past, which the boot handling must not set again.
        AlarmScheduler.setAlarm(app, System.currentTimeMillis() - 1000, 1, 0, 0, "missed");
        AlarmScheduler.setAlarm(app, later, 2, 0, 0, "Raid at 21:00, hurry");
        AlarmScheduler.setAlarmBanner(app, later, 3, "35", "Event today", "Vivid", "http://127.0.0.1:18080/banner.png");
        // Empties the AlarmManager as a reboot does, leaving only the stored list and params to
        // rebuild from.
        alarms.cancelAll();

        // Broadcast directly here so that any receiver registered for boot completion runs.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Launch.idle();
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        // Two, not three: the past alarm is neither set again nor kept in the list, which holds
        // 30002 and 350003 in the order they were set.
        assertEquals(2, set.size());
        assertEquals("30002,350003,", AlarmScheduler.getAlarmList(app));
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
            assertEquals(later, alarm.triggerAtTime);
            Intent fire = shadowOf(alarm.operation).getSavedIntent();
            if (fire.getIntExtra("id", 0) == 30002) {
                // A message containing a comma comes back whole, even though the alarm list itself
                // is comma-separated.
                assertEquals("Raid at 21:00, hurry", fire.getStringExtra("msg"));
            } else {
                assertEquals("Event today", fire.getStringExtra("msg"));
                assertEquals("http://127.0.0.1:18080/banner.png", fire.getStringExtra("banner"));
            }
        }
    }
}
