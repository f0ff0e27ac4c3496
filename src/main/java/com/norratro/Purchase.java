package com.norratro;

/**
 * Purchase settings of the game.
 */
public class Purchase {
	private static String sCurrencyName = "";

	/**
	 * The name of the game's currency, shown on the purchase screens.
	 */
	public static void setCurrencyName(String name) {
		sCurrencyName = name;
	}
}
