/*
 * Queues movie requests and drives their display through one Handler that WebMovieView also posts
 * to. A set message parses JSON into WebMovieData, drops duplicates, and starts the view at once
 * only when the queue was empty, so the head of the queue is the movie being shown. The view's
 * initialized, prepared and completion messages then size and show it, notify the listener, and
 * either start the next queued movie or hide the layout and report completion. init must run
 * before any message arrives, because it creates the queue and the layout parameters.
 */
package com.norratro.game.media;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.norratro.game.utils.GameLog;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Web動画再生時のコントローラー
 *
 */
public final class WebMovieManager
{
	private Activity mActivity;
	private WebMovieView mMovieView;
	private RelativeLayout mMovieLayout;
	private Queue<WebMovieData> mQueue;
	private WebMovieListener mListener;

	// アスペクトレシオを保持するレイアウトパラメータ
	private RelativeLayout.LayoutParams mKeepAspectParams;
	// アスペクトレシオを無視するレイアウトパラメータ
	private RelativeLayout.LayoutParams mIgnoreAspectParams;

	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * creates this manager.
	 */
	private final Handler mHandler = new Handler() {
		/*
		 * (非 Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case WebMovieConstants.HANDLER_MSG_MOVIE_SET:
					{
						GameLog.d("HANDLER_MSG_MOVIE_SET");

						// メッセージでJSON文字列が渡されるので、WebMovieDataを生成
						String json = (String)msg.obj;
						WebMovieData vdata = new WebMovieData(mActivity);
						vdata.parseMovieInfoJson(json);

						// contains relies on WebMovieData.equals, so a request with the same
						// source and options as any queued one, including the one playing, is
						// ignored.
						if (mQueue.contains(vdata)) {
							GameLog.d("HANDLER_MSG_MOVIE_SET: duplicate video data!!!");
							//キューに同じデータがあれば何もしない
							break;
						}

						// An empty queue means nothing is playing; otherwise the new item waits
						// until earlier completions reach it.
						if (mQueue.peek() == null) {
							//キューが空の場合はinitVideoSettingsを直接呼ぶ
							mQueue.offer(vdata);
							mMovieView.initVideoSettings(vdata);
						}
						else {
							//キューにデータがある場合はofferのみ
							mQueue.offer(vdata);
						}
					}
					break;

				case WebMovieConstants.HANDLER_MSG_MOVIE_INITIALIZED:
					{
						GameLog.d("HANDLER_MSG_MOVIE_INITIALIZED");

						// レイアウトをインスタンスに適用
						mMovieLayout.bringToFront();
						mMovieView.bringToFront();

						WebMovieData current = mQueue.peek();
						// Only aspect-fit uses the aspect-keeping parameters; aspect-fill and
						// scale-to-fill both use the edge-aligned ones.
						if (current.getLayout() == WebMovieData.VIDEO_LAYOUT_ASPECTFIT) {
							// アスペクトレシオを保持して再生（余白あり）
							mMovieLayout.updateViewLayout(mMovieView, mKeepAspectParams);
						}
						else {
							// アスペクトレシオを保持せずに再生（余白なし）
							mMovieLayout.updateViewLayout(mMovieView, mIgnoreAspectParams);
						}

						mMovieLayout.setVisibility(View.VISIBLE);
						mMovieView.setVisibility(View.VISIBLE);
						mMovieLayout.requestFocus();
					}
					break;

				case WebMovieConstants.HANDLER_MSG_MOVIE_PREPARED:
					{
						GameLog.d("HANDLER_MSG_MOVIE_PREPARED");
						mMovieView.bringToFront();
						// The view sends a Boolean here, which is unboxed and forwarded as
						// onPrepared's argument.
						boolean b = (Boolean)msg.obj;
						mListener.onPrepared(b);
					}
					break;

				case WebMovieConstants.HANDLER_MSG_MOVIE_COMPLETION:
					{
						GameLog.d("HANDLER_MSG_MOVIE_COMPLETION");
						// 再生が終わった動画をキューから取り出し
						WebMovieData data = mQueue.poll();
						// 次の動画データを取得
						WebMovieData next = mQueue.peek();

						if (next != null) {
							// −−−−−−−−−−−−−−−−−−
							// 次の動画があれば、新しい動画データで再生準備
							// −−−−−−−−−−−−−−−−−−
							GameLog.d(" +++++ play next video");
							mMovieView.initVideoSettings(next);
						}
						else {
							// −−−−−−−−−−−−−−−−−−−−
							// 表示を消して、再生終了したことをリスナーに通知
							// −−−−−−−−−−−−−−−−−−−−
							GameLog.d(" +++++ end video");
							mMovieLayout.setVisibility(View.GONE);
							mMovieView.setVisibility(View.GONE);
							// The views are hidden before the listener learns that the queue has
							// run out.
							mListener.onComplete();
						}

					}
					break;
				default:
					GameLog.d("Unknown Message!:" + msg.what);
					break;
				}
			} catch (Exception e) {
				// Any exception, such as a message arriving before init or a null listener, is
				// logged and the message is dropped.
				GameLog.e("handler error", e);
			}
		}
	};

	/**
	 * Webビュー再生準備
	 * @param a アクティビティ
	 * @param layout レイアウト
	 * @param v ビューインスタンス
	 * @param l リスナー
	 */
	public void init(Activity a, RelativeLayout layout, WebMovieView v, WebMovieListener l) {
		mActivity = a;
		mListener = l;

		mMovieLayout = layout;
		mMovieLayout.bringToFront();

		mMovieView = v;
		mMovieView.bringToFront();
		mMovieView.setHandler(mHandler);

		// アスペクトレシオを保持
		mKeepAspectParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Fills the width and centres vertically, with no top or bottom alignment.
		mKeepAspectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);		
		mKeepAspectParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		mKeepAspectParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		// アスペクトレシオを無視
		mIgnoreAspectParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mIgnoreAspectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		mIgnoreAspectParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// Pinned to all four parent edges, so the view stretches over the whole layout.
		mIgnoreAspectParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE); 
		mIgnoreAspectParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		mQueue = new LinkedList<WebMovieData>();
	}

	/**
	 * ハンドラーを取得する
	 *
	 * @return ハンドラー
	 */
	public Handler getHandler() {
		return mHandler;
	}
}
