package com.norratro.game;

/**
 * The game activity the Unity link builds on: the whole game screen chain.
 */
public class UnityBaseActivity extends AsiaGameActivity {
}
