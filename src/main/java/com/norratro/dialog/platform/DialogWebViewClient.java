package com.norratro.dialog.platform;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.norratro.GgeeGameWebViewClient;

/**
 * Client of the service dialogs' web view. Web pages stay in the dialog and other schemes go to
 * the system. A page ends the migration by going to a URL with the query parameter
 * migration_result: "ok" with a non-empty ggee_id, or anything else (a refusal) with an optional
 * message.
 */
public class DialogWebViewClient extends GgeeGameWebViewClient {
	private static final String PARAM_RESULT = "migration_result";

	private GgeeAcceptMigrationTokenListener mListener;

	public DialogWebViewClient(Context context) {
		super(context);
	}

	public void setAcceptMigrationTokenListener(GgeeAcceptMigrationTokenListener listener) {
		mListener = listener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (mListener != null && uri.isHierarchical() && uri.getQueryParameter(PARAM_RESULT) != null) {
			String ggeeId = uri.getQueryParameter("ggee_id");
			if ("ok".equals(uri.getQueryParameter(PARAM_RESULT)) && ggeeId != null && ggeeId.length() > 0) {
				mListener.onAccepted(ggeeId);
			} else {
				String message = uri.getQueryParameter("message");
				mListener.onFailed(message == null ? "" : message);
			}
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
