/*
 * Activity that runs an Amazon IAP v2 purchase through IAPV2Manager and turns its callbacks into
 * dialogs or results. onCreate applies the theme, validates arguments and the calling activity,
 * and fills in the app id from the intent. It then checks the intent, using a service post payload
 * in social mode, and calls runPurchase, which starts the purchase on a background thread.
 * PurchaseCallback posts results through the handler to the thread that built the activity. State
 * saving forces isFirst to false. A restart after a stop with the screen on is treated as a
 * cancel. dispatchKeyEvent consumes every key event.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.purchase.amazonv2.IAPV2DialogCode;
import com.norratro.purchase.amazonv2.IAPV2ErrorCode;
import com.norratro.purchase.amazonv2.IAPV2Manager;
import com.norratro.purchase.amazonv2.IAPV2PurchaseListener;
import com.norratro.service.ServiceConfig;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceRequestUtils;

/**
 * Amazon IAP v2 課金用アクティビティクラス.
 */
public class AmazonIAPV2Activity extends PurchaseActivityBase {
    /**
     * Static, so it is shared by all instances; onDestroy releases it.
     */
    private static IAPV2Manager iapManager;
    /**
     * When false (restored from saved state), runPurchase first posts cleanUp and result 0 and
     * then still starts a purchase.
     */
    private boolean isFirst = true;
    /**
     * Created with the activity, so posted tasks run on the thread that constructed it, normally
     * the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Static and starting true; onStop records whether the screen was on, and onRestart reads it.
     */
    private static boolean screenOn = true;
    private boolean social;
    
    private class PurchaseCallback implements IAPV2PurchaseListener{

        @Override
        public void onCancel() {
            RuntimeLog.v("OnCancelPurchase");
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // A cancel records error code create(0, 5) and reports result 1206, the same
                    // code onRestart records.
                    IAPV2ErrorCode.setErrorCode(IAPV2ErrorCode.create(0, 5));
                    onResultCode(1206);
                }

            });

        }

        @Override
        public void onError(final IAPV2DialogCode code) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Each dialog code maps to a dialog id; any other code shows no dialog.
                    switch (code) {
                        case DIALOG_ID_OTHER_ERROR:
                            showDialogById(1006);
                            break;
                        case DIALOG_ID_CONNECTION_ERROR:
                            showDialogById(1001);
                            break;
                        case DIALOG_ID_OTHER_ERROR_ALL_FINISH:
                            showDialogById(1206);
                            break;
                        case DIALOG_ID_COMMNICATION_ERROR:
                            showDialogById(1000);
                            break;
                    }
                }
            });

        }

        @Override
        public void onFinish( final String coinBalance,  final String callbackUrl) {
            RuntimeLog.v("onFinishPurchase");
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Intent data = new Intent();
                    // The balance goes back under "coinBalance", and callbackUrl is handed to
                    // finishWithResult.
                    data.putExtra("coinBalance", coinBalance);
                    finishWithResult(data, callbackUrl);
                }
            });

        }

        @Override
        public void onHideProgress() {
            // Unlike the other callbacks, this one calls hideProgress directly rather than through
            // the handler.
            hideProgress();
        }

    }


    @Override
    public String getPurchaseKey() {
        return "purchase/amazonv2";
    }

    @Override
    public void onCreate( final Bundle icicle) {
        RuntimeLog.d("onCreate()");

        super.onCreate(icicle);

        // The theme must be set before setContentView below for it to apply.
        if (false != ItemListActivity.useDialogStyle) {
            int set_themes = GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent");
            this.setTheme(set_themes);
        }

        // 引数チェック
        if (!checkArguments(icicle)) {
            RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }

        // レイアウトを設定
        if (icicle != null){
            // Reads the flag written in onSaveInstanceState; on a first launch the bundle is null
            // and isFirst stays true.
            isFirst = icicle.getBoolean("keyIsFirst", true);
        }
        social=getIntent().getBooleanExtra("isSocial", false);
        if (social) {
            RuntimeLog.v("setContentView : Social");
            this.setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait_no_frame"));
        } else {
            RuntimeLog.v("setContentView : Console");
            this.setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
        }

        ComponentName fromTag = this.getCallingActivity();
        RuntimeLog.d("onCreate() getCallingActivity():" + fromTag);
        if (fromTag != null) {
            // A start from any activity other than ChargeCoinActivity counts as direct, and then
            // stale purchase error codes are cleared.
            boolean is_starter = (false == ChargeCoinActivity.class.getName().equals(fromTag.getClassName())) ? true : false;
            setDirectStarted(is_starter);
            RuntimeLog.d("onCreate() isDirectStarted():" + isDirectStarted());
            if(isDirectStarted()){
                PurchaseErrorCode.clear();
            }
            // The app id is taken from the intent only if none is set yet; a missing extra ends
            // the activity.
            if (this.getAppId() == null || this.getAppId().length() == 0) {
                final String appId = this.getIntent().getStringExtra("appId");
                if (appId == null) {

                    finish();
                    return;
                }
                setAppId(appId);
            }
            iapManager = IAPV2Manager.getInstance(this.getApplicationContext());
            boolean isIntentValid = false;
            if (social){
                // ソーシャル側からの正当なアクセスかどうかを検証する
                ServiceRequestUtils.initialize(this.getApplicationContext());
                String serviceName = ServiceConfig.getBaseUrl();
                String postContent = ServiceRequestUtils.buildPostContent(this.getApplicationContext(), serviceName + "game/", true, true);
                isIntentValid = iapManager.checkIntent(this.getIntent(),postContent);
            }else{
                isIntentValid = iapManager.checkIntent(this.getIntent());
            }
            // An invalid intent records EXTRA_INVALD and shows dialog 1006 without starting a
            // purchase.
            if (!isIntentValid) {
                /** インテントの中身が想定外のフォーマットの場合 */
                PurchaseErrorCode.setErrorCode(PurchaseErrorCode.fromDetail(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
                showDialog(1006);
                return;
            }

            // 課金処理開始

            runPurchase();
        } else {
            // getCallingActivity is null when the activity was not started for a result, so there
            // is no caller to return to.
            RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
        }


    }

    @Override
    public void onResume() {
        RuntimeLog.d("onResume()");
        super.onResume();
    }

    @Override
    public void onRestart(){
        RuntimeLog.d("onRestart()");
        super.onRestart();
        // A restart after a stop with the screen on counts as the user leaving, and is reported
        // like a cancel. If the screen turned off, returning does not cancel.
        if(screenOn){
            IAPV2ErrorCode.setErrorCode(IAPV2ErrorCode.create(0, 5));
            showDialogById(1206);
        }
    }

    @Override
    public void onPause() {
        RuntimeLog.v("onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        RuntimeLog.v("onStop()");
        super.onStop();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        screenOn = pm.isScreenOn();
        RuntimeLog.v("screen on:"+screenOn);
    }

    @Override
    public void onDestroy() {
        RuntimeLog.d("onDestroy()");
        super.onDestroy();
        // Null when onCreate finished early before the manager was fetched.
        if (iapManager != null) {
            iapManager.release();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns true without calling super, so back and every other key are swallowed for the
        // whole purchase.
        return true;
    }

    @Override
    public void onResultCode(int resultCode) {
        super.onResultCode(resultCode);
    }


    @Override
    public void onResultWithIntent(int requestCode, Intent data) {
        super.onResultWithIntent(requestCode, data);
    }


    protected void runPurchase() {
        // バックグラウンドスレッド起動
        RuntimeLog.d("runPurchase");
        final Activity activity = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFirst) {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            cleanUp();
                            onResultCode(0);
                        }
                    });
                }
                try {
                    iapManager.startPurchase(activity, new PurchaseCallback());
                } catch (RuntimeException e) {
                    PurchaseErrorCode.setErrorCode(PurchaseErrorCode.fromDetail(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
                    handler.post( new Runnable() {

                        @Override
                        public void run() {
                            showDialogById(1006);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * プログレスバー非表示
     */
    protected void hideProgress() {
        // The progress bar exists in both layouts; the text label is looked up only for the
        // console layout.
        ProgressBar progressBar = (ProgressBar) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar"));
        progressBar.setVisibility(View.INVISIBLE);
        if(!social){
            TextView textView = (TextView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_txt"));
            textView.setVisibility(View.INVISIBLE);
        }
    }

    private void showDialogById(int dialog) {
        showDialog(dialog);
    }

    @Override
    protected void onSaveInstanceState( final Bundle outState) {
        super.onSaveInstanceState(outState);
        RuntimeLog.d("onSaveInstanceState() BUNDLE_KEY_IS_FIRST SET false");
        // Always false, so any recreated instance takes the isFirst = false path in runPurchase.
        outState.putBoolean("keyIsFirst", false);
    }

}
