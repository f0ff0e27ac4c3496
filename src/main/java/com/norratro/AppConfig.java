package com.norratro;

import android.content.Context;

/**
 * The app's settings for the service's API: the application context and the app key (ggee_config
 * item app_key). Set up by GgeeSdk.createInstance.
 */
public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    private Context mContext;
    private String mAppKey;

    public static AppConfig getInstance() {
        return instance;
    }

    static void init(Context context, String appKey) {
        instance.mContext = context.getApplicationContext();
        instance.mAppKey = appKey;
    }

    public Context getContext() {
        return mContext;
    }

    public String getAppKey() {
        return mAppKey;
    }
}
