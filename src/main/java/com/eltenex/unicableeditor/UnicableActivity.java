/*
 * Hosts the unicable editor. On first creation it places a new UnicableEditFragment in the
 * container under a tag; after recreation the fragment manager restores the existing fragment, so
 * none is added. It also sets the action bar title when an action bar exists.
 */
package com.eltenex.unicableeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.eltenex.R;

public class UnicableActivity extends FragmentActivity {
    private static final String FRG_EDITOR = "frg_editor";
    private Fragment frgEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unicableedit);
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            frgEditor = UnicableEditFragment.newInstance();
            ft.replace(R.id.fragment_container, frgEditor, FRG_EDITOR);
            ft.commit();
        }
        if (getActionBar() != null) getActionBar().setTitle(R.string.unicable_selector);
    }
}
