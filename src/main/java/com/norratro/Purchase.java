package com.norratro;

/**
 * Purchase settings of the game.
 */
public class Purchase {

	/**
	 * The name of the game's currency. Nothing here shows it, so it is not kept.
	 */
	public static void setCurrencyName(String name) {
	}
}
