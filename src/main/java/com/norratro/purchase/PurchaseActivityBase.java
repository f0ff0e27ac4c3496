package com.norratro.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.RuntimeLog;

/**
 * A purchase screen: it ends with a result for the activity that started it. Its error dialogs
 * (1000 communication, 1001 connection, 1006 other, 1206 other and the purchase ends) show the
 * last PurchaseErrorCode; their OK ends the screen with the dialog's id as the result.
 */
public abstract class PurchaseActivityBase extends Activity {
    private static final String KEY_APP_ID = "keyAppId";
    private static final String KEY_DIRECT_STARTED = "keyDirectStarted";
    private static final int[] DIALOG_IDS = { 1000, 1001, 1006, 1206 };

    private String appId;
    private boolean directStarted;

    /**
     * @return the purchase's name, e.g. "purchase/amazonv2"
     */
    public abstract String getPurchaseKey();

    /**
     * @return false when there is no intent; restores the saved app id and start kind
     */
    protected boolean checkArguments(Bundle icicle) {
        if (getIntent() == null) {
            return false;
        }
        if (icicle != null) {
            appId = icicle.getString(KEY_APP_ID);
            directStarted = icicle.getBoolean(KEY_DIRECT_STARTED);
        }
        return true;
    }

    protected void setDirectStarted(boolean directStarted) {
        this.directStarted = directStarted;
    }

    protected boolean isDirectStarted() {
        return directStarted;
    }

    protected String getAppId() {
        return appId;
    }

    protected void setAppId(String appId) {
        this.appId = appId;
    }

    public void onResultCode(int resultCode) {
        if (isFinishing()) {
            return;
        }
        RuntimeLog.d(getPurchaseKey() + " result " + resultCode + " error " + PurchaseErrorCode.getErrorCode());
        setResult(resultCode);
        finish();
    }

    public void onResultWithIntent(int resultCode, Intent data) {
        RuntimeLog.d(getPurchaseKey() + " result " + resultCode);
        setResult(resultCode, data);
        finish();
    }

    /**
     * A purchase that succeeded: data holds "coinBalance"; the callback URL goes in "callbackUrl".
     */
    protected void finishWithResult(Intent data, String callbackUrl) {
        data.putExtra("callbackUrl", callbackUrl);
        setResult(RESULT_OK, data);
        finish();
    }

    protected void cleanUp() {
        for (int id : DIALOG_IDS) {
            removeDialog(id);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        String name = id == 1000 ? "comm_error" : id == 1001 ? "conn_error" : id == 1006 || id == 1206 ? "other_error" : null;
        if (name == null) {
            return super.onCreateDialog(id);
        }
        GgeeSdk sdk = GgeeSdk.getInstance();
        String message = getString(sdk.getResourceId("R.string.ggee_error_dialog_msg_" + name));
        PurchaseErrorCode code = PurchaseErrorCode.getErrorCode();
        if (code != null) {
            message += "\n" + getString(sdk.getResourceId("R.string.ggee_error_code"), code.toString());
        }
        return new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(sdk.getResourceId("R.string.ggee_button_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResultCode(id);
                    }
                }).create();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_APP_ID, appId);
        outState.putBoolean(KEY_DIRECT_STARTED, directStarted);
    }
}
