package com.norratro.dialog.platform;

/**
 * The end of the accept-migration-token page.
 */
public interface GgeeAcceptMigrationTokenListener {
	/** The code was accepted: ggeeId is the account's id from now on. */
	void onAccepted(String ggeeId);

	/** The code was refused; message tells why ("" when the page gave none). */
	void onFailed(String message);
}
