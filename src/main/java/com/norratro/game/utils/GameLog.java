/*
 * Writes debug and error messages to Logcat under one fixed tag. getString() prefixes each message
 * with the simple class name, file and line of the code that called the logging method. d() always
 * logs, while both e() overloads first check Log.isLoggable for ERROR under that tag; the overload
 * taking only a throwable logs an empty message without the caller prefix.
 */
package com.norratro.game.utils;

import android.util.Log;

public final class GameLog {

    /** デバッグログを出力する際のタグ */
    public static final String DBG_TAG = "VIVIDGame";

    /**
     * プリントするべきログを取得する
     * @param log ログ
     * @return プリント文字列
     */
    private static final String getString (String log) {
        Throwable t = new Throwable();
        // Index 2 skips getString itself at 0 and the calling d or e at 1, landing on their
        // caller; calling getString from any other depth would name a different frame.
        StackTraceElement s = t.getStackTrace()[2];

        StringBuffer strb = new StringBuffer(256);
        strb.append("[");

        /* クラス名称 */
        String className = s.getClassName();
        // Example: com.norratro.game.Foo becomes Foo; a name without a dot is kept whole.
        int lastDot = className.lastIndexOf('.');
        if (lastDot != -1) {
            className = className.substring(lastDot + 1);
        }
        strb.append(className);

        if (s.getFileName() != null) {
            strb.append(":");
            strb.append(s.getFileName());
        }

        if (s.getLineNumber() != -1) {
            strb.append(":");
            strb.append(s.getLineNumber());
        }

        strb.append("] ");
        strb.append(log);

        return strb.toString();
    }

    public static void d(String log) {
        android.util.Log.d(GameLog.DBG_TAG, getString(log));
    }

    public static void e(String log, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            android.util.Log.e(GameLog.DBG_TAG, getString(log), tr);
        }
    }

    public static void e(Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            android.util.Log.e(GameLog.DBG_TAG, "", tr);
        }
    }

    /**
     * ログレベルを取得
     * @param loglevel ログレベル
     * @return true: 出力可 false: 出力不可
     */
    private static final boolean isLoggable(int loglevel) {
        return android.util.Log.isLoggable(GameLog.DBG_TAG, loglevel);
    }
}
