/*
 * Shows a wait dialog with a message from resources that the back key cannot close. show ignores
 * its listener, so onComplete is never called and dismiss is the only way this code closes it.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.norratro.service.PackageResource;

/***
 * 待ちダイアログ表示。ProgressDialog
 */
public class UIThreadDialogProgress implements UIThreadDialogInterface {
    private AlertDialog     mDialog;
    private Activity        mAct;

    UIThreadDialogProgress(Activity act) {
        mAct = act;
    }

    /***
     * ダイアログ表示
     * @param listener リスナー
     */
    public void show(UIThreadDialogListener listener) {
        ProgressDialog progress = new ProgressDialog(mAct) {
            // Returning false makes the search key do nothing while the dialog is showing.
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        progress.setMessage(
                mAct.getString(
                        PackageResource.getInstance().getIdentifier("string", "ggee_main_wait_message")));
        progress.setCancelable(false);
        progress.show();
        mDialog = progress;
    }

    /***
     * ダイアログ解除
     */
    public void dismiss() {
        if( mDialog!=null ){
            if( mDialog.isShowing() ){
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }
}
