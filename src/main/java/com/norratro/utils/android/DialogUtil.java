package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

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
}
