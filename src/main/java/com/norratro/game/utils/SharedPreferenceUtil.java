/*
 * Stores and reads string values by key in the private SharedPreferences file named by DATA_FILE.
 */
package com.norratro.game.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ゲーム個別のデータ保存ユーティリティ
 */
public class SharedPreferenceUtil {
	/** ゲーム個別のデータ保存に使うデフォルトファイル名 */
	public static final String DATA_FILE = "game_data";

	public static String getShareData(Context context, String key) {
		return getShareData(context, key, DATA_FILE);
	}
	private static String getShareData(Context context, String key, String filename) {
		String texts = "";
		try {
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			if (settings != null) {
				// A missing key, or any exception while opening the preferences, yields an empty
				// string.
				texts = settings.getString(key, "");
				if(texts == null || texts.equals("")) {
					texts = "";
				}
			}
		} catch (Exception e) {
		}
		return texts;
	}

	public static int setShareData(Context context, String key, String value) {
		return setShareData(context, key, value, DATA_FILE);
	}
	private static int setShareData(Context context, String key, String value, String filename) {
		try {
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putString(key, value);
					// commit writes synchronously; its result and any exception are ignored, so
					// setShareData always returns 0.
					editor.commit();
				}
			}
		} catch (Exception e) {
		}
		return 0;
	}
}
