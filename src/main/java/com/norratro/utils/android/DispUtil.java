package com.norratro.utils.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.norratro.game.utils.GameDispUtil;

/**
 * Fits the 320-wide game to large portrait screens when the user chose it (the default).
 * setDisplayFitScale runs inside Application.getResources(), so nothing here may call
 * getResources() on a Context.
 */
public class DispUtil {
    private static final String PREFS = "ggee_disp";
    private static final String KEY_FIT = "disp_fit";

    private static Boolean sUserSetting = null;

    public static void setDisplayFitScale(Context c, Resources res, int width) {
        if (getUserSetting(c)) {
            GameDispUtil.setDisplayFitScale(c, res, width);
        }
    }

    /**
     * @return true on a large or bigger screen held in portrait
     */
    public static boolean isAppDispFit(Resources res) {
        Configuration conf = res.getConfiguration();
        return (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                && conf.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return true when the game is fitted to the screen
     */
    public static boolean getUserSetting(Context c) {
        if (sUserSetting == null) {
            sUserSetting = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FIT, true);
        }
        return sUserSetting;
    }

    /**
     * Stored at once: the app restarts in a new process right after.
     */
    public static void setUserSetting(Context c, boolean fit) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_FIT, fit);
        editor.commit();
        sUserSetting = fit;
    }
}
