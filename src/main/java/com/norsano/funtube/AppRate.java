/*
 * Counts launches in a private preferences file and, once enough launches and days have passed
 * since the first one, asks the user to rate the app. Each appLaunched call records one launch and
 * the first-launch time, then calls showRateDialog when both limits are met. The dialog's buttons
 * write to the same file: rating or declining sets a flag that makes appLaunched return at once,
 * and the neutral button clears every key so counting starts over.
 */
package com.norsano.funtube;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {

    //Global keys
    private static final String PREF_KEY = "RateApp";
    private static final String KEY_START_TIMESTAMP = "startTimestamp";
    private static final String KEY_LAUNCHES = "Launches";
    private static final String KEY_IS_RATED = "isRated";
    /**
     * Both limits must hold together: at least 10 launches and 7 days since the first recorded
     * launch.
     */
    private static final int DAYS_UNTIL_PROMPT = 7;
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    /**
     * Once the rated flag is set, nothing is counted any more. Otherwise every call adds one
     * launch and commits before checking, and after both limits hold every later call shows the
     * dialog again until a button changes the stored keys.
     */
    public static void appLaunched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_IS_RATED, false)) { return; }

        SharedPreferences.Editor editor = prefs.edit();

        //Increment Launches
        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        editor.putLong(KEY_LAUNCHES, launches);

        //Get time of first launch
        long startTimestamp = prefs.getLong(KEY_START_TIMESTAMP, 0);
        // Zero means no first launch is stored yet, so only the first call records the current
        // time.
        if (startTimestamp == 0) {
            startTimestamp = System.currentTimeMillis();
            editor.putLong(KEY_START_TIMESTAMP, startTimestamp);
        }

        // Commit the changes
        editor.commit();

        //Check Date and Countings
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            // The delay is computed in long milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms
            // after the first launch.
            if (System.currentTimeMillis() >= startTimestamp + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
                //Show Rate Dialog
                showRateDialog(mContext);
            }
        }
    }

    public static void showRateDialog(final Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.rate_title);

        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // With no store on the device nothing opens.
                }
                // The rated flag is written after startActivity, whether or not a store opened.
                SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_IS_RATED, true);
                editor.commit();
            }
        });

        // Removing all three keys restarts the cycle: the next appLaunched counts launch 1 and
        // stores a new start time, so the prompt returns after 10 more launches and 7 more days.
        builder.setNeutralButton(R.string.rate_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.remove(KEY_IS_RATED);
                editor.remove(KEY_START_TIMESTAMP);
                editor.remove(KEY_LAUNCHES);
                editor.commit();
            }
        });

        // Declining sets the same flag as rating, so appLaunched stops prompting for good.
        builder.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_IS_RATED, true);
                editor.commit();
            }
        });

        // Cancelling writes nothing, so the counters stay past the limits and the next launch
        // shows the dialog again.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
