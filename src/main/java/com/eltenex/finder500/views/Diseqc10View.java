/*
 * A four-port selector: it inflates its layout into itself, tags its four buttons with port
 * numbers 1 to 4 and gives them all the base class's click listener, which reads each tag as the
 * port for the command. setDiseqcHelper puts the Diseqc10Helper instance into the static field
 * that all DiseqcBaseView instances share.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.finder500.R;
import com.eltenex.finder500.helpers.Diseqc10Helper;

public class Diseqc10View extends DiseqcBaseView {

    public Diseqc10View(Context context) {
        super(context);
        init(context);
    }

    public Diseqc10View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Diseqc10View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        // With attachToRoot true, the layout is added to this view and the returned root is this
        // view itself.
        View diseqc10View = LayoutInflater.from(context).inflate(R.layout.view_diseqc_10, this, true);
        Button port1btn = diseqc10View.findViewById(R.id.btPort1);
        port1btn.setTag(1);
        port1btn.setOnClickListener(diseqcOnClickListener);
        // Takes the default text colour from the first button here, so the base listener does not
        // need to capture it on the first click.
        defaultColor =  port1btn.getTextColors().getDefaultColor();

        Button port2btn = diseqc10View.findViewById(R.id.btPort2);
        port2btn.setTag(2);
        port2btn.setOnClickListener(diseqcOnClickListener);

        Button port3btn = diseqc10View.findViewById(R.id.btPort3);
        port3btn.setTag(3);
        port3btn.setOnClickListener(diseqcOnClickListener);

        Button port4btn = diseqc10View.findViewById(R.id.btPort4);
        port4btn.setTag(4);
        port4btn.setOnClickListener(diseqcOnClickListener);
    }

    /**
     * Changes the helper for every selector, because diseqcHelper is static; the last view to call
     * this decides how all clicks become commands.
     */
    @Override
    public void setDiseqcHelper(){
        diseqcHelper = Diseqc10Helper.getInstance();
    }

}
