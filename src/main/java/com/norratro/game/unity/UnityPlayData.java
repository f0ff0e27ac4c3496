/*
 * Turns an animation script into JSON whose fetch: references point at local cache files, in two
 * rounds driven through the WebView. fetch downloads the script at mAnimUrl, and makeJson, posted
 * to the WebView's handler, has the page call that script with mProperty and passes the result and
 * the key to injectedObject.callBackString. setAnimJson accepts JSON text, and convertString swaps
 * each fetch: path for its cache file and downloads those assets. When the downloads finish, the
 * rewritten JSON replaces mAnimJson and onSuccess fires; after that, fetch only reposts onSuccess.
 * If the WebView has no handler when a download finishes, onError is called instead.
 */
package com.norratro.game.unity;

import android.content.Context;
import android.webkit.WebView;

import com.android.volley.toolbox.VolleyFileUtil;
import com.norratro.game.utils.GameLog;

import java.util.HashMap;

/**
 * @biref データクラス
 */
public class UnityPlayData {

	/**
	 * @biref 完了通知
	 */
	public interface OnCompleteListener {
		/**
		 * @biref 成功
		 */
		void onSuccess(UnityPlayData data);

		/**
		 * @biref エラー
		 */
		void onError(UnityPlayData data);

		/**
		 * @biref プログレス
		 */
		void onProgress();
	}

	private String mKey;
	private String mProperty;
	private String mAnimUrl;
	private WebView mWebView;
	private UnityDataCache mCache;
	private OnCompleteListener mListener;
	private MultipleFileDownload mMultipleAssets;
	private StringBuffer mStringBuffer;
	private MultipleFileDownload mMultipleFileDownload;
	private boolean mIsSuccess;
	private String mAnimJson;

	public UnityPlayData(WebView view, String key, String property, String animUrl, UnityDataCache cache) {
		mWebView = view;
		mKey = key;
		mProperty = property;
		mAnimUrl = animUrl;
		mCache = cache;
		mIsSuccess = false;
		mStringBuffer = new StringBuffer();
		mAnimJson = null;
	}

	public String getKey() {
		return mKey;
	}

	public String getAnimJson() {
		return mAnimJson;
	}

	/**
	 * Counts only the requests of the script download; it is 0 before fetch and after makeJson has
	 * released that download.
	 */
	public int getListSize() {
		int size = 0;
		if (mMultipleFileDownload != null) {
			size = mMultipleFileDownload.getRequestSize();
		}
		return size;
	}

	/**
	 * @biref json取得
	 */
	public void fetch(final OnCompleteListener listener) {
		mListener = listener;

		// After success, if the view has no handler, nothing is reported to the listener.
		if (mIsSuccess) {
			if (mWebView.getHandler() != null) {
				mWebView.getHandler().post(new Runnable() {
					@Override
					public void run() {
						mListener.onSuccess(UnityPlayData.this);
					}
				});
			}
			return;
		}
		mMultipleFileDownload = new MultipleFileDownload(getContext(), mCache, new MultipleFileDownload.OnCompleteListener() {
			@Override
			public void onSuccess() {
				if (mWebView.getHandler() != null) {
					mWebView.getHandler().post(new Runnable() {
						@Override
						public void run() {
							makeJson();
						}
					});
				} else {
					mListener.onError(UnityPlayData.this);
				}
			}

			@Override
			public void onError() {
				mListener.onError(UnityPlayData.this);
			}
		});
		mMultipleFileDownload.addPath(mAnimUrl);
		mMultipleFileDownload.start();
	}

	public void setAnimJson(String animJson) {
		mAnimJson = animJson;
		convertString();
	}

	private Context getContext() {
		return mWebView.getContext();
	}

	/**
	 * @brief Param生成
	 */
	private void makeJson() {
		try {
			// Example: script function(p){...}, property {a:1} and key k give
			// javascript:injectedObject.callBackString((function(p){...})({a:1}),"k"); only the
			// key is escaped, so the script and the property are inserted as code.
			String dataString = "javascript:injectedObject.callBackString((" // Javascript側に返すデータを生成
					+ mMultipleFileDownload.get(mAnimUrl) + ")(" + mProperty + ")," + "\"" + escapeJsString(mKey) + "\");";

			mWebView.loadUrl(dataString);
			mMultipleFileDownload.destroy();
			mMultipleFileDownload = null;
		} catch (Exception err) {
			GameLog.e("makeJson error", err);
			mListener.onError(this);
		}
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '%' || c == '<' || c == '>' || c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @brief テクスチャコンバート
	 */
	private void convertString() {
		try {
			mMultipleAssets = new MultipleFileDownload(getContext(), mCache, new MultipleFileDownload.OnCompleteListener() {
				@Override
				public void onSuccess() {
					if (mWebView.getHandler() != null) {
						mWebView.getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (mMultipleAssets != null) {
									mMultipleAssets.destroy();
									mMultipleAssets = null;
								}

								mAnimJson = mStringBuffer.toString();
								mStringBuffer.setLength(0);
								mStringBuffer = null;
								mIsSuccess = true;
								mListener.onSuccess(UnityPlayData.this);
							}
						});
					} else {
						mListener.onError(UnityPlayData.this);
					}
				}

				@Override
				public void onError() {
					mListener.onError(UnityPlayData.this);
				}
			});
			mMultipleAssets.setRead(false);
			mMultipleAssets.setHashCheck(false);
			int keyIndex = 0;
			HashMap<String, String> convertedMap = new HashMap<String, String>();

			while (true) {
				// Trace: {"t":"fetch:img/a.unity3d"} finds the quote before fetch: and cuts the
				// path up to the next quote. The path is renamed to fetch:img/a.unity3d_a46,
				// img/a.unity3d_a46 is queued, and {"t":" is written followed by the cache path.
				// keyIndex stays on the closing quote, so that quote is copied on the next round;
				// the fetch: prefix is not kept in the output.
				int found = mAnimJson.indexOf("\"fetch:", keyIndex);
				if (found == -1) {
					break;
				}

				// A fetch: value with no closing quote makes substring throw, which ends in
				// onError.
				int next = mAnimJson.indexOf("\"", found + 1);
				String path = mAnimJson.substring(found + 1, next);
				if (path.contains("unity3d")) {
					path = path.replace("unity3d", "unity3d_a46");
				}

				String convertedUrl = null;
				// Repeated references reuse the first converted path and queue only one download.
				if (convertedMap.containsKey(path)) {
					convertedUrl = convertedMap.get(path);
				} else {
					String fetchPath = path.substring("fetch:".length());
					convertedUrl = VolleyFileUtil.getRootDir(getContext()) + "/"
							+ UnityFileIndex.getInstance().getVolleyFilePath(fetchPath);
					convertedMap.put(path, convertedUrl);
					mMultipleAssets.addPath(fetchPath);
				}

				mStringBuffer.append(mAnimJson.substring(keyIndex, found + 1));
				mStringBuffer.append(convertedUrl);
				keyIndex = next;

			}

			mStringBuffer.append(mAnimJson.substring(keyIndex, mAnimJson.length()));

			// onProgress is sent only when at least one asset is queued.
			if (mMultipleAssets.getRequestSize() != 0) {
				mListener.onProgress();
			}
			mMultipleAssets.start();
		} catch (Exception err) {
			GameLog.e("convertString", err);
			mListener.onError(this);
		}
	}
}
