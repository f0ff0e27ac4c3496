package com.norratro.utils.service;

import android.content.Context;
import android.net.Uri;

import com.norratro.AppConfig;
import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.utils.RequestSigner;

/**
 * The service request that goes with a call to the service's server: the body
 * app_id=..[&amp;user_id=..]&amp;t=..[&amp;sig=..], values URL-encoded, sig being the hex HMAC-SHA256 of
 * "path?everything before &amp;sig" under the user's key (RequestSigner), path the URL's path.
 */
public final class ServiceRequestUtils {

	/**
	 * Nothing to set up: the app id, the user and the app key come from the SDK, set up by
	 * GgeeSdk.createInstance.
	 */
	public static void initialize(Context appContext) {
	}

	/**
	 * @param url the URL the request goes to
	 * @param withUser adds the user's id
	 * @param signed adds the signature
	 */
	public static String buildPostContent(Context context, String url, boolean withUser, boolean signed) {
		StringBuilder content = new StringBuilder("app_id=").append(Uri.encode(ServiceManager.getInstance().getAppId()));
		if (withUser) {
			content.append("&user_id=").append(Uri.encode(GgeeSdk.getInstance().getUid()));
		}
		content.append("&t=").append(System.currentTimeMillis() / 1000);
		if (signed) {
			String key = RequestSigner.createAuthKey(context, AppConfig.getInstance().getAppKey());
			String sig = RequestSigner.sign(key, Uri.parse(url).getPath() + "?" + content);
			content.append("&sig=").append(sig);
		}
		return content.toString();
	}
}
