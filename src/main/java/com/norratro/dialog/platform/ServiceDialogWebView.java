/*
 * A JacketView set up with the app id and server address from ServiceManager, whose back key steps
 * back through page history instead of leaving the view.
 */
package com.norratro.dialog.platform;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import com.norratro.service.ServiceManager;
import com.norratro.sns.JacketView;

public class ServiceDialogWebView extends JacketView {
	private final Handler uiHandler = new Handler();

	public ServiceDialogWebView(Context context) {
		super(context);
		
		set(uiHandler, ServiceManager.getInstance().getAppId(), "portrait", ServiceManager.getInstance().getServerAddress(), null);
		
		setProgressbarVisibleThreshold(100);
		
	}
	
	/**
	 * 戻るボタンの挙動を操作する
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first down event arms tracking; down events still fall through to the
			// default branch and reach super.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				mBackKeyTracking = true;
				
			}
			if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
				mBackKeyTracking = false;
				// A tracked up event is consumed even when there is no history to go back to.
				if (canGoBack()) {
					// 戻るの処理
					goBack();
					
				}

				break;

			}
		default:
			result = super.dispatchKeyEvent(event);
			break;

		}

		return result;
	}

}
