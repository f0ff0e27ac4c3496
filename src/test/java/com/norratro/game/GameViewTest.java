/*
 * Tests the game activity's web view and its helpers under Robolectric: touch ripples, page
 * progress, full-screen video, the local error page, the page-view beacon and the timer that ends
 * the process after the screen stops. Most tests launch the game through Launch.game(), then call
 * the web view's shadow clients or dispatch events directly, idling the main looper so posted work
 * runs. Static state in RippleEffect is reset by assignment, and private timer fields are read and
 * set by reflection. tearDown closes activities and resets flags. The beacon test starts a local
 * GameWebServer and polls the requests it records.
 */
package com.norratro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.norratro.Launch;
import com.norratro.game.utils.RippleEffect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import standin.GameWebServer;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

    @After
    public void tearDown() throws Exception {
        Launch.closeAll();
        GameFlags.reset();
    }

    private static final String GAME_URL = "http://127.0.0.1:18080/game/35";

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aTapDrawsOneRippleAtTheTouchAndAHeldTouchRepeatsThem() {
        Activity game = Launch.game().get();
        RelativeLayout ripples = Launch.view(game, "ggee_game_ripple_effect");
        assertEquals(View.VISIBLE, ripples.getVisibility());
        // Children already present are counted so only ripples from this touch are checked.
        int before = ripples.getChildCount();

        touch(game, MotionEvent.ACTION_DOWN, 200, 300);
        assertEquals(before + 1, ripples.getChildCount());
        View ripple = ripples.getChildAt(before);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ripple.getLayoutParams();
        // The first ripple is 120 wide and centred on the touch: margins of 200 - 60 = 140 and 300
        // - 60 = 240, with 4 px of slack for rounding.
        assertEquals(120, params.width);
        assertTrue(Math.abs(params.leftMargin - (200 - 60)) <= 4);
        assertTrue(Math.abs(params.topMargin - (300 - 60)) <= 4);
        assertNotNull(ripple.getBackground());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int held = ripples.getChildCount();
        // Holding for a second of looper time must add more than three further ripples.
        assertTrue(held > before + 3);
        // Repeated ripples are 60 wide, half the first.
        assertEquals(60, ripples.getChildAt(held - 1).getLayoutParams().width);

        touch(game, MotionEvent.ACTION_UP, 200, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After the touch is lifted, another second adds none.
        assertEquals(held, ripples.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRippleSettingOrImageThatCannotBeReadGivesNoRipple() {
        Activity game = Launch.game().get();
        // nothing read yet, as in a new process
        RippleEffect.ripple_data = null;
        // ripple_data and bitmap_read are static, so they are cleared to make the next calls read
        // their files again.
        RippleEffect.bitmap_read = false;
        RippleEffect ripple = new RippleEffect(game);
        // A settings file that cannot be read gives -1.
        assertEquals(-1, ripple.initAnimation("missing.json"));
        // A missing image gives an animation with no frames rather than throwing.
        assertEquals(0, ripple.createAnimationDrawable("missing.png", 40, 40, 4, 400).getNumberOfFrames());
        // Repeated so the result also holds on a call made after a first read attempt.
        for (int i = 0; i < 2; i++) {
            assertEquals(0, ripple.createAnimationDrawable("RippleEffectSetting.json", 40, 40, 4, 400).getNumberOfFrames());
        }
    }

    @Test
    public void theProgressViewShowsWhileThePageLoads() {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        View progress = ((ViewGroup) Launch.view(game, "ggee_game_progress_bar")).getChildAt(0);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();

        // At 40 percent the progress view is shown and the web view stays invisible.
        chrome.onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, view.getVisibility());

        // At 100 the progress view leaves the layout (GONE) and the page is shown.
        chrome.onProgressChanged(view, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void fullScreenVideoShowsOverTheGameUntilBackOrHide() {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        ViewGroup main = Launch.view(game, "ggee_game_main_frame");
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // A one-element array lets the anonymous callback count its calls.
        final int[] hidden = {0};
        WebChromeClient.CustomViewCallback callback = new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() {
                hidden[0]++;
            }
        };

        View video = new View(game);
        int children = main.getChildCount();
        // The video goes inside a wrapper appended as main's last child.
        chrome.onShowCustomView(video, callback);
        assertEquals(children + 1, main.getChildCount());
        ViewGroup wrapper = (ViewGroup) main.getChildAt(children);
        assertEquals(video, wrapper.getChildAt(0));

        // Back while the video shows removes it and calls onCustomViewHidden without sending the
        // web view back.
        GameScreenTest.key(game, KeyEvent.KEYCODE_BACK);
        assertEquals(children, main.getChildCount());
        assertEquals(1, hidden[0]);
        assertEquals(0, shadowOf(view).getGoBackInvocations());

        chrome.onShowCustomView(video = new View(game), callback);
        // onHideCustomView from the page has the same effect.
        chrome.onHideCustomView();
        assertEquals(children, main.getChildCount());
        assertEquals(2, hidden[0]);
    }

    private static String errorPageFor(Locale locale, String failingUrl) {
        Configuration conf = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        conf.setLocale(locale);
        Context context = RuntimeEnvironment.getApplication().createConfigurationContext(conf);
        WebView view = new WebView(context);
        // The client is built in a context with the given locale and is told of a host-lookup
        // error; the URL it then loads into the view is returned, or null if it loaded none.
        new com.norratro.game.web.GameWebViewClient(context)
                .onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", failingUrl);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void aFailedPageShowsTheLocalErrorPageOfTheLocaleWithTheGameToRetry() throws Exception {
        // The game URL goes percent-encoded into url so the error page can retry it; a failed
        // subpage such as /page still retries the game URL.
        String retry = "?url=http%3A%2F%2F127.0.0.1%3A18080%2Fgame%2F35";
        assertEquals("file:///android_asset/ggee/jacket/ja/view/error_restaurant.html" + retry,
                errorPageFor(Locale.JAPAN, GAME_URL + "/page"));
        assertEquals("file:///android_asset/ggee/jacket/ko/view/error_restaurant.html" + retry,
                errorPageFor(Locale.KOREA, GAME_URL));
        assertEquals("file:///android_asset/ggee/jacket/zh/view/error_restaurant.html" + retry,
                errorPageFor(Locale.TAIWAN, GAME_URL));
        // French has no page of its own and falls back to en.
        assertEquals("file:///android_asset/ggee/jacket/en/view/error_restaurant.html" + retry,
                errorPageFor(Locale.FRANCE, GAME_URL));
        for (String locale : new String[] {"ja", "ko", "zh", "en"}) {
            // Each page must exist in the assets, since open throws if it does not.
            RuntimeEnvironment.getApplication().getAssets().open("ggee/jacket/" + locale + "/view/error_restaurant.html").close();
        }

        // A failing local file URL loads no error page.
        assertNull(errorPageFor(Locale.JAPAN, "file:///android_asset/missing.html"));
    }

    @Test
    public void theBeaconReportsAViewedPageAtMostOncePerFiveMinutes() throws Exception {
        GameWebServer server = GameWebServer.start(GameWebServer.PORT);
        try {
            Activity game = Launch.game().get();
            WebView view = Launch.gameView(game);
            WebViewClient client = shadowOf(view).getWebViewClient();
            // Two resources inside the five-minute window; only the first may be reported.
            client.onLoadResource(view, GAME_URL + "/first");
            client.onLoadResource(view, GAME_URL + "/second");

            // The beacon is sent asynchronously, so this polls for it; the sleep then gives an
            // unwanted second request time to arrive.
            Launch.waitFor(() -> !server.getRequests().isEmpty());
            Thread.sleep(300);
            List<String> requests = server.getRequests();
            assertEquals(1, requests.size());
            String beacon = requests.get(0);
            assertTrue(beacon, beacon.startsWith("/beacon?app_id=35&uid="));
            // The viewed URL appears percent-encoded in url, followed by t.
            assertTrue(beacon, beacon.contains("&url=http%3A%2F%2F127.0.0.1%3A18080%2Fgame%2F35%2Ffirst&t="));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theProcessEndsTenMinutesAfterTheScreenStoppedUnlessAResultIsAwaited() throws Exception {
        ActivityController<AsiaGameActivity> controller = Launch.game();
        Activity game = controller.get();
        // A result is awaited, so stopping must not start the timer, leaving mTimer null.
        game.startActivityForResult(new android.content.Intent(game, com.norratro.LoginActivity.class), 1);
        controller.pause().windowFocusChanged(false).stop();
        assertNull(field(game, "mTimer"));

        controller.restart().resume().windowFocusChanged(true);
        controller.pause().windowFocusChanged(false).stop();
        // After a resume, a stop with nothing awaited starts the count at 60, the full ten
        // minutes.
        assertEquals(60, field(game, "mCnt"));
        // the last count of the ten minutes
        Field count = com.norratro.game.utils.GameFinishTimerActivity.class.getDeclaredField("mCnt");
        count.setAccessible(true);
        // A count of 1 puts the timer on its last tick, and the test then waits for the process to
        // be killed.
        count.set(game, 1);
        Launch.waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private static Object field(Activity activity, String name) throws Exception {
        // f.get(activity) works on the game activity, so the fields are looked up on
        // GameFinishTimerActivity, which it extends.
        Field f = com.norratro.game.utils.GameFinishTimerActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }
}
