package com.norratro.game.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stamp of a stamp group: an element of the group's index.json "data",
 * {"id":..., "desc":..., "width":..., "height":...}. Its image is baseUrl + gameId + "/" + id + ".png".
 */
class ChatStampData {
    private final String mBaseUrl;
    private final String mGameId;
    private final String mId;
    private final String mDesc;
    private final int mWidth;
    private final int mHeight;

    ChatStampData(String baseUrl, String gameId, String json) throws JSONException {
        JSONObject j = new JSONObject(json);
        mBaseUrl = baseUrl;
        mGameId = gameId;
        mId = j.optString("id");
        mDesc = j.optString("desc");
        mWidth = j.optInt("width");
        mHeight = j.optInt("height");
    }

    /** The stamp as sent in a message: receivers add the stamp base URL and ".png". */
    String getStamp() {
        return mGameId + "/" + mId;
    }

    String getImageUrl() {
        return mBaseUrl + getStamp() + ".png";
    }

    String getDesc() {
        return mDesc;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }
}
