/*
 * Hosts the converter picker screen: it reads the transponder JSON, the transponder selector, the
 * working mode and the restricted flag from the launching intent, then hands them to a
 * ConvertersEditFragment placed in the fragment container. The fragment sets the result and
 * finishes this activity once the user picks a converter. Any extra that is missing keeps its
 * default: null, -1 or false.
 */
package com.eltenex.bandeditor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.Constants;

@SuppressWarnings("DefaultFileTemplate")
public class ConvertersActivity extends FragmentActivity {

    private static final String FRG_BANDS="frg_bands";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bandedit);
        String transponder=null;
        // -1 marks that no selector was passed in.
        int tpSelector=-1;
        Constants.WorkMode wm=null;
        boolean isRestricted=false;
        Intent intent=getIntent();
        if (intent!=null){
            if (intent.hasExtra("transponder"))
                transponder=intent.getStringExtra("transponder");
            if (intent.hasExtra("transponder_selector"))
                tpSelector=intent.getIntExtra("transponder_selector",-1);
            if (intent.hasExtra("restricted"))
                isRestricted=intent.getBooleanExtra("restricted",false);
            if (intent.hasExtra("working_mode"))
                wm=(Constants.WorkMode) intent.getSerializableExtra("working_mode");
        }
        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the fragment tagged FRG_BANDS, and replacing it again would throw away
        // its state.
        if (savedInstanceState==null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, ConvertersEditFragment.newInstance(transponder,tpSelector, wm, isRestricted),FRG_BANDS)
                    .commit();
        }
        if (getActionBar()!=null) getActionBar().setTitle(R.string.app_title);
    }
}
