/*
 * Holds the process-wide ServiceConfig and service id; until init runs, the empty config makes
 * every string getter return "", and init replaces both.
 */
package com.norratro.service;

import android.content.Context;

/**
 * The service this app belongs to: its app id, service id and server settings.
 */
public class ServiceManager {

    private static final ServiceManager instance = new ServiceManager();

    private ServiceConfig mConfig = new ServiceConfig();
    private int mServiceId;

    public static ServiceManager getInstance() {
        return instance;
    }

    /**
     * Reads the whole XML before replacing mConfig, so a failing load leaves the earlier config in
     * place.
     */
    public static void init(Context context, int xmlResId, int serviceId) {
        instance.mConfig = ServiceConfig.load(context, xmlResId);
        instance.mServiceId = serviceId;
    }

    public String getAppId() {
        return mConfig.getItem("app_id");
    }

    public int getServiceId() {
        return mServiceId;
    }

    public String getServerAddress() {
        return mConfig.getItem("server_address");
    }

    public ServiceConfig get() {
        return mConfig;
    }
}
