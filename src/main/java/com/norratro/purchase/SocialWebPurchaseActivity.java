package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;

/**
 * A purchase asked for by the game's web side (extras "paymentId", "appId", "price" = the product's
 * SKU). It runs the Amazon purchase as a social purchase and hands its result back unchanged.
 */
public class SocialWebPurchaseActivity extends PurchaseActivityBase {

    @Override
    public String getPurchaseKey() {
        return "purchase/social";
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A rebuilt instance waits for the purchase it already started.
        if (icicle == null) {
            Intent intent = new Intent(this, AmazonIAPV2Activity.class);
            intent.putExtras(getIntent());
            intent.putExtra("isSocial", true);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onResultWithIntent(resultCode, data);
    }
}
