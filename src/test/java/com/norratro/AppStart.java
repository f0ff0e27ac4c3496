/*
 * Follows the app's launch chain under Robolectric, from one activity to the next while each
 * finishes and starts another. It then prints the visible view tree of the activity left showing
 * and renders its decor view to a 480 by 800 PNG.
 */
package com.norratro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric as Android would from the launcher: the manifest's Application,
 * the launcher activity, then the activity it starts. Prints what shows and writes a screenshot
 * to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // For example, a login activity that finishes and starts the game screen gives two passes;
        // the loop stops at the first activity that stays open or starts nothing.
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs work posted during setup, such as a finish or a startActivity, before
            // isFinishing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("started: " + type.getName());
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }

        System.out.println("showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "");

        // The decor view is measured and laid out at exactly 480 by 800 so that drawing has bounds
        // matching the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void print(View view, String indent) {
        // Hidden views and their whole subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app package's resource range, are looked up by
        // entry name; other ids print without a name.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? " @" + view.getResources().getResourceEntryName(view.getId()) : "";
        String url = view instanceof WebView ? " url=" + shadowOf((WebView) view).getLastLoadedUrl() : "";
        System.out.println(indent + view.getClass().getSimpleName() + name + url);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
