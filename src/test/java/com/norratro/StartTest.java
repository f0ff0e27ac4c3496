/*
 * Checks the launch path and tracking under Robolectric. The launcher's activity hands off to the
 * game activity, and the game activity class comes from manifest metadata. It also checks that the
 * game screen's launch, page views, session and reward links reach FlurryAgent's session state and
 * logged events. Trackers are reset before each test, and activities and Unity state are closed
 * after it, so tests share no session, events or player link.
 */
package com.norratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.norratro.game.AsiaGameActivity;
import com.norratro.game.UnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetTrackers() {
        Launch.resetTracking();
    }

    @After
    public void closeActivities() {
        Launch.closeAll();
    }

    private static List<String> flurryEvents() {
        List<String> names = new ArrayList<String>();
        for (FlurryAgent.Event e : FlurryAgent.getLoggedEvents()) {
            names.add(e.name);
        }
        return names;
    }

    @Test
    public void launcherStartsTheGameActivityOnTheTopPage() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), next.getComponent().getClassName());
        // The hand-off must carry first=true and must finish the login activity.
        assertTrue(next.getBooleanExtra("first", false));
        assertTrue(login.isFinishing());

        // The game activity is built from the exact intent the login activity started, as the
        // system would do.
        ActivityController<UnityActivity> game = Robolectric.buildActivity(UnityActivity.class, next).setup();
        Launch.idle();

        // After the looper idles, the game view's last loaded URL must be the local server's game
        // page.
        assertEquals("http://127.0.0.1:18080/game/35", shadowOf(Launch.gameView(game.get())).getLastLoadedUrl());
        game.close();
    }

    @Test
    public void withoutItsTokensAdjustOnlyLogs() {
        boolean logged = false;
        // The test takes no action of its own; it looks for the error already logged during app
        // start under the VIVIDGame tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VIVIDGame")) {
            logged |= item.type == Log.ERROR && item.msg.contains("not set adjust tokens");
        }
        assertTrue(logged);
    }

    @Test
    public void theGameActivityIsTheOneMarkedInTheManifestElseMediaGameActivity() throws Exception {
        assertEquals(UnityActivity.class.getName(), GgeeSdk.getInstance().getGameActivityClassName());

        // Clearing every activity's metadata and rerunning onCreate leaves no activity marked, so
        // the SDK must fall back to MediaGameActivity.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (android.content.pm.ActivityInfo activity : info.activities) {
            activity.metaData = null;
        }
        app.onCreate();
        assertEquals("com.norratro.game.MediaGameActivity", GgeeSdk.getInstance().getGameActivityClassName());
    }

    @Test
    public void theGameScreenTracksItsLaunchAndPagesUntilItStops() {
        // Launch.game drives the activity through resume to visible, which must open a session
        // with the configured key and log the launch and game-page events.
        ActivityController<AsiaGameActivity> controller = Launch.game();

        assertTrue(FlurryAgent.isSessionActive());
        assertEquals("local-tracking-key", FlurryAgent.getSessionApiKey());
        assertTrue(flurryEvents().contains("/v2/35/launch"));
        assertTrue(flurryEvents().contains("/v2/35/page/game"));

        // Closing the controller takes the activity through destroy, which must leave no active
        // session.
        controller.close();
        assertFalse(FlurryAgent.isSessionActive());
    }

    @Test
    public void aRewardUrlIsTrackedAndStillOpens() {
        Launch.game();
        // This view intent must be logged as a track event and still be started unchanged.
        Intent reward = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mars.example/virgin/offer"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(reward);

        assertEquals(reward, shadowOf(app).getNextStartedActivity());
        assertTrue(flurryEvents().contains("/v2/35/track"));

        // Events are cleared so that only the second URL, which lacks the extra path segment,
        // could add a track event, and it must not.
        FlurryAgent.reset();
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://mars.example/offer"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertFalse(flurryEvents().contains("/v2/35/track"));
    }
}
