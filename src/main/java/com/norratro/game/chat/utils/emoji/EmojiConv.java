/*
 * Converts emoji in a string between standard Unicode and the Google and carrier private-use
 * codes, using a table built from a JSON list read from assets or passed in. The factories return
 * null when the JSON cannot be read or is empty; otherwise the table gets maps for STANDARD and
 * for the given source type. convert first swaps bracketed fallback text for the destination
 * character, then maps each code point, or for a standard source a pair of them, to the
 * destination code and leaves unmatched code points as they are. The fallback step reads the map
 * built for the destination type, which exists only for STANDARD, the init source type or types
 * passed to loadTable.
 */
package com.norratro.game.chat.utils.emoji;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 絵文字のコードを変換します
 * コードの変換にはassetsにあるemojilist.jsonが必要です。
 */
public class EmojiConv {
    /**
     * Asset name used by the two-argument init.
     */
    private static final String DEFAULT_ASSETS_FILE_NAME = "emojilist.json";
    
    /**
     * JSON key names; they equal the data strings of CodeType, and the fallback key is read by
     * EmojiTable for each entry.
     */
    public static final String EMOJI_JSON_CODE_TYPE_STANDARD = "unicode";
    public static final String EMOJI_JSON_CODE_TYPE_GOOGLE = "google";
    public static final String EMOJI_JSON_CODE_TYPE_DOCOMO = "docomo";
    public static final String EMOJI_JSON_CODE_TYPE_AU = "kddi";
    public static final String EMOJI_JSON_CODE_TYPE_SOFTBANK = "softbank";
    public static final String EMOJI_JSON_FALLBACK_TEXT = "text_fallback";
    
    /**
     * Set once in the constructor; holds the base list and the per-type maps.
     */
    private EmojiTable table;
    
    /**
     * インスタンス生成
     * assetsからJSONを読み込みます
     *
     * @param context
     * @param src   : 無変換コード
     * @return 生成されたインスタンス
     */
    public static EmojiConv init(Context context, CodeType src) {
        return init(context, src, DEFAULT_ASSETS_FILE_NAME);
    }
    
    public static EmojiConv init(Context context, CodeType src, String fileName) {
        String json = loadJSONFromAsset(context, fileName);
        // A failed asset read gives a null instance, so callers must check the result.
        if(json == null) return null;
        return new EmojiConv(src, json);
    }
    
    /**
     * インスタンス生成
     * JSONを生成時に指定します
     * 
     * @param src   : 無変換コード
     * @param json  : 絵文字変換JSON
     * @return 生成されたインスタンス
     */
    public static EmojiConv init(CodeType src,String json) {
        // Null or empty JSON gives null, but malformed JSON still yields an instance with an empty
        // table, so text then passes through unchanged.
        if(json == null || json.equals("")) return null;
        return new EmojiConv(src, json);
    }
    
    /**
     * コンストラクタ(init()を使って生成します)
     * 標準のコード構成(Unicode)と指定コードのMapを生成
     * 
     * @param src
     * @param json
     */
    private EmojiConv(CodeType src, String json) {
        table = EmojiTable.init(src, json);
    }
    
    /**
     * 指定したコードのタイプのコード変換マップを構築
     * @param dst
     */
    public void loadTable(CodeType dst) {
        // The table's createMap is synchronized and does nothing for a type already built, so
        // calling this again is cheap.
        table.createMap(dst);
    }
    
    
    /**
     * 変換(変換先が無い場合は無変換)<br>
     * 構築されていないコードの場合はベースのリストから検索するため、変換が遅くなるかもしれません。<br>
     * 
     * @param src : 変換元のUnicode文字列
     * @param dst : 変換先のコード
     * @param srcCode : 変換元のコード
     * @return 変換後のコード(dst)の文字列
     */
    public String convert(String src, CodeType dst, CodeType srcCode) {
        // 先にfallbackのコードを現在のdstのコードへ変換
        String result = convertFallbackToCp(src, dst);

        // 標準コードをdstのコードへ変換
        if (srcCode.equals(CodeType.STANDARD)) {
            result = convertFromSTANDARD(result, dst);
            
        // 標準以外のコードをdstのコードへ変換.
        } else {
            // A non-standard source is looked up one code point at a time; only standard entries
            // hold packed two-code-point values.
            int[] cps = CodePointUtil.toCodePointArray(result);
            StringBuilder sb = new StringBuilder(cps.length);
            for (int cp : cps) {
                EmojiMapping mapping = table.get(cp, srcCode);
                if (mapping != null) {
                    // If the mapping has no code for dst, getString returns its fallback text
                    // instead.
                    sb.append(mapping.getString(dst));
                } else {
                    sb.appendCodePoint(cp);
                }
            }
            result = sb.toString();
        }
        return result;
    }
    
    /**
     * 絵文字コードは標準コード(Unicode)から変換
     * 
     * @param originStr : 変換前の文字
     * @param dst : 変換後の文字
     * @return 変換後の文字
     */
    private String convertFromSTANDARD(String originStr, CodeType dst) {
        int[] cps = CodePointUtil.toCodePointArray(originStr);
        StringBuilder sb = new StringBuilder(cps.length);
        
        for (int i = 0; i < cps.length; i++) {
            int count = 1;
            EmojiMapping mapping = null;
            
            // ２つのコードポイントからなる絵文字を先に検索
            if (i+1 < cps.length) {
                // The pair is tried first so a two-code-point emoji such as 1f1e8+1f1f3 matches as
                // one entry before its first code point can match alone.
                mapping = table.get(cps[i], cps[i+1], CodeType.STANDARD);
                if (mapping != null) {
                    count++;
                }
            }
            
            // 1つの文字が絵文字のデータ
            if (mapping == null) {
                mapping = table.get(cps[i], CodeType.STANDARD);
            }
            if (mapping != null) {
                sb.append(mapping.getString(dst));
            } else {
                sb.appendCodePoint(cps[i]);
            }
            // ２つのコードポイントを使った場合はその分位置を進める
            i += count - 1;
        }
        return sb.toString();
    }
    
    /**
     * fallback(絵文字をテキスト文字とみなす)をcodeTypeのコードへ変換<br>
     * 例) [:star:]は標準コードのstarへ
     * @param src
     * @param codeType
     * @return 変換後の文字列
     */
    private String convertFallbackToCp(String src, CodeType codeType) {
        String result = src;
        // The non-greedy pattern makes "[a][b]" two matches instead of one spanning both brackets.
        Pattern pattern = Pattern.compile("\\[.+?\\]");
        Matcher matcher = pattern.matcher(src);
        
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // The text is cut from src because the matcher's offsets refer to src, while replace
            // acts on result and swaps every occurrence of that text.
            String fallbackText = src.substring(start, end);
            EmojiMapping mapping = table.get(fallbackText, codeType);
            if (mapping != null) {
                // 正規表現でreplaceallするとダメ。'['や']'などが正規表現の記号のためうまく変換されないことがある
                result = result.replace(fallbackText, mapping.getString(codeType));
            }
        }
        return result;
    }
    
    /**
     * assetsからJSONを読み込みStringとして返します。
     * @param context
     * @param filePath
     * @return 読み込んだ文字列。失敗した場合はnull
     */
    private static String loadJSONFromAsset(Context context, String filePath) {
        String json = null;
        try {
            AssetManager am = context.getResources().getAssets();
            // Bytes are read in 4096-byte chunks and gathered before decoding, so a UTF-8 sequence
            // split across chunks still decodes correctly.
            InputStream is = am.open(filePath);

            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int readSize = is.read(buffer);
            while (readSize != -1) {
                baos.write(buffer, 0, readSize);
                readSize = is.read(buffer);
            }

            is.close();
            json = new String(baos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            // Any IOException, including a missing asset, gives null, which init turns into a null
            // instance.
            return null;
        }
        return json;
    }
}
