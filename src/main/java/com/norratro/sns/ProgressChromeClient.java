/*
 * Shows the set progress view while a page's load progress is below the threshold, and hides it
 * once progress reaches the threshold.
 */
package com.norratro.sns;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows a progress view while a page loads, until its progress reaches the threshold.
 */
public class ProgressChromeClient extends WebChromeClient {
	private View mProgressBar;
	private int mVisibleThreshold = 100;

	public void setProgressBar(View progressBar) {
		mProgressBar = progressBar;
	}

	public void setVisibleThreshold(int threshold) {
		mVisibleThreshold = threshold;
	}

	protected int getVisibleThreshold() {
		return mVisibleThreshold;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (mProgressBar != null) {
			// With the default threshold of 100, progress 80 shows the view and 100 hides it with
			// GONE. A threshold of 0 keeps the view hidden.
			mProgressBar.setVisibility(newProgress < mVisibleThreshold ? View.VISIBLE : View.GONE);
		}
	}
}
