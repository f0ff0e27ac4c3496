/*
 * Base for translucent dialogs that show one web page. The constructor sets the dialog layout and
 * makes its close button dismiss the dialog; a subclass then calls setUrl, which builds a
 * ServiceDialogWebView with a progress bar chrome client and a DialogWebViewClient and adds it to
 * the layout. A listener given to setAccountListener reaches the web view client only if it is set
 * before setUrl.
 */
package com.norratro.dialog.platform;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.service.PackageResource;
import com.norratro.sns.ProgressChromeClient;

public abstract class ServiceWebDialog extends Dialog {
	
	private GgeeAcceptMigrationTokenListener mListener = null;
	
	public ServiceWebDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		init();
	}
	
	protected void init() {
		PackageResource res = PackageResource.getInstance();
		// Layout and view ids are looked up by name through PackageResource rather than through R
		// constants.
		setContentView(res.getIdentifier("layout", "ggee_service_web_dialog"));
		
		final Button closeButton = (Button) findViewById(res.getIdentifier("id", "ggee_id_service_web_dialog_close_button"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}

	protected void setAccountListener(GgeeAcceptMigrationTokenListener listener) {
		mListener = listener;
		
	}
	
	protected void setUrl(String url) {
		PackageResource res = PackageResource.getInstance();
		RelativeLayout layout = (RelativeLayout) findViewById(res.getIdentifier("id", "ggee_id_service_web_dialog_layout"));
		ProgressBar progressBar = (ProgressBar) findViewById(res.getIdentifier("id", "ggee_id_service_web_dialog_progress"));
		
		ServiceDialogWebView dialogWebView = new ServiceDialogWebView(getContext());
		dialogWebView.loadUrlAddData(url);
		
		ProgressChromeClient chromeClient = new ProgressChromeClient();
		chromeClient.setProgressBar(progressBar);
		chromeClient.setVisibleThreshold(100);
		dialogWebView.setWebChromeClient(chromeClient);
		
		final DialogWebViewClient webViewClient = new DialogWebViewClient(getContext());
		if (mListener != null) {
			webViewClient.setAcceptMigrationTokenListener(mListener);
		}
		dialogWebView.setWebViewClient(webViewClient);
		
		// Each call adds a new web view, so calling setUrl again stacks another one over the
		// first.
		layout.addView(dialogWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	}
	
}
