package com.norratro.game.unity;

/**
 * @brief Unity操作通知リスナ
 *
 */
public interface UnityOnListener {
	/**
	 * @brief 表示
	 */
	void onVisibleUnity();
	
	/**
	 * @brief 非表示
	 */
	void onGoneUnity(boolean isLoadPage);
	
	/**
	 * @brief 初期化完了
	 */
	void onInitFinish();

	/**
	 * @brief プログレス表示
	 */
	void onProgress(boolean isShow);
	
	/**
	 * @brief GameTopに変更
	 */
	void onLoadJavascriptGameTop();
	
	/**
	 * @brief GameViewに変更
	 */
	void onLoadJavascriptGameView(String url);
}
