/*
 * Keeps the URLs of the frame's header, footer and submenu pages plus stamp, user-page and
 * asset-version values, combining static in-memory fields with SharedPreferences storage.
 * updateFrame takes a server JSON object and persists each known key. It derives the base URL once
 * from the first page URL it sees and raises a per-page renew flag whenever a URL differs from the
 * last stored one. Callers poll shouldRenew* and clear the flags through the set*RenewStatus
 * methods. The get*Url methods prefer the static value and fall back to stored data, so values
 * survive a process restart.
 */
package com.norratro.game.frame;

import android.content.Context;
import android.net.Uri;

import com.norratro.game.chat.utils.imageloadlib.ImageLoadUtils;
import com.norratro.game.unity.UnityFileIndex;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.SharedPreferenceUtil;

import org.json.JSONObject;

/**
 * フレーム設定クラス
 */
public class FrameSettings {

	/**
	 * 初回表示のフラグ
	 */
	private static boolean mIsFirstRun = false;

	/**
	 * 基幹URL
	 */
	private static String mBaseUrl = null;
	/**
	 * ヘッダーURL
	 */
	private static String mHeaderUrl = null;
	/**
	 * フッターURL
	 */
	private static String mFooterUrl = null;
	/**
	 * サブメニューURL
	 */
	private static String mSubMenuUrl = null;

	/**
	 * ヘッダーの作り直し
	 */
	private static boolean mShouldRenewHeader = false;
	/**
	 * フッターの作り直し
	 */
	private static boolean mShouldRenewFooter = false;
	/**
	 * サブメニューの作り直し
	 */
	private static boolean mShouldRenewSubMenu = false;
	/**
	 * スタンプ一覧の作り直し
	 */
	private static boolean mShouldRenewStampList = false;

	/**
	 * ShareData書き込み(フレームデータ)
	 */
	public static final String SHARED_PREFERENCE_GAME_FRAME_BASE = "game_frame_base";
	/**
	 * ShareData書き込み(ヘッダー)
	 */
	public static final String SHARED_PREFERENCE_GAME_FRAME_HEADER = "game_frame_header";
	/**
	 * ShareData書き込み(フッター)
	 */
	public static final String SHARED_PREFERENCE_GAME_FRAME_FOOTER = "game_frame_footer";
	/**
	 * ShareData書き込み(サブメニュー)
	 */
	public static final String SHARED_PREFERENCE_GAME_FRAME_SUBMENU = "game_frame_submenu";
	/**
	 * ShareData書き込み(スタンプ)
	 */
	public static final String SHARED_PREFERENCE_GAME_FRAME_STAMP = "game_frame_stamp";
	/**
	 * ShareData書き込み(スタンプ一覧)
	 */
	public static final String SHARED_PREFERENCE_GAME_FRAME_STAMP_LIST = "game_frame_stamp_list";
	/**
	 * ShareData書き込み(ユーザーページ)
	 */
	public static final String SHARED_PREFERENCE_GAME_FRAME_USER_PAGE = "game_frame_user_page";
	/**
	 * ShareData書き込み(アセットのバージョン情報)
	 */
	public static final String SHARED_PREFERENCE_GAME_FRAME_ASSETS_VERSION = "game_frame_assets_version";

	/**
	 * 初期化
	 */
	public static void init() {
		// 何もしない
	}

	/**
	 * フレーム更新
	 * 
	 * @param context Context
	 * @param jsonString JSONデータ
	 * @return 常にtrue
	 */
	public static boolean updateFrame(final Context context, final String jsonString) {
		GameLog.d("jsonString:" + jsonString);
		// A null context is only logged; the method carries on and passes it to every preference
		// call.
		if (context == null) {
			GameLog.d("context is null");
		}
		// One try block covers every key. A JSON error or a failing step skips the keys after it,
		// while keys already handled stay applied, and the method returns true regardless.
		try {
			JSONObject json = new JSONObject(jsonString);
			String url = null;
			if (json.has("header")) {
				// ヘッダーurl更新
				url = json.getString("header");
				// The base URL comes only from the first page URL handled in the process,
				// whichever of header, footer or submenu that is.
				setBaseUrl(context, url);
				// The cached URL is filled lazily from storage, so after a restart an unchanged
				// header is not treated as new.
				if (mHeaderUrl == null) {
					// 保存値を読み込み
					mHeaderUrl = SharedPreferenceUtil.getShareData(context,
					        SHARED_PREFERENCE_GAME_FRAME_HEADER);
				}
				// Example: with h1.html stored and h2.html received, the renew flag is raised and
				// h2.html is persisted. Receiving h2.html again leaves the flag untouched, so a
				// raised flag stays true until a caller clears it.
				if (!url.equals(mHeaderUrl)) {
					// 新規
					mShouldRenewHeader = true;
					mHeaderUrl = url;
					SharedPreferenceUtil.setShareData(context,
					        SHARED_PREFERENCE_GAME_FRAME_HEADER,
					        url);
				}
			}

			// The footer and submenu follow the same compare, flag and persist steps as the
			// header.
			if (json.has("footer")) {
				url = json.getString("footer");
				GameLog.d("footer url = " + url);
				setBaseUrl(context, url);
				if (mFooterUrl == null) {
					mFooterUrl = SharedPreferenceUtil.getShareData(context,
					        SHARED_PREFERENCE_GAME_FRAME_FOOTER);
				}
				if (!url.equals(mFooterUrl)) {
					mShouldRenewFooter = true;
					mFooterUrl = url;
					SharedPreferenceUtil.setShareData(context,
					        SHARED_PREFERENCE_GAME_FRAME_FOOTER,
					        mFooterUrl);
				}
			}

			if (json.has("submenu")) {
				url = json.getString("submenu");
				setBaseUrl(context, url);
				if (mSubMenuUrl == null) {
					mSubMenuUrl = SharedPreferenceUtil.getShareData(context,
					        SHARED_PREFERENCE_GAME_FRAME_SUBMENU);
				}
				if (!url.equals(mSubMenuUrl)) {
					mShouldRenewSubMenu = true;
					mSubMenuUrl = url;
					SharedPreferenceUtil.setShareData(context,
					        SHARED_PREFERENCE_GAME_FRAME_SUBMENU,
					        mSubMenuUrl);
					GameLog.d("submenu url = " + mSubMenuUrl);
				}
			}

			// Stamp, stamp list and user page values are stored as received and raise no flag. The
			// stamp-list renew flag changes only through setStampListRenewStatus.
			if (json.has("stamp")) {
				SharedPreferenceUtil.setShareData(context,
				        SHARED_PREFERENCE_GAME_FRAME_STAMP,
				        json.getString("stamp"));
			}

			if (json.has("stamp_list")) {
				SharedPreferenceUtil.setShareData(context,
				        SHARED_PREFERENCE_GAME_FRAME_STAMP_LIST,
				        json.getString("stamp_list"));
			}

			if (json.has("user_page")) {
				SharedPreferenceUtil.setShareData(context,
				        SHARED_PREFERENCE_GAME_FRAME_USER_PAGE,
				        json.getString("user_page"));
			}

			if (json.has("assets_version")) {
				String version = json.getString("assets_version");
				String save = SharedPreferenceUtil.getShareData(context,
				        SHARED_PREFERENCE_GAME_FRAME_ASSETS_VERSION);

				// The image disk cache is cleared only when a stored version exists and differs
				// from the new one; the first version ever received is just saved.
				if (save != null && save.length() != 0) {
					if (!save.equals(version)) {
						// バージョンが違う場合キャッシュクリア
						GameLog.d("disk cache clear");
						ImageLoadUtils.clearDiskCache(context);
					}
				}

				SharedPreferenceUtil.setShareData(
				        context,
				        SHARED_PREFERENCE_GAME_FRAME_ASSETS_VERSION,
				        json.getString("assets_version"));
			}

			// The raw index string is handed to UnityFileIndex unchanged.
			if (json.has("unity_index")) {
				String unityIndex = json.getString("unity_index");
				UnityFileIndex.getInstance().update(context, unityIndex);
			}
		} catch (Exception e) {
			GameLog.e("updateFrame error", e);
		}
		return true;
	}

	/**
	 * スタンプURL返す
	 * 
	 * @param context Context
	 * @return url url
	 */
	public static String getStampBaseUrl(final Context context) {
		return SharedPreferenceUtil.getShareData(
		        context,
		        SHARED_PREFERENCE_GAME_FRAME_STAMP);
	}

	/**
	 * スタンプリスト返す
	 * 
	 * @param context Context
	 * @return url url
	 */
	public static String getStampList(final Context context) {
		return SharedPreferenceUtil.getShareData(
		        context,
		        SHARED_PREFERENCE_GAME_FRAME_STAMP_LIST);
	}

	/**
	 * ユーザーページ返す
	 * 
	 * @param context Context
	 * @return url url
	 */
	public static String getUserPageUrl(final Context context) {
		return SharedPreferenceUtil.getShareData(
		        context,
		        SHARED_PREFERENCE_GAME_FRAME_USER_PAGE);
	}

	/**
	 * 基幹URL返す
	 * 
	 * @param context Context
	 * @return url url
	 */
	public static String getBaseUrl(final Context context) {
		// The static value comes first; storage covers the case where setBaseUrl has not run in
		// this process.
		return mBaseUrl != null ? mBaseUrl
		        : SharedPreferenceUtil.getShareData(context, SHARED_PREFERENCE_GAME_FRAME_BASE);
	}

	/**
	 * ヘッダーURL返す
	 * 
	 * @param context Context
	 * @return url url
	 */
	public static String getHeaderUrl(final Context context) {
		return mHeaderUrl != null ? mHeaderUrl
		        : SharedPreferenceUtil
		                .getShareData(context, SHARED_PREFERENCE_GAME_FRAME_HEADER);
	}

	/**
	 * フッターURL返す
	 * 
	 * @param context Context
	 * @return url url
	 */
	public static String getFooterUrl(final Context context) {
		return mFooterUrl != null ? mFooterUrl
		        : SharedPreferenceUtil
		                .getShareData(context, SHARED_PREFERENCE_GAME_FRAME_FOOTER);
	}

	/**
	 * サブメニューURL返す
	 * 
	 * @param context Context
	 * @return url url
	 */
	public static String getSubMenuUrl(final Context context) {
		return mSubMenuUrl != null ? mSubMenuUrl
		        : SharedPreferenceUtil.getShareData(context,
		                SHARED_PREFERENCE_GAME_FRAME_SUBMENU);
	}

	/**
	 * 基幹URL設定
	 * 
	 * @param context Context
	 * @param url url
	 */
	private static void setBaseUrl(final Context context, final String url) {
		// The first successful call wins, and later URLs are ignored.
		if (mBaseUrl != null) {
			return;
		}

		try {
			GameLog.d("url = " + url);
			// Keeps the scheme and authority and cuts the path after its last slash, dropping any
			// query and fragment. For example, a path /frame/v2/header.html gives /frame/v2/.
			Uri uri = Uri.parse(url);
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(uri.getScheme());
			builder.encodedAuthority(uri.getEncodedAuthority());

			String path = uri.getPath();
			path = uri.getPath().substring(0, path.lastIndexOf("/") + 1);
			builder.path(path);
			mBaseUrl = builder.toString();

			SharedPreferenceUtil.setShareData(context, SHARED_PREFERENCE_GAME_FRAME_BASE,
			        mBaseUrl);
			GameLog.d("BaseUrl:" + mBaseUrl);
		} catch (Exception e) {
			// On failure mBaseUrl stays null, so the next page URL gets another attempt.
			GameLog.e("set Base URL Error.", e);
		}
	}

	/**
	 * ヘッダー更新の必要があるかどうか
	 * 
	 * @return check
	 */
	public static boolean shouldRenewHeader() {
		// True after updateFrame saw a changed header URL, until setHeaderRenewStatus(false) is
		// called.
		return mShouldRenewHeader;
	}

	/**
	 * フッター更新の必要があるかどうか
	 * 
	 * @return check
	 */
	public static boolean shouldRenewFooter() {
		return mShouldRenewFooter;
	}

	/**
	 * サブメニュー更新の必要があるかどうか
	 * 
	 * @return check
	 */
	public static boolean shouldRenewSubMenu() {
		return mShouldRenewSubMenu;
	}

	/**
	 * スタンプリスト更新の必要があるかどうか
	 * 
	 * @return check
	 */
	public static boolean shouldRenewStampList() {
		return mShouldRenewStampList;
	}

	/**
	 * ヘッダーの更新の状態を変更
	 * 
	 * @param status 状態
	 */
	public static void setHeaderRenewStatus(final boolean status) {
		mShouldRenewHeader = status;
	}

	/**
	 * フッターの更新の状態を変更
	 * 
	 * @param status 状態
	 */
	public static void setFooterRenewStatus(final boolean status) {
		mShouldRenewFooter = status;
	}

	/**
	 * サブメニューの更新の状態を変更
	 * 
	 * @param status 状態
	 */
	public static void setSubMenuRenewStatus(final boolean status) {
		mShouldRenewSubMenu = status;
	}

	/**
	 * スタンプリストの更新の状態を変更
	 * 
	 * @param status 状態
	 */
	public static void setStampListRenewStatus(final boolean status) {
		mShouldRenewStampList = status;
	}
}
