package com.norratro.dialog;

import android.content.Context;

import com.norratro.dialog.platform.ServiceWebDialog;
import com.norratro.service.ServiceManager;

/**
 * The page that issues the code to move the account to another device.
 */
public class GgeePublishMigrationTokenDialog extends ServiceWebDialog {
	public GgeePublishMigrationTokenDialog(Context context) {
		super(context);
		setUrl(ServiceManager.getInstance().get().getPublishMigrationTokenDialogUrl());
	}
}
