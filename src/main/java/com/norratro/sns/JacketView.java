package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norratro.utils.JSCommandInterface;
import com.norratro.utils.android.RuntimeLog;

import org.json.JSONArray;

/**
 * The SDK's web view, with JavaScript on. With addCommandBridge, the page calls the app through the
 * JavaScript object "vividruntime": vividruntime._command('[callback, commandJson]') runs one
 * command made by the command factory.
 */
public class JacketView extends WebView {
	/** バックボタンタッチ時のフラグ */
	protected boolean mBackKeyTracking;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private String mAppId;
	private String mOrientation;
	private int mProgressbarVisibleThreshold = -1;
	private JSCommandInterface mCommandFactory;
	private Activity mActivity;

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
	 * the handler and the server address are not needed here; no caller passes an extra query.
	 */
	public void set(Handler uiHandler, String appId, String orientation, String serverAddress, String extraQuery) {
		mAppId = appId;
		mOrientation = orientation;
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
	 * Loads url with app_id and orientation added to its query.
	 */
	public void loadUrlAddData(String url) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		if (mAppId != null) {
			builder.appendQueryParameter("app_id", mAppId);
		}
		if (mOrientation != null) {
			builder.appendQueryParameter("orientation", mOrientation);
		}
		loadUrl(builder.build().toString());
	}

	/**
	 * Adds the page's "vividruntime" object.
	 */
	public void addCommandBridge() {
		addJavascriptInterface(new Bridge(), "vividruntime");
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
								JacketView.this, command, callback, mActivity);
					}
				});
			} catch (Exception e) {
				RuntimeLog.e("_command " + msg, e);
			}
		}
	}
}
