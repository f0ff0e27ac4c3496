package com.norratro.ticket;

/**
 * The listeners through which the host's GameController reports its game data.
 */
public class GameData {

    /**
     * The last error of a game data load, and the start URL once it is known.
     */
    public interface LoadUrlCallback {
        void onError(int errorCode);

        void onLoaded(String url);
    }

    /**
     * What a start or update of the game data came to: 0 relaunch, 1 start the game, 2 the update
     * failed.
     */
    public interface GameDataListener {
        void onLoadUrl(int type);
    }

    public interface MenuListener {
    }
}
