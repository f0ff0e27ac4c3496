package com.norratro.purchase.amazonv2;

/**
 * How an Amazon purchase ends. onHideProgress is called on the UI thread, the others on any thread.
 */
public interface IAPV2PurchaseListener {
    void onCancel();

    void onError(IAPV2DialogCode code);

    void onFinish(String coinBalance, String callbackUrl);

    void onHideProgress();
}
