/*
 * A port selector whose buttons are found in the inflated layout rather than by id; each button is
 * tagged with the integer read from its caption and gets the shared click listener, and
 * setDiseqcHelper installs the Diseqc11Helper instance in the static field of the base class.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.finder500.R;
import com.eltenex.finder500.helpers.Diseqc11Helper;

public class Diseqc11View extends DiseqcBaseView {

    public Diseqc11View(Context context) {
        super(context);
        init(context);
    }

    public Diseqc11View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Diseqc11View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View diseqc11View = LayoutInflater.from(context).inflate(R.layout.view_diseqc_11, this, true);
        // each button's caption is its port number
        for (View child : diseqc11View.getTouchables()) {
            if (child instanceof Button) {
                Button button = (Button) child;
                // The caption must be a plain integer, or parseInt throws NumberFormatException
                // during construction.
                button.setTag(Integer.parseInt(String.valueOf(button.getText())));
                child.setOnClickListener(diseqcOnClickListener);
            }
        }
    }

    /**
     * Overwrites the static helper shared by all selector views.
     */
    @Override
    public void setDiseqcHelper(){
        diseqcHelper = Diseqc11Helper.getInstance();
    }
}
