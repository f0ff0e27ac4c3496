/*
 * Decides per device whether standard Unicode emoji in a string are turned into Google private-use
 * codes. On API level 15 and below the text is always converted; on newer levels only when the
 * model name lacks "nexus" and the screen size is below large. The screen size comes from the
 * context's resources and is stored in static fields.
 */
package com.norratro.game.chat.utils.emoji;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class EmojiConvUtil {
    static boolean sIsTabletCheck = false;
    static boolean sIsTablet = false;
    
    /**
     * 絵文字変換<br>
     * API level 15以下では標準コードをGoogleのPUAへ変換<br>
     * それ以上ではNexus以外かつタブレット以外の端末のみ変換.<br>
     * 
     * @param emojiConv : 絵文字変換インスタンス
     * @param context : タブレット判定用のリソースを取得するためのコンテキスト
     * @param targetText : 変換対象の文字列
     * @return 変換後の絵文字文字列
     */
    public static String convert(EmojiConv emojiConv, Context context, String targetText) {
        String result = null;
        
        if (!sIsTabletCheck) {
            sIsTablet = isTablet(context.getResources());
        }
        
        // ICE_CREAM_SANDWICH_MR1 is API level 15.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            result = emojiConv.convert(targetText, CodeType.GOOGLE, CodeType.STANDARD);
        } else if (!Build.MODEL.toLowerCase(Locale.ENGLISH).contains("nexus") && !sIsTablet) {
            result = emojiConv.convert(targetText, CodeType.GOOGLE, CodeType.STANDARD);
        } else {
            // Text is returned unchanged when no conversion applies.
            result = targetText;
        }
        
        return result;
    }
    
    /**
     * 
     * 渡されたリソースからタブレットか否か判断する
     * 
     * @param res : リソース
     * @return タブレットの場合はtrue
     */
    public static boolean isTablet(Resources res) {
        // API level 4 のScreenSize APIs (ScreenSize, SMALLER_THAN_NORMAL,SMALLER_THAN_LARGE, etc.)
        return (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
