/*
 * Shows a Yes/Cancel confirmation dialog that the back key cannot close, and reports the choice
 * both to the listener given to show and through result().
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norratro.service.PackageResource;
import com.norratro.utils.android.DialogUtil;

/***
 * 確認ダイアログ表示
 */
public class UIThreadDialogConf implements UIThreadDialogInterface {
    private AlertDialog                 mDialog;
    private Activity                    mAct;
    private UIThreadDialogListener      mListener;
    /**
     * Starts false and is set true only by the Yes button, so Cancel, dismiss and an unanswered
     * dialog all leave result() false.
     */
    private boolean                     mRet = false;

    UIThreadDialogConf(Activity act) {
        mAct = act;
    }

    /***
     * ダイアログ表示
     * @param listener リスナー
     */
    public void show(UIThreadDialogListener listener) {
        mListener = listener;

        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(mAct);
        alertDlgBuilder.setTitle(
                mAct.getString(
                        PackageResource.getInstance().getIdentifier("string", "ggee_check_activity_dialog_title")));
        alertDlgBuilder.setMessage(
                mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_check_activity_dialog_msg")));
        // 検索ボタン無効化
        DialogUtil.setInvalidSearchButton(alertDlgBuilder);
        // Because the dialog is not cancelable, only the two buttons end it, and each one calls
        // mListener, so the listener passed to show must be non-null.
        alertDlgBuilder.setCancelable(false);
        alertDlgBuilder.setPositiveButton(
                mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_Main_Yes")),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mRet = true;
                        mListener.onComplete(true);
                    }
                });
        alertDlgBuilder.setNegativeButton(
                mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_cancel")),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mListener.onComplete(false);
                    }
                });
        mDialog = alertDlgBuilder.create();
        mDialog.show();
    }

    /***
     * ダイアログ解除
     */
    public void dismiss() {
        // Does nothing if show was never called or the dialog is already hidden, and mDialog is
        // cleared only after an actual dismiss.
        if( mDialog!=null ){
            if( mDialog.isShowing() ){
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }

    public boolean result() {
        return mRet;
    }
}
