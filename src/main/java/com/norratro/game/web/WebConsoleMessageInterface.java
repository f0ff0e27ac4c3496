package com.norratro.game.web;

/**
 * Consoleメッセージのインターフェースクラス
 */
public interface WebConsoleMessageInterface {

    /**
     * メッセージコールバック
     * @param message コンソールメッセージ
     */
    public void onMessage(String message);
}
