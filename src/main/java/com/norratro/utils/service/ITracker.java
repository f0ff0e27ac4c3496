/*
 * Declares the calls a tracking backend accepts; an implementation may throw, since TrackingUtil
 * catches and logs any Throwable per backend and then moves on to the next one.
 */
package com.norratro.utils.service;

import android.content.Context;

/**
 * One tracking backend. TrackingUtil hands every call to each of them.
 */
interface ITracker {
	/**
	 * TrackingUtil always passes the application context here.
	 */
	void setContext(Context context);

	void setKey(String trackingKey, String trackingSecret);

	void setRootTag(String tag);

	/**
	 * TrackingUtil calls this and then dispatch when its lock count reaches zero, and calls it
	 * alone from pauseGameView.
	 */
	void stopSession();

	void dispatch();

	void trackPageView(String pageTitle);

	void trackEvent(String eventName);

	void trackEventWithInt(String eventName, TrackingUtil.IntFormat format, int count);

	void trackEventWithString(String eventName, String tag);

	void trackPurchaseItem(String itemName, String itemId, int count, int totalAmount, String paymentId);

	void trackPurchaseCoin(String coinName, int amount, String paymentId);

	void setAttributeInt(boolean preDefined, int callCount, String key, TrackingUtil.IntFormat format, int value);

	void setAttributeString(boolean preDefined, int callCount, String key, String value);
}
