/*
 * Callback given to a dialog's show method, which reports the user's answer through onComplete.
 */
package com.norratro.ticket.facebook;

/***
 * UI ThreadのListener
 */
public abstract class UIThreadDialogListener {
    abstract void onComplete(boolean result);
}
