/*
 * Tests the footer and submenu WebViews around the game view. Settings commands sent through the
 * game view make the game download the frame pages from GameWebServer, whose request log lets a
 * test count attempts. Pages arrive through loadDataWithBaseURL and are read back from the WebView
 * shadow. Frame-page commands are fed straight into the footer's com_norratro_menu JavaScript
 * interface. Game-view commands less than a second after an earlier one only refresh the menus, so
 * tests move the main looper clock 1.1 s between them.
 */
package com.norratro.game.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.norratro.Launch;
import com.norratro.game.GameScreenTest;
import com.norratro.game.chat.utils.imageloadlib.ImageLoadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.GameWebServer;

@RunWith(RobolectricTestRunner.class)
public class GameFrameTest {
    /**
     * Directory on GameWebServer that serves the frame pages.
     */
    private static final String FRAME = "http://127.0.0.1:18080/frame/";
    private GameWebServer server;

    @Before
    public void startServer() throws Exception {
        server = GameWebServer.start(GameWebServer.PORT);
    }

    @After
    public void tearDown() {
        Launch.closeAll();
        server.stop();
    }

    private static String settings(String json) {
        return "{\"command\":\"updateProperties\",\"data\":{\"settings\":" + json + "}}";
    }

    /**
     * Data of the last loadDataWithBaseURL call, or null before any.
     */
    private static String shown(WebView frame) {
        return shadowOf(frame).getLastLoadDataWithBaseURL() == null ? null : shadowOf(frame).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Counts exact matches of path in the server's request log.
     */
    private int requestsFor(String path) {
        int n = 0;
        for (String request : server.getRequests()) {
            n += request.equals(path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void frameSettingsDownloadTheFooterAndSubmenuAndTheNextStartShowsThemAtOnce() throws Exception {
        Activity game = Launch.game().get();
        final WebView footer = Launch.view(game, "ggee_game_frame_footer_view");
        final WebView submenu = Launch.view(game, "ggee_game_frame_submenu_view");
        Launch.page(Launch.gameView(game), "", settings("{\"footer\":\"" + FRAME + "footer.html\",\"submenu\":\"" + FRAME
                + "submenu.html\"}"));

        Launch.waitFor(() -> shown(footer) != null && shown(submenu) != null);
        assertTrue(shown(footer).contains("showSubMenu"));
        // The frame directory is the base URL, so relative links in the page resolve against it.
        assertEquals(FRAME, shadowOf(footer).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The submenu is loaded but stays hidden until showSubMenu.
        assertEquals(View.GONE, submenu.getVisibility());
        String page = shown(footer);
        Launch.closeAll();

        // With the server stopped, the next game can show the footer only from what the first run
        // stored.
        server.stop();
        Activity next = Launch.game().get();
        WebView cached = Launch.view(next, "ggee_game_frame_footer_view");
        assertEquals(View.VISIBLE, cached.getVisibility());
        assertEquals(page, shown(cached));
        // Restarted so that tearDown has a server to stop.
        server = GameWebServer.start(GameWebServer.PORT);
    }

    @Test
    public void anEmptyOrFailedDownloadIsTriedAgainEverySecond() throws Exception {
        server.setFramePage("/frame/empty.html", "");
        Activity game = Launch.game().get();
        Launch.page(Launch.gameView(game), "", settings("{\"footer\":\"" + FRAME + "empty.html\"}"));
        // At least three requests for the empty page show the download is retried.
        Launch.waitFor(() -> requestsFor("/frame/empty.html") >= 3);

        // Once the page has content, the next retry shows it.
        server.setFramePage("/frame/empty.html", "<p>menu</p>");
        final WebView footer = Launch.view(game, "ggee_game_frame_footer_view");
        Launch.waitFor(() -> "<p>menu</p>".equals(shown(footer)));
    }

    @Test
    public void aNewAssetsVersionClearsTheImageCache() throws Exception {
        Activity game = Launch.game().get();
        File image = new File(ImageLoadUtils.getDiskCacheDir(game), "stamp.png");
        // Version 1 is recorded before the cache file exists; sending it again keeps the file, and
        // the new version 2 deletes it.
        Launch.page(Launch.gameView(game), "", settings("{\"assets_version\":\"1\"}"));
        new FileOutputStream(image).close();
        Launch.page(Launch.gameView(game), "", settings("{\"assets_version\":\"1\"}"));
        assertTrue(image.exists());
        Launch.page(Launch.gameView(game), "", settings("{\"assets_version\":\"2\"}"));
        assertFalse(image.exists());
    }

    /**
     * Calls the interface object registered on the footer directly, as page script would, then
     * lets the main looper run the result.
     */
    private static void exec(Activity game, String json) throws Exception {
        FrameWebViewJavascriptInterface menu = (FrameWebViewJavascriptInterface) shadowOf(
                (WebView) Launch.view(game, "ggee_game_frame_footer_view")).getJavascriptInterface("com_norratro_menu");
        menu._exec(json);
        Launch.idle();
    }

    /**
     * Advances the main looper clock without waiting real time.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void framePagesRunTheirCommands() throws Exception {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        View submenu = Launch.view(game, "ggee_game_frame_submenu_view");
        View dim = Launch.view(game, "ggee_game_frame_submenu_layout");
        later(1100);

        exec(game, "{\"command\":\"loadGameViewUrl\",\"data\":{\"url\":\"http://127.0.0.1:18080/game/35/shop\"}}");
        assertEquals("http://127.0.0.1:18080/game/35/shop", shadowOf(view).getLastLoadedUrl());
        later(1100);

        exec(game, "{\"command\":\"showSubMenu\"}");
        assertEquals(View.VISIBLE, submenu.getVisibility());
        assertEquals(View.VISIBLE, dim.getVisibility());
        exec(game, "{\"command\":\"hideSubMenu\"}");
        assertEquals(View.GONE, submenu.getVisibility());
        exec(game, "{\"command\":\"showSubMenu\"}");
        // Tapping the dim layer behind the submenu hides it too.
        dim.performClick();
        Launch.idle();
        assertEquals(View.GONE, submenu.getVisibility());

        exec(game, "{\"command\":\"reloadGameView\"}");
        assertEquals(1, shadowOf(view).getReloadInvocations());
        later(1100);
        // Gives the game view history so backGameView has somewhere to go back to.
        shadowOf(view).setCanGoBack(true);
        exec(game, "{\"command\":\"backGameView\"}");
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        exec(game, "{\"command\":\"showSettings\"}");
        // The settings command opens a dialog listing six entries.
        assertEquals(6, GameScreenTest.latestDialog().getListView().getAdapter().getCount());

        exec(game, "{\"command\":\"showSns\",\"data\":{\"url\":\"mypage\"}}");
        // 600 ms lets the service dialog appear; the first child of its web layout is the WebView.
        later(600);
        WebView page = (WebView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(GameScreenTest.id(game, "ggee_id_service_web_dialog_layout"))).getChildAt(0);
        // The mypage path is resolved against the server root and gets a query string appended.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/mypage?"));
    }

    @Test
    public void aSecondCommandWithinASecondOnlyRefreshesTheMenus() throws Exception {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        WebView footer = Launch.view(game, "ggee_game_frame_footer_view");
        later(1100);
        exec(game, "{\"command\":\"loadGameViewUrl\",\"data\":{\"url\":\"http://127.0.0.1:18080/game/35/a\"}}");
        later(500);
        // Load a at 0 ms runs; load b and the reload at 500 ms become a menu refresh, so the game
        // view stays on a and is never reloaded.
        exec(game, "{\"command\":\"loadGameViewUrl\",\"data\":{\"url\":\"http://127.0.0.1:18080/game/35/b\"}}");
        exec(game, "{\"command\":\"reloadGameView\"}");
        assertEquals("http://127.0.0.1:18080/game/35/a", shadowOf(view).getLastLoadedUrl());
        assertEquals(0, shadowOf(view).getReloadInvocations());
        assertEquals("javascript:menu.refresh();", shadowOf(footer).getLastLoadedUrl());

        later(1100);
        // 1.1 s later the same load of b runs.
        exec(game, "{\"command\":\"loadGameViewUrl\",\"data\":{\"url\":\"http://127.0.0.1:18080/game/35/b\"}}");
        assertEquals("http://127.0.0.1:18080/game/35/b", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backHidesTheSubmenuFirst() throws Exception {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        shadowOf(view).setCanGoBack(true);
        exec(game, "{\"command\":\"showSubMenu\"}");

        // The first back only hides the open submenu; the second reaches the game view's history.
        GameScreenTest.key(game, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, Launch.view(game, "ggee_game_frame_submenu_view").getVisibility());
        assertEquals(0, shadowOf(view).getGoBackInvocations());

        GameScreenTest.key(game, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }
}
