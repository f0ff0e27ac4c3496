package com.norratro.c2dm.message;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norratro.utils.android.RuntimeLog;

/**
 * Hands a push message to the handler of its format version. Called by the push receiver and, on
 * a worker thread, by C2DMScreenService's screen-on replay.
 */
public class MessageProcessor {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public void handleMessage(Context context, Intent intent) {
		try {
			final String version = intent.getStringExtra("v");
			MessageHandler handler = null;
			if ("2".equals(version)) {
				handler = new Version2MessageHandler(context, mHandler);
			}
			if (handler == null) {
				RuntimeLog.d("handleMessage: unknown version " + version);
				return;
			}
			if (handler.isPossible(intent)) {
				handler.execute(intent);
			}
		} catch (Exception e) {
			RuntimeLog.e("handleMessage error", e);
		}
	}
}
