// Stand-in for Amazon's In-App Purchasing service (billing), under Amazon's public names: only
// what IAPV2Manager calls. It ALWAYS answers a purchase unpaid: PurchaseResponse FAILED, no receipt,
// posted to the main looper as the service answers. It starts no store screen and takes no money.
// Only tests make it answer paid: they set the private static field "paid" by reflection; nothing
// in the app can. A paid answer is SUCCESSFUL with a new receipt for the SKU asked for.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.UUID;

public final class PurchasingService {
	private static final String TAG = "PurchasingService";
	/** Set only by tests. */
	private static boolean paid = false;
	private static PurchasingListener sListener;

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	public static RequestId purchase(final String sku) {
		final RequestId requestId = new RequestId();
		final PurchasingListener listener = sListener;
		final boolean answerPaid = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				Receipt receipt = answerPaid ? new Receipt("standin-" + UUID.randomUUID(), sku) : null;
				listener.onPurchaseResponse(new PurchaseResponse(requestId, new UserData("standin-amazon-user"), receipt,
						answerPaid ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED));
			}
		});
		return requestId;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		Log.d(TAG, "notifyFulfillment " + receiptId + " " + result);
	}
}
