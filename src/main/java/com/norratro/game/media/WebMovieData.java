/*
 * Describes one movie to play: its source name, whether it can be skipped, whether it repeats,
 * whether game BGM is suspended, and which layout mode to use. Values come from constructor
 * arguments or from a JSON string through parseMovieInfoJson, and both paths turn cancelable on
 * whenever repeatable is on. getUri turns the source name into a playable Uri once and caches it.
 * equals and hashCode compare the name and the four options but not the context or Uri, which lets
 * a queue detect duplicate requests.
 */
package com.norratro.game.media;

import android.content.Context;
import android.net.Uri;

import com.norratro.game.utils.GameLog;

import org.json.JSONObject;

/**
 * Web動画再生時に使うデータ.
 *
 */
public final class WebMovieData
{
	// スキーマ
	private static final String RES_RAW_SCHEME = "android.resource://";
	private Context mContext;
	private String mResName;
	private Uri mUri;
	
	// Web動画再生設定情報を持ったJSON用.
	private boolean mIsCancelable = true;
	private boolean mIsRepeatable = false;
	private boolean mIsGameBgmSuspendable = true;
	/**
	 * Aspect-fit unless the constructor or the "layout" JSON key sets another mode.
	 */
	private int mLayout = VIDEO_LAYOUT_ASPECTFIT;

	// Webから渡されたJSONのパース用
	private static final String JSON_ELEMENT_SRC = "src";
	private static final String JSON_ELEMENT_CANCELABLE = "cancelable";
	private static final String JSON_ELEMENT_REPEATABLE = "repeatable";
	private static final String JSON_ELEMENT_GAME_BGM_SUSPENDABLE = "gameBgmSuspendable";
	private static final String JSON_ELEMENT_LAYOUT = "layout";

	// layoutの種類
	public static final int VIDEO_LAYOUT_ASPECTFIT = 1;
	public static final int VIDEO_LAYOUT_ASPECTFILL = 2;
	public static final int VIDEO_LAYOUT_SCALETOFILL = 3;

	// layoutのJSON用文字列
	private static final String JSON_VALUE_LAYOUT_ASPECTFIT = "aspectfit";
	private static final String JSON_VALUE_LAYOUT_ASPECTFILL = "aspectfill";
	private static final String JSON_VALUE_LAYOUT_SCALETOFILL = "scaletofill";

	/**
	 * リソースファイル再生用
	 *
	 * @param c コンテキスト
	 */
	public WebMovieData(Context c)
	{
		mContext = c;
	}

	/**
	 * リソースファイル再生用
	 *
	 * @param c コンテキスト
	 * @param resName リソース名
	 */
	public WebMovieData(Context c, String resName)
	{
		mContext = c;
		mResName = resName;
	}

	/**
	 * リソースファイル再生用（WebMovieDialog再生用）
	 *
	 * @param c コンテキスト
	 * @param resName リソース名
	 * @param isCancelable 動画スキップ可能かどうか
	 * @param isRepeatable リピート再生可能かどうか
	 * @param isGameBgmSuspendable 動画再生時にゲーム側BGM（音声）をミュートするかどうか
	 * @param layout 動画表示方法
	 */
	public WebMovieData(Context c, String resName, boolean isCancelable, boolean isRepeatable, boolean isGameBgmSuspendable, int layout)
	{
		mContext = c;
		mResName = resName;
		mIsCancelable = isCancelable;
		mIsRepeatable = isRepeatable;
		mIsGameBgmSuspendable = isGameBgmSuspendable;
		mLayout = layout;

		if (mIsRepeatable && !mIsCancelable) {
			//リピート再生可能な場合は、Canacelableは強制的にtrue
			mIsCancelable = true;
		}
	}

	/**
	 * @return Uri
	 */
	public Uri getUri()
	{
		// Without a context or a name there is nothing to resolve, so null is returned and nothing
		// is cached.
		if (mContext == null || mResName == null) {
			return null;
		}
		else if (mUri != null) {
			// Once resolved, the same Uri is returned on every later call.
			return mUri;
		}

		try {
			// Names starting with "http" are parsed as remote URLs unchanged.
			if(mResName.startsWith("http")) {
				mUri = Uri.parse(mResName);
			}
			else {
			    int point = mResName.lastIndexOf(".");
			    // Only the part from the last dot on is dropped, so "intro.mp4" becomes "intro"
			    // and "a.b.mp4" becomes "a.b".
			    String src = (point != -1)? mResName.substring(0, point): mResName;
	            String pkgName = mContext.getPackageName();
	            int resId = mContext.getResources().getIdentifier(src, "raw", pkgName);
	            // The raw resource id looked up in this app's package is joined into a URI of the
	            // form scheme + package + "/" + id.
	            mUri = Uri.parse(RES_RAW_SCHEME + pkgName + "/" + resId);
	        }
		} catch (Exception e) {
            // On failure mUri keeps its previous value, and that value is returned.
            GameLog.e("getUri", e);
		}

		GameLog.d("getUri: " + mUri);
		return mUri;
	}

	/**
	 * @return 動画再生をキャンセルできるかどうか
	 */
	public boolean isCancelable()
	{
		return mIsCancelable;
	}

	/**
	 * @return リピート再生するかどうか
	 */
	public boolean isRepeatable()
	{
		return mIsRepeatable;
	}

	/**
	 * @return ゲーム側BGM（音声）をミュートするかどうか
	 */
	public boolean isGameBgmSuspendable()
	{
		return mIsGameBgmSuspendable;
	}

	/**
	 * @return 動画表示方法
	 */
	public int getLayout()
	{
		return mLayout;
	}

	/**
	 * @param json JSON文字列
	 */
	public void parseMovieInfoJson(String json)
	{
		GameLog.d("parseMovieInfoJson( " + json + " )");

		// Null or empty input leaves every field as it was.
		if (json == null || json.length() == 0) {
			return;
		}

		try {
			JSONObject jobj = new JSONObject(json);

			// src
			if (jobj.has(JSON_ELEMENT_SRC) && !jobj.isNull(JSON_ELEMENT_SRC)) {
				// Each key is applied only when present and not JSON null; otherwise the earlier
				// value stays.
				mResName = jobj.getString(JSON_ELEMENT_SRC);
			}

			// cancelable
			if (jobj.has(JSON_ELEMENT_CANCELABLE) && !jobj.isNull(JSON_ELEMENT_CANCELABLE)) {
				// getBoolean throws on a non-boolean value, which ends parsing while keeping the
				// fields already assigned.
				mIsCancelable = jobj.getBoolean(JSON_ELEMENT_CANCELABLE);
			}

			// repeatable
			if (jobj.has(JSON_ELEMENT_REPEATABLE) && !jobj.isNull(JSON_ELEMENT_REPEATABLE)) {
				mIsRepeatable = jobj.getBoolean(JSON_ELEMENT_REPEATABLE);
			}

			// gameBgmSuspendable
			if (jobj.has(JSON_ELEMENT_GAME_BGM_SUSPENDABLE) && !jobj.isNull(JSON_ELEMENT_GAME_BGM_SUSPENDABLE)) {
				mIsGameBgmSuspendable = jobj.getBoolean(JSON_ELEMENT_GAME_BGM_SUSPENDABLE);
			}

			// layout
			if (jobj.has(JSON_ELEMENT_LAYOUT) && !jobj.isNull(JSON_ELEMENT_LAYOUT)) {
				String layout = jobj.getString(JSON_ELEMENT_LAYOUT);
				// Unrecognised strings map to aspect-fit.
				mLayout = getLayoutIndex(layout);
			}

			// Applied after every key is read, so the order of keys in the JSON does not change
			// the result.
			if (mIsRepeatable && !mIsCancelable) {
				//リピート再生可能な場合は、Canacelableは強制的にtrue
				mIsCancelable = true;
			}
		} catch (Exception e) {
			GameLog.e("parseMovieSettingJson", e);
		}

	}

	@Override
	public int hashCode() {

		int hash = (mResName == null)?0: mResName.hashCode();
		// Each flag toggles the low bit, so two true flags cancel: with all three true the flags
		// contribute 1^1^1 = 1 before the layout is XORed in.
		hash ^= (mIsCancelable)?1:0;
		hash ^= (mIsRepeatable)?1:0;
		hash ^= (mIsGameBgmSuspendable)?1:0;
		hash ^= mLayout;

		return hash;
	}

	@Override
	public boolean equals(Object obj) {

		boolean result = false;

		if (obj != null && obj instanceof WebMovieData) {
			WebMovieData data = (WebMovieData)obj;

			// Compares exactly the fields hashed above, so equal objects get equal hashes;
			// mContext and mUri play no part.
			result = ((mResName == null)? data.mResName == null: mResName.equals(data.mResName))
			&& (mIsCancelable == data.mIsCancelable)
			&& (mIsRepeatable == data.mIsRepeatable)
			&& (mIsGameBgmSuspendable == data.mIsGameBgmSuspendable)
			&& (mLayout == data.mLayout);
		}

		return result;
	}

	/**
	 * layout文字列を元に、パラメータ用のintを返す
	 * @param layout layout文字列
	 * @return intの定数値
	 */
	private int getLayoutIndex(String layout)
	{
		int index = VIDEO_LAYOUT_ASPECTFIT;

		if (layout == null || layout.length() == 0) {
			return index;
		}

		// compareTo returning zero is an exact, case-sensitive match, so "AspectFill" yields
		// aspect-fit.
		if (layout.compareTo(JSON_VALUE_LAYOUT_ASPECTFILL) == 0) {
			index = VIDEO_LAYOUT_ASPECTFILL;
		}
		else if (layout.compareTo(JSON_VALUE_LAYOUT_SCALETOFILL) == 0) {
			index = VIDEO_LAYOUT_SCALETOFILL;
		}

		return index;
	}

}
