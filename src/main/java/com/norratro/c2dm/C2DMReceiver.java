package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norratro.utils.android.RuntimeLog;

/**
 * Receives push messages (C2DM/GCM "RECEIVE" broadcasts, String extras) and hands them to the
 * message processor, marked with whether the screen is on ("screen_status").
 */
public class C2DMReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		RuntimeLog.d("C2DMReceiver onReceive:" + intent);
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			intent.putExtra("screen_status", pm.isScreenOn());
			C2DMManager.getInstance().getMessageProcessor().handleMessage(context, intent);
		}
	}
}
