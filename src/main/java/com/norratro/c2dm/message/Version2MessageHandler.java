/*
 * Turns a version 2 push intent into a status bar notification. isPossible accepts only extras
 * holding "v" equal to "2", "m", "b", a numeric "id" and "u" or "g". execute builds the
 * notification, chooses sound or vibration, posts it, and on a first delivery rebroadcasts the
 * extras and sends a tracking event. When the id is 0 and the intent reports the screen off, it
 * starts C2DMScreenService, which later feeds the same intent back with "screen_on" so the
 * notification is reposted without sound.
 */
package com.norratro.c2dm.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.norratro.c2dm.C2DMScreenService;
import com.norratro.c2dm.NotificationBroadcastReceiver;
import com.norratro.service.BroadcastActions;
import com.norratro.service.ServiceManager;
import com.norratro.service.StoragePaths;
import com.norratro.utils.android.NotificationBuilder;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;

import java.io.File;

public class Version2MessageHandler extends MessageHandler {
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public Version2MessageHandler(Context context, Handler handler) {
		super(context, handler);
		
	}
	
	/**
	 * C2DM受信時のチェック
	 * <p>
	 * ・現バージョンにあったフォーマットが来ているか<br />
	 * ・必要なキーがあるか<br />
	 * ・値が正常か<br />
	 * <br />
	 * の確認し、扱えるフォーマットかチェックを行う
	 * @param intent 受信時に渡されるIntent
	 * @return 　問題なければtrue
	 */
	@Override
	protected boolean isPossible(Intent intent) {
		boolean result = false;
		
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("v")
					&& extras.containsKey("m")
					&& extras.containsKey("b")
					&& extras.containsKey("id")
					&& (extras.containsKey("u") || extras.containsKey("g"))) {
				
				// バージョンチェック
				if (!extras.getString("v").equals("2")) {
					RuntimeLog.d("isPossible: version error");
					
				}
				else {
					// number check
					try {
						// The parse only proves "id" is an integer; execute parses it again to get
						// the notification id.
						@SuppressWarnings("unused")
						final int id = Integer.parseInt(extras.getString("id"));
						
						result = true;
						
					}
					catch (final Exception e) {
						RuntimeLog.d("isPossible: number error");
					}
					
				}
			}
			else {
				RuntimeLog.d("isPossible: required key error");
				
			}
		}
		
		return result;
	}
	
	@Override
	protected void execute(Intent intent) {
		RuntimeLog.d("C2DMMessegeVersion_2 execute: " + intent);
		
		final Bundle extras = intent.getExtras();
		final String message = extras.getString("m");
		final String balloon = extras.getString("b");
		final String uuid = (extras.containsKey("u")) ? extras.getString("u") : null;
		final String gid = (extras.containsKey("g")) ? extras.getString("g") : null;
		// If parsing fails the id stays 0, which also opens the screen-off replay path at the end.
		int messageId = 0;
		try {
			messageId = Integer.parseInt(extras.getString("id"));
			
		}
		catch (Exception e) {
			
		}
		// No "r" extra, or any value other than "1", leaves sound allowed.
		String noSound = (extras.containsKey("r")) ? extras.getString("r") : "0";
		
		try {
			final Context context = mContext.getApplicationContext();
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// The id is both the notification id and the PendingIntent request code, so with
			// FLAG_CANCEL_CURRENT a later message with the same id replaces both the earlier
			// notification and its touch action.
			final int notiId = messageId;
		
			// タッチ時のアクション登録
			final Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
			notificationIntent.putExtra("b", balloon);
			if (uuid != null) {
				notificationIntent.putExtra("u", uuid);
				
			}
			if (gid != null) {
				notificationIntent.putExtra("g", gid);
				
			}
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			long nowTime = System.currentTimeMillis();
			if (extras.containsKey("receive_time")) {
				RuntimeLog.d("set when:" + nowTime);
				// A replayed intent carries the "receive_time" stamped when the screen service was
				// started, so the reposted notification keeps that time rather than the replay
				// time.
				nowTime = extras.getLong("receive_time");
			}
			final Notification notification = NotificationBuilder.create(
					context,
					notiId,
					message,
					nowTime,
					PendingIntent.getBroadcast(context, notiId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
					);
			
			// 通知音
			final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			final int streamVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			
			long bootTime = SystemClock.elapsedRealtime();
			RuntimeLog.d("boottime:" + bootTime);
			
			// A replay removes the earlier notification and reposts it below with no sound or
			// vibration added.
			if (extras.containsKey("screen_on")) {
				// すでに通知が表示された場合はキャンセル
				notificationManager.cancel(notiId);
				
			}
			else {
				// 送信時に「音演出なし」指定がないか
				if (noSound.compareTo("1") == 0) {
					notification.defaults &= ~Notification.DEFAULT_SOUND;
					notification.defaults &= ~Notification.DEFAULT_VIBRATE;
					
				}
				else {
					boolean checkSound = true;
					try {
						// 直前の通知から5秒以内なら音を鳴らさない
						File f = new File(StoragePaths.rootPath + "last_modified_push_time");
						if (f != null && f.isFile()) {
							long lastModifiedTime = f.lastModified();
							long nowTime2 = System.currentTimeMillis();
							RuntimeLog.d("nowTime:" + nowTime2 + " lastPushTime:" + lastModifiedTime);
							// Example: now 100000 and the marker file modified at 97000 gives
							// 95000 < 97000 < 100000, so this one is silent; the file is left
							// alone then, so the 5 second window counts from the last notification
							// that refreshed it.
							if (nowTime2 - 5000 < lastModifiedTime && nowTime2 > lastModifiedTime) {
								checkSound = false;
								
							}
							else {
								f.delete();
								f.createNewFile();
								
							}
							
						}
						else {
							f.createNewFile();
							
						}
						
					} catch (Exception e) {
						RuntimeLog.e("isSound error", e);
						
					}
					// 10 * 60 * 1000 ms is ten minutes since boot, so notifications in the first
					// ten minutes stay silent; a notification volume of 0 gets vibration instead
					// of sound.
					if (bootTime > 10 * 60 * 1000 && checkSound){

						if (streamVolume > 0) {
							notification.defaults |= Notification.DEFAULT_SOUND;
							
						}
						else {
							notification.defaults |= Notification.DEFAULT_VIBRATE;
							
						}
					}
				}
			}
			
			//通知実行
			notificationManager.notify(notiId, notification);
			
			// Broadcast and tracking run only for a first delivery, so a replay is not reported
			// twice.
			if (!extras.containsKey("screen_on")) {
				final Intent broadcastIntent = new Intent(BroadcastActions.getReceiveAction());
				broadcastIntent.putExtras(intent.getExtras());
				RuntimeLog.d("broadcast intent:" + broadcastIntent);
				context.sendBroadcast(broadcastIntent);
				
				// Tracking
				TrackingUtil.lock(getClass().getSimpleName());
				TrackingUtil.setContext(context);
				TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
				try {
					// A game id takes precedence over a user id.
					if (gid != null) {
						TrackingUtil.trackEvent("gcm_game_notify", gid);
						
					}
					else if (uuid != null) {
						TrackingUtil.trackEvent("gcm_users_notify");
						
					}
					
					TrackingUtil.unlock(getClass().getSimpleName());
					
				} catch (Exception e) {
					RuntimeLog.e("tracking error", e);
					
				}
				
			}
			
			if (notiId == 0) {
				if (!extras.containsKey("screen_on")) {
					// A missing "screen_status" counts as screen on, so the service starts only
					// when the sender explicitly reports the screen off.
					boolean isScreen = intent.getBooleanExtra("screen_status", true);
					RuntimeLog.d("screen status:" + isScreen);
					if (isScreen == false) {
						Intent c2dmScreenService = new Intent(intent);
	 					c2dmScreenService.setClassName(context, C2DMScreenService.class.getName());
	 					c2dmScreenService.putExtra("receive_time", System.currentTimeMillis());
	 					context.startService(c2dmScreenService);
						
					}
					
				}
				
			}
			
		}
		catch (Exception e) {
			RuntimeLog.e("execute error", e);
		}
		
	}
	
}
