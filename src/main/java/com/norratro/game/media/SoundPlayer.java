/*
 * Wraps one MediaPlayer at a time, loaded either from a file path or from a raw resource id, and
 * tracks pause, mute and prepared state so playback starts only when all three allow it. Each set
 * call releases the previous player first, so one instance holds one source. Non-looping players
 * release themselves when playback completes; looping ones stay until destroy or the next set.
 */
package com.norratro.game.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.norratro.game.utils.GameLog;

/**
 * サウンドの再生とコントロールを行う基底クラス
 * 
 */
public class SoundPlayer implements MediaPlayer.OnPreparedListener {

	private MediaPlayer mPlayer = null;
	private String mPath = null;
	private boolean mIsPause = false;
	private boolean mIsMute = false;
	private boolean mIsPrepared = false;
	/**
	 * -1 marks that no resource id is loaded; destroy restores it, so isEqual(int) is false for
	 * any real id after a path source or after release.
	 */
	private int mPlayingSourceId = -1;

	/**
	 * @param c コンテキスト
	 * @param path パス
	 * @param isLoop ループの場合true
	 * @param isMute ミュートの場合true
	 * @throws Exception 例外
	 */
	public void set(Context c, String path, boolean isLoop, boolean isMute) throws Exception {

		if (mPlayer != null) {
			destroy();
		}

		// Cleared before the new player is built so resume and unmute cannot start it until
		// onPrepared marks it ready.
		mIsPrepared = false;

		mPlayer = new MediaPlayer();
		mPlayer.setDataSource(path);
		mPlayer.setOnPreparedListener(this);
		mPlayer.prepare();
		mPlayer.setLooping(isLoop);
		mIsMute = isMute;
		if (!isLoop) {
			// Only one-shot sounds clean up on completion, since a looping player never completes.
			mPlayer.setOnCompletionListener(EndDeleteListener);
		}
		mPath = path;
	}


	/**
	 * @param c コンテキスト
	 * @param sourceId ソースID
	 * @param isLoop ループの場合true
	 * @param isMute ミュートの場合true
	 * @throws Exception 例外
	 */
	public void set(Context c, int sourceId, boolean isLoop, boolean isMute) throws Exception {

		if (mPlayer != null) {
			destroy();
		}

		mIsPrepared = false;

		mPlayer = MediaPlayer.create(c, sourceId);
		mPlayer.setLooping(isLoop);
		mPlayer.setOnPreparedListener(this);
		mIsMute = isMute;
		if (!isLoop) {
			mPlayer.setOnCompletionListener(EndDeleteListener);
		}
		// Recorded so isEqual(int) can report that a requested id is already loaded.
		mPlayingSourceId = sourceId;
	}

	/**
	 * ミュート状態を設定する
	 * 
	 * @param isMute ミュートの場合true
	 */
	public void setMuteSettings(boolean isMute) {

		if (mPlayer != null) {

			mIsMute = isMute;

			if (isMute) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				}
			} else {

				// Unmuting starts only a prepared player; an unprepared one is started later by
				// onPrepared, which then sees mIsMute false.
				if (!mPlayer.isPlaying() && mIsPrepared) {
					mPlayer.start();
				}
			}
		}
	}


	/**
	 * パスを比較します.
	 * 
	 * @param path ファイルの絶対パス
	 * @return 等しい場合true
	 */
	public boolean isEqual(String path) {

		boolean result = false;
		try {
			// A null argument throws here and is reported as not equal.
			result = path.equals(mPath);
		} catch (Exception e) { }

		return result;
	}

	/**
	 * ソースIDがセットするIDと一致しているか判定します.
	 * 
	 * @param sourceId ソースID
	 * @return 判定結果
	 */
	public boolean isEqual(int sourceId) {
		return  (mPlayingSourceId == sourceId);
	}

	/**
	 * 停止
	 */
	public void pause() {
		GameLog.d("pause()");

		try {

			// Set even when nothing is playing, so a player that becomes prepared later is held
			// back by onPrepared.
			mIsPause = true;

			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
			}

		} catch (Exception e) {
			GameLog.e("pause error", e);
		}
	}

	/**
	 * 再開
	 */
	public void resume() {
		GameLog.d("resume()");
		try {
			mIsPause = false;

			// Playback restarts only when a player exists, is not muted and has been prepared.
			if (mPlayer != null && !mPlayer.isPlaying() && !mIsMute && mIsPrepared) {
				mPlayer.start();
			}
		} catch (Exception e) {
			GameLog.e("resume error", e);
		}
	}

	/**
	 * 一時停止
	 */
	public void stop() {
		GameLog.d("stop()");
		try {

			if (mPlayer != null) {
				mPlayer.pause();
			}

		} catch (Exception e) {
			GameLog.e("stop error", e);
		}
	}

	// 再生終了時にコールされます.
	private MediaPlayer.OnCompletionListener EndDeleteListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// The identity check means only completion of the player still held releases it.
			if (mPlayer != null && mPlayer == mp) {
				destroy();
			}
		}
	};

	/**
	 * 破棄
	 */
	public void destroy() {
		GameLog.d("destroy()");
		try {
			if (mPlayer != null) {
				mPlayer.reset();
				mPlayer.release();
				mPlayer = null;
			}

			mPath = null;
			mPlayingSourceId = -1;
		} catch (Exception e) {
			GameLog.e("destroy error", e);
		}
	}

	/**
	 * SoundPlayerが既にセットされているか判定します
	 * 
	 * @return 判定結果
	 */
	public boolean isInit() {
		return (mPlayer != null);
	}

	/*
	 * (非 Javadoc)
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	public void onPrepared(MediaPlayer mediaPlayer) {
		// 再生の準備が完了したら、再生する
		try {
			if (!mIsMute && !mIsPause) {
				mediaPlayer.start();
			}

			// Set whether or not playback started, so a later resume or unmute can start the
			// prepared player.
			mIsPrepared = true;

		} catch (Exception e) {
		}
	}
}
