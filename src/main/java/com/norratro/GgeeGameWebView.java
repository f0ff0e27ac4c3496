package com.norratro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.sns.JacketJSCommand;
import com.norratro.sns.JacketView;
import com.norratro.utils.JSCommandInterface;
import com.norratro.utils.android.RuntimeLog;

import org.json.JSONArray;

/**
 * The game's web view. The page calls the app through the JavaScript object "vividruntime":
 * vividruntime._command('[callback, commandJson]') runs one command made by the command factory.
 */
public class GgeeGameWebView extends JacketView {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private GgeeGameWebViewOnListener mListener;
	private JSCommandInterface mCommandFactory;
	private Activity mActivity;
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
	 * Sets the bridge and default clients up and loads the launch intent's "url", else the game's
	 * top page. The load is posted, so the caller can set its own clients and first URL first.
	 */
	public void init(GgeeGameWebViewOnListener listener, Intent intent) {
		mListener = listener;
		addJavascriptInterface(new Bridge(), "vividruntime");
		setWebViewClient(new GgeeGameWebViewClient(getContext()));
		setWebChromeClient(new GgeeGameWebChromeClient());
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
	 * @param factory makes the command for each call of the page; null runs the SDK's own commands
	 */
	public void setJSCommandInterface(JSCommandInterface factory) {
		mCommandFactory = factory;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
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

	private class Bridge {
		@JavascriptInterface
		public void _command(String msg) {
			try {
				JSONArray array = new JSONArray(msg);
				final String callback = array.optString(0);
				final String command = array.getString(1);
				mHandler.post(new Runnable() {
					public void run() {
						JacketJSCommand task = mCommandFactory != null ? mCommandFactory.makeJSCommand() : new JacketJSCommand();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContext().getApplicationContext(),
								GgeeGameWebView.this, command, callback, mActivity);
					}
				});
			} catch (Exception e) {
				RuntimeLog.e("_command " + msg, e);
			}
		}
	}
}
