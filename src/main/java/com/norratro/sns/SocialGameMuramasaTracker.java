package com.norratro.sns;

import android.net.Uri;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports the game pages the user views to the service's beacon URL.
 */
public class SocialGameMuramasaTracker {

	/**
	 * Sends in the background; does nothing when no beacon URL is set.
	 */
	public void sendView(String url) {
		String beaconUrl = ServiceManager.getInstance().get().getBeaconUrl();
		if (beaconUrl.length() == 0 || url == null) {
			return;
		}
		final String beacon = Uri.parse(beaconUrl).buildUpon()
				.appendQueryParameter("app_id", ServiceManager.getInstance().getAppId())
				.appendQueryParameter("uid", GgeeSdk.getInstance().getUid())
				.appendQueryParameter("url", url)
				.appendQueryParameter("t", Long.toString(System.currentTimeMillis()))
				.build().toString();
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(beacon).openConnection();
					try {
						connection.getResponseCode();
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					RuntimeLog.e("beacon", e);
				}
			}
		}).start();
	}
}
