package com.norratro.game.media;

import android.content.Context;

import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.SharedPreferenceUtil;

/**
 * BGMとSEを管理するクラス
 * 
 */
public class SoundManager {

	/**
	 * Created eagerly, and the constructor calls init(), so mBgm already holds a SoundPlayer
	 * before the first getInstance() call returns.
	 */
	private static SoundManager instance = new SoundManager();
	private SoundPlayer mBgm = null;
	private boolean mIsMute = false;
	private int mCacheBgmId = 0;
	private SoundListener mListener = null;
	private static String IS_MUTE = "IS_MUTE";

	/**
	 * インスタンスを取得する
	 * 
	 * @return インスタンス
	 */
	public static SoundManager getInstance() {
	    return instance;
	}

	/**
	 * @param c コンテキスト
	 */
	public void initMuteSettings(Context c) {
		// Only the stored value "1" turns mute on. Any other value, or no value, leaves the
		// current flag as it is rather than clearing it.
		String ret = SharedPreferenceUtil.getShareData(c, SoundManager.IS_MUTE);
		if (ret != null && ret.equals("1")) {
			mIsMute = true;
		}
	}

	private SoundManager() {
		//シングルトンにするためprivateなコンストラクタとする
	    init();
	}

	/**
	 * 初期化処理を行う
	 */
	public void init() {
		GameLog.d("init()");
		// Releases the existing player before replacing it, so calling init() twice does not leave
		// the old MediaPlayer alive.
		if (mBgm != null) {
			destroy();
		}

		mBgm = new SoundPlayer();
	}

	/**
	 * 音源のリソースを開放する
	 */
	public void destroy() {
		GameLog.d("destroy()");
		if (mBgm != null) {
			mBgm.destroy();
			mBgm = null;
		}
	}

	/**
	 * BGMを一時停止する
	 */
	public void pause() {
		GameLog.d("pause()");
		if (mBgm != null) {
			mBgm.pause();
		}
	}

	/**
	 * @param isMute ミュートにする場合はtrue
	 * @param c コンテキスト
	 */
	public void setMuteStatus(Context c, boolean isMute) {
		mIsMute = isMute;
		// Saved under the same key and the same "1"/"0" format that initMuteSettings reads.
		SharedPreferenceUtil.setShareData(c, SoundManager.IS_MUTE, isMute ? "1": "0");

		if (mBgm != null) {
			// Applies to the running BGM at once: muting pauses it, and unmuting restarts it only
			// if it was already prepared.
			mBgm.setMuteSettings(mIsMute);
		}
	}

	/**
	 * @param c コンテキスト
	 */
	public void refreshCacheBgm(Context c) {

		try {
			// An id of 0 means nothing is cached. The id is cleared after one replay, so each
			// cached BGM is replayed at most once.
			if (mCacheBgmId != 0) {
				mBgm.set(c, mCacheBgmId, true, mIsMute);
				mCacheBgmId = 0;
			}
		} catch (Exception e) {
			GameLog.e("refreshCacheBgm error", e);
		}
	}

	/**
	 * @return ミュートの場合true
	 */
	public boolean isMute() {
		return mIsMute;
	}


	/**
	 * BGMを再開する
	 */
	public void resume() {
		GameLog.d("resume()");
		if (mBgm != null) {
			mBgm.resume();
		}

	}

	/**
	 * BGMを停止する
	 */
	public void stop() {
		GameLog.d("stop()");
		if (mBgm != null) {
			mBgm.stop();
		}
	}

	/**
	 * BGMが初期化済みか
	 * @return BGMが初期化済みの場合true
	 */
	public boolean isBGMInit() {
		// Returns false both when there is no SoundPlayer and when the SoundPlayer holds no
		// MediaPlayer.
		return (mBgm != null) ? mBgm.isInit() : false;
	}

	/**
	 * Raw I/Dを指定してBGMを再生します. sourceIdが0の場合や再生中と同じ場合は何もしません.
	 * 
	 * @param c Contextインスタンス
	 * @param sourceId Raw ID
	 */

	public void playBGM(Context c, int sourceId) {
		GameLog.d("playBGM( " + sourceId + " )");
		try {
			if (mBgm == null) {
				// Recreates the player after destroy(), so playBGM still works after the BGM has
				// been released.
				init();
			}

			if (c == null) {
				GameLog.d("context is null");
			}

			if (mBgm == null) {
				GameLog.d("mBgm is null");
			}

			if (mBgm.isEqual(sourceId)) {
				GameLog.d("sourceId is eqaul");
			}

			// An id of 0 is ignored, and so is the id already loaded, so repeated calls with the
			// same track do not restart the looping BGM.
			if (mBgm != null && sourceId != 0 && !mBgm.isEqual(sourceId)) {
				// While the listener says other sound is playing, the id is kept for refreshCacheBgm.
				if (mListener != null && mListener.isDelay()) {
					mCacheBgmId = sourceId;
				} else {
					mBgm.set(c, sourceId, true, mIsMute);
				}
			}
		} catch (Exception e) {
			GameLog.e("playBGM error", e);
		}
	}

	/**
	 * Raw I/Dを指定してSEを再生します.
	 * 
	 * @param c Contextインスタンス
	 * @param sourceId Raw ID
	 */
	public void playSE(Context c, int sourceId) {
		GameLog.d("playSE( " + sourceId + " )");
		// While muted no SE is made: its player would never start, so it would never complete
		// and be released.
		if (mIsMute) {
			return;
		}
		try {
			// Each SE gets its own SoundPlayer that nothing else keeps. It is non-looping, so its
			// completion listener releases the MediaPlayer.
			SoundPlayer se = new SoundPlayer();
			se.set(c, sourceId, false, mIsMute);
		} catch (Exception e) {
			GameLog.e("PlaySE error", e);
		}
	}

	/**
	 * @param c コンテキスト
	 * @param path urlパス
	 */
	public void playSE(Context c, String path) {
		GameLog.d("playSE( " + path + " )");
		if (mIsMute) {
			return;
		}
		try {
			SoundPlayer se = new SoundPlayer();
			se.set(c, path, false, mIsMute);
		} catch (Exception e) {
			GameLog.e("PlaySE error", e);
		}
	}

	/**
	 * @param l リスナー
	 */
	public void setListener(SoundListener l) {
		this.mListener = l;
	}
}
