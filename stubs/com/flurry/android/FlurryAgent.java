// Stand-in for the Flurry analytics SDK: nothing is sent. It records the session and the events
// so tests can read them back.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/** One logEvent call. */
	public static final class Event {
		public final String name;
		public final Map<String,String> params;

		Event(String name, Map<String,String> params) {
			this.name = name;
			this.params = params == null ? null : Collections.unmodifiableMap(new HashMap<String,String>(params));
		}
	}

	private static String sApiKey = null;
	private static boolean sSessionActive = false;
	private static final List<Event> sEvents = new ArrayList<Event>();

	private FlurryAgent() {
	}

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void setLogEnabled(boolean isEnabled) {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		sSessionActive = true;
	}

	public static synchronized void onEndSession(Context context) {
		sSessionActive = false;
	}

	public static void logEvent(String eventId, Map<String,String> params) {
		logEvent(eventId, params, false);
	}

	public static synchronized void logEvent(String eventId, Map<String,String> params, boolean timed) {
		sEvents.add(new Event(eventId, params));
	}

	public static void endTimedEvent(String eventId) {
	}

	//---- for tests

	public static synchronized boolean isSessionActive() {
		return sSessionActive;
	}

	/** The key of the last session started (kept after it ends). */
	public static synchronized String getSessionApiKey() {
		return sApiKey;
	}

	public static synchronized List<Event> getLoggedEvents() {
		return new ArrayList<Event>(sEvents);
	}

	public static synchronized void reset() {
		sApiKey = null;
		sSessionActive = false;
		sEvents.clear();
	}
}
