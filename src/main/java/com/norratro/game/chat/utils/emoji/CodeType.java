package com.norratro.game.chat.utils.emoji;

/**
 * 絵文字コードのタイプ
 * 
 */
public enum CodeType {
    /** 標準のUnicode */
    STANDARD(0, "unicode"),
    /** Googleの絵文字(Private Coding Area(PCA) */
    GOOGLE(1, "google"),
    /** ドコモ絵文字(PCA) */
    DOCOMO(2, "docomo"),
    /** au絵文字(PCA) */
    AU(3, "kddi"),
    /** Softbank絵文字(PCA) */
    SOFTBANK(4, "softbank");

    /**
     * Used as the array index into per-type code point arrays and maps. Values must stay unique
     * and run from 0 up to the number of constants minus 1.
     */
    private int num;
    /**
     * The JSON key read for this type's code.
     */
    private String dataString;

    /**
     * コンストラクタ
     * 
     * @param num
     *            数値(コード用
     * @param data
     *            文字列(JSONの該当項目用
     */
    CodeType(int num, String data) {
        this.num = num;
        this.dataString = data;
    }

    /**
     * コード用の数値を取得
     * 
     * @return コード用の数値
     */
    public int getIntValue() {
        return num;
    }

    /**
     * JSONの項目名を取得
     * 
     * @return JSON用の項目名
     */
    public String getDataString() {
        return dataString;
    }
}
