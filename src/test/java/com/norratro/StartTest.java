package com.norratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.norratro.game.AsiaGameActivity;
import com.norratro.game.GameConstants;
import com.norratro.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheGameActivityOnTheTopPage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(AsiaGameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("first", false));
        assertTrue(login.isFinishing());

        AsiaGameActivity game = Robolectric.buildActivity(AsiaGameActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView view = findGameView(game);
        assertEquals("http://127.0.0.1:18080/game/35", shadowOf(view).getLastLoadedUrl());
    }

    static WebView findGameView(android.app.Activity activity) {
        android.view.ViewGroup layout = activity.findViewById(activity.getResources()
                .getIdentifier("ggee_game_game_web_view_layout", "id", activity.getPackageName()));
        return (WebView) layout.getChildAt(0);
    }
}
