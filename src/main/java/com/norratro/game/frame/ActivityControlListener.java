package com.norratro.game.frame;

/**
 * ActivityControllerListenerインターフェース
 */
public interface ActivityControlListener {
	/**
	 * ゲーム読み込み画面表示
	 */
	void loadGameView();

	/**
	 * 設定画面表示
	 */
	void showSettings();

	/**
	 * Onルーム画面表示
	 */
	void showChatView();

	/**
	 * ゲーム画面へ戻る(ルーム画面からの遷移時)
	 */
	void backGameView();
}
