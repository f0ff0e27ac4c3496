/*
 * Bridge object that page JavaScript calls through _exec with a JSON string of the form
 * {"command": ..., "data": {...}}. Each known command becomes a message on the Handler using
 * GameFrameLayout's codes, so the work runs on the Handler's thread rather than the bridge thread.
 * Unknown commands are ignored, and malformed JSON is only logged.
 */
package com.norratro.game.frame;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.norratro.game.utils.GameLog;
import com.norratro.utils.noProguardInterface;

import org.json.JSONObject;

/**
 * 独自Javascriptインターフェースクラス
 */
public final class FrameWebViewJavascriptInterface implements noProguardInterface {
	/**
	 * Handlerクラス
	 */
	private Handler mHandler;
	/**
	 * Viewクラス
	 */
	private FrameWebView mView;

	/**
	 * コンストラクタ
	 * 
	 * @param h Handler
	 * @param view View
	 */
	public FrameWebViewJavascriptInterface(final Handler h, final FrameWebView view) {
		mHandler = h;
		mView = view;
	}

	/**
	 * Javascriptインターフェース(_exec)
	 * 
	 * @param json JSONデータ
	 */
	@JavascriptInterface
	public void _exec(final String json) {
		try {
			GameLog.d("exec:" + json);
			JSONObject jo = new JSONObject(json);
			String command = jo.getString("command");

			if (command.equals("loadGameViewUrl")) {
				String url = jo.getJSONObject("data").getString("url");
				GameLog.d("url" + url);
				mHandler.sendMessage(mHandler.obtainMessage(GameFrameLayout.UPDATE_GAME_VIEW, url));

			} else if (command.equals("showSubMenu")) {
				mHandler.sendEmptyMessage(GameFrameLayout.SHOW_SUB_MENU);

			} else if (command.equals("hideSubMenu")) {
				mHandler.sendEmptyMessage(GameFrameLayout.HIDE_SUB_MENU);

			} else if (command.equals("showSettings")) {
				mHandler.sendEmptyMessage(GameFrameLayout.SHOW_SETTINGS);

			} else if (command.equals("showSns")) {
				// showSns hides the submenu at once and posts START_SNS with the URL 500 ms later.
				mHandler.sendEmptyMessage(GameFrameLayout.HIDE_SUB_MENU_REFRESH);
				String url = jo.getJSONObject("data").getString("url");
				GameLog.d("url" + url);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(GameFrameLayout.START_SNS, url), 500);

			} else if (command.equals("reloadGameView")) {
				mHandler.sendEmptyMessage(GameFrameLayout.RELOAD_GAME_VIEW);

			} else if (command.equals("backGameView")) {
				mHandler.sendEmptyMessage(GameFrameLayout.BACK_GAME_VIEW);

			} else if (command.equals("onload")) {
				// Only data.error equal to 0 marks the view as loaded; any other value, or a
				// missing field, leaves FrameWebView retrying.
				if (jo.has("data")) {
					JSONObject jo2 = jo.getJSONObject("data");
					if (jo2.has("error")) {
						if (jo2.getInt("error") == 0) {
							mView.onLoadComplete();
						}
					}
				}
			}
		} catch (Exception e) {
			GameLog.e("exec error", e);
		}
	}
}
