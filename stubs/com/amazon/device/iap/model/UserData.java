// Stand-in for Amazon's In-App Purchasing user data (see PurchasingService).
package com.amazon.device.iap.model;

public final class UserData {
	private final String mUserId;

	public UserData(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}
}
