package com.ixterio.lullaby;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixterio.lullaby.util.Utilities;

/**
 * Asks for a store rating when it is due: not rated yet and past the first run.
 */
public class MyRatingDialog {
    /**
     * Static, so it outlives activity recreation and resets only with the process.
     */
    private static boolean shownThisRun = false;

    /** Returns whether the dialog was shown; with oncePerRun it shows at most once per process. */
    public static boolean showRatingDialogIfNeeded(final Activity activity, boolean oncePerRun) {
        Utilities.ReviewHolder holder = Utilities.getAppReviewData(activity);
        // runCnt below 2 means the first run, which is never asked.
        if (holder.rated || holder.runCnt < 2 || (oncePerRun && shownThisRun)) return false;
        // Set even without oncePerRun, so a later call with oncePerRun will not show it again.
        shownThisRun = true;
        Utilities.createThemedAlertDialog(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_text)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marked as rated before the store opens, so the user is not asked again
                        // even without rating.
                        Utilities.storeRated(activity);
                        // The cast requires the activity to be a BaseActivity.
                        MainActivity.startMarketPage((BaseActivity) activity, activity.getPackageName());
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
        return true;
    }
}
