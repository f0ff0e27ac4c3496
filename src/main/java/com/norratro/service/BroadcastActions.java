package com.norratro.service;

import com.norratro.vividruntime.ag_35.BuildConfig;

/**
 * Actions of the broadcasts the SDK sends inside the app.
 */
public class BroadcastActions {
    private static final String APP_PACKAGE = BuildConfig.class.getName().substring(0, BuildConfig.class.getName().lastIndexOf('.'));

    /**
     * A push message arrived; the broadcast carries the message's extras.
     */
    public static String getReceiveAction() {
        return APP_PACKAGE + ".intent.action.C2DM_RECEIVE";
    }
}
