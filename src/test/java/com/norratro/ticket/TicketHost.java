package com.norratro.ticket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import com.norratro.Launch;
import com.norratro.game.GameScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ticket host, the shortest host of the ticket game menu: it builds TicketGameMenu with its own
 * GameController and GameLauncher, which print what they are asked to do, calls init and start and
 * prints what shows. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketHost {
    /** What the host's controller and launcher were asked to do. */
    static final List<String> calls = new ArrayList<String>();

    static void did(String call) {
        System.out.println("host: " + call);
        calls.add(call);
    }

    /** The host's game data: ready unless told otherwise; a start reports type 1 (start the game). */
    static class Controller implements GameController {
        GameData.GameDataListener listener;
        GameData.LoadUrlCallback callback;
        boolean ready = true;
        int verifyId;

        public String getContentId() { return "c1"; }
        public String getGameInfo() { return "{\"title\":\"Sample Game\"}"; }
        public void setListeners(GameData.GameDataListener l, GameData.LoadUrlCallback c) { listener = l; callback = c; }
        public void setMenuListener(GameData.MenuListener l) { }
        public void setForceUpdate(boolean force) { }
        public boolean isGameDataReady() { return ready; }
        public void startGame() { did("startGame"); listener.onLoadUrl(1); }
        public void onGameStarted() { did("onGameStarted"); }
        public void initGameData() { did("initGameData"); }
        public void updateGameData() { did("updateGameData"); }
        public int getVerifyId() { return verifyId; }
    }

    /** The host's launcher; the carrier has no purchase for the game. */
    static class Launcher implements GameLauncher {
        public void launch() { did("launch"); }
        public void openUrl(String url, String[] params) { did("openUrl " + url + " " + Arrays.toString(params)); }
        public void launchGame(String url, String[] params) { did("launchGame " + url + " " + Arrays.toString(params)); }
        public void launchInApp(String url, String[] params) { did("launchInApp " + url + " " + Arrays.toString(params)); }
        public int getPurchaseState(Context context) { did("getPurchaseState"); return 0; }
    }

    @Test
    public void host() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TicketGameMenu menu = new TicketGameMenu();
        System.out.println("host calls: menu.init(activity, \"g1\", \"c1\", controller, launcher, false, 1, 0)");
        menu.init(activity, "g1", "c1", new Controller(), new Launcher(), false, 1, 0);
        Launch.idle();
        System.out.println("menu: title \"" + ((TextView) Launch.view(activity, "ggee_ticket_title")).getText()
                + "\", buttons " + ((TextView) Launch.view(activity, "ggee_ticket_start_button")).getText()
                + " and " + ((TextView) Launch.view(activity, "ggee_ticket_update_button")).getText()
                + ", page " + shadowOf((WebView) Launch.view(activity, "ggee_ticket_webview")).getLastLoadedUrl());

        System.out.println("host calls: menu.start(activity)");
        menu.start(activity);
        Launch.idle();
        // the game is not bought: the purchase check refuses the launch
        System.out.println("shows: " + shadowOf(GameScreenTest.latestDialog()).getMessage());
    }
}
