package com.norratro.game.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.norratro.game.utils.GameLog;

/**
 * WebViewから再生動画
 */
public class WebMovieView extends VideoView implements 
											MediaPlayer.OnCompletionListener,
											MediaPlayer.OnErrorListener,
											MediaPlayer.OnPreparedListener{
	
	/**
	 * Defaults are set identically by all three constructors. Only the WebMovieData overload of
	 * initVideoSettings changes these flags.
	 */
	private boolean mIsCancelable;
	private boolean mIsRepeatable;
	private boolean mIsGameBgmSuspendable;
	
	private Handler mHandler;

	/**
	 *  コンストラクタ
	 * @param context コンテキスト
	 */
	public WebMovieView(Context context) {
		super(context);
		GameLog.d("WebMovieView 1");
		mIsCancelable = true;
		mIsRepeatable = false;
		mIsGameBgmSuspendable = true;
		// Draws the video surface above the window, so it is not hidden behind other views in the
		// same window.
		setZOrderOnTop(true);
		setListener();
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs AttributeSet
	 */
	public WebMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		GameLog.d("WebMovieView 2");
		mIsCancelable = true;
		mIsRepeatable = false;
		mIsGameBgmSuspendable = true;
		setZOrderOnTop(true);
		setListener();
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs AttributeSet
	 * @param defStyle int値
	 */
	public WebMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setZOrderOnTop(true);
		GameLog.d("WebMovieView 3");
		mIsCancelable = true;
		mIsRepeatable = false;
		mIsGameBgmSuspendable = true;
		setListener();
	}

	/**
	 * 動画再生初期設定(WebViewで実装する場合は、WebViewのActivityからこの関数を読んでください)
	 * @param uri Uri
	 */
	public void initVideoSettings(Uri uri){
		GameLog.d("+++++++++++++++ "+"initVideoSettings("+uri+")");
		// This overload resets cancel and repeat to their defaults but keeps mIsGameBgmSuspendable
		// as last set.
		mIsCancelable = true;
		mIsRepeatable = false;
		// Uri.EMPTY is compared by reference. A null or EMPTY uri skips playback and sends no
		// INITIALIZED message.
		if(uri != null && uri != Uri.EMPTY) {
			setVideoURI(uri);
			//動画再生
			sendMessageToHandler(WebMovieConstants.HANDLER_MSG_MOVIE_INITIALIZED);
		}
	}
	
	/**
	 * 動画再生初期設定(WebViewで実装する場合は、WebViewのActivityからこの関数を読んでください)
	 * @param data WebMovieData
	 */
	public void initVideoSettings(WebMovieData data){
		GameLog.d("+++++++++++++++ "+"initVideoSettings(WebMovieData)");
		if(data != null) {
			mIsCancelable = data.isCancelable();
			mIsRepeatable = data.isRepeatable();
			mIsGameBgmSuspendable = data.isGameBgmSuspendable();
			Uri uri = data.getUri();
			if(uri != null && uri != Uri.EMPTY) {
				setVideoURI(uri);
				//動画再生
				sendMessageToHandler(WebMovieConstants.HANDLER_MSG_MOVIE_INITIALIZED);
			}
		}
	}
	
	/**
	 * Handlerのセッテイング
	 *  Activityから動画再生指示をするためにHandlerを設定する
	 * @param gameHandler Handler
	 */
	public void setHandler(Handler gameHandler){
		// Without a handler every message is dropped, so set it before initVideoSettings or the
		// play request is lost.
		mHandler = gameHandler;
	}

	/**
	 * @see android.media.MediaPlayer.OnPreparedListener onPreparedメソッド
	 * @param mp MediaPlayer
	 */
	public void onPrepared(MediaPlayer mp) {
		GameLog.d("+++++++++++++++ "+"onPrepared");
		// PREPARED carries the BGM-suspend flag as a Boolean in obj and is sent before start(),
		// so the handler can act before the video's audio begins.
		sendMessageToHandler(WebMovieConstants.HANDLER_MSG_MOVIE_PREPARED, mIsGameBgmSuspendable);
		//繰り返し設定の場合
		if(mIsRepeatable) {
			mp.setLooping(true);
		}
		// Mute is read once here; changing it later does not affect this playback.
		if(SoundManager.getInstance().isMute()) {
			mp.setVolume(0, 0);
		}
		mp.start();
	}

	/**
	 * @see android.media.MediaPlayer.OnErrorListener onErrorメソッド
	 * @param mp MediaPlayer
	 * @param what int値
	 * @param extra int値
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		GameLog.d("+++++++++++++++ "+"onError("+what+", "+extra+")");
		// Errors, completion, Back and cancelling touches all send COMPLETION. The error is
		// reported as handled, so the player shows no dialog and sends no completion after it.
		forceStop();
		return true;
	}
	
	/**
	 * @see android.media.MediaPlayer.OnCompletionListener onCompletionメソッド
	 * @param mp MediaPlayer
	 */
	public void onCompletion(MediaPlayer mp) {
		GameLog.d("+++++++++++++++ "+"onCompletion");
		sendMessageToHandler(WebMovieConstants.HANDLER_MSG_MOVIE_COMPLETION);
	}

	/**
	 * @see android.view.View.onKeyDown onKeyDown
	 * @param keyCode キーコード
	 * @param event KeyEvent
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GameLog.d("+++++++++++++++ "+"onKeyDown");
		boolean result = false;
		switch(keyCode) {
		// Back always stops the video, even when mIsCancelable is false; only touch honours that
		// flag.
		case KeyEvent.KEYCODE_BACK:
			forceStop();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	/**
	 * onTouchEvent
	 * @param event MotionEvent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		GameLog.d("+++++++++++++++ "+"onTouchEvent");
		int stat = event.getAction();
		boolean result = false;
		switch(stat) {
		case MotionEvent.ACTION_DOWN:
			// 動画解除ができる設定の場合のみに動画を止める
			if(mIsCancelable) {
				forceStop();
			}
			// ACTION_DOWN is consumed even when not cancelable, so the rest of the gesture stays
			// with this view instead of going to super.
			result = true;
			break;
		default:
			result = super.onTouchEvent(event);
			break;
		}
		return result;
	}
	
	/**
	 * リスナセット
	 */
	private void setListener(){
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnPreparedListener(this);
	}
	
	/**
	 * 動画停止
	 */
	private void forceStop(){
		GameLog.d("+++++++++++++++ "+"forceStop");
		// COMPLETION is sent whether or not playback was running, so the handler is told even if
		// the video never started.
		if(isPlaying()) {
			stopPlayback();
		}
		sendMessageToHandler(WebMovieConstants.HANDLER_MSG_MOVIE_COMPLETION);
	}

	/**
	 * メディア用Handlerメッセージ送信
	 */
	private void sendMessageToHandler(int msg) {
		if(mHandler != null) {
			mHandler.sendEmptyMessage(msg);
		}
	}

	/**
	 * メディア用Handlerメッセージ送信(BGM停止あり)
	 */
	private void sendMessageToHandler(int msg, boolean suspendable) {
		if(mHandler != null) {
			Message message = mHandler.obtainMessage(msg, Boolean.valueOf(suspendable));
			mHandler.sendMessage(message);
		}
	}

}
