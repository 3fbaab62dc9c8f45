package com.eltenex.finder500;

import android.app.Application;

import com.eltenex.finder500.helpers.LocaleHelper;

/**
 * Holds the process-wide Application, from which PreferenceHelper takes its context, and applies
 * the saved language before any activity starts.
 */
public class FinderApplication extends Application {
    private static FinderApplication instance;

    public static FinderApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
    }
}
