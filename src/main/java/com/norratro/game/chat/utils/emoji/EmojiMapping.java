/*
 * Holds one emoji's code value for every CodeType, indexed by getIntValue, plus its fallback text.
 * A value above 32 bits packs two code points, the first in the high word, and zero means the type
 * has no code. getString rebuilds the character or pair or returns the fallback; EmojiTable keys
 * its maps with getCodePoint and finds entries by text with isFallback.
 */
package com.norratro.game.chat.utils.emoji;

/**
 * 絵文字の対応テーブル
 */
final class EmojiMapping {
    private final String fallback;
    private final long[] codePoint;

    /**
     * コンストラクタ.
     * 
     * @param codePoint
     *            : 各コードのコードポイント(配列のインデックスはcodeTypeのgetIntValue())
     * @param fallbackString
     *            : テキストに替えの文字
     */
    public EmojiMapping(long[] codePoint, String fallbackString) {
        // One slot per CodeType is needed because getCodePoint and getString index by getIntValue;
        // extra slots are ignored.
        if (codePoint.length < CodeType.values().length) {
            throw new IllegalArgumentException();
        }
        // Cloned so later changes to the caller's array do not alter this mapping.
        this.codePoint = codePoint.clone();
        this.fallback = fallbackString;
    }

    /**
     * 指定したコードの文字列を取得
     * 
     * @param codeType
     *            : 指定したコードの種類
     * @return 指定した文字コード文字列
     */
    public String getString(CodeType codeType) {
        String result;
        // codePointデータが無い場合はfallback文字を返す
        if (codePoint == null) {
            result = this.fallback;
        } else if (codePoint[codeType.getIntValue()] == 0) {
            result = this.fallback;
        } else {
            int[] cps;
            // A nonzero high word means a pair: 0x1f1e80001f1f3 splits into 0x1f1e8 and 0x1f1f3,
            // giving a two-code-point string.
            if ((this.codePoint[codeType.getIntValue()] & 0xffffffff00000000L) != 0) {
                cps = new int[] {
                        (int) ((this.codePoint[codeType.getIntValue()] & 0xffffffff00000000L) >> 32),
                        (int) (this.codePoint[codeType.getIntValue()] & 0x00000000ffffffffL) };
            } else {
                cps = new int[] { (int) (this.codePoint[codeType.getIntValue()] & 0x00000000ffffffffL) };
            }
            result = new String(cps, 0, cps.length);
        }
        return result;
    }

    /**
     * 指定したコードのコードポイントを取得
     * 
     * @param codeType
     *            : 指定したコードの種類
     * @return 指定した文字コード
     */
    public long getCodePoint(CodeType codeType) {
        return codePoint[codeType.getIntValue()];
    }

    /**
     * fallback文字か否かを返します。
     * 
     * @param fallbackText
     *            : fallback文字
     * @return 一致した場合はtrue
     */
    public boolean isFallback(String fallbackText) {
        // The stored fallback is never null here, since EmojiTable passes "" for a missing key,
        // while a null argument would throw.
        if (fallbackText.equals(this.fallback)) {
            return true;
        }
        return false;
    }
}
