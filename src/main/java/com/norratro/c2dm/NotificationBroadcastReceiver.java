/*
 * Turns a tapped notification's broadcast into a start of the app's main activity, copying every
 * extra of the broadcast onto the launch intent.
 */
package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.MainActivityResolver;
import com.norratro.utils.android.RuntimeLog;

/**
 * A push notification was tapped: opens the app's main activity with the message's extras.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		RuntimeLog.d("NotificationBroadcastReceiver onReceive:" + intent);
		// Any failure in building or starting the intent is logged and swallowed, so the broadcast
		// still ends normally.
		try {
			final Intent intentmain = new Intent(Intent.ACTION_MAIN);
			intentmain.setClassName(context, MainActivityResolver.getMainActivityName(context));
			// A receiver's context is not an activity, so the start needs NEW_TASK; CLEAR_TOP
			// clears screens above a running main activity.
			intentmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentmain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (intent.getExtras() != null) {
				intentmain.putExtras(intent.getExtras());
			}
			context.startActivity(intentmain);
		} catch (Exception e) {
			RuntimeLog.e("NotificationBroadcastReceiver error", e);
		}
	}
}
