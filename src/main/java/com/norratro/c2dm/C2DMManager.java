/*
 * Lazily creates one shared holder of a single MessageProcessor; getInstance is synchronized so
 * concurrent first calls still get one instance.
 */
package com.norratro.c2dm;

import com.norratro.c2dm.message.MessageProcessor;

/**
 * Push messages: holds the message processor.
 */
public class C2DMManager {
	private static C2DMManager instance;

	private final MessageProcessor mMessageProcessor = new MessageProcessor();

	public static synchronized C2DMManager getInstance() {
		if (instance == null) {
			instance = new C2DMManager();
		}
		return instance;
	}

	public MessageProcessor getMessageProcessor() {
		return mMessageProcessor;
	}
}
