package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.norratro.GgeeGameWebView;
import com.norratro.GgeeGameWebViewOnListener;
import com.norratro.GgeeSdk;
import com.norratro.facebook.FacebookManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TwitterUtil;

import org.json.JSONObject;

/**
 * Runs one command of the game page's bridge off the UI thread and hands its result to the
 * page's callback. The params are: app Context, the web view, the command JSON, the callback
 * name ("" for none) and the Activity.
 * <p>
 * The commands handled here are {"cmd":name,...} with name one of finish, finishDialog,
 * twitterAuth, twitterCheck, tweet (msg, image), facebookFeedMe (json, dialog) and purchase
 * (payment_id, app_id, product_id). Subclasses
 * handle the rest: a command without "cmd" gives null, an unknown "cmd" gives getResult(-2).
 */
public class JacketJSCommand<Params, Progress, Result> extends AsyncTask<Object, Void, String> {
	private static final int RESULT_UNKNOWN_COMMAND = -2;
	private static final int RESULT_FAILED = -1;

	private WebView mWebView;
	private String mCommand = "";
	private String mCallback = "";
	private Activity mActivity;

	@Override
	protected String doInBackground(Object... params) {
		mWebView = (WebView) params[1];
		mCommand = params[2] == null ? "" : (String) params[2];
		mCallback = params[3] == null ? "" : (String) params[3];
		mActivity = (Activity) params[4];
		try {
			JSONObject json = new JSONObject(mCommand);
			if (!json.has("cmd")) {
				return null;
			}
			return run(json.getString("cmd"), json, (Context) params[0]);
		} catch (Exception e) {
			RuntimeLog.e("command " + mCommand, e);
			return null;
		}
	}

	private String run(String cmd, JSONObject json, Context context) throws Exception {
		final GgeeGameWebViewOnListener listener = mWebView instanceof GgeeGameWebView
				? ((GgeeGameWebView) mWebView).getOnListener() : null;
		if (cmd.equals("finish") || cmd.equals("finishDialog")) {
			final boolean dialog = cmd.equals("finishDialog");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (listener == null) {
						return;
					}
					if (dialog) {
						listener.onGameFinishDialog();
					} else {
						listener.onGameFinish();
					}
				}
			});
			return getResult(0);
		} else if (cmd.equals("twitterAuth")) {
			return getResult(TwitterUtil.getInstance().requestOAuthToken(mActivity));
		} else if (cmd.equals("twitterCheck")) {
			return getResult(TwitterUtil.getInstance().checkAccessToken(context) ? 0 : RESULT_FAILED);
		} else if (cmd.equals("tweet")) {
			boolean sent = TwitterUtil.getInstance().tweet(context, json.getString("msg"), json.optString("image"));
			return getResult(sent ? 0 : RESULT_FAILED);
		} else if (cmd.equals("facebookFeedMe")) {
			return getResult(FacebookManager.getInstance().getInterface()
					.facebookFeedMe(mActivity, json.getString("json"), json.optInt("dialog")));
		} else if (cmd.equals("purchase")) {
			GgeeSdk.getInstance().startPurchase(mActivity, json.getString("payment_id"), json.getString("app_id"),
					json.getString("product_id"));
			return getResult(0);
		}
		return getResult(RESULT_UNKNOWN_COMMAND);
	}

	/**
	 * @return the command JSON the page sent, never null
	 */
	protected String getCommand() {
		return mCommand;
	}

	protected String getResult(int code) {
		return "{\"result\":" + code + "}";
	}

	/**
	 * @return the JavaScript that hands result to the page's callback, or "" without a callback
	 */
	protected String getCallbackMsg(String result) {
		if (mCallback.length() == 0) {
			return "";
		}
		return "javascript:" + mCallback + "(" + result + ");";
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null && mCallback.length() != 0) {
			mWebView.loadUrl(getCallbackMsg(result));
		}
	}
}
