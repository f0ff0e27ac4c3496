package com.norratro.utils.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Checks on the app's package.
 */
public final class NetworkUtil {

    /**
     * @return true if the app's manifest declares the receiver class
     */
    public static boolean hasReceiver(Context context, String className) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (info.receivers != null) {
                for (ActivityInfo receiver : info.receivers) {
                    if (receiver.name.equals(className)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("hasReceiver error", e);
        }
        return false;
    }
}
