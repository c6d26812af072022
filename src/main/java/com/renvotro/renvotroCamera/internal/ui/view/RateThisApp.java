/*
 * Builds and shows an AlertDialog in the given theme with three buttons. The only state it touches
 * is the static SaveActivity.rateAppFlag, which rate now and never set to 1. The neutral button
 * has no listener, so it just closes the dialog and leaves the flag as it was.
 */
package com.renvotro.renvotroCamera.internal.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.renvotro.renvotroCamera.R;
import com.renvotro.renvotroCamera.internal.ui.SaveActivity;

/**
 * The rating dialog: rate now opens the app's store page, later only closes the dialog, and rate
 * now or never stop SaveActivity from offering it again.
 */
public class RateThisApp {

    public static void showRateDialog(final Context context, int themeResId) {
        new AlertDialog.Builder(context, themeResId)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SaveActivity.rateAppFlag = 1;
                        // The market: URI names this app's own package, so the page follows
                        // whatever package is installed. The flag is already set before the store
                        // is opened.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SaveActivity.rateAppFlag = 1;
                    }
                })
                .show();
    }
}
