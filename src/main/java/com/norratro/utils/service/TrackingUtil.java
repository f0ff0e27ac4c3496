package com.norratro.utils.service;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Sends each tracking call to every tracker (Adjust and Flurry). A tracker that fails never
 * breaks the caller.
 */
public final class TrackingUtil {

	private static final ITracker[] sTrackers = { new TrackerGameOriginal(), new TrackerFlurry() };

	private static Context sContext;
	private static int sLockCount = 0;

	/**
	 * Trackers name themselves here while they send; nothing reads it, so it is not kept.
	 */
	public static final class Attribute {
		public static void setTracker(ITracker tracker) {
		}
	}

	public enum IntFormat {
		DECIMAL;

		public String getString(int value) {
			return Integer.toString(value);
		}
	}

	private interface Call {
		void run(ITracker tracker);
	}

	private static void each(Call call) {
		for (ITracker tracker : sTrackers) {
			try {
				call.run(tracker);
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}
		}
	}

	public static void setContext(final Context context) {
		sContext = context.getApplicationContext();
		each(new Call() {
			public void run(ITracker t) {
				t.setContext(sContext);
			}
		});
	}

	public static void setKey(final String trackingKey, final String trackingSecret) {
		each(new Call() {
			public void run(ITracker t) {
				t.setKey(trackingKey, trackingSecret);
			}
		});
	}

	public static void setRootTag(final String tag) {
		each(new Call() {
			public void run(ITracker t) {
				t.setRootTag(tag);
			}
		});
	}

	/**
	 * Counts the users of the trackers; see unlock.
	 */
	public static synchronized void lock(String name) {
		sLockCount++;
		RuntimeLog.d("lock " + name + " " + sLockCount);
	}

	/**
	 * The last unlock ends the sessions and sends what is pending.
	 */
	public static synchronized void unlock(String name) {
		if (sLockCount > 0) {
			sLockCount--;
		}
		RuntimeLog.d("unlock " + name + " " + sLockCount);
		if (sLockCount == 0) {
			each(new Call() {
				public void run(ITracker t) {
					t.stopSession();
					t.dispatch();
				}
			});
		}
	}

	public static void trackEvent(final String eventName) {
		each(new Call() {
			public void run(ITracker t) {
				t.trackEvent(eventName);
			}
		});
	}

	public static void trackEvent(final String eventName, final String tag) {
		each(new Call() {
			public void run(ITracker t) {
				t.trackEventWithString(eventName, tag);
			}
		});
	}

	/**
	 * A user event; ("adjust", token) sends the Adjust event of that token.
	 */
	public static void trackUserEventWithValue(String name, String value) {
		trackEvent("user/" + name, value);
	}

	public static void trackPageView(final String pageTitle) {
		each(new Call() {
			public void run(ITracker t) {
				t.trackPageView(pageTitle);
			}
		});
	}

	public static void launchGame() {
		trackEvent("launch");
	}

	/**
	 * The game screen shows: sessions stopped by pauseGameView start again.
	 */
	public static void trackGameView(String pageTitle) {
		if (sContext != null) {
			setContext(sContext);
		}
		trackPageView(pageTitle == null ? "game" : pageTitle);
	}

	public static void pauseGameView() {
		each(new Call() {
			public void run(ITracker t) {
				t.stopSession();
			}
		});
	}
}
