/*
 * WebView that renders frame HTML passed in as a string and re-renders it until the page confirms
 * it has loaded. init wires a WebViewClient, the FrameWebViewJavascriptInterface bridge under the
 * name com_norratro_menu, storage settings and software rendering. It must run before load, so
 * that the Handler used for delayed retries is set. load records the base URL and HTML for
 * reloadDataUrl to replay, and onLoadComplete, called by the bridge, ends the retry loop driven by
 * onPageFinished.
 */
package com.norratro.game.frame;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratro.game.utils.GameLog;
import com.norratro.utils.noProguardInterface;

/**
 * 独自WebViewクラス
 */
public class FrameWebView extends WebView implements noProguardInterface {

	/**
	 * 基幹ベースURL
	 */
	private String mBaseUrl = "";
	/**
	 * 表示データ
	 */
	private String mData = "";

	/**
	 * ロード完了通知を受けたかどうかの判定
	 */
	private boolean mOnLoad = false;
	/**
	 * Reloadが回っているかどうかの判定
	 */
	private boolean mReloadRun = false;

	/**
	 * Handlerクラス
	 */
	private Handler mHandler;

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 */
	public FrameWebView(final Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public FrameWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle defStyle
	 */
	public FrameWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 初期化処理
	 * 
	 * @param handler Handler
	 */
	public void init(final Handler handler) {
		try {
			mHandler = handler;
			setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					GameLog.d("url:" + url);

					// No navigation happens for the prefixes submenu:, settings:, reload: and
					// back:, for anything starting with sns, or for any URL containing index.php;
					// the stored HTML is rendered again instead. Other URLs load normally.
					boolean ret = true;
					if (url.startsWith("submenu:") || url.startsWith("settings:") || url.startsWith("reload:")
					        || url.startsWith("back:") || url.startsWith("sns")) {
						GameLog.d("not http reload");
						reloadDataUrl();

					} else if (url.contains("index.php")) {
						// index.php解析
						GameLog.d("reload index.php");
						reloadDataUrl();
					} else {
						// その他は通常の読み込み
						ret = false;
					}
					return ret;
				}

				@Override
				public void onPageFinished(final WebView view, final String url) {
					GameLog.d("onPageFinished");
					// If the page finished without the bridge reporting onload, a forced reload is
					// scheduled. Because load resets mOnLoad, this repeats every 5 seconds until
					// onLoadComplete is called.
					if (!mOnLoad) {
						// 待つ必要
						waitReload();
					}
				}
			});

			setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			getSettings().setJavaScriptEnabled(true);
			getSettings().setSupportZoom(false);
			getSettings().setAppCacheEnabled(true);
			getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			// The DOM storage database path is under the app's directory on external storage.
			String path = Environment.getExternalStorageDirectory().getPath()
			        + "/Android/data/"
			        + getContext().getPackageName()
			        + "/files/localstorage";
			getSettings().setDomStorageEnabled(true);
			getSettings().setDatabasePath(path);
			this.addJavascriptInterface(new FrameWebViewJavascriptInterface(handler, this),
			        "com_norratro_menu");
			setWebChromeClient(new WebChromeClient());
			setBackgroundColor(Color.TRANSPARENT);

			// The software layer type is applied only from API 11, where setLayerType exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerSoftware();
			}

			GameLog.d("init end  this:" + this);
		} catch (Exception e) {
		}
	}

	/**
	 * ソフトウェアレンダリング設定
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setLayerSoftware() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * データ表示
	 * 
	 * @param baseUrl baseUrl
	 * @param url 表示データ
	 * @param force 強制読み込み
	 */
	public void load(final String baseUrl, final String url, final boolean force) {
		mBaseUrl = baseUrl;
		// The same HTML without force is ignored, so repeated calls don't restart the page or
		// reset its load state.
		if (!mData.equals(url) || force) {
			GameLog.d("load  this:" + this);
			mOnLoad = false;
			mData = url;
			loadDataWithBaseURL(baseUrl, url, "text/html", "utf-8", null);
		}
	}

	/**
	 * ロード完了
	 */
	public void onLoadComplete() {
		mOnLoad = true;
	}

	/**
	 * データ再読み込み
	 */
	private void reloadDataUrl() {
		try {
			GameLog.d("reloadDataUrl this:" + this);
			// There is nothing to replay before the first load.
			if (mBaseUrl.length() == 0 || mData.length() == 0) {
				return;
			} else {
				load(mBaseUrl, mData, true);
			}
		} catch (Exception e) {
			GameLog.e("reloadDataUrl error", e);
		}
	}

	/**
	 * 再読み込み待ち時間設定
	 */
	private void waitReload() {
		try {
			// At most one retry is pending at a time; onPageFinished calls while one is queued add
			// nothing.
			if (!mReloadRun) {
				mReloadRun = true;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mReloadRun = false;
						reloadDataUrl();
					}
				}, 5000);
			}
		} catch (Exception e) {
			GameLog.d("waitReload error");
		}
	}
}
