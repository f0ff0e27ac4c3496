/*
 * Feeds pushes to the app in the form Play services broadcasts them, then checks the notification,
 * the rebroadcast to other listeners, tracking, the sound chosen and the screen-on service. push()
 * builds a RECEIVE intent, send() broadcasts it and idles the main looper, and rebroadcast() and
 * tracked() inspect what came out. Tests that turn the screen off rely on tearDown to make it
 * interactive again. screenService() walks the screen-off path by hand: it keeps the started
 * service intent, clears what the push itself produced, then runs the service until it stops
 * itself after SCREEN_ON.
 */
package com.norratro.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.flurry.android.FlurryAgent;
import com.norratro.Launch;
import com.norratro.LoginActivity;
import com.norratro.service.BroadcastActions;
import com.norratro.service.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

    @Before
    public void setUp() {
        Launch.resetTracking();
    }

    @After
    public void tearDown() {
        shadowOf(power).setIsInteractive(true);
    }

    /** A push as Google Play services delivers it: String extras, then key/value pairs to add. */
    private Intent push(String id, String... extras) {
        // The defaults make a well-formed push. Removing g, setting v to 1 or giving a non-numeric
        // id each gets the push dropped (see malformedPushesAreDropped).
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("v", "2").putExtra("m", "Stamina is full").putExtra("b", "1").putExtra("id", id).putExtra("g", "g7");
        // extras must come in key/value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. A later put replaces a default with the
        // same key, which is how v is overridden.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        return push;
    }

    private void send(Intent push) {
        app.sendBroadcast(push);
        Launch.idle();
    }

    private Intent rebroadcast() {
        Intent found = null;
        // Keeps the last match, so after several pushes this is the newest rebroadcast; it stays
        // null when none was sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (BroadcastActions.getReceiveAction().equals(sent.getAction())) {
                found = sent;
            }
        }
        return found;
    }

    private boolean tracked(String name) {
        for (FlurryAgent.Event e : FlurryAgent.getLoggedEvents()) {
            if (e.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPushIsNotifiedRebroadcastAndTrackedAndIdZeroWaitsForTheScreen() {
        // Screen off together with id 0 is the case that also starts C2DMScreenService, checked
        // below.
        shadowOf(power).setIsInteractive(false);
        send(push("0"));

        // The push id 0 is also the notification id.
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("Stamina is full", shadowOf(n).getContentText());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // A tap goes first to NotificationBroadcastReceiver, which then opens LoginActivity (see
        // tappingThePushOpensTheLauncherWithTheMessage).
        assertEquals(NotificationBroadcastReceiver.class.getName(), tap.getComponent().getClassName());
        assertEquals("g7", tap.getStringExtra("g"));
        assertEquals("Stamina is full", rebroadcast().getStringExtra("m"));
        assertTrue(tracked("/v2/35/gcm_game_notify"));
        Intent screen = shadowOf(app).getNextStartedService();
        assertEquals(C2DMScreenService.class.getName(), screen.getComponent().getClassName());
        // receive_time records when the push arrived, so the service can later tell how old the
        // message is.
        assertTrue(screen.getLongExtra("receive_time", 0) > 0);

        // another id, or the screen on: nothing waits for the screen
        send(push("5"));
        shadowOf(power).setIsInteractive(true);
        send(push("0"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void malformedPushesAreDropped() {
        Intent noTarget = push("1");
        noTarget.removeExtra("g");
        send(noTarget);
        send(push("x"));
        send(push("2", "v", "1"));
        // A dropped push produces neither a notification nor a rebroadcast.
        assertEquals(0, shadowOf(notifications).size());
        assertNull(rebroadcast());
    }

    @Test
    public void soundOnlyAfterTenMinutesUpAndNotWithinFiveSecondsOfTheLast() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // The modification time of this file is what the five-second check reads. Setting it 6000
        // ms back puts the last push outside that window.
        File marker = new File(StoragePaths.rootPath + "last_modified_push_time");

        send(push("1"));
        // Defaults of 0 mean no sound and no vibration.
        assertEquals(0, shadowOf(notifications).getNotification(1).defaults);
        // Ten minutes pass on the main looper, yet push 2 still gets no defaults; each case after
        // it first ages the marker by six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        send(push("2"));
        assertEquals(0, shadowOf(notifications).getNotification(2).defaults);

        marker.setLastModified(System.currentTimeMillis() - 6000);
        send(push("3"));
        // With volume 5 and the gap passed, sound is used.
        assertEquals(Notification.DEFAULT_SOUND, shadowOf(notifications).getNotification(3).defaults);

        marker.setLastModified(System.currentTimeMillis() - 6000);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        send(push("4"));
        // At volume 0 the same case vibrates instead.
        assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(notifications).getNotification(4).defaults);

        marker.setLastModified(System.currentTimeMillis() - 6000);
        // A push with r set to 1 gets neither sound nor vibration, even after the gap.
        send(push("5", "r", "1"));
        assertEquals(0, shadowOf(notifications).getNotification(5).defaults);
    }

    @Test
    public void theScreenServiceRepostsOnlyMessagesOlderThanFiveSecondsWhenTheScreenTurnsOn() throws Exception {
        // Six seconds old, so past the five-second limit; the first run instead uses the current
        // time and must post nothing.
        long old = System.currentTimeMillis() - 6000;
        ServiceController<C2DMScreenService> recent = screenService(System.currentTimeMillis());
        assertEquals(0, shadowOf(notifications).size());
        recent.destroy();

        ServiceController<C2DMScreenService> late = screenService(old);
        Notification n = shadowOf(notifications).getNotification(0);
        // The repost keeps the original receive time as its when and makes no sound.
        assertEquals(old, n.when);
        assertEquals(0, n.defaults);
        // No rebroadcast and no tracking event; screenService cleared both before the service ran,
        // so only a repost happened.
        assertNull(rebroadcast());
        assertFalse(tracked("/v2/35/gcm_game_notify"));
        late.destroy();
    }

    /**
     * A push with the screen off starts the service; it runs as if received at receiveTime, the
     * screen turns on, and it is waited for until it stops.
     */
    private ServiceController<C2DMScreenService> screenService(long receiveTime) throws Exception {
        shadowOf(power).setIsInteractive(false);
        send(push("0"));
        // receive_time is replaced so the test sets the age of the message.
        Intent start = shadowOf(app).getNextStartedService().putExtra("receive_time", receiveTime);
        // Clears the push's own notification, broadcasts and events so only the service's output
        // is counted.
        notifications.cancelAll();
        shadowOf(app).clearBroadcastIntents();
        FlurryAgent.reset();

        ServiceController<C2DMScreenService> service = Robolectric.buildService(C2DMScreenService.class, start).create().startCommand(0, 1);
        // The service acts only once the screen turns on, and it reaches stopSelf asynchronously,
        // so waitFor polls until it has.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Launch.idle();
        Launch.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    @Test
    public void tappingThePushOpensTheLauncherWithTheMessage() throws Exception {
        // An added extra u, which the tap must carry on to LoginActivity along with the defaults.
        send(push("3", "u", "user-1"));
        // Sending the PendingIntent performs the tap; idling lets NotificationBroadcastReceiver
        // start the activity.
        shadowOf(notifications).getNotification(3).contentIntent.send();
        Launch.idle();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("b"));
        assertEquals("user-1", open.getStringExtra("u"));
        assertEquals("g7", open.getStringExtra("g"));
    }
}
