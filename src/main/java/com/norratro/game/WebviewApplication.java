/*
 * Sets up the application process. At startup it finds the game activity marked in the manifest,
 * creates the SDK instance, sets the purchase currency name and starts Adjust tracking when a
 * token resource exists. On every getResources call in portrait it rescales the display for a
 * 320-wide web game. It also watches outgoing activity intents for one reward link before starting
 * them.
 */
package com.norratro.game;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.norratro.GgeeSdk;
import com.norratro.Purchase;
import com.norratro.game.utils.GameDispUtil;
import com.norratro.game.utils.GameLog;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.android.DispUtil;
import com.norratro.utils.service.TrackingUtil;

/**
 * アプリ開始用;
 * 
 */
public class WebviewApplication extends Application {

	/**
	 * GREE画面サイズ（480*800の画面に入れる時の横サイズ）
	 */
	public static final int WEB_GAME_WIDTH_SIZE = 320;

	@Override
	public void onCreate() {
		super.onCreate();

		// Resource IDs are found by name, so the same code works in any package; the class name
		// below is used when no activity is marked.
		final int CONFIG_ID = getResources().getIdentifier("ggee_config", "xml", getPackageName());
		final int APP_NAME = getResources().getIdentifier("app_name", "string", getPackageName());
		final int ICON = getResources().getIdentifier("icon", "drawable", getPackageName());
		String classname = "com.norratro.game.MediaGameActivity";
		boolean ADJUST_CONFIG_SANDBOX_FLAG = false;

		try {
			PackageInfo packageinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			ActivityInfo[] activitys = packageinfo.activities;
			for (ActivityInfo info : activitys) {
				if (info.metaData != null) {
					// The first activity whose meta-data sets game_activity to true wins; if the
					// package lookup fails, the default name remains.
					if (info.metaData.getBoolean("game_activity", false)) {
						classname = info.name; // activity名を取得します
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		GgeeSdk.createInstance(this, CONFIG_ID, getString(APP_NAME), ICON, classname, 16);

		String purchaseCurrencyName = GameConstants.getInstance().getPurchaseCurrencyName();

		// The currency name is applied only when it is non-null and non-empty; otherwise it is not
		// set.
		if (purchaseCurrencyName != null && purchaseCurrencyName.length() != 0) {
			Purchase.setCurrencyName(purchaseCurrencyName);
		}
		
		try {
			String adjustAppToken = getResources().getString(getResources().getIdentifier("adjust_appid", "string", getPackageName()));
			// adjustの設定用
			if(adjustAppToken != null && adjustAppToken.length() > 0) {
				String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
				if(ADJUST_CONFIG_SANDBOX_FLAG) {
					environment = AdjustConfig.ENVIRONMENT_SANDBOX;
				}
				AdjustConfig config = new AdjustConfig(this, adjustAppToken, environment);
				Adjust.onCreate(config);
		    }
		} catch (Resources.NotFoundException nfe){
			GameLog.e("not set adjust tokens on res/values",nfe);
		} catch (Exception e) {
			GameLog.e(e);
		}
	}

	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		try {
			if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

				// The size bits are compared, so large and xlarge screens use DispUtil and small
				// and normal screens use GameDispUtil, both fitting the 320 width. Landscape
				// returns the parent's resources untouched, and any exception is dropped.
				if ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					DispUtil.setDisplayFitScale(this, resources, WEB_GAME_WIDTH_SIZE);
				} else {
					GameDispUtil.setDisplayFitScale(this, resources, WEB_GAME_WIDTH_SIZE);
				}
			}
		} catch (Exception e) {
		}
		return resources;
	}

	@Override
	public void startActivity(Intent intent) {
		try {
			String url = intent.getDataString();
			// An intent whose data string contains both "mars" and "virgin" first logs an event
			// and opens the reward browser; every intent, matched or not and even if this check
			// throws, is then started normally.
			if (url != null) {
				if (url.indexOf("mars") != -1) {
					if (url.indexOf("virgin") != -1) {
						TrackingUtil.trackEvent("track");
						TicketLoaderUtil.startRewardBrowser();
					}
				}
			}
		} catch (Exception e) {
		}
		super.startActivity(intent);
	}

}
