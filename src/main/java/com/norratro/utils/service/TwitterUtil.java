package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;

/**
 * Keeps the user's Twitter access token and runs the Twitter client with it.
 */
public class TwitterUtil {
	private static final String PREFS = "ggee_twitter";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_SECRET = "secret";

	private static final TwitterUtil instance = new TwitterUtil();

	private TwitterInterface mInterface;

	public static TwitterUtil getInstance() {
		return instance;
	}

	public void setInterface(TwitterInterface twitter) {
		mInterface = twitter;
	}

	public int requestOAuthToken(Context context) throws Exception {
		return mInterface.requestOAuthToken(context, ServiceManager.getInstance().getAppId());
	}

	/**
	 * Finishes the sign-in from its callback intent and keeps the token.
	 */
	public String[] onVerifier(Context context, Intent intent) throws Exception {
		String[] token = mInterface.onVerifier(context, intent);
		if (token != null) {
			prefs(context).edit().putString(KEY_TOKEN, token[0]).putString(KEY_SECRET, token[1]).commit();
		}
		return token;
	}

	/**
	 * @return false when there is no token or the token was refused
	 */
	public boolean checkAccessToken(Context context) {
		SharedPreferences p = prefs(context);
		try {
			return p.contains(KEY_TOKEN)
					&& mInterface.checkAccessToken(context, p.getString(KEY_TOKEN, ""), p.getString(KEY_SECRET, ""));
		} catch (Exception e) {
			RuntimeLog.e("twitter token refused", e);
			return false;
		}
	}

	/**
	 * @return false when there is no token or the tweet failed
	 */
	public boolean tweet(Context context, String msg, String imageUrl) {
		SharedPreferences p = prefs(context);
		try {
			return p.contains(KEY_TOKEN)
					&& mInterface.tweet(context, p.getString(KEY_TOKEN, ""), p.getString(KEY_SECRET, ""), msg, imageUrl);
		} catch (Exception e) {
			RuntimeLog.e("tweet failed", e);
			return false;
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
