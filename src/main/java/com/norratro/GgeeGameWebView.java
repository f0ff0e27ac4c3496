package com.norratro;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.sns.JacketView;

/**
 * The game's web view, with the page's command bridge (JacketView.addCommandBridge).
 */
public class GgeeGameWebView extends JacketView {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private GgeeGameWebViewOnListener mListener;
	private String mFirstUrl;
	private boolean mFirstLoaded = false;

	public GgeeGameWebView(Context context) {
		super(context);
	}

	public GgeeGameWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GgeeGameWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the bridge up and loads the launch intent's "url", else the game's top page. The load is
	 * posted, so the caller sets its clients and first URL first.
	 */
	public void init(GgeeGameWebViewOnListener listener, Intent intent) {
		mListener = listener;
		addCommandBridge();
		GgeeSdk.getInstance().setGameWebView(this);

		mFirstUrl = intent != null ? intent.getStringExtra("url") : null;
		if (mFirstUrl == null) {
			mFirstUrl = getGameTopUrl();
		}
		mHandler.post(new Runnable() {
			public void run() {
				mFirstLoaded = true;
				loadUrl(mFirstUrl);
			}
		});
	}

	/**
	 * Replaces the first URL; once the first page has loaded, loads url at once. null keeps the
	 * first URL.
	 */
	public void setFirstLoadUrl(String url) {
		if (url == null) {
			return;
		}
		if (mFirstLoaded) {
			loadUrl(url);
		} else {
			mFirstUrl = url;
		}
	}

	private static String getGameTopUrl() {
		return RegionManager.getInstance().getSocialGame(1) + ServiceManager.getInstance().getAppId();
	}

	public void loadGameTopUrl() {
		loadUrl(getGameTopUrl());
	}

	public GgeeGameWebViewOnListener getOnListener() {
		return mListener;
	}

	/**
	 * The page starts no activity for a result, so there is nothing to hand back to it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * A new intent with "url" shows that page.
	 */
	public void onNewIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		if (url != null) {
			loadUrl(url);
		}
	}
}
