package com.norratro;

import android.os.Message;

/**
 * What the game activity does for the game web view.
 */
public interface GgeeGameWebViewOnListener {
	/** A purchase succeeded: show url. */
	void onPurchaseSuccess(String url);

	void onMessage(Message msg);

	/** The page ends the game. */
	void onGameFinish();

	/** Ask the user whether to end the game. */
	void onGameFinishDialog();
}
