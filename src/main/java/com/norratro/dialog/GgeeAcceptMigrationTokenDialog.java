/*
 * Opens the service's accept-migration page in a web dialog and registers itself as the listener
 * for the page's outcome. On acceptance it stores the returned id as the account, closes the page,
 * and shows a message whose button restarts the app from its launch intent in a fresh task. On
 * refusal it shows the error text, followed by the page's message on a new line when there is one.
 */
package com.norratro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.norratro.asia.AsiaUserData;
import com.norratro.dialog.platform.GgeeAcceptMigrationTokenListener;
import com.norratro.dialog.platform.ServiceWebDialog;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.DialogUtil;

/**
 * The page that takes a migration code. An accepted code makes its account this device's
 * account, and the app starts again from the launcher.
 */
public class GgeeAcceptMigrationTokenDialog extends ServiceWebDialog implements GgeeAcceptMigrationTokenListener {
	public GgeeAcceptMigrationTokenDialog(Context context) {
		super(context);
		setAccountListener(this);
		setUrl(ServiceManager.getInstance().get().getAcceptMigrationTokenDialogUrl());
	}

	@Override
	public void onAccepted(String ggeeId) {
		// Stored before the restart, so the launcher, which only seeds an id when none is stored,
		// keeps the migrated one.
		AsiaUserData.getInstance().setGgeeId(ggeeId);
		dismiss();
		DialogUtil.drawFinishDlg(null, getContext(), getContext().getString(getStringId("ggee_accept_migration_token_success")), false,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Context context = getContext();
						Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
						// CLEAR_TASK with NEW_TASK drops the app's current task, so no screen
						// built on the old account survives the restart.
						launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(launcher);
					}
				});
	}

	@Override
	public void onFailed(String message) {
		String error = getContext().getString(getStringId("ggee_accept_migration_token_error"));
		// An empty message, which the page client sends when the page gave none, leaves just the
		// local error text.
		DialogUtil.drawFinishDlg(null, getContext(), message.length() == 0 ? error : error + "\n" + message, false, null);
	}

	private static int getStringId(String name) {
		return PackageResource.getInstance().getIdentifier("string", name);
	}
}
