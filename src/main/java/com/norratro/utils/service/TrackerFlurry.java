/*
 * Sends analytics events through the Flurry SDK, naming each one /v2/<root tag>/<event>. A session
 * starts only once a context, a root tag and a non-empty key have all been set, in any order,
 * through setContext, setKey and setRootTag. Until then every tracking call does nothing. Page
 * views are timed events, and the open one is ended before the next page starts, before the
 * session stops, and before the root tag changes. Each event gets a fresh attribute map, which is
 * passed to TrackingUtil.Attribute.setTracker, then sent and dropped, so attributes can only be
 * added between those steps.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import java.util.HashMap;

/**
 * Flurry SDKを使い、独自の計測フォーマットでイベントを送るトラッカー。
 */
final class TrackerFlurry implements ITracker, noProguardInterface {

	// 購入イベントの属性名
	private static final String ATTR_REVENUE_ITEM = "item"; // アイテム購入
	private static final String ATTR_REVENUE_COIN = "coin"; // コインの購入

	// Flurry:Event Parameterは最大10組まで
	private static final int MAX_ATTR = 10;

	private static final String GLOBAL_EVENT_PREFIX = "/v2/global/";
	private static final String PAGE_EVENT_PREFIX = "page/";

	private static final String ATTR_VALUE = "value";

	//****************************************************************

	private static final String TrackingKey = "";
	private String mSessionKey = TrackingKey;
	private Context mContext = null;
	private boolean mIsValid = false;
	private String mRootTag = null;
	private String mPageName = null;
	/**
	 * Non-null only while an event or page view is being built; _setAttribute writes into it and
	 * the event call then sends it.
	 */
	private HashMap<String,String> mAttr=null;

	//****************************************************************

	public TrackerFlurry() {
	}

	@Override
	public void setContext(Context context) {
		if (!mIsValid) {
			mContext = context;
			setupSession();
		}
	}

	@Override
	public void setKey(String trackingKey, String trackingSecret) {
		// A new key on a live session goes through setupSession, which ends the current session
		// and starts one with the new key.
		if (!mIsValid || !mSessionKey.equals(trackingKey)) {
			mSessionKey = trackingKey;
			setupSession();
		}
	}

	@Override
	public void setRootTag(String tag) {
		// 2回来る場合に同じ時は無視
		if (mIsValid && mRootTag.equals(tag)) {
		} else {
			// A changed tag on a live session is stored without a restart, so later event names
			// use the new tag in the same session. An open page event is ended under the old tag.
			quitPageView();
			mPageName = null;
			mRootTag = tag;
			if (!mIsValid) { // セッション開始前なら初期化
				setupSession();
			}
		}
	}

	private void setupSession() {
		try {
			RuntimeLog.d("setupSession() Key="+mSessionKey);
			if (mIsValid) {
				stopSession();
			}
			// The session becomes valid only when all three prerequisites exist; otherwise
			// mIsValid stays false after any earlier stopSession.
			if (mContext != null && mRootTag != null && !mSessionKey.equals("")) {
				// 位置情報は送らない
				FlurryAgent.setReportLocation(false);

				// ログ出力は無効
				FlurryAgent.setLogEnabled(false);
				FlurryAgent.onStartSession(mContext, mSessionKey);
				mIsValid = true;
				RuntimeLog.d(".. setupSession() success");
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		mPageName = null;
	}

	@Override
	public void stopSession() {
		try {
			if (mIsValid) {
				RuntimeLog.d("stopSession()");
				quitPageView();
				FlurryAgent.onEndSession(mContext);
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		// Cleared even if the SDK call throws, so later tracking calls do nothing until
		// setupSession succeeds again.
		mIsValid = false;
		mPageName = null;
	}

	@Override
	public void dispatch() {
		try {
			if (mIsValid) {
				RuntimeLog.d("dispatch()");
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	private void _trackEvent(String eventName,String attrKey,String attrValue) {
		try {
			if (mIsValid) {
				RuntimeLog.d("trackEvent("+eventName+","+attrKey+","+attrValue+")");
				mAttr = new HashMap<String,String>();
				if (attrKey!=null && attrValue!=null) {
					mAttr.put(attrKey, attrValue);
				}
				TrackingUtil.Attribute.setTracker(this);
				// For example, root tag game and event start give /v2/game/start, and the variants
				// that carry a value add value=<text> to the map.
				FlurryAgent.logEvent("/v2/"+mRootTag+"/"+eventName,mAttr);
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		mAttr=null;
	}

	private void _setAttribute(boolean preDefined,int callCount,String key,String value) {
		try {
			if (mIsValid) {
				RuntimeLog.d("setAttribute("+preDefined+","+callCount+","+key+","+value+")");
				if (!preDefined) {
					key = "user/"+key;
				}
				// 属性は上限より1つ少ない数までしか追加しない
				if (mAttr.size()<(MAX_ATTR-1)) {
					mAttr.put(key, value);
				}
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	@Override
	public void trackPageView(String pageTitle) {
		// 前回のページの計測を終了
		quitPageView();
		try {
			if (mIsValid) {
				RuntimeLog.d("trackPageView("+pageTitle+")");
				mAttr = new HashMap<String,String>();
				TrackingUtil.Attribute.setTracker(this);
				// The true flag makes this a timed event, which quitPageView later closes under
				// the same name, e.g. /v2/game/page/title.
				FlurryAgent.logEvent("/v2/"+mRootTag+"/"+PAGE_EVENT_PREFIX+pageTitle,mAttr,true);
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		// Recorded even without a live session; setupSession and stopSession clear it, so no end
		// is sent for a page begun before a session.
		mPageName = pageTitle;
		mAttr=null;
	}

	private void quitPageView() {
		try {
			// 一旦停止
			if (mIsValid && (mPageName!=null)) {
				RuntimeLog.d("quitPageView("+mPageName+")");
				FlurryAgent.endTimedEvent("/v2/"+mRootTag+"/"+PAGE_EVENT_PREFIX+mPageName);
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	@Override
	public void trackEvent(String eventName) {
		_trackEvent(eventName,null,null);
	}

	@Override
	public void trackEventWithInt(String eventName,TrackingUtil.IntFormat format, int count) {
		_trackEvent(eventName,ATTR_VALUE,format.getString(count));
	}

	@Override
	public void trackEventWithString(String eventName, String tag) {
		_trackEvent(eventName,ATTR_VALUE,tag);
	}

	@Override
	public void trackPurchaseItem(String itemName, String unitPrice, int count, int totalAmount, String paymentId) {
		// Only the count is sent, under the item attribute; price, total and payment id are not
		// passed on.
		_trackEvent("purchase_item",ATTR_REVENUE_ITEM,Integer.toString(count));
	}

	@Override
	public void trackPurchaseCoin(String coinName, int amount, String paymentId) {
		_trackEvent("purchase_coin",ATTR_REVENUE_COIN,Integer.toString(amount));
	}

	@Override
	public void setAttributeInt(boolean preDefined,int callCount,String key,TrackingUtil.IntFormat format, int value) {
		_setAttribute(preDefined,callCount,key,format.getString(value));
	}

	@Override
	public void setAttributeString(boolean preDefined, int callCount, String key, String value) {
		_setAttribute(preDefined,callCount,key,value);
	}
}
