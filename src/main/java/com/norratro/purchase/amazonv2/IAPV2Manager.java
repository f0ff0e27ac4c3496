/*
 * Drives one Amazon coin purchase at a time through a shared singleton. checkIntent stores the
 * purchase's app id, payment id and SKU, startPurchase registers the Amazon listener and records
 * the request id, and each purchase response is matched against that id before it reaches the
 * IAPV2PurchaseListener. A successful response goes to deliver, which posts the receipt on a new
 * thread and, only after a readable server answer, tells Amazon the receipt is fulfilled. release
 * drops the listener and request id so any later response or server answer is ignored.
 */
package com.norratro.purchase.amazonv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.norratro.service.ServiceConfig;
import com.norratro.utils.HttpConnection;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceRequestUtils;

import org.json.JSONObject;

/**
 * A coin purchase through Amazon's In-App Purchasing. A paid purchase's receipt is sent to the game
 * server (POST to base_url + "game/": the service request, payment_id, product_id, receipt_id and
 * amazon_user_id), which answers {"coin_balance":..,"callback_url":..}; then Amazon is told that
 * the coins were delivered.
 */
public class IAPV2Manager {
    /**
     * Created once by getInstance; every purchase reuses its fields, so each checkIntent
     * overwrites the previous purchase's values.
     */
    private static IAPV2Manager instance;

    private final Context context;
    private String appId;
    private String paymentId;
    private String sku;
    private String postContent;
    private IAPV2PurchaseListener listener;
    private RequestId requestId;

    private IAPV2Manager(Context context) {
        this.context = context;
    }

    /**
     * The context of the first call is kept for good; contexts passed later are ignored.
     */
    public static synchronized IAPV2Manager getInstance(Context appContext) {
        if (instance == null) {
            instance = new IAPV2Manager(appContext);
        }
        return instance;
    }

    /**
     * Keeps the purchase of the intent's "appId", "paymentId" and "price" (the SKU).
     * @return false when one of them is missing or empty
     */
    public boolean checkIntent(Intent intent) {
        appId = intent.getStringExtra("appId");
        paymentId = intent.getStringExtra("paymentId");
        sku = intent.getStringExtra("price");
        // Cleared so a direct purchase builds its own service request in deliver; the two-argument
        // checkIntent sets it again afterwards.
        postContent = null;
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(paymentId) && !TextUtils.isEmpty(sku);
    }

    /**
     * As checkIntent(Intent), for a purchase of the game's web side: the service request
     * postContent goes with the receipt, and the purchase must be for the request's app.
     */
    public boolean checkIntent(Intent intent, String postContent) {
        if (!checkIntent(intent) || TextUtils.isEmpty(postContent)) {
            return false;
        }
        this.postContent = postContent;
        // Prefixing "?" lets Uri read the form body as a query: "app_id=12&x=1" gives app_id "12",
        // which must equal the intent's appId.
        return appId.equals(Uri.parse("?" + postContent).getQueryParameter("app_id"));
    }


    public synchronized void startPurchase(Activity activity, IAPV2PurchaseListener listener) {
        this.listener = listener;
        // Registered with the application context on each start, so the response is routed through
        // purchasingListener rather than the activity.
        PurchasingService.registerListener(activity.getApplicationContext(), purchasingListener);
        // The returned id is what listenerOf compares, so only this purchase's response reaches
        // listener.
        requestId = PurchasingService.purchase(sku);
    }

    /**
     * Ends the purchase's callbacks.
     */
    public synchronized void release() {
        listener = null;
        requestId = null;
    }

    /**
     * Synchronized with startPurchase and release so the id and listener are read as one pair; a
     * null or unmatched id, or a released purchase, gives null.
     */
    private synchronized IAPV2PurchaseListener listenerOf(RequestId id) {
        return id != null && id.equals(requestId) ? listener : null;
    }

    private final PurchasingListener purchasingListener = new PurchasingListener() {
        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            IAPV2PurchaseListener l = listenerOf(response.getRequestId());
            RuntimeLog.d("onPurchaseResponse " + response.getRequestStatus() + (l == null ? " (released)" : ""));
            if (l == null) {
                return;
            }
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    l.onHideProgress();
                    deliver(response);
                    break;
                case FAILED:
                    l.onCancel();
                    break;
                case INVALID_SKU:
                    // Recorded before onError so the dialog the listener shows can print it, here
                    // as "0-1".
                    IAPV2ErrorCode.setErrorCode(IAPV2ErrorCode.create(0, 1));
                    l.onError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR);
                    break;
                case ALREADY_PURCHASED:
                    IAPV2ErrorCode.setErrorCode(IAPV2ErrorCode.create(0, 2));
                    l.onError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR);
                    break;
                // Every other status, such as NOT_SUPPORTED, records "0-3" and ends the whole
                // purchase.
                default:
                    IAPV2ErrorCode.setErrorCode(IAPV2ErrorCode.create(0, 3));
                    l.onError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
                    break;
            }
        }
    };

    /**
     * Sends the receipt to the game server on a worker, then tells Amazon the coins were delivered.
     */
    private void deliver(final PurchaseResponse response) {
        final String url = ServiceConfig.getBaseUrl() + "game/";
        final Receipt receipt = response.getReceipt();
        // Uses the web side's request when checkIntent kept one, otherwise builds a fresh one for
        // url; each appended value is percent-encoded.
        final String body = (postContent != null ? postContent : ServiceRequestUtils.buildPostContent(context, url, true, true))
                + "&payment_id=" + Uri.encode(paymentId) + "&product_id=" + Uri.encode(receipt.getSku())
                + "&receipt_id=" + Uri.encode(receipt.getReceiptId())
                + "&amazon_user_id=" + Uri.encode(response.getUserData().getUserId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpConnection connection = new HttpConnection(context, url, null, null, "POST");
                int status = connection.execute(body);
                String balance = null;
                String callbackUrl = null;
                try {
                    JSONObject answer = new JSONObject(connection.getResponse());
                    balance = answer.getString("coin_balance");
                    callbackUrl = answer.getString("callback_url");
                } catch (Exception e) {
                    RuntimeLog.e("purchase answer " + status, e);
                }
                // Checked again after the network call, so a purchase released meanwhile gets no
                // callback and no fulfillment.
                IAPV2PurchaseListener l = listenerOf(response.getRequestId());
                if (l == null) {
                    return;
                }
                if (status == -1) {
                    IAPV2ErrorCode.setErrorCode(IAPV2ErrorCode.create(2, 0));
                    l.onError(IAPV2DialogCode.DIALOG_ID_CONNECTION_ERROR);
                } else if (callbackUrl == null) {
                    // callbackUrl stays null when either key is missing or the body is not JSON,
                    // since the first failing getString jumps to the catch: a 500 gives "1-500", a
                    // 200 without callback_url gives "1-0".
                    IAPV2ErrorCode.setErrorCode(IAPV2ErrorCode.create(1, status == 200 ? 0 : status));
                    l.onError(IAPV2DialogCode.DIALOG_ID_COMMNICATION_ERROR);
                } else {
                    // Amazon is told of delivery only after the server returned both values.
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    l.onFinish(balance, callbackUrl);
                }
            }
        }).start();
    }
}
