/*
 * Holds one shared Volley request queue for the app: init() must run first to create it, after
 * which start(), stop() and startDownload() all act on that same queue. Before init(), start and
 * stop only print a stack trace, while startDownload has no such guard.
 */
package com.norratro.game.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class FileDownloadUtil {
    private static RequestQueue mQueue = null;

    public static void init(Context c) {
        GameLog.d("DataDownload init");
        // A second init replaces the queue, and the earlier queue is not stopped here.
        mQueue = Volley.newRequestQueue(c);
    }

    public static void start() {
        try {
            mQueue.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        try {
            mQueue.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startDownload(Request request) {
        mQueue.add(request);
    }
}
