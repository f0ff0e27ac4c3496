package com.norratro.service;

/**
 * The URLs of the service's regional servers.
 */
public class RegionManager {

    private static final RegionManager instance = new RegionManager();

    public static RegionManager getInstance() {
        return instance;
    }

    /**
     * @return the prefix of the game page of the given kind; callers append the app id.
     */
    public String getSocialGame(int kind) {
        return ServiceManager.getInstance().get().getItem("social_game_url");
    }

    /**
     * @return the base URL of the API of the given kind, ending in "/" (ggee_config jacket_url)
     */
    public String getJacket(int kind) {
        return ServiceManager.getInstance().get().getItem("jacket_url");
    }
}
