/*
 * WebView client for game pages. On each page start, or on each loaded resource in iframe mode, it
 * sends a rate-limited view beacon and plays background music chosen by WebFilterSound from the
 * URL. When a page finishes it notifies UnityPlayerManager. Load errors that the base class does
 * not handle show a bundled error page localized to the device. Beacons are sent only after
 * startTracker has created the tracker.
 */
package com.norratro.game.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.norratro.GgeeGameWebViewClient;
import com.norratro.game.GameConstants;
import com.norratro.game.media.WebFilterSound;
import com.norratro.game.unity.UnityPlayerManager;
import com.norratro.game.utils.GameLog;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.sns.SocialGameMuramasaTracker;

/** ゲーム内のWebViewクライアント */
public class GameWebViewClient extends GgeeGameWebViewClient {
    private SocialGameMuramasaTracker mTracker = null;
    private long mLastTrackTime;
    /**
     * 5 * 60 * 1000 = 300000 ms between beacons.
     */
    private static final int TRACK_INTERVAL = 5 * 60 * 1000;    // ビーコンを送る頻度は5分おき

    /** エラーページ表示URL 「お店に入れない」 */
    private static final String URL_ERROR_NOJACKET = "file:///android_asset/ggee/jacket/%locale%/view/error_restaurant.html";

    /**
     * コンストラクタ。WebViewClientを初期化します。<br>
     *
     * @param c コンテキスト
     */
    public GameWebViewClient (Context c) {
        super(c);
    }

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
        // onPageStarted and onLoadResource check the same flag in opposite ways, so each URL goes
        // through checkUrl from only one of them.
        if (GameConstants.getInstance().isIFrame() == false) {
            checkUrl(view, url);
        }
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		UnityPlayerManager.getInstance().onGameViewPageFinished();

		String cookie = CookieManager.getInstance().getCookie(url);
		// Cookieの値そのものはログに出さない
		Log.d("cookiecheck", "Cookie is "+(cookie != null ? "set" : "null"));
	}

    /**
     * WEBページ取得エラー時の処理　独自による画面遷移を実装
     *
     * @param view WebView
     * @param ecode エラーコード
     * @param description エラー文字列
     * @param url 対象URL
     */
    @Override
    public void onReceivedError(WebView view, int ecode, String description, String url) {
        GameLog.d("onReceivedError() ecode:" + ecode + ", url:" + url);

        // The base handler returns true when it has dealt with the error; the asset page is shown
        // only on false.
        if (false == onRecievedErrorProcess(view, ecode, description, url)) {
	        String furl = URL_ERROR_NOJACKET;
	        if (furl.indexOf("%locale%") != -1) {
	            String locale = view.getContext().getResources().getConfiguration().locale.toString();
	            // A substring match on the locale string, e.g. "ja_JP" selects "ja", "ko_KR"
	            // selects "ko", and "fr_FR" falls back to "en".
	            if (locale.indexOf("ja") != -1) {
	                furl = furl.replaceAll("%locale%", "ja");
	            } else if (locale.indexOf("ko") != -1) {
	                furl = furl.replaceAll("%locale%", "ko");
	            } else if (locale.indexOf("zh") != -1) {
	                furl = furl.replaceAll("%locale%", "zh");
	            } else {
	                furl = furl.replaceAll("%locale%", "en");
	            }
	        }
	        final String appId = ServiceManager.getInstance().getAppId();
	        // The social game base from RegionManager plus the app id gives the URL passed along
	        // with the error page.
	        final String igameUrl = RegionManager.getInstance().getSocialGame(1) + appId;
	        loadAssetsErrorPage(view, furl, igameUrl);
            // ゲーム内ページでのエラーの為、ここで遷移処理を実装
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (GameConstants.getInstance().isIFrame()) {
            checkUrl(view, url);
        }
    }


    // ==========================================================================
    // メンバ
    // ==========================================================================
    /**
     * ムラマサトラッキング開始
     */
    public void startTracker() {
        // Resetting the last time to 0 makes the next checkUrl send a beacon right away.
        mTracker = new SocialGameMuramasaTracker();
        mLastTrackTime = 0L;
    }

    private void checkUrl(WebView view, String url) {
        if (mTracker != null) {
            long t = System.currentTimeMillis();
            // A beacon is sent when more than 5 minutes have passed or the clock moved backwards.
            // For example, with last = 1000000, t = 1200000 sends nothing, while t = 1300001 sends
            // and stores t.
            if (t > mLastTrackTime + TRACK_INTERVAL || mLastTrackTime > t) {
                mLastTrackTime = t;
                mTracker.sendView(url);
            }
        }
        // Music is chosen for every checked URL, whether or not tracking is on.
        WebFilterSound.playBGM(view.getContext(), url);
    }
}
