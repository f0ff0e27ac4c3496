package com.norratro.utils.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * Checks on the app's package and the device's SIM.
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

    /**
     * Carriers are numbered as the emoji code types (CodeType): docomo is 2.
     *
     * @param simOperator not used (the caller passes null): the device's SIM is read
     * @return 2 for docomo (44010), else 0, also when there is no SIM
     */
    public static int getCarrierType(Context context, String simOperator) {
        return "44010".equals(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator()) ? 2 : 0;
    }
}
