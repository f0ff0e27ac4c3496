/*
 * Parses the emoji JSON into a base list of EmojiMapping entries and builds, per CodeType, a map
 * from code value to entry. init parses once, then builds the STANDARD map and the source type's
 * map; other maps are built on demand by createMap. Lookups by code use a built map and otherwise
 * scan the base list; lookup by fallback text scans the values of a built map. createMap is
 * synchronized and the maps are ConcurrentHashMap instances.
 */
package com.norratro.game.chat.utils.emoji;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 絵文字の対応テーブルを構築
 * 
 */
class EmojiTable {
    // ベース対応リスト
    private List<EmojiMapping> mBaseList = new ArrayList<EmojiMapping>();
    // 指定コードの対応リスト
    private Map<Long, EmojiMapping>[] mEmojiList;

    public static EmojiTable init(CodeType codeType, String json) {
        EmojiTable table = new EmojiTable();
        table.createBaseList(json);
        // Slots stay null until createMap fills them; the base list must exist first because
        // createMap copies from it.
        table.mEmojiList = new Map[CodeType.values().length];
        table.createMap(CodeType.STANDARD);
        if (codeType != CodeType.STANDARD) {
            table.createMap(codeType);
        }
        return table;
    }
    
    /**
     * Mapを作成します。<br>
     * ベースリストから指定コードのコードポイントをキーとするMapを作ります
     * 
     * @param dst
     *              : Mapの構築を行う各コード
     */
    public synchronized void createMap(CodeType dst) {
        // An already built map is kept, so repeated calls do no work.
        if (mEmojiList[dst.getIntValue()] == null) {
            Map<Long, EmojiMapping> map = new ConcurrentHashMap<Long, EmojiMapping>();
            for (EmojiMapping emojiObj : mBaseList) {
                // Zero codes are skipped so entries lacking this type are not keyed under 0; when
                // two entries share a code, the later one in the list replaces the earlier.
                if (emojiObj.getCodePoint(dst) != 0) {
                    map.put(emojiObj.getCodePoint(dst), emojiObj);
                }
            }
            mEmojiList[dst.getIntValue()] = map;
        }
    }
    
    /**
     * 絵文字のCodePointを元にEmojiMappingを検索<br>
     * createMapで作成されていない場合はベースのリストより検索
     * 
     * @param codePoint
     *            : Codepoint。これによって絵文字を判別する
     * @param dst
     *            : 検索するコードタイプ
     * @return 対応付けられたEmojiMapping
     */
    public EmojiMapping get(long codePoint, CodeType dst) {
        Map<Long, EmojiMapping> map = mEmojiList[dst.getIntValue()];
        if (map == null) {
            // Without a map, the scan returns the first entry in list order with that code, or
            // null.
            for (EmojiMapping obj : mBaseList) {
                if (obj.getCodePoint(dst) == codePoint) {
                    return obj;
                }
            }
            return null;
        }
        return map.get(codePoint);
    }

    /**
     * ２つのCodePointからなる絵文字を元にEmojiMappingを検索<br>
     * createMapで作成されていない場合はベースのリストより検索
     * 
     * @param codePoint1 : 絵文字の1つ目のCodePoint(上位32ビット)
     * @param codePoint2 : 絵文字の2つ目のCodePoint(下位32ビット)
     * @param dst : 検索するコードタイプ
     * @return 対応付けられたEmojiMapping
     */
    public EmojiMapping get(int codePoint1, int codePoint2, CodeType dst) {
        // Packs the same way as createBaseList: 0x1f1e8 and 0x1f1f3 become 0x1f1e8 shifted 32 bits
        // left plus 0x1f1f3, matching the stored value.
        long codePoint = (((long) codePoint1) << 32) + codePoint2;
        if (mEmojiList[dst.getIntValue()] == null) {
            for (EmojiMapping obj : mBaseList) {
                if (obj.getCodePoint(dst) == codePoint) {
                    return obj;
                }
            }
            return null;
        }
        return mEmojiList[dst.getIntValue()].get(codePoint);
    }
    
    /**
     * fallback文字からdstタイプのEmojiMappingを検索
     * 
     * @param fallbackStr: fallbackとなる文字
     * @param dst : 変換先のコードタイプ
     * @return 対応付けられたEmojiMapping
     */
    public EmojiMapping get(String fallbackStr, CodeType dst) {
        EmojiMapping resultObj = null;
        // ConcurrentHashMap iteration order is unspecified, so if several entries share the
        // fallback text, which one is returned is not fixed.
        for (EmojiMapping obj : mEmojiList[dst.getIntValue()].values()) {
            if (obj.isFallback(fallbackStr)) {
                resultObj = obj;
                break;
            }
        }
        return resultObj;
    }
    
    /**
     * 変換Mapのベースリストを作成します。
     * JSONの各要素から各コードのコードポイント配列を持つEmojiMappingを生成します<br>
     */
    private void createBaseList(String json) {
        // Null JSON keeps the initial empty list.
        if (json == null) {
            return;
        }
        ArrayList<EmojiMapping> list = new ArrayList<EmojiMapping>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Slots not filled below stay 0, meaning no code for that type.
                    long[] cp = new long[CodeType.values().length];
                    // Missing keys default to "0", giving code 0, and a missing fallback becomes
                    // "".
                    String google = obj.optString(CodeType.GOOGLE.getDataString(), "0");
                    String unicode = obj.optString(CodeType.STANDARD.getDataString(), "0");
                    String fallback = obj.optString(EmojiConv.EMOJI_JSON_FALLBACK_TEXT, "");
                    // '>' characters are removed before the hex parse; other non-hex text throws
                    // and the entry is skipped.
                    cp[CodeType.GOOGLE.getIntValue()] = Long.parseLong(google.replace(">", ""), 16);
                    // 二つのコードポイントからなるデータ e.g. 1f1e8+1f1f3
                    // 上位32ビットと下位32ビットに詰めて数値へ変換する
                    if (unicode.contains("+")) {
                        // A leading "+" means only the digits after it are parsed, as a single
                        // code point.
                        if (unicode.startsWith("+")) {
                            cp[CodeType.STANDARD.getIntValue()] = Long.parseLong(unicode.substring(1), 16);
                        } else {
                            int pos = unicode.indexOf("+");
                            long high = Long.parseLong(unicode.substring(0, pos), 16);
                            long low = Long.parseLong(unicode.substring(pos + 1), 16);
                            // For "1f1e8+1f1f3" the result is 0x1f1e8 shifted left 32 bits plus
                            // 0x1f1f3.
                            cp[CodeType.STANDARD.getIntValue()] = (high << 32) + low;
                        }
                    } else {
                        cp[CodeType.STANDARD.getIntValue()] = Long.parseLong(unicode, 16);
                    }
                    cp[CodeType.DOCOMO.getIntValue()] = Long.parseLong(
                            obj.optString(CodeType.DOCOMO.getDataString(), "0").replace(">", ""), 16);
                    cp[CodeType.AU.getIntValue()] = Long.parseLong(
                            obj.optString(CodeType.AU.getDataString(), "0").replace(">", ""), 16);
                    cp[CodeType.SOFTBANK.getIntValue()] = Long.parseLong(
                            obj.optString(CodeType.SOFTBANK.getDataString(), "0").replace(">", ""), 16);
                    // The array always has one slot per CodeType, so the constructor's length
                    // check cannot fail here.
                    list.add(new EmojiMapping(cp, fallback));
                } catch (JSONException e) {
                    // 不正な要素は無視
                    continue;
                } catch (NumberFormatException n) {
                    // 数値に変換できない要素は無視
                    continue;
                }
            }
        } catch (JSONException e) {
        }
        // Assigned even when the array text fails to parse, leaving an empty list; only entries
        // that parse are kept, in JSON order.
        mBaseList = list;
    }
}
