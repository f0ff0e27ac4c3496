/*
 * Robolectric tests for the web service dialogs that the game screen opens from its menus, its
 * circle button and its page links, and for account transfer and the sign-in restart. Each test
 * launches the game with Launch and opens a dialog. It then finds the dialog's WebView as the
 * first child of the dialog's layout and reads the last URL loaded into it. Expected dialog URLs
 * are SERVER plus a path with app_id=35 and orientation=portrait appended. tearDown closes every
 * activity so screens and dialogs do not carry into the next test.
 */
package com.norratro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratro.GgeeSdk;
import com.norratro.Launch;
import com.norratro.LoginActivity;
import com.norratro.asia.AsiaUserData;
import com.norratro.dialog.GgeeAcceptMigrationTokenDialog;
import com.norratro.dialog.GgeeNotificationSettingsDialog;
import com.norratro.dialog.GgeePublishMigrationTokenDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServicePageTest {
    private static final String SERVER = "http://127.0.0.1:18080/";

    @After
    public void tearDown() {
        Launch.closeAll();
    }

    private static Dialog shownDialog() {
        // Idles the main looper first, so work posted by a click has run. It then returns the
        // newest dialog recorded, which is whatever was shown last if the click opened none.
        Launch.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static WebView pageOf(Activity game, Dialog dialog) {
        // The cast takes the layout's first child as the page; a dialog without this layout id
        // makes findViewById return null, and getChildAt then throws NullPointerException.
        return (WebView) ((ViewGroup) dialog.findViewById(GameScreenTest.id(game, "ggee_id_service_web_dialog_layout"))).getChildAt(0);
    }

    private static String loaded(Activity game, Dialog dialog) {
        return shadowOf(pageOf(game, dialog)).getLastLoadedUrl();
    }

    private static void back(View view) {
        // Sends a back press as the key system does, down then up, so handlers acting on either
        // edge see it.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void myPageShowsInAServiceDialogWithProgressBackAndClose() {
        Activity game = Launch.game().get();
        // Item 2 of this menu opens my page in a service dialog.
        GameScreenTest.clickItem(GameScreenTest.menu(game, false), 2);
        Dialog dialog = shownDialog();
        assertEquals(SERVER + "mypage?app_id=35&orientation=portrait", loaded(game, dialog));

        WebView page = pageOf(game, dialog);
        View progress = dialog.findViewById(GameScreenTest.id(game, "ggee_id_service_web_dialog_progress"));
        // The progress view shows at 50 and hides at 100.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // When the page can go back, back navigates in the page once and keeps the dialog open;
        // here only the close button dismisses it.
        shadowOf(page).setCanGoBack(true);
        back(page);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(dialog.isShowing());

        dialog.findViewById(GameScreenTest.id(game, "ggee_id_service_web_dialog_close_button")).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void circleAndNotificationSettingsShowTheirPages() {
        Activity game = Launch.game().get();
        View circle = Launch.view(game, "ggee_circle_button");
        assertEquals(View.VISIBLE, circle.getVisibility());
        circle.performClick();
        assertEquals(SERVER + "circle?app_id=35&orientation=portrait", loaded(game, shownDialog()));

        // Item 0 of the other menu opens the notification settings dialog on its own page.
        GameScreenTest.clickItem(GameScreenTest.menu(game, true), 0);
        Dialog notification = shownDialog();
        assertTrue(notification instanceof GgeeNotificationSettingsDialog);
        assertEquals(SERVER + "dialog/notification?app_id=35&orientation=portrait", loaded(game, notification));

        // A plain GameActivity, not only the Asia one, opens the same dialog from the same menu
        // item.
        ActivityController<GameActivity> plain = Robolectric.buildActivity(GameActivity.class).setup();
        GameScreenTest.clickItem(GameScreenTest.menu(plain.get(), true), 0);
        assertTrue(shownDialog() instanceof GgeeNotificationSettingsDialog);
        plain.close();
    }

    @Test
    public void withoutAnIdTheAsiaScreenRestartsThroughTheLauncherWhichSignsIn() {
        // With no id stored, the Asia activity finishes at once and starts LoginActivity.
        assertEquals(null, AsiaUserData.getInstance().getGgeeId());
        ActivityController<AsiaGameActivity> asia = Robolectric.buildActivity(AsiaGameActivity.class).setup();
        assertTrue(asia.get().isFinishing());
        Intent restart = shadowOf(asia.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        asia.close();

        // Launching through Launch signs in, so the stored id equals the SDK uid and the game page
        // loads.
        Activity game = Launch.game().get();
        assertFalse(game.isFinishing());
        assertEquals(GgeeSdk.getInstance().getUid(), AsiaUserData.getInstance().getGgeeId());
        assertEquals(SERVER + "game/35", shadowOf(Launch.gameView(game)).getLastLoadedUrl());
    }

    @Test
    public void pageLinksToTheDialogPagesOpenTheDialogs() {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // shouldOverrideUrlLoading returns false for an ordinary game page, so the WebView loads
        // it itself. It returns true for each dialog path and opens the matching dialog, and the
        // query string does not stop the match.
        assertFalse(client.shouldOverrideUrlLoading(view, SERVER + "game/35/shop"));
        assertTrue(client.shouldOverrideUrlLoading(view, SERVER + "dialog/notification?from=game"));
        assertTrue(shownDialog() instanceof GgeeNotificationSettingsDialog);
        assertTrue(client.shouldOverrideUrlLoading(view, SERVER + "dialog/migration/publish"));
        assertTrue(shownDialog() instanceof GgeePublishMigrationTokenDialog);
        assertTrue(client.shouldOverrideUrlLoading(view, SERVER + "dialog/migration/accept"));
        assertTrue(shownDialog() instanceof GgeeAcceptMigrationTokenDialog);
    }

    @Test
    public void theMenuIssuesATransferCodeOnThePublishPage() {
        Activity game = Launch.game().get();
        // Item 3 of the other menu opens the publish page in its own dialog type.
        GameScreenTest.clickItem(GameScreenTest.menu(game, true), 3);
        Dialog dialog = shownDialog();
        assertTrue(dialog instanceof GgeePublishMigrationTokenDialog);
        assertEquals(SERVER + "dialog/migration/publish?app_id=35&orientation=portrait", loaded(game, dialog));
    }

    @Test
    public void anAcceptedTransferCodeMovesTheAccountHereAndRestartsARefusedOneSaysWhy() {
        Activity game = Launch.game().get();
        GameScreenTest.clickItem(GameScreenTest.menu(game, true), 4);
        Dialog dialog = shownDialog();
        WebView page = pageOf(game, dialog);
        assertEquals(SERVER + "dialog/migration/accept?app_id=35&orientation=portrait", loaded(game, dialog));
        WebViewClient client = shadowOf(page).getWebViewClient();

        // An ng result shows the refusal with the server's message on a second line. After yes, a
        // further page under accept returns false and so loads in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(page, SERVER + "dialog/migration/accept/done?migration_result=ng&message=expired"));
        assertEquals("The transfer code was not accepted.\nexpired", shadowOf(GameScreenTest.latestDialog()).getMessage().toString());
        GameScreenTest.yes(GameScreenTest.latestDialog());
        assertFalse(client.shouldOverrideUrlLoading(page, SERVER + "dialog/migration/accept/next"));
        // ok without an id is a refusal too
        String device = GgeeSdk.getInstance().getUid();
        assertTrue(client.shouldOverrideUrlLoading(page, SERVER + "dialog/migration/accept/done?migration_result=ok&ggee_id="));
        assertEquals("The transfer code was not accepted.", shadowOf(GameScreenTest.latestDialog()).getMessage().toString());
        GameScreenTest.yes(GameScreenTest.latestDialog());
        // After the refused ok, the stored id is still the device uid.
        assertEquals(device, AsiaUserData.getInstance().getGgeeId());

        // A full ok stores g-42 as both the Asia id and the SDK uid and closes the transfer
        // dialog. After yes, LoginActivity starts with FLAG_ACTIVITY_CLEAR_TASK so the old task is
        // cleared.
        assertTrue(client.shouldOverrideUrlLoading(page, SERVER + "dialog/migration/accept/done?migration_result=ok&ggee_id=g-42"));
        assertEquals("g-42", AsiaUserData.getInstance().getGgeeId());
        assertEquals("g-42", GgeeSdk.getInstance().getUid());
        assertFalse(dialog.isShowing());
        GameScreenTest.yes(GameScreenTest.latestDialog());
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void theUserIdShowsInADialog() {
        Activity game = Launch.game().get();
        GameScreenTest.clickItem(GameScreenTest.menu(game, false), 3);
        // The dialog's whole message is the SDK uid.
        assertEquals(GgeeSdk.getInstance().getUid(), shadowOf(GameScreenTest.latestDialog()).getMessage().toString());
    }
}
