package com.norratro.service;

import android.content.Context;

/**
 * Looks up the application's own resources by type and name.
 */
public class PackageResource {

    private static final PackageResource instance = new PackageResource();

    private Context mContext;

    public static PackageResource getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance.mContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return mContext;
    }

    /**
     * @return the resource id of name in type, or 0 when there is none.
     */
    public int getIdentifier(String type, String name) {
        try {
            return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
        } catch (Exception e) {
            return 0;
        }
    }
}
