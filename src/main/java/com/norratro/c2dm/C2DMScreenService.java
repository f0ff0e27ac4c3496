/*
 * Keeps a push message so it can be shown again once the screen turns on. Each start command
 * registers a screen-on receiver if none is held yet and stores a copy of the start intent marked
 * with "screen_on". When the screen turns on, ScreenOnReceiver passes that copy to the message
 * processor on a worker thread and then stops the service, whose onDestroy unregisters the
 * receiver.
 */
package com.norratro.c2dm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.norratro.utils.android.RuntimeLog;

public class C2DMScreenService extends Service {
	private BroadcastReceiver screenReceiver = null;
	private IntentFilter screenFilter = null;
	private Intent screenOnIntent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		RuntimeLog.d("onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
			screenOnIntent = null;

		} catch (Exception e) {
			RuntimeLog.d("onDestroy error", e);

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RuntimeLog.d("onStartCommand intent:" + intent + " flags:" + flags + "startId:" + startId);
		handleScreenOnIntent(intent);
		// START_REDELIVER_INTENT has the system restart the service with the same intent if it is
		// killed, so the pending replay is kept.
		return Service.START_REDELIVER_INTENT;
	}

	private void handleScreenOnIntent(Intent intent) {
		// Later start commands only replace screenOnIntent, so the newest message is the one
		// replayed.
		if (screenReceiver == null || screenFilter == null) {
			screenReceiver = new ScreenOnReceiver();
			screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			try {
				registerReceiver(screenReceiver, screenFilter);

			} catch (Exception e) {
				RuntimeLog.e("updateNotification error", e);

			}

		}
		screenOnIntent = new Intent(intent);
		screenOnIntent.putExtra("screen_on", true);

	}

	private class ScreenOnReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The field is read once here, so the worker thread keeps this intent even if a new
			// start command replaces the field.
			final Intent replay = screenOnIntent;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						long nowTime = System.currentTimeMillis();
						long receiveTime = replay.getExtras().getLong("receive_time");
						RuntimeLog.d("now:" + nowTime + " receive:" + receiveTime);
						// Example: receive_time 10000 and screen on at 16000 gives 11000 > 10000,
						// so it is replayed; at 14000 it is skipped, but the service still stops.
						if (nowTime - 5000 > receiveTime) {
							Thread.sleep(500);
							C2DMManager.getInstance().getMessageProcessor().handleMessage(getApplicationContext(), replay);

						}

					} catch (Exception e) {
						RuntimeLog.e("screen on replay error", e);
					}

					stopSelf();
				}
			}).start();

		}

	}

}
