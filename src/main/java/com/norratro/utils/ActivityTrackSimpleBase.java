/*
 * Each subclass hands TrackingUtil the application context on create, then locks under its own
 * simple class name from onStart until onStop.
 */
package com.norratro.utils;

import android.app.Activity;
import android.os.Bundle;

import com.norratro.utils.service.TrackingUtil;

/**
 * Base activity that keeps the tracking sessions open while it is started.
 */
public class ActivityTrackSimpleBase extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingUtil.setContext(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getClass() gives the runtime subclass, so onStop unlocks with the same name this call
        // locked with.
        TrackingUtil.lock(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackingUtil.unlock(getClass().getSimpleName());
    }
}
