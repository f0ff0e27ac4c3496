package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;

/**
 * A Twitter client: sign-in through the browser, token check and tweets.
 */
public abstract class TwitterInterface {
	private String mConsumerKey;
	private String mConsumerSecret;

	/**
	 * Takes the consumer key and secret from the given string resources.
	 */
	public void set(Context context, int keyResId, int secretResId) {
		mConsumerKey = context.getString(keyResId);
		mConsumerSecret = context.getString(secretResId);
	}

	protected String getConsumerKey() {
		return mConsumerKey;
	}

	protected String getConsumerSecret() {
		return mConsumerSecret;
	}

	public abstract boolean tweet(Context context, String token, String secret, String msg, String imageUrl) throws Exception;

	/**
	 * Opens the sign-in page; the browser comes back to ggeetw://oauth/&lt;id&gt;/.
	 * @return 0 when the page opened, -9 on failure
	 */
	public abstract int requestOAuthToken(Context context, String id) throws Exception;

	/**
	 * @return {token, secret} from the sign-in's callback intent, or null
	 */
	public abstract String[] onVerifier(Context context, Intent intent) throws Exception;

	public abstract boolean checkAccessToken(Context context, String token, String secret) throws Exception;
}
