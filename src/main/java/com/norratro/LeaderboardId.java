package com.norratro;

/**
 * A leaderboard (ranking category) of the game.
 */
public class LeaderboardId {

    private final String mId;

    public LeaderboardId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
