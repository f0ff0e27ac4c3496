package com.norratro.ticket.facebook;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;

/***
 * UI Threadでダイアログを表示し、ワーカースレッドを結果まで待たせる
 */
public class UIThreadDialogUtil {
    /**
     * One use: showWait, called on a worker, shows the dialog on the UI thread and blocks until the
     * dialog's listener is called or dismiss() runs. The outcome is read from the dialog itself.
     */
    private final Activity                  mAct;
    private final UIThreadDialogInterface   mDialog;
    private final CountDownLatch            mLatch = new CountDownLatch(1);

    private final UIThreadDialogListener mListener = new UIThreadDialogListener() {
        @Override
        void onComplete(boolean result) {
            mLatch.countDown();
        }
    };

    UIThreadDialogUtil(Activity act, UIThreadDialogInterface dialog) {
        mAct = act;
        mDialog = dialog;
    }

    /***
     * ダイアログを表示して結果を待つ。
     */
    void showWait() {
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.show(mListener);
            }
        });
        try {
            mLatch.await();
        } catch (InterruptedException e) {
        }
    }

    /***
     * ダイアログ解除。待っているスレッドも解放する。
     */
    void dismiss() {
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.dismiss();
            }
        });
        mLatch.countDown();
    }
}
