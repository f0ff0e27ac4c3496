/*
 * Parses one stamp group from a JSON string into a list of ChatStampData and builds the group's
 * tab image and index.json URLs from the base URL and group id. Stamps are kept only when the JSON
 * "id" equals the requested gameId. Any parse failure is caught and logged, so the object still
 * exists with whatever was parsed.
 */
package com.norratro.game.chat;

import android.content.Context;

import com.norratro.game.utils.GameLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * スタンプデータ
 *
 */
class ChatStampGroupData {

	/**
	 * Empty when the ids differ or parsing fails before the loop.
	 */
	private ArrayList<ChatStampData> mList;
	private String mGameId;
	private String mBaseUrl;

	/**
	 * コンストラクタ
	 * @param context
	 * @param gameId
	 * @param baseUrl
	 * @param stampDataListString
	 */
	ChatStampGroupData(Context context, String gameId, String baseUrl, String stampDataListString) {
		try {
			GameLog.d("stampDataListString:" + stampDataListString);
			mBaseUrl = baseUrl;
			mList = new ArrayList<ChatStampData>();
			JSONObject jsonObjectData = new JSONObject(stampDataListString);
			mGameId = jsonObjectData.getString("id");
			// On a mismatch no stamps are added, so getStampCount returns 0 and the layout drops
			// this group.
			if (gameId.equals(mGameId)) {
				// 属性名で値の配列を取得
				JSONArray jsonArray = jsonObjectData.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each element is re-serialized to a string and parsed again by ChatStampData
					// with the caller's gameId.
					mList.add(new ChatStampData(baseUrl, gameId, jsonArray.getJSONObject(i).toString()));
				}
			}
		} catch(Exception e) {
			// Entries added before the failing element stay in mList.
			GameLog.e("ChatStampGroupData error", e);
			GameLog.d("gameId:" + gameId);
			GameLog.d("baseUrl:" + baseUrl);
			GameLog.d("stampDataListString:" + stampDataListString);
		}
	}

	/**
	 * スタンプ数を取得
	 * @return
	 */
	int getStampCount() {
		return mList==null?0:mList.size();
	}

	/**
	 * スタンプリストを取得
	 * @return
	 */
	ArrayList<ChatStampData> getStampList() {
		return mList;
	}


	/**
	 * tabImageUrl を取得
	 * @param select
	 * @return
	 */
	public String getTabImage(boolean select) {
		String fileName = select?"tab_on.png":"tab_off.png";
		// No separator is added after the base URL, so it must end with one: baseUrl "b/", id
		// "g1", select true gives "b/g1/tab_on.png".
		return mBaseUrl + mGameId + "/" + fileName;
	}

	/**
	 * indexUrl を取得
	 * @return
	 */

	public static String getIndexJson(String baseUrl, String gameId) {
		// Same joining rule: "b/" and "g1" give "b/g1/index.json".
		return baseUrl + gameId + "/index.json";
	}
}
