/*
 * Turns a JSON string of post fields into a Bundle for a Facebook dialog, in three variants that
 * share one parse loop. In each, only keys listed in PARAMS_KEY_TBL are read, "version" must equal
 * "1", and "privacy" is wrapped as a JSON object. The variants differ in which keys they copy and
 * in the checks that follow, and each returns either 0 or -5. Keys are written while parsing, so
 * on -5 the bundle may already hold some entries. isPhotoMode looks only at which keys are
 * present.
 */
package com.norratro.ticket.facebook;

import android.os.Bundle;

import com.norratro.utils.android.RuntimeLog;

import java.util.Iterator;

import org.json.JSONObject;

public class FacebookUtils {
    /**
     * List of accepted JSON keys; any other key is skipped without an error, and each variant
     * decides which of these it copies.
     */
    private static final String[] PARAMS_KEY_TBL = {
        "version",       // バージョン（必須）
        "privacy",       // プライバシー設定（省略可）
        "message",        // 本文
        "link",         // リンクされるurl
        "name",               // link先のタイトル
        "caption",            // link先の説明1
        "picture",                // サムネイル
        "description",         // disc:リンクの説明
        };

    /***
     * JSONデータからDialog用ハッシュを作成
     * @param params ハッシュ
     * @param json JSON
     * @return エラーコード
     */
    public static  int createParameterBundle(Bundle params, String json) {
        String version = null;
        try {
            JSONObject json_data = new JSONObject(json);
            // フォーマットチェック
            Iterator<?> keys = json_data.keys();
            String key;
            while(keys.hasNext()) {
                key = (String)keys.next();
                // Malformed JSON, or a value that getString cannot return, ends in the catch with
                // -5.
                String value = json_data.getString(key);
                boolean check = false;
                // テーブルに含まれるかチェック
                for(String k: PARAMS_KEY_TBL) {
                    if (k.equals(key)) {
                        check = true;
                        break;
                    }
                }
                if (check) {
                    if (key.equals("version")) {
                        // versionチェック
                        version = value;
                    }else if (key.equals("privacy")) {
                        // setting
                        JSONObject set = new JSONObject();
                        // For example, privacy "X" is stored as the string {"value":"X"}.
                        set.put("value", value);
                        params.putString("privacy", set.toString());
                    }else {
                        params.putString(key, value);
                    }
                }
            }
        }catch (Exception ex) {
            RuntimeLog.e("setActivityBundle error:" + ex);
            return -5;
        }
        // The version check runs after the loop, so a missing version or any value other than "1",
        // such as "1.0", gives -5 even when every field was copied.
        if (version == null || version.equals("1") == false) {
            RuntimeLog.e("setActivityBundle not version key error");
            return -5;
        }
        // messageまたはlink必須
        if (!params.containsKey("message") && !params.containsKey("link")) {
            RuntimeLog.e("setActivityBundle not mandatory key error");
            return -5;
        }
        if(params.containsKey("message")) {
            if (params.getString("message").length() <= 0) {
                return -5;
            }
        }
        if(params.containsKey("link")) {
            if (params.getString("link").length() <= 0) {
                return -5;
            }
        }

        // リンクなしの場合、リンク関連のデータを削除
        if (!params.containsKey("link")) {
            params.remove("name");
            params.remove("caption");
            params.remove("description");
        }

        return 0;
    }

    /***
     * JSONデータからDialog用ハッシュを作成
     * @param params ハッシュ
     * @param json JSON
     * @return エラーコード
     */
    public static  int createParameterBundlePhoto(Bundle params, String json) {
        // Photo variant: only privacy and picture are copied, and message and the other listed
        // keys are read but dropped. Only the version is checked afterwards, so JSON with no
        // picture still returns 0.
        String version = null;
        try {
            JSONObject json_data = new JSONObject(json);
            // フォーマットチェック
            Iterator<?> keys = json_data.keys();
            String key;
            while(keys.hasNext()) {
                key = (String)keys.next();
                String value = json_data.getString(key);
                boolean check = false;
                // テーブルに含まれるかチェック
                for(String k: PARAMS_KEY_TBL) {
                    if (k.equals(key)) {
                        check = true;
                        break;
                    }
                }
                if (check) {
                    if (key.equals("version")) {
                        // versionチェック
                        version = value;
                    }else if (key.equals("privacy")) {
                        // setting
                        JSONObject set = new JSONObject();
                        set.put("value", value);
                        params.putString("privacy", set.toString());
                    }else if (key.equals("message")) {
                        // 画像モードの場合、
                        // メッセージは無効
                    }else if (key.equals("picture")) {
                        try {
                            params.putString("picture", value);
                        }catch(Exception e) {
                            RuntimeLog.e("getImage error", e);
                        }
                    }else {
                        // その他は未対応
                    }
                }
            }

        }catch (Exception ex) {
            RuntimeLog.e("setActivityBundleV3 error:" + ex);
            return -5;
        }
        if (version == null || version.equals("1") == false) {
            RuntimeLog.e("setActivityBundle not version key error");
            return -5;
        }
        return 0;
    }

    /***
     * JSONデータからDialog用ハッシュを作成
     * @param params ハッシュ
     * @param json JSON
     * @return エラーコード
     */
    public static  int createParameterBundleReport(Bundle params, String json) {
        String version = null;
        try {
            JSONObject json_data = new JSONObject(json);
            // フォーマットチェック
            Iterator<?> keys = json_data.keys();
            String key;
            while(keys.hasNext()) {
                key = (String)keys.next();
                String value = json_data.getString(key);
                boolean check = false;
                // テーブルに含まれるかチェック
                for(String k: PARAMS_KEY_TBL) {
                    if (k.equals(key)) {
                        check = true;
                        break;
                    }
                }
                if (check) {
                    if (key.equals("version")) {
                        // versionチェック
                        version = value;
                    }else if (key.equals("privacy")) {
                        // setting
                        JSONObject set = new JSONObject();
                        set.put("value", value);
                        params.putString("privacy", set.toString());
                    }else if (key.equals("picture")) {
                        if (!value.startsWith("http://") && !value.startsWith("https://")) {
                            return -5;
                        }
                        params.putString(key, value);
                    }else if (key.equals("message")) {
                        // 何もしない
                    }else {
                        params.putString(key, value);
                    }
                }
            }

        }catch (Exception ex) {
            RuntimeLog.e("setActivityBundleV3 error:" + ex);
            return -5;
        }
        if (version == null || version.equals("1") == false) {
            RuntimeLog.e("setActivityBundle not version key error");
            return -5;
        }

        // A link key holding an empty string gives -5, and with no link key the link detail fields
        // are removed below.
        if(params.containsKey("link")) {
            if (params.getString("link").length() <= 0) {
                return -5;
            }
        }
        // リンクなしの場合、リンク関連のデータを削除
        if (!params.containsKey("link")) {
            params.remove("name");
            params.remove("caption");
            params.remove("description");
        }

        return 0;
    }

    /***
     * 投稿内容判別
     * @param json JSON
     * @return true:画像モード（linkなし、pictureあり）
     */
    static boolean isPhotoMode(String json) {
        // Only the presence of keys counts, not their values: {"picture":""} is photo mode, but
        // {"picture":"x","link":""} is not. Malformed JSON returns false, and no version is
        // needed.
        try {
            JSONObject json_data = new JSONObject(json);
            // フォーマットチェック
            Iterator<?> keys = json_data.keys();
            String key;
            boolean link = false;
            boolean picture = false;
            while(keys.hasNext()) {
                key = (String)keys.next();
                if (key.equals("link")) {
                    link = true;
                }
                if (key.equals("picture")) {
                    picture = true;
                }
            }
            if (!link && picture) {
                // 画像モード
                RuntimeLog.d("photo mode");
                return true;
            }
         }catch (Exception ex) {
             RuntimeLog.e("isPhotoMode error:" + ex);
        }
        return false;
    }
}
