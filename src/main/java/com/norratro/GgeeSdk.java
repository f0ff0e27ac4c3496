package com.norratro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norratro.asia.AsiaUserData;
import com.norratro.dialog.GgeeNotificationSettingsDialog;
import com.norratro.dialog.platform.ServiceWebDialog;
import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.service.StoragePaths;
import com.norratro.utils.service.TrackingUtil;

import java.io.File;
import java.util.UUID;

/**
 * The SDK: set up once by the application, then used by the game activities.
 */
public class GgeeSdk {
	private static final String PREFS = "ggee_sdk";
	private static final String KEY_UID = "uid";

	private static final GgeeSdk instance = new GgeeSdk();

	private String mGameActivityClassName;
	private Activity mCurrentActivity;
	private GgeeGameWebView mGameWebView;

	public static GgeeSdk getInstance() {
		return instance;
	}

	/**
	 * Reads the service settings from the xml resource and starts tracking.
	 * @param gameActivityClassName the activity the launcher starts
	 */
	public static void createInstance(Context context, int configXmlResId, String appName, int iconResId,
			String gameActivityClassName, int serviceId) {
		instance.mGameActivityClassName = gameActivityClassName;

		PackageResource.init(context);
		ServiceManager.init(context, configXmlResId, serviceId);
		AppConfig.init(context, ServiceManager.getInstance().get().getAppKey());
		StoragePaths.rootPath = context.getFilesDir().getPath() + "/ggee/";
		new File(StoragePaths.rootPath).mkdirs();

		TrackingUtil.setContext(context);
		TrackingUtil.setKey(ServiceManager.getInstance().get().getTrackingKey(), "");
		TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
	}

	public int getServiceId() {
		return ServiceManager.getInstance().getServiceId();
	}

	public String getGameActivityClassName() {
		return mGameActivityClassName;
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	void setGameWebView(GgeeGameWebView view) {
		mGameWebView = view;
	}

	/**
	 * The user's id: the stored account's id. Sign-in here is a local stand-in: before it, the id
	 * is one made once on this device, which seeds the first sign-in.
	 */
	public String getUid() {
		String ggeeId = AsiaUserData.getInstance().getGgeeId();
		if (ggeeId != null && ggeeId.length() > 0) {
			return ggeeId;
		}
		SharedPreferences prefs = PackageResource.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uid = prefs.getString(KEY_UID, null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_UID, uid).commit();
		}
		return uid;
	}

	/** The user's page. */
	public void startSocialActivity() {
		showServicePage(ServiceManager.getInstance().get().getMyPageUrl());
	}

	/** The user's circle. */
	public void startSocialCircleActivity() {
		showServicePage(ServiceManager.getInstance().get().getCircleUrl());
	}

	public void startSocialNotifySettingsActivity() {
		final Activity activity = mCurrentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new GgeeNotificationSettingsDialog(activity).show();
			}
		});
	}

	private void showServicePage(final String url) {
		final Activity activity = mCurrentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new ServicePageDialog(activity, url).show();
			}
		});
	}

	private static class ServicePageDialog extends ServiceWebDialog {
		ServicePageDialog(Context context, String url) {
			super(context);
			setUrl(url);
		}
	}

	/**
	 * @param name "R.&lt;type&gt;.&lt;name&gt;"
	 * @return the id of the app's resource, 0 when there is none
	 */
	public int getResourceId(String name) {
		String[] parts = name.split("\\.");
		return PackageResource.getInstance().getIdentifier(parts[1], parts[2]);
	}

	/**
	 * Starts a coin purchase of productId for the game's web side. Its result comes back to
	 * activity's onActivityResult, which hands it to onPurchaseActivityResult.
	 */
	public void startPurchase(final Activity activity, String paymentId, String appId, String productId) {
		final Intent intent = new Intent(activity, SocialWebPurchaseActivity.class);
		intent.putExtra("paymentId", paymentId);
		intent.putExtra("appId", appId);
		intent.putExtra("price", productId);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * A purchase that succeeded hands its "callbackUrl" to the game web view.
	 */
	public void onPurchaseActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("callbackUrl") && mGameWebView != null) {
			mGameWebView.getOnListener().onPurchaseSuccess(data.getStringExtra("callbackUrl"));
		}
	}

	/**
	 * The service pages show in dialogs, so no social activity returns a result.
	 */
	public void onSocialActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
