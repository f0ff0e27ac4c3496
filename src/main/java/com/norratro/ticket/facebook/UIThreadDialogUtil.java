package com.norratro.ticket.facebook;

import android.app.Activity;
import android.os.Looper;

import com.norratro.utils.android.RuntimeLog;

import java.util.concurrent.CountDownLatch;

/***
 * UI Threadでダイアログを表示し、ワーカースレッドを結果まで待たせる
 */
public class UIThreadDialogUtil {
    /**
     * One use: showWait shows the dialog on the UI thread and blocks the worker until the dialog's
     * listener is called or dismiss() runs. The outcome is read from the dialog itself.
     */
    private final Activity                  mAct;
    private final UIThreadDialogInterface   mDialog;
    private final CountDownLatch            mLatch = new CountDownLatch(1);
    private volatile boolean                mDismissed = false;

    private final UIThreadDialogListener mListener = new UIThreadDialogListener() {
        @Override
        void onConplite(boolean result) {
            mLatch.countDown();
        }
    };

    UIThreadDialogUtil(Activity act, UIThreadDialogInterface dialog) {
        mAct = act;
        mDialog = dialog;
    }

    /***
     * ダイアログを表示して結果を待つ。UI Threadから呼ばれた場合は表示のみ。
     */
    void showWait() {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // A dismiss() that came first keeps the dialog from appearing at all.
                if (mDismissed) {
                    return;
                }
                try {
                    mDialog.show(mListener);
                } catch (Exception e) {
                    // The waiter is released, so a dialog that cannot show does not block forever.
                    RuntimeLog.e("UIThreadDialogUtil show error", e);
                    mLatch.countDown();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
            return;
        }
        mAct.runOnUiThread(show);
        try {
            mLatch.await();
        } catch (InterruptedException e) {
            RuntimeLog.e("UIThreadDialogUtil wait interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /***
     * ダイアログ解除。待っているスレッドも解放する。
     */
    void dismiss() {
        mDismissed = true;
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mDialog.dismiss();
                } catch (Exception e) {
                    RuntimeLog.e("UIThreadDialogUtil dismiss error", e);
                }
            }
        });
        mLatch.countDown();
    }
}
