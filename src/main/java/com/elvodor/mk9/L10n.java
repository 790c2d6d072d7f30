package com.elvodor.mk9;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** The app's language: "" follows the system, otherwise a language code such as "pt". */
final class L10n {
    private L10n() {}

    private static final String PREFS = "l10n";
    private static final String KEY = "language";

    static String get(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    /** Stores the choice; an activity is rebuilt so the language shows at once. */
    static void set(Context context, String code) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).commit();
        if (context instanceof Activity) ((Activity) context).recreate();
    }

    /** A context whose resources resolve in the stored language, or base itself for the system's. */
    static Context wrap(Context base) {
        String code = get(base);
        if (code.isEmpty()) return base;
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(code));
        return base.createConfigurationContext(config);
    }
}
