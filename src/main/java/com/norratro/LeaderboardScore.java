package com.norratro;

/**
 * A score on a leaderboard: the one a game stores, or the user's own in a ranking answer.
 */
public class LeaderboardScore {

    private final long mScore;

    /**
     * @param score the score
     * @param displayScore the score as shown
     * @param userName the user's name ("" when not known)
     * @param imageUrl the user's image ("" when not known)
     * @param rank the rank (0 for a score to store)
     * @param userNo the user ("" for a score to store)
     */
    public LeaderboardScore(long score, String displayScore, String userName, String imageUrl, long rank,
            String userNo) {
        mScore = score;
    }

    public long getScore() {
        return mScore;
    }
}
