/*
 * Shows the notification settings page, whose address comes from the service settings, in the
 * shared service web dialog.
 */
package com.norratro.dialog;

import android.content.Context;

import com.norratro.dialog.platform.ServiceWebDialog;
import com.norratro.service.ServiceManager;

/**
 * The service's notification settings page.
 */
public class GgeeNotificationSettingsDialog extends ServiceWebDialog {
	public GgeeNotificationSettingsDialog(Context context) {
		super(context);
		setUrl(ServiceManager.getInstance().get().getDialogNotificationUrl());
	}
}
