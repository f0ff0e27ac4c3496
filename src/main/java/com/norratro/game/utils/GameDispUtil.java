/*
 * Rescales the app's display metrics so a layout designed for a given width fills the screen width
 * in portrait.
 */
package com.norratro.game.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.norratro.utils.android.DispUtil;

public class GameDispUtil extends DispUtil {
    private static float mZoom = 0;

    /**
     * The zoom is worked out once and cached; for example a 1080-pixel-wide screen and width 360
     * give zoom 3.0, densityDpi 160 × 3 = 480.
     */
    public static void setDisplayFitScale(Context c, Resources res, int width) {

        if (width == 0)
            return;

        DisplayMetrics dm = res.getDisplayMetrics();

        if (mZoom == 0) {
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics defDm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(defDm);

            //ランドスケープは対応しない
            if (defDm.widthPixels > defDm.heightPixels)
                return;

            mZoom = ((float) defDm.widthPixels) / width;
        }

        dm.density = mZoom;
        dm.scaledDensity = mZoom;
        dm.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * mZoom);
    }
}
