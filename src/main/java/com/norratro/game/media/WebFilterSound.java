/*
 * Chooses background music from a URL using a JSON list of entries, each naming a raw sound and
 * the substrings that select it. initBgmSettings fills the shared static mBgmData, reading the raw
 * resource first and the asset file when that is empty; playBGM and playDefaultBGM read that list
 * and hand the resolved raw id to the SoundManager singleton. Nothing happens when media is turned
 * off in GameConstants, and errors in any method are logged rather than thrown.
 */
package com.norratro.game.media;

import android.content.Context;
import android.content.res.AssetManager;

import com.norratro.game.GameConstants;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTMLファイルからBGM変更します.<br>
 * 設定はrawまたはassetの下にあるBGM設定ファイルに記述してください.<br>
 * 以下、設定ファイルの例です. <i>"bgm"</i>は"res/raw"の音源ファイルを指定すれば変更できます. <i>"item"</i>は任意文字列を設定すれば、urlに含まれているかでBGM変更します. 以下、例<br>
 * [ { "bgm" : "action1", "item" : [ "dungeon1", "dungeon5",”aaa.html” ] },<br> { "bgm" :
 * "title", "item" : [ ] } ]<br>
 * 
 */
public class WebFilterSound {

    /**
     * BGMファイルパス解析用.
     */
    private static ArrayList<BgmData> mBgmData;

    /**
     * @param c コンテキスト
     */
    public static void playDefaultBGM(Context c) {
        try {

            if(GameConstants.getInstance().isMedia()) {
                // The last entry is the default; an empty or never-loaded list throws here and is
                // logged.
                BgmData b = mBgmData.get(mBgmData.size() - 1);
                SoundManager.getInstance().playBGM(c, GameUtils.getResourcesRawId(c, b.mBgm));
            }
        } catch (Exception e) {
            GameLog.e("playDefaultBGM error", e);
        }
    }

    /**
     * @param c コンテキスト
     * @param url URL
     */
    public static void playBGM(Context c, String url) {

        try {
            if(!GameConstants.getInstance().isMedia()) {
                return;
            }
            // Only URLs containing both configured prefixes change the music; any other URL leaves
            // the current BGM playing.
            if (url.contains(GameConstants.getInstance().getWebFilterBgmCheckPrefix1())
                    && url.contains(GameConstants.getInstance().getWebFilterBgmCheckPrefix2())) {
                String bgmid = "";
                // Entries are checked in file order and the first match wins: with
                // [{"bgm":"action1","item":["dungeon1"]},{"bgm":"title","item":[]}], a URL
                // containing "dungeon1" selects action1 and any other URL falls through to title.
                for (BgmData bgmData : mBgmData) {
                    // An entry with no items matches every URL and ends the search, so it belongs
                    // after the specific entries.
                    if (bgmData.mItems.size() == 0) {
                        bgmid = bgmData.mBgm;
                        break;
                    }

                    for (int j = 0; j < bgmData.mItems.size(); j++) {
                        if (url.contains(bgmData.mItems.get(j))) {
                            bgmid = bgmData.mBgm;
                            // This break only leaves the item loop; the length check below is what
                            // stops the outer loop.
                            break;
                        }
                    }

                    if (bgmid.length() != 0) {
                        break;
                    }
                }
                GameLog.d("url:" + url);
                GameLog.d("bgm id:" + bgmid);
                // A name containing "@" is not played, so the current BGM continues.
                if (!bgmid.contains("@")) {
                    SoundManager.getInstance().playBGM(c, GameUtils.getResourcesRawId(c, bgmid));
                }
            }
        } catch (Exception e) {
            GameLog.e("bgm error", e);
        }
    }

    /**
     * @param c コンテキスト
     */
    public static void initBgmSettings(Context c) {

        try {
            if(!GameConstants.getInstance().isMedia()) {
                return;
            }
            // Replaced on every call, so a reload starts from an empty list instead of appending.
            mBgmData = new ArrayList<BgmData>();
            // raw配下の設定ファイルを読み込む
            String data = GameUtils.readResourceFile("raw", GameConstants.getInstance()
                    .getWebFilterBgmSettingFile());
            // rawにない場合はassetから読み込む
            if (data == null || data.length() == 0) {
                AssetManager assets = c.getResources().getAssets();
                BufferedReader br = null;
                StringBuilder sb = new StringBuilder();
                try {

                    InputStream is = assets
                            .open(GameConstants.getInstance().getWebFilterBgmSettingFile());
                    br = new BufferedReader(new InputStreamReader(is));

                    String line;
                    // Lines are concatenated with no newline between them before parsing.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    GameLog.e("initBgmSetting error", e);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            GameLog.e("initBgmSetting error", e);
                        }
                    }
                }
                data = sb.toString();
            }

            JSONObject json;
            // The content must be a JSON array at top level; anything else throws and leaves the
            // list empty.
            JSONArray root = new JSONArray(data);
            for (int i = 0; i < root.length(); i++) {

                json = root.getJSONObject(i);

                // "bgm" is required: a missing key throws, ending the load with only the earlier
                // entries kept.
                String bgm = json.getString("bgm");
                ArrayList<String> items = new ArrayList<String>();

                // "item" is optional; without it the entry gets an empty list and acts as the
                // catch-all.
                if (json.has("item")) {
                    JSONArray jItems = json.getJSONArray("item");
                    for (int j = 0; j < jItems.length(); j++) {
                        items.add(jItems.getString(j));
                        GameLog.d("items:" + jItems.getString(j));
                    }
                }

                GameLog.d("bgm:" + bgm + " items:" + items);
                mBgmData.add(new BgmData(bgm, items));
            }
        } catch (Exception e) {
            GameLog.e("initBgmSettings error", e);
        }
    }

    /**
     * BGM解析用
     * 
     */
    private static class BgmData {

        private String mBgm;
        private ArrayList<String> mItems;

        /**
         * @param bgm bgm ファイル名
         * @param items bgmのview ファイル判定用
         */
        public BgmData(String bgm, ArrayList<String> items) {
            mBgm = bgm;
            // Copied so the entry does not share the caller's list.
            mItems = new ArrayList<String>(items);
        }
    }
}
