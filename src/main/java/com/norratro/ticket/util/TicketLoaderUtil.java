package com.norratro.ticket.util;

import com.norratro.utils.android.RuntimeLog;

/**
 * Helpers of the ticket loader.
 */
public class TicketLoaderUtil {

	/**
	 * The user opened the ad reward page. The ad reward service is a stand-in here: it is only
	 * logged.
	 */
	public static void startRewardBrowser() {
		RuntimeLog.D("startRewardBrowser");
	}
}
