package com.norratro.purchase;

import android.app.Activity;

/**
 * The purchase screens' settings. Nothing starts this screen here.
 */
public class ItemListActivity extends Activity {
    /** True: the purchase screens show as dialogs (style ggee_DialogStyleNoTranslucent). */
    public static boolean useDialogStyle = false;
}
