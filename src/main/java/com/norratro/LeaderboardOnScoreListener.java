package com.norratro;

/**
 * The answer to a ranking request (ScoreRequestTask type 1), on the caller's thread.
 */
public interface LeaderboardOnScoreListener {

    /**
     * @param totalCount the users on the leaderboard
     * @param rank the user's rank
     * @param count the scores given (1: the user's own)
     * @param scores the user's score with its rank and user
     */
    void onSuccess(long totalCount, int rank, int count, LeaderboardScore[] scores);

    /**
     * @param resultCode the HTTP status the server answered, or -1 when there was no usable answer
     */
    void onFailure(int resultCode);
}
