package com.norratro.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * The Facebook sharing calls the game can make.
 */
public interface FacebookApiInterface {
	void focusChange(boolean hasFocus);

	void stop();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	String getAppId();

	int socialFacebookActivity(Activity act, String json, int isDialog);

	int socialFacebookInvite(Activity act, String json, int isDialog);

	/**
	 * Blocks until the post ends: never call it on the UI thread.
	 */
	int facebookFeedMe(Activity act, String json, int isDialog);

	int facebookFeedFriend(Activity act, String json, String to);

	int facebookApplicationRequest(Activity act, String json, String to, int isDialog);
}
