// Stand-in for the Facebook SDK 3.x feed dialog: nothing is posted anywhere. show() shows an empty
// dialog and, shortly after on the main looper, dismisses it and completes with a "post_id".
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicInteger;

public class WebDialog extends Dialog {

    /** Delay before the feed completes, in ms. */
    private static final long COMPLETE_DELAY = 300L;
    private static final AtomicInteger sPostCount = new AtomicInteger();

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context mContext;
        private OnCompleteListener mListener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            mContext = context;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mListener);
        }
    }

    private final OnCompleteListener mListener;

    private WebDialog(Context context, OnCompleteListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
                if (mListener != null) {
                    Bundle values = new Bundle();
                    values.putString("post_id", "stub_" + sPostCount.incrementAndGet());
                    mListener.onComplete(values, null);
                }
            }
        }, COMPLETE_DELAY);
    }
}
