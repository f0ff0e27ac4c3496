// Stand-in for Amazon's In-App Purchasing request id (see PurchasingService): one per request.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
	private final String mId = UUID.randomUUID().toString();

	@Override
	public String toString() {
		return mId;
	}
}
