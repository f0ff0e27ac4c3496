package com.norratro.ticket;

import android.content.Context;

/**
 * Starts the host's games: handed to TicketGameMenu.init by the ticket host.
 */
public interface GameLauncher {

    /**
     * (Re)starts the game; may be called off the UI thread.
     */
    void launch();

    /**
     * @param params "k=v" strings, or null
     */
    void openUrl(String url, String[] params);

    /**
     * Starts the game url (a game id or URL) anew.
     * @param params "k=v" strings, or null
     */
    void launchGame(String url, String[] params);

    /**
     * Starts the game url in in-app mode.
     * @param params "k=v" strings, or null
     */
    void launchInApp(String url, String[] params);

    /**
     * @return the purchase state the carrier holds for the game (PaymentHelper.PURCHASED when bought)
     */
    int getPurchaseState(Context context);
}
