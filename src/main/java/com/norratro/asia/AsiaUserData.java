package com.norratro.asia;

import android.content.Context;
import android.content.SharedPreferences;

import com.norratro.service.PackageResource;

/**
 * The signed-in account of the Asia service.
 */
public class AsiaUserData {
	private static final String PREFS = "ggee_asia_user";
	private static final String KEY_GGEE_ID = "ggee_id";

	private static final AsiaUserData instance = new AsiaUserData();

	public static AsiaUserData getInstance() {
		return instance;
	}

	private SharedPreferences prefs() {
		return PackageResource.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * @return the account's id, or null before sign-in
	 */
	public String getGgeeId() {
		return prefs().getString(KEY_GGEE_ID, null);
	}

	public void setGgeeId(String ggeeId) {
		prefs().edit().putString(KEY_GGEE_ID, ggeeId).commit();
	}

	/**
	 * @return null: no first URL is kept, so the game opens with its top page
	 */
	public String getFirstUrl() {
		return null;
	}
}
