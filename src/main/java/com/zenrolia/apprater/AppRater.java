/*
 * Counts calls as launches in a private preferences file, together with the time of the first one,
 * and once there have been at least seven launches and three days have passed it shows a dialog
 * that can open the store page given by the static market. Each time the dialog is shown, both
 * counters start over. Only the Rate and never buttons set the flag that makes every later call
 * return at once.
 */
package com.zenrolia.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrolia.songbook.R;

/**
 * Asks the user to rate the app, once it has been in use for a few days and launches. The
 * counters live in their own SharedPreferences; "Rate" and "No, thanks" end the asking.
 */
public class AppRater {
    /**
     * Keys in the preferences file: a renamed key reads its default of 0 or false, which starts
     * the counting over.
     */
    private static final String PREFS = "apprater";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "date_firstlaunch";

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * The store whose page Rate opens; it is read only when that button is pressed.
     */
    private static Market market = new GoogleMarket();

    /**
     * Counts this call as a launch and shows the prompt when enough days and launches have passed.
     */
    public static void requestReview(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        // The count includes this call and is stored before the check, so the seventh call is the
        // first that can prompt. A stored first launch of 0 means none yet, so the current time is
        // taken and kept.
        long launches = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).apply();

        // Both conditions must hold: seven launches on the first day still wait until 3 ×
        // 86,400,000 ms after the first launch. The 24L makes the product long arithmetic.
        if (launches < LAUNCHES_UNTIL_PROMPT
                || System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            return;
        }
        // A finishing activity cannot host the dialog; returning here leaves the counters
        // untouched, so the next call prompts instead.
        if (activity.isFinishing()) {
            return;
        }
        // Asked again only after as many days and launches, whatever the answer.
        prefs.edit().putLong(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis()).apply();
        String appName = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.RateAppTitle, appName))
                .setMessage(activity.getString(R.string.RateAppMessage, appName))
                .setPositiveButton(R.string.RateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the store is started, so a device without a store
                        // app is not asked again either; that failure is only logged.
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, market.getMarketURI(activity)));
                        } catch (ActivityNotFoundException e) {
                            Log.w("AppRater", "No store app", e);
                        }
                    }
                })
                .setNeutralButton(R.string.RateLater, null)
                .setNegativeButton(R.string.RateNever, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
