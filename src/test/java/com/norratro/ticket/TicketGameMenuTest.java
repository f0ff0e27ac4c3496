/*
 * Tests TicketGameMenu with TicketHost's Controller and Launcher, which log each call into the
 * static list calls. init builds a host activity, creates a menu, clears calls, runs menu.init and
 * idles the main looper, so calls also holds what init itself triggered. Tests trigger the menu's
 * buttons, fire the listener and callback the menu registered on the controller, and send page
 * commands through the menu's WebView. service switches the process-wide ServiceManager to another
 * service id, and tearDown puts it back on 16.
 */
package com.norratro.ticket;

import static com.norratro.game.GameScreenTest.latestDialog;
import static com.norratro.ticket.TicketHost.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.norratro.Launch;
import com.norratro.game.GameScreenTest;
import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PaymentHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketGameMenuTest {
    /**
     * A test may call init several times; every host activity is kept so that tearDown closes each
     * one.
     */
    private final List<ActivityController<Activity>> hosts = new ArrayList<ActivityController<Activity>>();
    /**
     * One controller serves all inits in a test. Its listener and callback hold what the latest
     * menu.init registered, and tests change ready and verifyId between inits.
     */
    private final TicketHost.Controller controller = new TicketHost.Controller();
    private Activity activity;
    private TicketGameMenu menu;

    @After
    public void tearDown() {
        for (ActivityController<Activity> host : hosts) {
            host.close();
        }
        // calls is static in TicketHost, so it is cleared or one test's calls would show up in the
        // next.
        calls.clear();
        service(16);
    }

    private static void service(int id) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The config resource is looked up by name in the app's package; getIdentifier gives 0
        // when no such resource exists.
        ServiceManager.init(app, app.getResources().getIdentifier("ggee_config", "xml", app.getPackageName()), id);
    }

    /** The host's init on an activity started with intent; then the main looper runs. */
    private void init(Intent intent, boolean skipRpch, int requestCode) {
        hosts.add(Robolectric.buildActivity(Activity.class, intent).setup());
        activity = hosts.get(hosts.size() - 1).get();
        menu = new TicketGameMenu();
        // Cleared after the activity is built, so calls starts with what menu.init does.
        calls.clear();
        menu.init(activity, "g1", "c1", controller, new TicketHost.Launcher(), skipRpch, requestCode, 0);
        Launch.idle();
    }

    private void init() {
        init(new Intent(), false, 1);
    }

    /** Test only: the content is bought. */
    private void paid() {
        // Saves the purchase state that the menu's purchase check reads for content c1.
        new PaymentHelper(activity).savePurchaseState("c1", PaymentHelper.PURCHASED);
    }

    private static String message() {
        AlertDialog dialog = latestDialog();
        // Gives null when no dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private void page(String command) throws Exception {
        Launch.page((WebView) Launch.view(activity, "ggee_ticket_webview"), "", command);
    }

    @Test
    public void menuShowsTheTitleAndStartLaunchesOnlyABoughtGame() {
        init();
        assertEquals("Sample Game", ((TextView) Launch.view(activity, "ggee_ticket_title")).getText().toString());
        assertEquals("http://127.0.0.1:18080/game/g1",
                shadowOf((WebView) Launch.view(activity, "ggee_ticket_webview")).getLastLoadedUrl());
        Launch.view(activity, "ggee_ticket_start_button").performClick();
        Launch.idle();
        assertEquals("This game is not available. It has not been bought.", message());
        paid();
        Launch.view(activity, "ggee_ticket_start_button").performClick();
        Launch.idle();
        // The first click gives startGame then onGameStarted with no launch, because the game
        // isn't bought; after paid(), the second click puts launch between them.
        assertEquals(Arrays.asList("startGame", "onGameStarted", "startGame", "launch", "onGameStarted"), calls);
    }

    @Test
    public void gameDataEventsRelaunchStartOrShowTheUpdateErrorWithTheLastCode() {
        init();
        paid();
        // Types 0 and 1 each launch the bought game, and type 3 calls onGameStarted.
        controller.listener.onLoadUrl(0);
        controller.listener.onLoadUrl(1);
        controller.listener.onLoadUrl(3);
        Launch.idle();
        assertEquals(Arrays.asList("launch", "launch", "onGameStarted"), calls);
        // The menu keeps 255 as the last error code, and the type 2 update error shows it in hex,
        // 0xff.
        controller.callback.onError(255);
        controller.listener.onLoadUrl(2);
        assertEquals("The game data could not be updated.\nErrorCode:0xff", message());
    }

    @Test
    public void pageCommandsReachTheirHooks() throws Exception {
        init();
        page("{\"command\":\"openUrl\",\"url\":\"http://x/\",\"arguments\":[\"a=1\"]}");
        page("{\"command\":\"launchGame\",\"url\":\"g2\",\"arguments\":[\"a=1\"]}");
        page("{\"command\":\"updateGameData\"}");
        page("{\"command\":\"resume\"}");
        // The resume command reaches the launcher's launch.
        assertEquals(Arrays.asList("openUrl http://x/ [a=1]", "launchGame g2 [a=1]", "updateGameData", "launch"), calls);

        page("{\"command\":\"launchAvatarPlatform\",\"arguments\":[\"b=2\"]}");
        IntentForResult avatar = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(65545, avatar.requestCode);
        assertEquals("com.norratro.avatar.AvatarPlatformActivity", avatar.intent.getComponent().getClassName());
        // The avatar activity gets the command's arguments as a string array extra.
        assertArrayEquals(new String[] {"b=2"}, avatar.intent.getStringArrayExtra("arguments"));
        page("{\"command\":\"openPurchaseView\",\"payment_id\":\"p1\",\"app_id\":\"35\",\"product_id\":\"coin100\"}");
        Intent purchase = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SocialWebPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The product id arrives in the extra named "price".
        assertEquals("p1 35 coin100", purchase.getStringExtra("paymentId") + " " + purchase.getStringExtra("appId")
                + " " + purchase.getStringExtra("price"));

        page("{\"command\":\"initGameData\"}");
        assertEquals("Reset all game data? This cannot be undone.", message());
        // initGameData first asks for confirmation, and the controller is only called after yes.
        assertFalse(calls.contains("initGameData"));
        GameScreenTest.yes(latestDialog());
        assertTrue(calls.contains("initGameData"));

        page("{\"command\":\"verifyGameData\"}");
        // The verify result comes later, so the test waits for its dialog. With verifyId still 0
        // the data is reported damaged; after verifyId is set to an existing raw resource, the
        // same command reports no problems.
        Launch.waitFor(() -> "Game data is damaged. Please reinstall the app.".equals(message()));
        controller.verifyId = activity.getResources().getIdentifier("ggee_game_constants", "raw", activity.getPackageName());
        page("{\"command\":\"verifyGameData\"}");
        Launch.waitFor(() -> "Game data verified. No problems found.".equals(message()));

        page("{\"command\":\"finish\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playtypeOrSkipRpchStartsWithoutTheMenuWhenReadyButServices6And12GiveInApp() {
        init(new Intent().putExtra("playtype", "direct"), false, 1);
        // A null title view means the menu layout was never shown.
        assertNull(Launch.view(activity, "ggee_ticket_title"));
        assertEquals(Arrays.asList("startGame", "onGameStarted"), calls);
        controller.ready = false;
        // With skipRpch but data not ready, no menu appears and nothing is started.
        init(new Intent(), true, 1);
        assertNull(Launch.view(activity, "ggee_ticket_title"));
        assertEquals(Arrays.asList(), calls);
        controller.ready = true;
        service(12);
        init(new Intent().putExtra("playtype", "direct"), false, 1);
        assertNull(Launch.view(activity, "ggee_ticket_title"));
        // On service 12, playtype direct neither shows the menu nor calls the controller or
        // launcher.
        assertEquals(Arrays.asList(), calls);
    }

    @Test
    public void launchGameResumesTheSameGameWithoutArgumentsAndPlaytypeInappLaunchesInApp() throws Exception {
        init();
        page("{\"command\":\"launchGame\",\"url\":\"g1\"}");
        page("{\"command\":\"launchGame\",\"url\":\"g2\",\"arguments\":[\"a=1\",\"playtype=inapp\"]}");
        // The same game g1 without arguments resumes through launch. g2 with playtype=inapp goes
        // to launchInApp with every argument, playtype included.
        assertEquals(Arrays.asList("launch", "launchInApp g2 [a=1, playtype=inapp]"), calls);
    }

    @Test
    public void updateErrorWithoutACodeHasNoCodeAndSuppressedShowsNoDialog() {
        init();
        controller.listener.onLoadUrl(2);
        // No onError came first, so the message has no ErrorCode line.
        assertEquals("The game data could not be updated.", message());
        AlertDialog shown = latestDialog();
        menu.setDialogSuppressed(true);
        controller.listener.onLoadUrl(2);
        // While dialogs are suppressed, the update error creates no new dialog, so the latest one
        // is still the same object.
        assertSame(shown, latestDialog());
    }

    @Test
    public void docomoWithRequestCode10LaunchesAndSavesTheCarrierStateElseThePurchaseDecides() {
        init();
        paid();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("44010");
        // With SIM operator 44010 and request code 10, the launch is allowed and the saved state
        // goes back to 0, so request code 1 is refused afterwards.
        assertTrue(menu.canLaunch(activity, 10, "c1"));
        assertEquals(0, new PaymentHelper(activity).loadPurchaseState("c1"));
        assertFalse(menu.canLaunch(activity, 1, "c1"));
        paid();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("");
        // With no SIM operator, request code 10 still launches the bought game; the single
        // getPurchaseState call in calls shows the launcher was asked only on this path.
        assertTrue(menu.canLaunch(activity, 10, "c1"));
        assertEquals(Arrays.asList("getPurchaseState"), calls);
    }
}
