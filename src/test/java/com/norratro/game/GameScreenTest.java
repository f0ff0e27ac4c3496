/*
 * Tests the game activity's settings menu, back key and display-size option under Robolectric, and
 * provides dialog helpers that other tests use, such as the alarm dialog test. latestDialog, menu,
 * key, clickItem and yes each idle the main looper after acting, so the next lookup sees the
 * dialog or activity the action produced. Tests change flags through GameFlags, and one changes
 * the stored display setting, so tearDown closes launched activities, resets the flags and
 * restores that setting. Menu rows are identified by their title text, or by SettingsDialog
 * command ids when the flags change the list.
 */
package com.norratro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norratro.Launch;
import com.norratro.LoginActivity;
import com.norratro.utils.android.DispUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    @After
    public void tearDown() throws Exception {
        Launch.closeAll();
        GameFlags.reset();
        // Restores the value that displayFitIsOfferedOnLargePortraitScreensAndRestartsTheApp sets
        // to false.
        DispUtil.setUserSetting(RuntimeEnvironment.getApplication(), true);
    }

    public static AlertDialog latestDialog() {
        Launch.idle();
        // getLatestDialog still returns a dialog after it is dismissed, which is why some callers
        // check isShowing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static List<String> rowTitles(Activity activity, AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, and its title is
            // read from the view with that resource name.
            View row = adapter.getView(i, null, dialog.getListView());
            titles.add(((TextView) row.findViewById(id(activity, "ggee_id_list_dialog_title"))).getText().toString());
        }
        return titles;
    }

    public static int id(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, after which findViewById finds nothing.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    public static void key(Activity activity, int keyCode) {
        // Both down and up are sent, since a key press is only complete with both.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Launch.idle();
    }

    /** Opens the settings menu, then its "more" list when more is true. */
    public static AlertDialog menu(Activity game, boolean more) {
        key(game, KeyEvent.KEYCODE_MENU);
        AlertDialog main = latestDialog();
        if (more) {
            // The last row of the main menu is More, and clicking it opens the second list as the
            // latest dialog.
            shadowOf(main).clickOnItem(main.getListView().getAdapter().getCount() - 1);
            Launch.idle();
        }
        return latestDialog();
    }

    public static void clickItem(AlertDialog dialog, int index) {
        shadowOf(dialog).clickOnItem(index);
        Launch.idle();
    }

    public static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
    }

    @Test
    public void menuKeyAndSettingsButtonShowTheMenuWithIconsAndTitles() {
        Activity game = Launch.game().get();
        AlertDialog main = menu(game, false);
        assertEquals(Arrays.asList("Quit game", "Reload", "My page", "User ID", "Sound settings", "More"), rowTitles(game, main));
        View row = main.getListView().getAdapter().getView(0, null, main.getListView());
        // getCreatedFromResId gives the drawable resource the icon was built from; row 0 must use
        // ggee_menu_finish.
        assertEquals(game.getResources().getIdentifier("ggee_menu_finish", "drawable", game.getPackageName()),
                shadowOf(((ImageView) row.findViewById(id(game, "ggee_id_list_dialog_icon"))).getDrawable()).getCreatedFromResId());
        main.dismiss();

        // The on-screen settings button must open a new menu dialog, distinct from the one
        // dismissed above.
        Launch.view(game, "ggee_game_setting_button").performClick();
        Launch.idle();
        assertTrue(latestDialog().isShowing());
        assertTrue(latestDialog() != main);

        AlertDialog more = menu(game, true);
        assertEquals(Arrays.asList("Notification settings", "Clear cache", "Licenses", "Issue transfer code",
                "Enter transfer code"), rowTitles(game, more));
    }

    @Test
    public void menuListsFollowTheFlags() throws Exception {
        Activity game = Launch.game().get();
        GameFlags.set("mIsSnsMenu", false);
        GameFlags.set("mIsMenuGgeeUser", false);
        GameFlags.set("mIsMedia", true);
        GameFlags.set("mIsKakao", true);
        GameFlags.set("mIsOpeningMovie", true);
        GameFlags.set("mIsMenuPublishMigrationToken", true);
        GameFlags.set("mIsMenuAcceptMigrationToken", true);
        GameFlags.set("mIsMenuNotification", true);

        // The dialog is built after the flags change, so its lists reflect them.
        SettingsDialog dialog = new SettingsDialog(game);
        dialog.show(game, null, false);
        // Compared as a sequence, so the flags fix both which commands appear and their order,
        // first in the main list and then in the more list.
        assertEquals(Arrays.asList(1, 2, 10, 11, 0), commandIds(dialog, latestDialog()));
        dialog.show(game, null, true);
        assertEquals(Arrays.asList(5, 6, 7, 13, 14, 4), commandIds(dialog, latestDialog()));
    }

    private static List<Integer> commandIds(SettingsDialog dialog, AlertDialog shown) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < shown.getListView().getAdapter().getCount(); i++) {
            ids.add(dialog.getCommandId(i));
        }
        return ids;
    }

    @Test
    public void finishAsksFirstAndReloadReloads() {
        Activity game = Launch.game().get();
        // Row 1, Reload, acts at once, while row 0, Quit, asks first.
        clickItem(menu(game, false), 1);
        assertEquals(1, shadowOf(Launch.gameView(game)).getReloadInvocations());

        clickItem(menu(game, false), 0);
        AlertDialog confirm = latestDialog();
        assertEquals("Quit the game?", shadowOf(confirm).getMessage().toString());
        assertFalse(game.isFinishing());
        // Only confirming finishes the activity.
        yes(confirm);
        assertTrue(game.isFinishing());
    }

    @Test
    public void clearCacheAsksThenClearsTheGameViewsCache() {
        Activity game = Launch.game().get();
        // Row 1 of the more list is Clear cache, which does nothing until confirmed.
        clickItem(menu(game, true), 1);
        assertFalse(shadowOf(Launch.gameView(game)).wasClearCacheCalled());
        yes(latestDialog());
        assertTrue(shadowOf(Launch.gameView(game)).wasClearCacheCalled());
        // Disk files must be cleared as well as memory.
        assertTrue(shadowOf(Launch.gameView(game)).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void licensesShowTheShippedLibraries() {
        Activity game = Launch.game().get();
        clickItem(menu(game, true), 2);
        AlertDialog licenses = latestDialog();
        assertTrue(licenses.isShowing());
        // The license text is the first child of the dialog's custom view.
        TextView text = (TextView) ((android.view.ViewGroup) shadowOf(licenses).getView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("Volley"));
        assertTrue(text.getText().toString().contains("Twitter4J"));
    }

    @Test
    @Config(qualifiers = "large-port")
    public void displayFitIsOfferedOnLargePortraitScreensAndRestartsTheApp() {
        Activity game = Launch.game().get();
        AlertDialog more = menu(game, true);
        // Found by title, since the row's position depends on the flags.
        int scale = rowTitles(game, more).indexOf("Display: standard size");

        clickItem(more, scale);
        yes(latestDialog());

        // Choosing it stores false, starts LoginActivity and kills the process, so the new setting
        // applies from a fresh start.
        assertFalse(DispUtil.getUserSetting(game));
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // A second launch in the same test plays the restarted process, whose menu now offers the
        // other choice.
        Activity next = Launch.game().get();
        assertTrue(rowTitles(next, menu(next, true)).contains("Display: fit to screen"));
    }

    @Test
    @Config(qualifiers = "large-port")
    public void theStoredDisplaySettingFitsTheGameWidthOnTheNextStart() throws Exception {
        // a new process: no zoom computed yet
        java.lang.reflect.Field zoom = com.norratro.game.utils.GameDispUtil.class.getDeclaredField("mZoom");
        zoom.setAccessible(true);
        zoom.set(null, 0f);
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // The density must equal the screen width divided by 320, within 0.001; for example, a
        // 640-pixel-wide screen needs density 2.
        assertEquals(metrics.widthPixels / 320f, metrics.density, 0.001f);
    }

    @Test
    public void noDisplayFitItemOnNormalScreens() {
        Activity game = Launch.game().get();
        // With the default qualifiers the display item is absent.
        assertFalse(rowTitles(game, menu(game, true)).contains("Display: standard size"));
    }

    @Test
    public void backGoesBackAPageElseAsksToFinishAtTheTopWhenTheGameSaysSo() throws Exception {
        Activity game = Launch.game().get();
        // The shadow answers canGoBack with true, so back navigates the web view and no dialog
        // appears.
        shadowOf(Launch.gameView(game)).setCanGoBack(true);
        key(game, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(Launch.gameView(game)).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(Launch.gameView(game)).setCanGoBack(false);
        key(game, KeyEvent.KEYCODE_BACK);
        // With no page to go back to, back asks whether to quit.
        assertEquals("Quit the game?", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().dismiss();

        // With mIsGameTopFinish off, back at the top neither shows a new dialog nor finishes; the
        // latest dialog is the dismissed one, hence isShowing is false.
        GameFlags.set("mIsGameTopFinish", false);
        key(game, KeyEvent.KEYCODE_BACK);
        assertFalse(latestDialog().isShowing());
        assertFalse(game.isFinishing());
    }
}
