package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.amazon.device.iap.PurchasingService;
import com.norratro.GgeeSdk;
import com.norratro.Launch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.GameWebServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * This callback reaches the game page once the command is accepted; tests check it is still
     * the last URL afterwards, showing the game page was not reloaded.
     */
    private static final String SENT = "javascript:cb({\"result\":0});";
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
    private GameWebServer server;
    private Activity game, social, amazon;
    private IntentForResult toSocial, toAmazon;

    @After
    public void tearDown() throws Exception {
        // The flag is static, so it is reset here; otherwise a paid answer would carry into the
        // next test.
        paid(false);
        // start adds each controller at the front, so they close newest first: the Amazon activity
        // before the social one.
        for (ActivityController<?> controller : started) {
            controller.close();
        }
        Launch.closeAll();
        if (server != null) {
            server.stop();
        }
        PurchaseErrorCode.clear();
    }

    /** The test-only switch of the billing stand-in. */
    private static void paid(boolean paid) throws Exception {
        // The field is static, so f.set takes null as its target.
        Field f = PurchasingService.class.getDeclaredField("paid");
        f.setAccessible(true);
        f.set(null, paid);
    }

    private static String buy(String appId, String productId) {
        return "{\"cmd\":\"purchase\",\"payment_id\":\"p1\",\"app_id\":\"" + appId + "\",\"product_id\":\"" + productId + "\"}";
    }

    /** The game page asks for a purchase; the purchase screens start as Android starts them. */
    private void purchase(String command) throws Exception {
        game = Launch.game().get();
        Launch.page(Launch.gameView(game), "cb", command);
        // Each recorded intent is turned into a real activity by start, which yields the next
        // recorded intent in turn.
        toSocial = shadowOf(game).getNextStartedActivityForResult();
        social = start(game, toSocial.intent);
        toAmazon = shadowOf(social).getNextStartedActivityForResult();
        amazon = start(social, toAmazon.intent);
    }

    private Activity start(Activity from, Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // Gives the new activity the caller it would have had if Android had started it for a
        // result.
        shadowOf(controller.get()).setCallingActivity(from.getComponentName());
        started.add(0, controller);
        return controller.setup().get();
    }

    /** Waits until the purchase ends and hands the results back as Android does; the game's result. */
    private int end() throws Exception {
        Launch.waitFor(() -> amazon.isFinishing());
        // Results go back inner first: Amazon's result to the social activity, then the social
        // activity's result to the game, which relies on that already being set.
        shadowOf(social).receiveResult(toAmazon.intent, shadowOf(amazon).getResultCode(), shadowOf(amazon).getResultIntent());
        shadowOf(game).receiveResult(toSocial.intent, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());
        Launch.idle();
        // Tests compare this code with RESULT_OK, 1206 or the error dialog's id.
        return shadowOf(social).getResultCode();
    }

    /** The purchase shows error dialog id with the error code, its OK ends the purchase with id, the game stays. */
    private void failsWith(int id, String code) throws Exception {
        Launch.waitFor(() -> shadowOf(amazon).getDialogById(id) != null);
        AlertDialog dialog = (AlertDialog) shadowOf(amazon).getDialogById(id);
        String message = shadowOf(dialog).getMessage().toString();
        // Everything up to the first newline is skipped, so only the last line is compared, for
        // example "Error code: 9-1".
        assertEquals("Error code: " + code, message.substring(message.indexOf('\n') + 1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(id, end());
        assertEquals(SENT, shadowOf(Launch.gameView(game)).getLastLoadedUrl());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndTheGameStays() throws Exception {
        purchase(buy("35", "coin100"));
        assertEquals(SENT, shadowOf(Launch.gameView(game)).getLastLoadedUrl());
        assertEquals(1206, end());
        assertEquals(SENT, shadowOf(Launch.gameView(game)).getLastLoadedUrl());
    }

    @Test
    public void paidPurchaseShowsTheCallbackPage() throws Exception {
        server = GameWebServer.start(GameWebServer.PORT);
        paid(true);
        purchase(buy("35", "coin100"));
        assertEquals(Activity.RESULT_OK, end());
        assertEquals(View.INVISIBLE, Launch.view(amazon, "ggee_progressbar").getVisibility());
        assertEquals("100", shadowOf(social).getResultIntent().getStringExtra("coinBalance"));
        assertEquals("http://127.0.0.1:18080/game/35/purchased?payment_id=p1", shadowOf(Launch.gameView(game)).getLastLoadedUrl());
        List<String> purchases = server.getPurchases();
        assertEquals(1, purchases.size());
        assertTrue(purchases.get(0).startsWith(GgeeSdk.getInstance().getUid() + " p1 coin100 standin-"));
    }

    @Test
    public void purchaseForAnotherAppShowsTheOtherError() throws Exception {
        purchase(buy("36", "coin100"));
        // Only the app id differs from the paid test, and it gives dialog 1006 with code 9-1.
        failsWith(1006, "9-1");
    }

    @Test
    public void refusedOrUnsentReceiptShowsTheServerErrors() throws Exception {
        server = GameWebServer.start(GameWebServer.PORT);
        paid(true);
        // The server refuses gem1: dialog 1000 shows code 1-400 and no purchase is recorded.
        purchase(buy("35", "gem1"));
        failsWith(1000, "1-400");
        assertEquals(0, server.getPurchases().size());

        // With no server the receipt can't be sent, which gives dialog 1001 with code 2-0; server
        // is set to null so tearDown doesn't stop it again.
        server.stop();
        server = null;
        purchase(buy("35", "coin100"));
        failsWith(1001, "2-0");
    }
}
