package com.norratro.utils.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The purchase state of each content id, kept in the preferences file "payment".
 */
public class PaymentHelper {

    /** The state of a content that has been bought; any other state is not bought. */
    public static final int PURCHASED = 1;

    private final SharedPreferences mPrefs;

    public PaymentHelper(Context context) {
        mPrefs = context.getSharedPreferences("payment", Context.MODE_PRIVATE);
    }

    public void savePurchaseState(String contentId, int state) {
        mPrefs.edit().putInt(contentId, state).commit();
    }

    /**
     * @return the state saved for contentId, or 0 (not bought) when none is
     */
    public int loadPurchaseState(String contentId) {
        return mPrefs.getInt(contentId, 0);
    }
}
