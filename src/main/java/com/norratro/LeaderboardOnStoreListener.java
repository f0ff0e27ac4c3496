package com.norratro;

/**
 * The answer to storing a score (ScoreRequestTask type 0), on the caller's thread.
 */
public interface LeaderboardOnStoreListener {

    void onSuccess();

    /**
     * @param resultCode the HTTP status the server answered, or -1 when there was no usable answer
     */
    void onFailure(int resultCode);
}
