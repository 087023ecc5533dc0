/*
 * Static helpers. Every dialog is built through createThemedAlertDialog. The preference helpers
 * share the store named by MainActivity.PREFERENCES_NAME: storeAppVersionCodeAndRunCounter
 * increments the run counter and storeRated sets the flag. getAppReviewData reads both back as a
 * ReviewHolder snapshot. The language dialog stores a choice through LocaleManager and recreates
 * the calling activity.
 */
package com.ixterio.lullaby.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.ump.UserMessagingPlatform;
import com.ixterio.lullaby.Languages;
import com.ixterio.lullaby.MainActivity;
import com.ixterio.lullaby.R;
import com.medio.locale.LocaleManager;

import java.util.Locale;

/** Dialogs of the main menu and the stored run counter and rated flag. */
public class Utilities {
    /**
     * Preference keys: renaming one orphans the values already stored under the old name.
     */
    private static final String RUN_COUNTER = "runCounter";
    private static final String RATED = "rated";
    private static final String VERSION_CODE = "appVersionCode";

    /**
     * A plain snapshot: later writes to the preferences do not update an existing holder.
     */
    public static class ReviewHolder {
        public boolean rated;
        public int runCnt;
    }

    public static AlertDialog.Builder createThemedAlertDialog(Context context) {
        // Every dialog here is built through this method, so a change here reaches all of them.
        return new AlertDialog.Builder(context);
    }

    /**
     * Lists the languages by their own names. A choice is stored and the activity is recreated,
     * so its text comes up in that language.
     */
    public static void showLanguageDialog(final Context context, final Languages languages) {
        String[] names = new String[languages.size()];
        for (int i = 0; i < names.length; i++) {
            // A Locale from the stored language code, named in its own language, as "de" gives
            // "Deutsch".
            Locale locale = new Locale(languages.get(i));
            names[i] = locale.getDisplayLanguage(locale);
        }
        createThemedAlertDialog(context)
                .setTitle(R.string.language_title)
                .setSingleChoiceItems(names, languages.indexOf(LocaleManager.getLanguage(context)), (dialog, which) -> {
                    // Dismissed before recreate, so the dialog is not left attached to the
                    // activity being torn down.
                    dialog.dismiss();
                    LocaleManager.setLanguage(context, languages.get(which));
                    ((Activity) context).recreate();
                })
                .show();
    }

    /** The privacy options button is offered only when consent requires it. */
    public static void showTermsOfUseDialog(final Activity activity, boolean privacyOptionsRequired) {
        AlertDialog.Builder builder = createThemedAlertDialog(activity)
                .setTitle(R.string.terms_title)
                .setMessage(R.string.terms_text)
                .setPositiveButton(android.R.string.ok, null);
        if (privacyOptionsRequired)
            builder.setNeutralButton(R.string.privacy_options, (dialog, which) ->
                    UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> { }));
        builder.show();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void storeRated(Context context) {
        // apply writes asynchronously. A read right after, in the same process, still sees the new
        // value.
        preferences(context).edit().putBoolean(RATED, true).apply();
    }

    public static ReviewHolder getAppReviewData(Context context) {
        ReviewHolder holder = new ReviewHolder();
        // First run defaults: not rated, zero runs.
        holder.rated = preferences(context).getBoolean(RATED, false);
        holder.runCnt = preferences(context).getInt(RUN_COUNTER, 0);
        return holder;
    }

    /** Counts this run and records the installed version code. */
    public static void storeAppVersionCodeAndRunCounter(Context context) {
        // Stays 0 if the package lookup fails. The run counter is still incremented below.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = preferences(context);
        // Read-increment-write in one edit, for example 2 stored becomes 3.
        prefs.edit().putInt(VERSION_CODE, versionCode)
                .putInt(RUN_COUNTER, prefs.getInt(RUN_COUNTER, 0) + 1).apply();
    }
}
