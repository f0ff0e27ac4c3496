package com.norratro;

import android.view.View;
import android.webkit.WebView;

import com.norratro.sns.ProgressChromeClient;

/**
 * The game web view's chrome client: while a page loads below the threshold, the view is hidden
 * and its background, painted in the transition colour, shows.
 */
public class GgeeGameWebChromeClient extends ProgressChromeClient {
	private View mTransmissionBgView;

	public void setTransmissionBgView(View bg) {
		mTransmissionBgView = bg;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (mTransmissionBgView != null) {
			view.setVisibility(newProgress < getVisibleThreshold() ? View.INVISIBLE : View.VISIBLE);
		}
		super.onProgressChanged(view, newProgress);
	}
}
