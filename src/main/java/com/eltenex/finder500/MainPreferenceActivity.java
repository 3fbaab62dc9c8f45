package com.eltenex.finder500;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.eltenex.finder500.fragments.DeveloperSettingsFragment;
import com.eltenex.finder500.fragments.GeneralSettingsFragment;
import com.eltenex.finder500.interfaces.Constants;

import java.util.List;

/**
 * The general and developer preference screens as two headers, always shown beside the open
 * screen. Extra Constants.PREFERENCE_FRAGMENT names the screen opened first.
 */
public class MainPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // "DeveloperSettingsFragment" opens the developer screen. Any other name, such as
        // "LoggingSettingsFragment" from MainActivity, opens the first header, the general screen.
        String developer = DeveloperSettingsFragment.class.getName();
        if (developer.endsWith("." + getIntent().getStringExtra(Constants.PREFERENCE_FRAGMENT))) {
            getIntent().putExtra(EXTRA_SHOW_FRAGMENT, developer);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        target.add(makeHeader(R.string.pref_header_general, GeneralSettingsFragment.class));
        target.add(makeHeader(R.string.pref_header_developers, DeveloperSettingsFragment.class));
    }

    private static Header makeHeader(int titleRes, Class<?> fragment) {
        Header header = new Header();
        header.titleRes = titleRes;
        header.fragment = fragment.getName();
        return header;
    }

    @Override
    public boolean onIsMultiPane() {
        return true;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return GeneralSettingsFragment.class.getName().equals(fragmentName)
                || DeveloperSettingsFragment.class.getName().equals(fragmentName);
    }
}
