/*
 * Runs ScoreRequestTask against a local GameWebServer under Robolectric and appends each listener
 * callback to results, so a test can assert the whole sequence in order. A success adds a string
 * and a failure adds its result code. Each success string also notes when the callback ran off the
 * main looper, which makes the expected value fail to match.
 */
package com.norratro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.GameWebServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreRequestTaskTest {
    private static final LeaderboardId BOARD = new LeaderboardId("stage 1");

    /**
     * One list is shared by both listeners, so stores and rankings interleave in call order.
     */
    private final List<Object> results = new ArrayList<Object>();
    private GameWebServer server;

    private final LeaderboardOnStoreListener stored = new LeaderboardOnStoreListener() {
        public void onSuccess() {
            results.add(Looper.myLooper() == Looper.getMainLooper() ? "stored" : "stored off the main thread");
        }

        public void onFailure(int resultCode) {
            results.add(resultCode);
        }
    };

    private final LeaderboardOnScoreListener ranked = new LeaderboardOnScoreListener() {
        public void onSuccess(long totalCount, int rank, int count, LeaderboardScore[] scores) {
            results.add(rank + " of " + totalCount + ", " + count + ": " + scores[0].getScore()
                    + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
        }

        public void onFailure(int resultCode) {
            results.add(resultCode);
        }
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Restores the server's app key so that a test which switched keys does not affect the
        // next one.
        AppConfig.init(RuntimeEnvironment.getApplication(), GameWebServer.APP_KEY);
    }

    /** Starts the request from the main looper as a game does, and waits for its answer there. */
    private static void run(ScoreRequestTask task) throws InterruptedException {
        // Waits up to 20 s for the task's thread, then idles the main looper to deliver the
        // callbacks the task posted there.
        task.start();
        task.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storeAs(String uid, long score) throws InterruptedException {
        // Switches the acting user by writing uid into the ggee_sdk preferences before each store.
        RuntimeEnvironment.getApplication().getSharedPreferences("ggee_sdk", Context.MODE_PRIVATE)
                .edit().putString("uid", uid).commit();
        run(new ScoreRequestTask(0, "gadget", BOARD, new LeaderboardScore(score, "", "", "", 0, ""), stored));
    }

    @Test
    public void storedScoresGiveTheUsersRank() throws Exception {
        server = GameWebServer.start(GameWebServer.PORT);
        storeAs("rival", 900);
        storeAs("me", 700);
        run(new ScoreRequestTask(1, "gadget", BOARD, ranked));

        assertEquals(Arrays.asList("stored", "stored", "2 of 2, 1: 700"), results);
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        // No server is running yet, so this store is expected to fail with -1.
        storeAs("me", 700); // no server
        server = GameWebServer.start(GameWebServer.PORT);
        // A key other than the server's makes the next store fail with 403.
        AppConfig.init(RuntimeEnvironment.getApplication(), "another app's key");
        storeAs("me", 700); // refused
        AppConfig.init(RuntimeEnvironment.getApplication(), GameWebServer.APP_KEY);
        // The ranking page now answers with only an error element, so the ranking request is
        // expected to give -1.
        server.setFramePage("/jacket/1.0.0/api/me/score.getRanking", "<response><error>maintenance</error></response>");
        run(new ScoreRequestTask(1, "gadget", BOARD, ranked)); // an answer without the ranking

        assertEquals(Arrays.asList(-1, 403, -1), results);
    }
}
