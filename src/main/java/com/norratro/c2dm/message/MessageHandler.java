package com.norratro.c2dm.message;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * One push message format. MessageProcessor picks the handler by the message's "v" extra.
 */
public abstract class MessageHandler {
	protected Context mContext;
	protected Handler mHandler;

	public MessageHandler(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * @return true if this handler takes the message
	 */
	protected abstract boolean isPossible(Intent intent);

	protected abstract void execute(Intent intent);
}
