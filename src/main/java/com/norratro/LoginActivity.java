package com.norratro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norratro.asia.AsiaUserData;

/**
 * The launcher: signs the user in and starts the game activity.
 * The sign-in here is a local stand-in for the service's sign-in: the user's id is made on this
 * device (GgeeSdk.getUid()) and becomes the account's ggee id when there is none yet.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String ggeeId = AsiaUserData.getInstance().getGgeeId();
		if (ggeeId == null || ggeeId.length() == 0) {
			AsiaUserData.getInstance().setGgeeId(GgeeSdk.getInstance().getUid());
		}

		Intent intent = new Intent();
		intent.setClassName(this, GgeeSdk.getInstance().getGameActivityClassName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("first", true);
		startActivity(intent);
		finish();
	}
}
