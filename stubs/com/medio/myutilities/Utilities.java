// Replacement written for this app: debug flag, transparent status bar, language, vibration.
package com.medio.myutilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.medio.locale.LocaleManager;

import java.util.List;
import java.util.Locale;

public class Utilities {
    private static final long VIBRATION_MS = 30;

    public static class LocaleHolder {
        public String lang;
        public String country;

        public LocaleHolder(String lang, String country) {
            this.lang = lang;
            this.country = country;
        }
    }

    public static boolean isDebugable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Lets the content draw behind a transparent status bar. Call before setContentView.
     */
    @SuppressWarnings("deprecation")
    public static void setStatusbarTransparent(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Applies the stored (or system) language when the app has it, else the first of languages.
     * lang and country are the caller's previous values; the result replaces them.
     */
    @SuppressWarnings("deprecation")
    public static LocaleHolder checkAndPrepareLanguage(Context context, List<String> languages,
            String lang, String country) {
        String chosen = LocaleManager.getLanguage(context);
        if (!languages.contains(chosen)) {
            chosen = languages.get(0);
        }
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(new Locale(chosen));
        res.updateConfiguration(config, res.getDisplayMetrics());
        return new LocaleHolder(chosen, LocaleManager.getSystemCountry(context));
    }

    @SuppressWarnings("deprecation")
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATION_MS);
        }
    }
}
