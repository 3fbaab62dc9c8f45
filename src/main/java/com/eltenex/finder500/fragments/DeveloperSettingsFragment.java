/*
 * Settings screen that loads the developer preference entries from the pref_developers XML
 * resource and enables the options menu.
 */
package com.eltenex.finder500.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.eltenex.finder500.R;

public class DeveloperSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_developers);

        setHasOptionsMenu(true);
    }
}
