package com.norratro.utils.android;

/**
 * Hands one result from one thread to another that waits for it. A result given before the wait
 * is kept.
 */
public class UtilArgument {
    private boolean mSignaled = false;
    private boolean mResult = false;

    /**
     * Blocks until signal is called.
     * @return the signalled result; false when interrupted
     */
    public synchronized boolean waitResult() {
        try {
            while (!mSignaled) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return mResult;
    }

    public synchronized void signal(boolean result) {
        mResult = result;
        mSignaled = true;
        notifyAll();
    }
}
