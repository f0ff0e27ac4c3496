package com.norratro.sns;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;

/**
 * The SDK's web view: JavaScript, storage and cookies on, zoom off, and the SDK's user agent.
 */
public class JacketView extends WebView {
	private static final String UA_EXPANSION_FORMAT = " GGEE/%s (%s; %s)";

	/** バックボタンタッチ時のフラグ */
	protected boolean mBackKeyTracking;

	private String mAppId;
	private String mOrientation;
	private String mExtraQuery;
	private int mProgressbarVisibleThreshold = -1;

	public JacketView(Context context) {
		super(context);
		setUp();
	}

	public JacketView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp();
	}

	public JacketView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUp();
	}

	private void setUp() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		CookieManager.getInstance().setAcceptCookie(true);
		settings.setUserAgentString(settings.getUserAgentString() + getUserAgentExpansion());
	}

	/**
	 * " GGEE/&lt;version name&gt; (&lt;store type&gt;; &lt;version code&gt;)"
	 */
	private String getUserAgentExpansion() {
		try {
			PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			String type;
			switch (ServiceManager.getInstance().getServiceId()) {
			case 12:
				type = "amz-web";
				break;
			case 14:
			case 16:
				type = "and-con";
				break;
			case 18:
				type = "non-con";
				break;
			default:
				type = "and-web";
				break;
			}
			return String.format(UA_EXPANSION_FORMAT, info.versionName, type, info.versionCode);
		} catch (Exception e) {
			RuntimeLog.e("user agent", e);
			return "";
		}
	}

	/**
	 * The values loadUrlAddData adds to each page's query. The page itself talks to the server, so
	 * the handler and the server address are not needed here.
	 */
	public void set(Handler uiHandler, String appId, String orientation, String serverAddress, String extraQuery) {
		mAppId = appId;
		mOrientation = orientation;
		mExtraQuery = extraQuery;
	}

	public void setProgressbarVisibleThreshold(int threshold) {
		mProgressbarVisibleThreshold = threshold;
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		if (client instanceof ProgressChromeClient && mProgressbarVisibleThreshold >= 0) {
			((ProgressChromeClient) client).setVisibleThreshold(mProgressbarVisibleThreshold);
		}
		super.setWebChromeClient(client);
	}

	/**
	 * Loads url with app_id and orientation (and the extra query) added to its query.
	 */
	public void loadUrlAddData(String url) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		if (mAppId != null) {
			builder.appendQueryParameter("app_id", mAppId);
		}
		if (mOrientation != null) {
			builder.appendQueryParameter("orientation", mOrientation);
		}
		String page = builder.build().toString();
		if (mExtraQuery != null && mExtraQuery.length() != 0) {
			page += "&" + mExtraQuery;
		}
		loadUrl(page);
	}
}
