/*
 * Shows an alarm as a dialog titled with the app's label and carrying the intent's "msg" extra. OK
 * launches the app's main activity, copying "appid" and turning an "ltype" of 1 into "playtype"
 * "direct", then closes. Cancel and a cancelled dialog only close, so the activity never stays
 * behind its dialog.
 */
package com.norratro.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norratro.utils.android.MainActivityResolver;

/**
 * A "dialog" alarm: shows the alarm's message; OK opens the game as the alarm's notification does.
 */
public class AlarmActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept final so the OK listener can read the alarm's extras when it is pressed.
        final Intent intent = getIntent();
        new AlertDialog.Builder(this)
            .setTitle(getApplicationInfo().loadLabel(getPackageManager()))
            .setMessage(intent.getStringExtra("msg"))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intentmain = new Intent(Intent.ACTION_MAIN);
                    intentmain.setClassName(AlarmActivity.this, MainActivityResolver.getMainActivityName(AlarmActivity.this));
                    // setFlags replaces any flags, so NEW_TASK goes first and CLEAR_TOP is added
                    // after it; CLEAR_TOP clears whatever sits above an already running main
                    // activity.
                    intentmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentmain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (intent.getStringExtra("appid") != null) {
                        intentmain.putExtra("appid", intent.getStringExtra("appid"));
                    }
                    // A missing ltype reads as 0, so only an explicit 1 asks for the direct play
                    // type.
                    if (intent.getIntExtra("ltype", 0) == 1) {
                        intentmain.putExtra("playtype", "direct");
                    }
                    startActivity(intentmain);
                    finish();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Back cancels the dialog; finishing here keeps an empty activity from staying on
                // screen.
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            })
            .show();
    }
}
