package com.norratro.ticket.util;

import com.norratro.utils.android.RuntimeLog;

/**
 * Helpers of the ticket loader.
 */
public class TicketLoaderUtil {
	private static long sRewardBrowserTime = 0L;

	/**
	 * The user opened the ad reward page. The ad reward service is a stand-in here: the time is
	 * only recorded and logged.
	 */
	public static void startRewardBrowser() {
		sRewardBrowserTime = System.currentTimeMillis();
		RuntimeLog.D("startRewardBrowser " + sRewardBrowserTime);
	}
}
