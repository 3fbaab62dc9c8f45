package com.eltenex.finder500.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.eltenex.finder500.interfaces.Constants;

import java.util.Locale;

/**
 * The chosen language is kept in the app's "settings" file, not in the default preferences, so
 * Reset and a version change keep it.
 */
public class LocaleHelper {
    private static final String LANGUAGE = "language";

    /**
     * The saved ISO code, such as "en", or the current locale's language when none is saved.
     */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(Constants.APP_PREF, 0).getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Saves the code and applies it to the given context and the application, so a recreated
     * activity shows the language.
     */
    public static void setLocale(Context context, String language) {
        context.getSharedPreferences(Constants.APP_PREF, 0).edit().putString(LANGUAGE, language).apply();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        for (Context c : new Context[]{context, context.getApplicationContext()}) {
            Resources res = c.getResources();
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
