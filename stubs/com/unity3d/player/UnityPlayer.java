// Stand-in for the Unity engine player: no engine runs here. It is a dark view that takes touches,
// and it records the messages sent to the engine and the calls made on the player so tests can
// read them back. Like the engine, once initialised and first resumed it reports
// {"command":"startup"} through the static resultUnityMessage(Activity, String) of its context's
// class (looked up by reflection, on the main looper); every other engine reply is left to tests.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

	private static final List<List<String>> sSentMessages = new ArrayList<List<String>>();

	private final Bundle mSettings = new Bundle();
	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
	private boolean mInitialized = false;
	private boolean mStarted = false;

	public UnityPlayer(ContextWrapper context) {
		super(context);
		setBackgroundColor(Color.rgb(16, 16, 24));
	}

	/** Any thread. Recorded as [gameObject, methodName, message]. */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		synchronized (sSentMessages) {
			sSentMessages.add(Arrays.asList(gameObject, methodName, message));
		}
	}

	/** A copy of the messages sent so far, oldest first, each [gameObject, methodName, message]. */
	public static List<List<String>> getSentMessages() {
		synchronized (sSentMessages) {
			return new ArrayList<List<String>>(sSentMessages);
		}
	}

	public static void clearSentMessages() {
		synchronized (sSentMessages) {
			sSentMessages.clear();
		}
	}

	public Bundle getSettings() {
		return mSettings;
	}

	/** The calls made on this player, oldest first: "init 1 false", "resume", "pause", "focus true", ... */
	public List<String> getCalls() {
		synchronized (mCalls) {
			return new ArrayList<String>(mCalls);
		}
	}

	public void init(int glesMode, boolean trueColor) {
		mCalls.add("init " + glesMode + " " + trueColor);
		mInitialized = true;
	}

	public View getView() {
		return this;
	}

	public void windowFocusChanged(boolean hasFocus) {
		mCalls.add("focus " + hasFocus);
	}

	public void configurationChanged(Configuration newConfig) {
		mCalls.add("configuration " + newConfig.orientation);
	}

	public void pause() {
		mCalls.add("pause");
	}

	public void resume() {
		mCalls.add("resume");
		if (mInitialized && !mStarted) {
			mStarted = true;
			final Context context = getContext();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					try {
						context.getClass().getMethod("resultUnityMessage", Activity.class, String.class)
								.invoke(null, context, "{\"command\":\"startup\"}");
					} catch (Exception e) {
						// not hosted by the Unity activity: nobody to report to
					}
				}
			});
		}
	}

	/** Ends nothing: the process keeps running. */
	public void quit() {
		mCalls.add("quit");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
