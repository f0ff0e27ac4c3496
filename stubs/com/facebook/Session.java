// Stand-in for the Facebook SDK 3.x session: no sign-in service is reached. openForRead always
// succeeds: the session opens and the callback is posted to the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** The id is not used (it may be null). */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    private static volatile Session sActiveSession = null;

    private volatile SessionState mState = SessionState.CREATED;

    private Session() {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    /**
     * Never calls back before it returns: the state becomes OPENING now, and OPENED in a task posted
     * to the main looper, which then calls the callback with no exception.
     */
    public void openForRead(OpenRequest request) {
        mState = SessionState.OPENING;
        final StatusCallback callback = request.mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mState = SessionState.OPENED;
                if (callback != null) {
                    callback.call(Session.this, mState, null);
                }
            }
        });
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
