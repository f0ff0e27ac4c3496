/*
 * Puts the licences asset's text into a padded TextView inside a ScrollView, then shows it in a
 * titled dialog whose OK button only closes it.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norratro.game.utils.GameUtils;

/**
 * Shows the licences of the libraries the app ships, from the asset ggee/licenses.txt.
 */
public class LicensesDialog {
    private static final String LICENSES_ASSET = "ggee/licenses.txt";

    private final Context mContext;

    public LicensesDialog(Context context) {
        mContext = context;
    }

    public void showLicensesDialog() {
        TextView text = new TextView(mContext);
        // Converts 16 dp to pixels; at density 2.0 this is 32 px on each side.
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(GameUtils.readAssets(mContext, LICENSES_ASSET));
        ScrollView scroll = new ScrollView(mContext);
        // The ScrollView lets long licence text scroll inside the dialog instead of overflowing
        // it.
        scroll.addView(text);

        new AlertDialog.Builder(mContext)
                .setTitle(GameUtils.getResourcesStringId(mContext, "ggee_Main_about_licenses"))
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
