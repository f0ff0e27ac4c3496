package com.norratro.game;

import java.lang.reflect.Field;

/**
 * Sets the game's flags (GameConstants) for a test; reset() reads the shipped ones again.
 */
public final class GameFlags {
    public static void set(String field, Object value) throws Exception {
        GameConstants.getInstance().isMedia();
        Field f = GameConstants.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(GameConstants.getInstance(), value);
    }

    public static void reset() throws Exception {
        set("mIsValid", false);
    }
}
