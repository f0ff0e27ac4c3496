package com.norratro.sns;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The SDK's web view, with JavaScript on.
 */
public class JacketView extends WebView {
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
		// JavaScript for the page's bridge
		getSettings().setJavaScriptEnabled(true);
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
