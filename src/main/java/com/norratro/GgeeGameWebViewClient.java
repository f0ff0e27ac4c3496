package com.norratro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratro.utils.android.RuntimeLog;

import java.net.URLEncoder;

/**
 * The game web view's client: keeps web pages in the view and hands other schemes to the system.
 */
public class GgeeGameWebViewClient extends WebViewClient {

	/**
	 * Lets the activity take a page link instead of the view.
	 */
	public interface ShouldOverrideUrlLoadingListener {
		/**
		 * @return true when the activity handled url
		 */
		boolean isShouldOverrideUrlLoading(String url);
	}

	private final Context mContext;
	private ShouldOverrideUrlLoadingListener mListener;

	public GgeeGameWebViewClient(Context context) {
		mContext = context;
	}

	public void setShouldOverrideUrlLoadingListener(ShouldOverrideUrlLoadingListener listener) {
		mListener = listener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (mListener != null && mListener.isShouldOverrideUrlLoading(url)) {
			return true;
		}
		if (isWebUrl(url)) {
			return false;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			RuntimeLog.e("no activity for " + url, e);
		}
		return true;
	}

	private static boolean isWebUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * Handles the load errors that need no error page: of pages that are not web pages, and of
	 * unsupported schemes.
	 * @return true when handled here
	 */
	protected boolean onRecievedErrorProcess(WebView view, int errorCode, String description, String failingUrl) {
		return !isWebUrl(failingUrl) || errorCode == ERROR_UNSUPPORTED_SCHEME;
	}

	/**
	 * Shows the local error page assetUrl, which offers gameUrl to try again.
	 */
	protected void loadAssetsErrorPage(WebView view, String assetUrl, String gameUrl) {
		try {
			view.loadUrl(assetUrl + "?url=" + URLEncoder.encode(gameUrl, "UTF-8"));
		} catch (Exception e) {
			RuntimeLog.e("error page", e);
		}
	}
}
