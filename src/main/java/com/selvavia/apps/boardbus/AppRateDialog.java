/*
 * Decides on each launch whether to ask the user to rate the app, and shows that request. The
 * launch count and first-launch time live in one preference file, and whether the user chose to
 * rate lives in another. Both files are held in static fields set by appRateDialogLaunched, so
 * that call must come before any Rate click.
 */
package com.selvavia.apps.boardbus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

public class AppRateDialog {

    // Local Constants
    private static final String APP_PNAME = "com.selvavia.apps.boardbus";
    /**
     * Ten days are 10*24*60*60*1000 = 864,000,000 ms, which still fits in an int.
     */
    private static final int DAYS_UNTIL_PROMPT = 10;
    private static final int LAUNCHES_UNTIL_PROMPT = 1;

    // Local Variables
    private static SharedPreferences prefs, prefsDisplayed;
    private static Long dateFirstLaunch;
    private static boolean rateDialogDisplayed;

    public static void appRateDialogLaunched(Context context) {
        prefs = context.getSharedPreferences("boardBusAppRater", Context.MODE_PRIVATE);
        prefsDisplayed = context.getSharedPreferences("rateDialogSearchActivity", Context.MODE_PRIVATE);

        rateDialogDisplayed = prefsDisplayed.getBoolean("rateDialogDisplayed", false);

        // When the don't-show-again flag is true, the method returns without even counting the
        // launch.
        if (!prefs.getBoolean("appRateDialogDontShowAgain", false)) {
            SharedPreferences.Editor editor = prefs.edit();

            long launchCount = prefs.getLong("appRateDialogLaunchCount", 0) + 1;
            editor.putLong("appRateDialogLaunchCount", launchCount);
            dateFirstLaunch = prefs.getLong("appRateDialogDateFirstLaunch", 0);

            // Zero means no first launch was stored yet, so this run's time becomes the start of
            // the waiting period and is written only once.
            if (dateFirstLaunch == 0) {
                dateFirstLaunch = System.currentTimeMillis();
                editor.putLong("appRateDialogDateFirstLaunch", dateFirstLaunch);
            }

            if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
                if (System.currentTimeMillis() >= dateFirstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    if (!rateDialogDisplayed) {
                        showRateDialog(context, editor);
                    }
                }
            }

            // The dialog does not block, so the count and date are committed right after it is
            // shown, before any button is pressed.
            editor.commit();
        }
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.app_rate_dialog);
        dialog.setCancelable(false);

        Button btnRate = (Button) dialog.findViewById(R.id.rateBtn);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                // Only Rate sets rateDialogDisplayed, so pressing Later lets the prompt appear
                // again on the next qualifying launch.
                SharedPreferences.Editor editor = prefsDisplayed.edit();
                editor.putBoolean("rateDialogDisplayed", true);
                editor.commit();
                dialog.dismiss();
            }
        });

        Button btnLater = (Button) dialog.findViewById(R.id.laterBtn);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
