package com.norratro.purchase;

import android.app.Activity;

/**
 * The coin charge screen. Only its name is used: a purchase it starts is not a direct start, so the
 * purchase keeps the earlier error. Nothing starts it here.
 */
public class ChargeCoinActivity extends Activity {
}
