/*
 * Hosts the manual in a single ManualWebFragment placed into the fragment container and logs the
 * same select_content analytics event as the help pager.
 */
package com.eltenex.finder500.manual;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.eltenex.finder500.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ManualActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manual);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // On recreation the fragment manager restores the existing fragment itself, so the
        // fragment is added only on a fresh start to avoid a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, new ManualWebFragment());
            ft.commit();
        }
        Bundle bundle = new Bundle();
        bundle.putString("content", "manual");
        firebaseAnalytics.logEvent("select_content", bundle);
    }
}
