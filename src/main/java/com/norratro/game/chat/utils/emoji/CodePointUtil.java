/*
 * Converts a string into its Unicode code points and tests code points against the range 0xfe000
 * to 0xfefff; the string test reuses the array conversion, and a formatter turns code points into
 * hex text.
 */
package com.norratro.game.chat.utils.emoji;

/**
 * Unicodeのコードポイント配列化ユーティリティ
 */
public class CodePointUtil {
    /**
     * コンストラクタ
     */
    private CodePointUtil() {
    }

    /**
     * Unicode文字列をコードポイント(Integerの10進数)の配列へ変換します。
     * 
     * @param text
     *            Unicodeの文字列
     * @return コードポイントの配列
     */
    public static int[] toCodePointArray(String text) {
        char[] array = text.toCharArray();
        int len = array.length;
        // The array is sized by code points, not chars, so a surrogate pair takes one slot: "a"
        // followed by U+1F600 is 3 chars but 2 entries.
        int[] codePointArray = new int[Character.codePointCount(array, 0, len)];
        int i = 0, j = 0;

        while (i < len) {
            int cp = Character.codePointAt(array, i);
            codePointArray[j++] = cp;
            // Moves 2 chars past a supplementary code point and 1 otherwise, so the write index j
            // ends exactly at the array length.
            i += Character.charCount(cp);
        }
        return codePointArray;
    }

    /**
     * GoogleのPrivate Use Area(0xfe000～0xfefff)の絵文字が含まれるかチェック
     * 
     * @param str
     * @return 含まれる場合はtrue、否はfalse
     */
    public static boolean isUseGooglePUA(String str) {
        int[] cp = toCodePointArray(str);
        for (int p : cp) {
            if (0xfe000 <= p && p <= 0xfefff) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * GoogleのPrivate Use Area(0xfe000～0xfefff)の絵文字か否かをチェック
     * @param cp
     * @return Googleの絵文字の場合はtrue,否はfalse
     */
    public static boolean isUseGooglePUA(int cp) {
        if (0xfe000 <= cp && cp <= 0xfefff) {
            return true;
        }
        return false;
    }
    
    public static String intToHexString(int[] cp) {
        String ret = "";
        for(int c: cp) {
            // Each value gets a "0x" prefix and a trailing comma, so {0x1f600, 0x41} becomes
            // "0x1f600,0x41,", and an empty array gives "".
            ret += "0x" + Integer.toHexString(c) + ",";
        }
        return ret;
    }
}
