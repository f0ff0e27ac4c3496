/*
 * Game activity that requires a stored user id and intercepts certain URLs in the game web view.
 * onCreate relaunches the app through its launcher activity when AsiaUserData has no id; otherwise
 * it reads three dialog URLs from ServiceManager, sets the first page, and installs a URL filter.
 * checkUrl maps those URLs to the notification settings, publish migration token and accept
 * migration token dialogs, and tells the web view client whether it handled the URL.
 */
package com.norratro.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.norratro.GgeeGameWebViewClient;
import com.norratro.GgeeSdk;
import com.norratro.asia.AsiaUserData;
import com.norratro.dialog.GgeeAcceptMigrationTokenDialog;
import com.norratro.dialog.GgeeNotificationSettingsDialog;
import com.norratro.dialog.GgeePublishMigrationTokenDialog;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;
import com.norratro.game.web.GameWebView;
import com.norratro.service.ServiceManager;

import java.net.URI;
import java.util.List;

public class AsiaGameActivity extends MediaGameActivity {
	private URI mNotificationSettingsUrl;
	private URI mPublishMigrationTokenUrl;
	private URI mAcceptMigrationTokenUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			GameLog.d("onCreate AsiaGameActivity");
			// An empty id is treated like a missing one.
			String ggeeId = AsiaUserData.getInstance().getGgeeId();
			if (ggeeId == null || ggeeId.length() == 0) {
				restart();
				
			} else {
				// If one URL fails to parse, it and those after it stay null; checkUrl still
				// matches the earlier ones, and when it reaches a null field the exception is
				// caught as false, so the URL loads normally.
				try {
					mNotificationSettingsUrl = new URI(ServiceManager.getInstance().get().getDialogNotificationUrl());
					mPublishMigrationTokenUrl = new URI(ServiceManager.getInstance().get().getPublishMigrationTokenDialogUrl());
					mAcceptMigrationTokenUrl = new URI(ServiceManager.getInstance().get().getAcceptMigrationTokenDialogUrl());
					
				} catch (Exception e) {
					GameLog.e("url error", e);
					
				}
				GameWebView webView = (GameWebView) getGameWebView();
				webView.setInitLoadUrl(AsiaUserData.getInstance().getFirstUrl());
					
				getGameWebViewClient().setShouldOverrideUrlLoadingListener(new GgeeGameWebViewClient.ShouldOverrideUrlLoadingListener() {
					@Override
					public boolean isShouldOverrideUrlLoading(String url) {
						return checkUrl(url);
						
					}
					
				});
				
			}
			
		} catch (Exception e) {
			GameLog.e("onCreate error", e);
			
		}
		
	}
	
	private void restart() {
		GameLog.d("restart start");
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		String className = "";
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		// The launcher activity is found by querying every launcher activity and taking the first
		// whose package is this app's.
		List<ResolveInfo> appList = getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo appinfo : appList) {
			if (appinfo.activityInfo.packageName.equals(getPackageName())) {
				className = appinfo.activityInfo.name;
				break;
				
			}
			
		}
		
		intent.setClassName(this, className);
		startActivity(intent);
		// finish removes this activity so the relaunched one does not sit on top of it.
		finish();

	}
	
	private boolean checkUrl(String url) {
		boolean result = true;

		try {
			// Matching is by substring on each configured URL's path, in this order, so a URL
			// containing several paths opens only the first dialog; true tells the web view client
			// the URL was handled.
			if (url.contains(mNotificationSettingsUrl.getPath())) {
				loadNotifySetting();

			} else if (url.contains(mPublishMigrationTokenUrl.getPath())) {
				showPublishMigrationToken();

			} else if (url.contains(mAcceptMigrationTokenUrl.getPath())) {
				showAcceptMigrationToken();

			} else {
				result = false;

			}

		} catch (Exception e) {
			GameLog.e("checkUrl error", e);
			result = false;

		}

		return result;
	}
	
	@Override
	protected void showGgeeUserId() {
		showMessageDialog(getString(GameUtils.getResourcesStringId(this, "ggee_user_id")), GgeeSdk.getInstance().getUid());

	}
	
	@Override
	protected void showPublishMigrationToken() {
		try {
			GameLog.d("showPublishMigrationToken");
			GgeePublishMigrationTokenDialog dialog = new GgeePublishMigrationTokenDialog(this);
			dialog.show();

		} catch (Exception e) {
			GameLog.e("showPublishMigrationToken error", e);

		}

	}
	
	@Override
	protected void showAcceptMigrationToken() {
		try {
			GameLog.d("showAcceptMigrationToken");
			GgeeAcceptMigrationTokenDialog dialog = new GgeeAcceptMigrationTokenDialog(this);
			dialog.show();

		} catch (Exception e) {
			GameLog.e("showAcceptMigrationToken error", e);

		}
		
	}
	
	@Override
	protected void loadNotifySetting() {
		try {
			GameLog.d("loadNotifySetting");
			GgeeNotificationSettingsDialog dialog = new GgeeNotificationSettingsDialog(this);
			dialog.show();
			
		} catch (Exception e) {
			GameLog.e("loadNotifySetting error", e);
			
		}
		
	}
	
	private void showMessageDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The search key is consumed so it has no effect on the dialog; other keys keep their
		// default handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					// 何もしない
					return true;
					
				}
				else {
					return false;
					
				}
				
			}
			
		});
		
		if (title != null) {
			builder.setTitle(title);
			
		}
		builder.setMessage(message);
		// A null listener means OK just closes the dialog.
		builder.setPositiveButton(getString(GameUtils.getResourcesStringId(this, "ggee_button_ok")), null);
		builder.show();
		
	}
	
}
