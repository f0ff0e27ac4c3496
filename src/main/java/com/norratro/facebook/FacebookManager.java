/*
 * Keeps one app-wide FacebookManager, built when the class loads, holding a single
 * FacebookApiInterface that setInterface replaces and getInterface returns.
 */
package com.norratro.facebook;

/**
 * Holds the app's Facebook implementation.
 */
public class FacebookManager {
	private static final FacebookManager instance = new FacebookManager();

	/**
	 * Null until setInterface runs.
	 */
	private FacebookApiInterface mInterface;

	public static FacebookManager getInstance() {
		return instance;
	}

	public void setInterface(FacebookApiInterface facebook) {
		mInterface = facebook;
	}

	public FacebookApiInterface getInterface() {
		return mInterface;
	}
}
