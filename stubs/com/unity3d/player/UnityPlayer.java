// Stand-in for the Unity engine player: no engine runs here. It is a dark view that takes touches,
// and it records the messages sent to the engine so tests can read them back.
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnityPlayer extends FrameLayout {

	private static final List<List<String>> sSentMessages = new ArrayList<List<String>>();

	private final Bundle mSettings = new Bundle();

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

	public void init(int glesMode, boolean trueColor) {
	}

	public View getView() {
		return this;
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void pause() {
	}

	public void resume() {
	}

	/** Ends nothing: the process keeps running. */
	public void quit() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
