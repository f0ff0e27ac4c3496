// Stand-in for Amazon's In-App Purchasing purchase answer (see PurchasingService).
package com.amazon.device.iap.model;

public final class PurchaseResponse {
	/**
	 * Amazon's RequestStatus also has NOT_SUPPORTED, which this stub lacks; the stub's
	 * PurchasingService only ever answers SUCCESSFUL or FAILED.
	 */
	public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED }

	private final RequestId mRequestId;
	private final UserData mUserData;
	private final Receipt mReceipt;
	private final RequestStatus mStatus;

	public PurchaseResponse(RequestId requestId, UserData userData, Receipt receipt, RequestStatus status) {
		mRequestId = requestId;
		mUserData = userData;
		mReceipt = receipt;
		mStatus = status;
	}

	public RequestId getRequestId() {
		return mRequestId;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	/** null unless SUCCESSFUL. */
	public Receipt getReceipt() {
		return mReceipt;
	}

	public UserData getUserData() {
		return mUserData;
	}
}
