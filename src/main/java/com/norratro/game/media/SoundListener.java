package com.norratro.game.media;

/**
 * SoundListener
 * 
 */
public interface SoundListener {

	/**
	 * 他の音を出力している場合に true を返して下さい.
	 * 
	 * @return true の場合、その他の音出力がされているのでBGMは出力しない
	 */
	public boolean isDelay();
}
