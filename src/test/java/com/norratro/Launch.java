package com.norratro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratro.game.AsiaGameActivity;
import com.norratro.game.media.SoundManager;
import com.norratro.game.unity.UnityPlayerManager;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game screen the way the launcher does, and closes what a test started.
 */
public final class Launch {
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /** The game activity that the launcher names, set up. */
    public static <T extends AsiaGameActivity> ActivityController<T> game() {
        ActivityController<T> game = Launch.<T>create().start().postCreate(null).resume().visible();
        started.add(game);
        idle();
        return game;
    }

    /** The game activity that the launcher names, created from the launcher's intent. */
    @SuppressWarnings("unchecked")
    public static <T extends AsiaGameActivity> ActivityController<T> create() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void closeAll() {
        for (ActivityController<?> controller : started) {
            controller.close();
        }
        started.clear();
        // the game activity is the Unity one: its link starts over as in a new process
        SoundManager.getInstance().setListener(null);
        UnityPlayer.clearSentMessages();
        try {
            java.lang.reflect.Constructor<UnityPlayerManager> fresh = UnityPlayerManager.class.getDeclaredConstructor();
            fresh.setAccessible(true);
            java.lang.reflect.Field instance = UnityPlayerManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, fresh.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The trackers as a new process has them: no session, nothing logged. */
    public static void resetTracking() {
        com.norratro.utils.service.TrackingUtil.pauseGameView();
        com.flurry.android.FlurryAgent.reset();
    }

    /** Runs the main looper in step with real time until cond holds, at most ms. */
    public static void waitFor(java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    /** waitFor, at most 15 s, and cond must then hold. */
    public static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        waitFor(cond, 15000);
        org.junit.Assert.assertTrue("timed out", cond.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> T view(android.app.Activity activity, String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /**
     * Calls the game page's bridge as the page does, then waits until the command has run and
     * posted its result back.
     */
    public static void page(WebView view, String callback, String command) throws Exception {
        final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(final Runnable task) {
                running.incrementAndGet();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            running.decrementAndGet();
                        }
                    }
                }).start();
            }
        });
        Object bridge = shadowOf(view).getJavascriptInterface("vividruntime");
        java.lang.reflect.Method call = bridge.getClass().getMethod("_command", String.class);
        call.setAccessible(true);
        call.invoke(bridge, new org.json.JSONArray().put(callback).put(command).toString());
        idle();
        waitFor(() -> running.get() == 0, 5000);
        idle();
    }

    public static WebView gameView(android.app.Activity activity) {
        return (WebView) ((ViewGroup) view(activity, "ggee_game_game_web_view_layout")).getChildAt(0);
    }
}
