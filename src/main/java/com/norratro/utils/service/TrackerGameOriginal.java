/*
 * Forwards selected events to the Adjust SDK. The tracker becomes valid once setContext supplies a
 * context, and no key is needed; setKey and setRootTag only re-run that check. _trackEvent sends
 * nothing unless the event name is exactly user/adjust, and then it uses the attribute value as
 * the Adjust event token. That makes trackEventWithString the path that reaches Adjust, while page
 * views only record the page name. Coin purchases send a revenue event whose token comes from an
 * app string resource.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.norratro.game.utils.GameLog;
import com.norratro.utils.noProguardInterface;

import org.json.JSONObject;

/**
 * Adjustへイベントとコイン購入を送るトラッカー。
 */
final class TrackerGameOriginal  implements ITracker,noProguardInterface {

	// 属性名
	private static final String ATTR_VALUE   = "value";
	private static final String ATTR_REVENUE_ITEM      = "item";
	private static final String ATTR_REVENUE_ITEM_NAME = "name";
	private static final String ATTR_REVENUE_COIN = "coin";
	private static final String ATTR_ADJUST = "token";

	// イベント名の接頭辞
	private static final String GLOBAL_EVENT_PREFIX = "global.";
	private static final String PAGE_EVENT_PREFIX = "page/";

	// セッション終了時に送るページ名
	private static final String PAGE_QUIT = "quit";

	// Adjustへ送るイベントのアクション名
	private static final String ADJUST_ACTION = "user/adjust";

	private static final String TrackingKey = "";
	private static final String TrackingSecret = "";
	/**
	 * Static, so every instance shares the token that trackPurchaseCoin looks up, and resources
	 * are read only until one lookup succeeds.
	 */
	private static String ADJUST_EVENT_TOKEN_PAYMENT = null;

	private String mSessionKey = TrackingKey;
	private String mSessionSecret = TrackingSecret;
	private Context mContext = null;
	private boolean mIsValid = false;
	private String mLongRootTag = null;
	private String mShortRootTag = null;
	private String mPageName = null;
	private JSONObject mAttr=null;

	//****************************************************************

	public TrackerGameOriginal() {
		GameLog.d("TrackingOriginal");
	}

	@Override
	public void setContext(Context context) {
		GameLog.d("TrackingOriginal.Context");
		if (!mIsValid) {
			GameLog.d("TrackerGameOriginal.setupSession");
			mContext = context;
			setupSession();
		}
	}

	@Override
	public void setKey(String trackingKey, String trackingSecret) {
		setupSession();
	}

	// 末尾のドットを後ろから順に除去する。除去後に文字列が残らなければ空文字とする
	static final String removeTailDot(String tag) {
		int pos;
		int size = tag.length();
		while (true) {
			pos = tag.lastIndexOf('.');
			if (pos==-1 || pos!=size-1) {
				break;
			}
			if (size==1) {
				return "";
			}
			size--;
			tag=tag.substring(0, size);
		}
		return tag;
	}

	// 最後のドットの次から最大5文字を短いタグとする。空なら「unknown」
	static final String createShortRootTag(String rootTag) {
		if (rootTag==null) return null;

		String tag = removeTailDot(rootTag); // 末尾のドットを除去
		int tagSize = tag.length();
		if (tagSize==0) {
			return "unknown";
		}

		// 最後のドットの次の文字が開始位置
		int pos;
		pos = tag.lastIndexOf('.');
		if (pos==-1) {
			pos=0;
		} else {
			pos++;
		}

		// 開始位置から最大長か文字列の終わりまで
		int leastLen = tagSize - pos;
		final int maxLen = 5;
		if (leastLen > maxLen) {
			leastLen = maxLen;
		}
		return tag.substring(pos,pos+leastLen);
	}

	@Override
	public void setRootTag(String tag) {
		// 2回来る場合に同じ時は無視
		if (!mIsValid || !tag.equals(mLongRootTag)) {
			mLongRootTag = tag;
			mShortRootTag = createShortRootTag(tag);
			setupSession();
		}
	}

	private void setupSession() {
		try {
			GameLog.d("setupSession()");
			// Only the first call that finds a context sets mIsValid; later calls just reset
			// mPageName.
			if (!mIsValid && mContext!=null) {
				mIsValid=true;
				GameLog.d(".. setupSession() success");
			}
		} catch (Throwable e) {
			GameLog.e(e);
		}
		mPageName = null;
	}

	@Override
	public void stopSession() {
		try {
			if (mIsValid) {
				GameLog.d("stopSession()");
				// The quit page is sent only when a page was tracked, and mIsValid stays true, so
				// tracking keeps working after this call.
				if (mPageName!=null) {
					trackPageView(PAGE_QUIT);
				}
			}
		} catch (Throwable e) {
			GameLog.e(e);
		}
	}

	@Override
	public void dispatch() {
		try {
			if (mIsValid) {
				GameLog.d("dispatch()");
			}
		} catch (Throwable e) {
			GameLog.e(e);
		}
	}

	private void _trackEvent(String eventName,String attrKey,String attrValue) {
		try {
			// The attribute value becomes the Adjust event token, e.g.
			// trackEventWithString(user/adjust, tok) sends token tok; any other name, including a
			// page/ name, is dropped.
			if (mIsValid && eventName.equals(ADJUST_ACTION)) { // Adjust向けのイベントのみ送る
				GameLog.d("trackEvent("+eventName+","+attrKey+","+attrValue+")");
				TrackingUtil.Attribute.setTracker(this);

				AdjustEvent adjustEvent = new AdjustEvent(attrValue);
				Adjust.trackEvent(adjustEvent);
			}
		} catch (Throwable e) {
			GameLog.e(e);
		}
		mAttr=null;
	}

	private void _setAttribute(boolean preDefined,int callCount,String key,String value) {
		try {
			if (mIsValid) {
				GameLog.d("setAttribute("+preDefined+","+callCount+","+key+","+value+")");
				if (!preDefined) {
					key = "user/"+key;
				}
				mAttr.put(key, value);
			}
		} catch (Throwable e) {
			GameLog.e(e);
		}
	}

	@Override
	public void trackPageView(String pageTitle) {
		// The page/ prefix never matches user/adjust, so nothing is sent and only mPageName
		// changes.
		_trackEvent(PAGE_EVENT_PREFIX+pageTitle,null,null);
		mPageName = pageTitle;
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
		GameLog.d("trackEventWithString("+eventName+","+tag+")");
		_trackEvent(eventName,ATTR_ADJUST,tag);
	}

	@Override
	public void trackPurchaseItem(String itemName,String itemId,int count,int totalAmount, String paymentId) {
	}

	@Override
	public void trackPurchaseCoin(String coinName,int amount, String paymentId) {

        // リソースからAdjustのトークンを取得
		try {
			// Looks up the string resource adjust_purchase_token in the app package; if it is
			// missing, the exception is logged and the field stays null, so no event is sent and
			// the next purchase tries again.
			if (ADJUST_EVENT_TOKEN_PAYMENT == null) {
				ADJUST_EVENT_TOKEN_PAYMENT = mContext.getResources().getString(
						mContext.getResources().getIdentifier("adjust_purchase_token", "string", mContext.getPackageName())
				);
			}
		} catch (Resources.NotFoundException e) {
			GameLog.e("not set adjust tokens on res/values", e);
		}catch (Exception e) {
			GameLog.e(e);
		}

        if (ADJUST_EVENT_TOKEN_PAYMENT != null) {
        	AdjustEvent adjustEvent = new AdjustEvent(ADJUST_EVENT_TOKEN_PAYMENT);

        	// The coin amount is reported as revenue in Japanese yen, and this path runs whether
        	// or not the session is valid.
        	adjustEvent.setRevenue(amount, "JPY");

        	Adjust.trackEvent(adjustEvent);
			GameLog.d("trackPurchaseCoin value=" + amount);
        }
	}

	@Override
	public void setAttributeInt(boolean preDefined,int callCount,String key,TrackingUtil.IntFormat format, int value) {
	}

	@Override
	public void setAttributeString(boolean preDefined, int callCount, String key, String value) {
	}

	/**
	 * These lifecycle hooks only write a log line.
	 */
	public static void onCreate(Activity self) {
		GameLog.d("onCreate()");
	}
	public static void onResume(Activity self) {
		GameLog.d("onResume()");
	}
	public static void onStart(Activity self) {
		GameLog.d("onStart()");
	}
	public static void onStop(Activity self) {
		GameLog.d("onStop()");
	}
	public static void onPause(Activity self) {
		GameLog.d("onPause()");
	}
	public static void onDestroy(Activity self) {
		GameLog.d("onDestroy()");
	}
}
