package com.norratro.ticket;

/**
 * The host's game data: handed to TicketGameMenu.init by the ticket host.
 */
public interface GameController {

    /**
     * @return the content id of the game data; its purchase state is kept under it
     */
    String getContentId();

    /**
     * @return JSON with the game's "title", shown in the menu's bar
     */
    String getGameInfo();

    void setListeners(GameData.GameDataListener listener, GameData.LoadUrlCallback callback);

    void setMenuListener(GameData.MenuListener listener);

    /**
     * @param forceUpdate true to download the game data even when it is ready
     */
    void setForceUpdate(boolean forceUpdate);

    boolean isGameDataReady();

    /**
     * Makes the game data ready, then reports GameDataListener.onLoadUrl.
     */
    void startGame();

    /**
     * The menu started the game after type 1.
     */
    void onGameStarted();

    /**
     * Deletes the game data and its saves.
     */
    void initGameData();

    /**
     * Updates the game data, then reports GameDataListener.onLoadUrl.
     */
    void updateGameData();

    /**
     * @return the raw resource id of the game data that DataVerifier checks
     */
    int getVerifyId();
}
