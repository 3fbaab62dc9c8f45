/*
 * Base class for port selector views: subclasses tag buttons with port numbers and attach
 * diseqcOnClickListener. A click turns the tag into command bytes through the static diseqcHelper,
 * passes them to the listener, then moves the highlight colour from the last button to the clicked
 * one. setDiseqcHelper and setDiseqcListener must both be called before any click, because the
 * handler uses both.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.eltenex.finder500.R;
import com.eltenex.finder500.helpers.DiseqcBaseHelper;

public class DiseqcBaseView extends RelativeLayout {

    /**
     * Static, so one helper serves every instance of any subclass.
     */
    public static DiseqcBaseHelper diseqcHelper;
    private DiseqcListener listener;
    private Button lastTouchedButton = null;
    /**
     * -1 marks a colour not yet captured; the click handler fills it in the first time.
     */
    int defaultColor = -1;

    public DiseqcBaseView(Context context) {
        super(context);
    }

    public DiseqcBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing here; subclasses override it to install their own helper.
     */
    public void setDiseqcHelper(){
    }

    public void setDiseqcListener(DiseqcListener listener) {
        this.listener = listener;
    }

    public interface DiseqcListener {

        void onCommandSelected(byte[] diseqcCmd);
    }

    View.OnClickListener diseqcOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Looks the button up by id inside this view; the tag must hold an Integer for the
            // cast below to unbox.
            Button button = findViewById(view.getId());
            int portId = (int) button.getTag();
            if (defaultColor == -1) {
                defaultColor = button.getTextColors().getDefaultColor();
            }

            // The listener receives the command before the highlight moves.
            listener.onCommandSelected(diseqcHelper.makeCommand(portId));
            changeLastButton(button);
        }
    };

    /**
     * Restores the previous button's colour and then marks the new one; clicking the same button
     * twice leaves it highlighted.
     */
    private void changeLastButton(Button newLastButton) {

        if (lastTouchedButton != null) {
            lastTouchedButton.setTextColor(defaultColor);
        }
        lastTouchedButton = newLastButton;
        lastTouchedButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSnr));
    }

    /**
     * Clears the highlight but keeps the reference, so the next click restores that button's
     * colour once more.
     */
    public void resetSelector(){
        if (lastTouchedButton != null) {
            lastTouchedButton.setTextColor(defaultColor);
        }
    }
}
