/*
 * Extends UnityPlayer so that touch events are reported as unhandled, and never reach Unity, while
 * UnityPlayerManager says Unity is inactive.
 */
package com.norratro.game.unity;

import android.content.ContextWrapper;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerEx extends UnityPlayer{

	public UnityPlayerEx(ContextWrapper ctw) {
		super(ctw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!UnityPlayerManager.getInstance().getIsActiveUnity()) {
			return false;
		}
		else {
			return super.onTouchEvent(event);
		}
	}
}
