package com.norratro.utils.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds the app's main activity: the first launcher activity of this package.
 */
public final class MainActivityResolver {

    /**
     * @return the activity's class name, or "" when the package has no launcher activity
     */
    public static String getMainActivityName(Context context) {
        final Intent it = new Intent(Intent.ACTION_MAIN, null);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        it.setPackage(context.getPackageName());
        final List<ResolveInfo> appsInfo = context.getPackageManager().queryIntentActivities(it, 0);
        for (ResolveInfo info : appsInfo) {
            if (info.activityInfo.packageName.equals(context.getPackageName())) {
                return info.activityInfo.name;
            }
        }
        return "";
    }
}
