// Replacement written for this app: the app's language, the stored choice or else the system's.
package com.medio.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleManager {
    private static final String PREFERENCES_NAME = "LocaleManager";
    private static final String KEY_LANGUAGE = "language";

    public static String getLanguage(Context context) {
        return preferences(context).getString(KEY_LANGUAGE, getSystemLocale().getLanguage());
    }

    public static void setLanguage(Context context, String language) {
        preferences(context).edit().putString(KEY_LANGUAGE, language).commit();
    }

    /**
     * Returns a context whose resources use the language, for attachBaseContext.
     */
    public static Context updateConfig(Context base, String language) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return base.createConfigurationContext(config);
    }

    /**
     * Applies the stored language again after a configuration change reset it.
     */
    @SuppressWarnings("deprecation")
    public static void updateConfig(Context context, Configuration newConfig) {
        Configuration config = new Configuration(newConfig);
        config.setLocale(new Locale(getLanguage(context)));
        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static String getSystemCountry(Context context) {
        return getSystemLocale().getCountry();
    }

    // The system resources keep the device locale whatever the app's resources use.
    @SuppressWarnings("deprecation")
    private static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
