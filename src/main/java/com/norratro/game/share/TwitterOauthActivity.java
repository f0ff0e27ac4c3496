/*
 * Receives the browser's OAuth callback, finishes sign-in through TwitterUtil on a background
 * thread, then brings the game activity back and closes itself.
 */
package com.norratro.game.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norratro.game.utils.GameLog;
import com.norratro.utils.service.TwitterUtil;

public class TwitterOauthActivity extends Activity {
	 /**
	 * @see android.app.Activity#onCreate
	 * @param savedInstanceState Bundle
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The work runs on a new thread so the sign-in step does not block the main thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					try {
						// twitterへ認証リクエスト（ユーザ許可）
						TwitterUtil.getInstance().onVerifier(TwitterOauthActivity.this, getIntent());
					}
					catch (Exception e) {
						// A failed sign-in is logged and still returns to the game.
						GameLog.e("twitter sign-in error", e);
					}
					
					// This is the default target, replaced by the first declared activity whose
					// meta-data has game_activity set to true.
					String activityName = "com.norratro.game.MediaGameActivity";
					try {
						PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(),
								PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
						for (ActivityInfo info : packageinfo.activities) {
							if (info.metaData != null && info.metaData.getBoolean("game_activity", false)) {
								activityName = info.name;
								break;
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
		           	
					Intent it = new Intent();
					it.setComponent(new ComponentName(getPackageName(), activityName));
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// CLEAR_TOP finishes any activities stacked above an existing game activity in
					// its task.
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivity(it);
				}
				catch (Exception e) {
				}
				
				// finish runs whether or not the sign-in or the launch succeeded.
				finish();
			}
		}).start();
	}
}
