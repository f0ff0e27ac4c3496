// Stand-in for Amazon's In-App Purchasing fulfillment result (see PurchasingService).
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED }
