package com.norratro.game.media;

/**
 * Web動画再生コールバック用インターフェース。
 *
 */
public interface WebMovieListener {

	/**
	 * 再生終了時コールバック
	 */
	public void onComplete();

	/**
	 * 再生準備完了時コールバック
	 *
	 * @param hasBgm bgmがあるか判定
	 */
	public void onPrepared(boolean hasBgm);
}
