/*
 * Tests Twitter sign-in, the token check and tweeting as the game page asks for them, against a
 * local TwitterApiServer instead of Twitter. setUp starts the server on a fixed port and copies
 * its twitter4j settings into system properties. tearDown closes the activities, clears the shared
 * TwitterUtil interface and removes those properties. The first test follows the whole path: the
 * browser intent, the sign-in page's redirect, TwitterOauthActivity saving the token, then
 * twitterCheck and tweet. The second test stores a token the server refuses and expects the check
 * to fail.
 */
package com.norratro.game.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.norratro.Launch;
import com.norratro.game.UnityActivity;
import com.norratro.utils.service.TwitterUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import standin.TwitterApiServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {
    private TwitterApiServer server;

    @Before
    public void setUp() throws Exception {
        // a fixed port: twitter4j reads the sign-in page's URL (twitter4j.oauth.authorizationURL) only once per run
        server = TwitterApiServer.start(TwitterApiServer.PORT);
        // twitter4j reads its configuration from system properties, so each setting copied here
        // points it at the local server; tearDown clears exactly these keys.
        for (Map.Entry<String, String> setting : server.twitter4jProperties().entrySet()) {
            System.setProperty(setting.getKey(), setting.getValue());
        }
    }

    @After
    public void tearDown() {
        // TwitterUtil is a shared singleton, so its interface is reset here or the next test would
        // start with this test's implementation.
        Launch.closeAll();
        TwitterUtil.getInstance().setInterface(null);
        for (String key : server.twitter4jProperties().keySet()) {
            System.clearProperty(key);
        }
        server.stop();
    }

    /** As the browser does: opens the sign-in page, the user allows, and it goes where the page sends it. */
    private static String signInAndAllow(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, the 302's Location header, the app's callback URI, is read instead
        // of being fetched over HTTP.
        page.setInstanceFollowRedirects(false);
        try {
            assertEquals(302, page.getResponseCode());
            return page.getHeaderField("Location");
        } finally {
            page.disconnect();
        }
    }

    @Test
    public void signInInTheBrowserThenCheckTheTokenAndTweet() throws Exception {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);

        Launch.page(view, "auth", "{\"cmd\":\"twitterAuth\"}");
        // The page's callback name is the one passed to Launch.page, and result 0 means the
        // sign-in was started.
        assertEquals("javascript:auth({\"result\":0});", shadowOf(view).getLastLoadedUrl());
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.getAuthorizationUrl() + "?oauth_token="));

        // Replaces the implementation the auth command registered, so the callback below works
        // with a new one bound to the same game activity.
        TwitterUtil.getInstance().setInterface(new TwitterImplementation(game)); // the game screen made again meanwhile
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(signInAndAllow(browser.getDataString())));
        // The resolveActivity check on the next line proves that the manifest routes this ggeetw
        // URI to TwitterOauthActivity.
        assertTrue(back.getDataString(), back.getDataString().startsWith("ggeetw://oauth/35/?"));
        assertEquals(TwitterOauthActivity.class.getName(), game.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        Activity oauth = Robolectric.buildActivity(TwitterOauthActivity.class, back).setup().get();
        // The token exchange finishes the activity later rather than during setup, so the test
        // polls until it is finishing.
        Launch.waitFor(() -> oauth.isFinishing());
        Intent again = shadowOf(oauth).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), again.getComponent().getClassName());
        String token = game.getSharedPreferences("ggee_twitter", Context.MODE_PRIVATE).getString("token", null);
        // The saved token must be the only token the server issued, so a missing or repeated
        // exchange fails here.
        assertEquals(server.getAccessTokens(), Collections.singletonList(token));

        Launch.page(view, "check", "{\"cmd\":\"twitterCheck\"}");
        assertEquals("javascript:check({\"result\":0});", shadowOf(view).getLastLoadedUrl());
        // With an empty image string, the server records only the message text as the single
        // status.
        Launch.page(view, "sent", "{\"cmd\":\"tweet\",\"msg\":\"Stage 3 cleared!\",\"image\":\"\"}");
        assertEquals("javascript:sent({\"result\":0});", shadowOf(view).getLastLoadedUrl());
        assertEquals(Arrays.asList("Stage 3 cleared!"), server.getStatuses());
    }

    @Test
    public void aTokenTwitterRefusesFailsTheCheck() throws Exception {
        Activity game = Launch.game().get();
        // commit() writes synchronously, so the check on the next line already reads this token.
        game.getSharedPreferences("ggee_twitter", Context.MODE_PRIVATE).edit()
                .putString("token", "4242-revoked").putString("secret", "revoked-secret").commit();

        Launch.page(Launch.gameView(game), "check", "{\"cmd\":\"twitterCheck\"}");
        // -1 is the page's result when the server refuses the stored token.
        assertEquals("javascript:check({\"result\":-1});", shadowOf(Launch.gameView(game)).getLastLoadedUrl());
    }
}
