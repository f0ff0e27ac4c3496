/*
 * Extends the parent JavaScript command handler with one extra command. doInBackground defers to
 * the parent first; when the parent returns the getResult(-2) marker, it reads "cmd" from the
 * command JSON. For "playMovie" it forwards the "json" field to the movie handler and reports
 * getResult(0). Any exception makes the result null.
 */
package com.norratro.game;

import android.os.Handler;
import android.os.Message;

import com.norratro.game.media.WebMovieConstants;
import com.norratro.game.utils.GameLog;

import org.json.JSONObject;

public class MediaJSCommand<Params, Progress, Result> extends FrameJSCommand<Object, Void, String> {

	/**
	 * Set through setHandler after construction; a null handler makes playMovie report success
	 * without sending anything.
	 */
	private Handler mHandler;

	public MediaJSCommand setHandler(Handler handler) {
		mHandler = handler;

		return this;
	}

	@Override
	protected String doInBackground(Object... params) {
		GameLog.d("doInBackground");
		String ret = null;
		try {
			ret = super.doInBackground(params);
			if (ret != null) {
				// 親クラスで処理できなかったコマンドを処理する
				if (ret.equals(getResult(-2))) {
					JSONObject obj = new JSONObject(getCommand());
					String cmd = obj.getString("cmd");
					if (cmd.equals("playMovie")) {
						if (mHandler != null) {
							Message msg = mHandler.obtainMessage(WebMovieConstants.HANDLER_MSG_MOVIE_SET, obj.getString("json"));
							mHandler.sendMessage(msg);
						}

						ret = getResult(0);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

}
