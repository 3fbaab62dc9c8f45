/*
 * Square button: after the base button measures, its size is overwritten by a square built only
 * from the sizes carried in the two measure specs, whatever their mode.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button measured as a square whose side is the smaller of the given width and height.
 */
public class SquareButton extends AppCompatButton {
    public SquareButton(Context context) {
        super(context);
    }

    public SquareButton(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public SquareButton(Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Example: specs of 300 by 200 give 200 by 200; equal sizes pass through the else branch
        // unchanged.
        if (width > height) {
            width = height;
        }
        else height = width;

        setMeasuredDimension(width, height);
    }
}
