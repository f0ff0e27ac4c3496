// Stand-in for Amazon's In-App Purchasing listener (see PurchasingService): only the purchase answer.
package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;

public interface PurchasingListener {
	void onPurchaseResponse(PurchaseResponse response);
}
