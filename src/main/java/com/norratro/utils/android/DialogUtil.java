package com.norratro.utils.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.norratro.service.PackageResource;

/**
 * Helpers shared by the SDK's dialogs.
 */
public class DialogUtil {

    /**
     * The search key does nothing while the dialog shows.
     */
    public static void setInvalidSearchButton(AlertDialog.Builder builder) {
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
    }

    /**
     * Shows message with OK, which calls listener (if any); the dialog cannot be cancelled. The
     * callers finish no activity, so activity and finish are not used.
     */
    public static void drawFinishDlg(Activity activity, Context context, String message, boolean finish,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(PackageResource.getInstance().getIdentifier("string", "ggee_button_ok"), listener).show();
    }

    /**
     * Posts to handler a dialog with the message messageId, Yes and No.
     */
    public static void showUIThreadYesNoPopup(Handler handler, final Context context, final int messageId,
            final DialogInterface.OnClickListener yes, final DialogInterface.OnClickListener no) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PackageResource res = PackageResource.getInstance();
                new AlertDialog.Builder(context).setMessage(messageId)
                        .setPositiveButton(res.getIdentifier("string", "ggee_Main_Yes"), yes)
                        .setNegativeButton(res.getIdentifier("string", "ggee_Main_No"), no).show();
            }
        });
    }
}
