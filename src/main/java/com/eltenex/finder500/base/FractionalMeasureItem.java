package com.eltenex.finder500.base;

import java.util.Locale;

public class FractionalMeasureItem extends FloatMeasureItem {
    //value - 0=1, 3=1e-3
    public FractionalMeasureItem() {
    }

    @Override
    public float getScaleValue() {
        // The value is formatted like "3.2e-05". Only the two exponent digits are read, not their
        // sign.
        String s_sci = String.format(Locale.US, "%1.1e", getValue());
        int len = s_sci.length();
        //get last 2 digit
        float out = Float.parseFloat(s_sci.substring(len - 2, len));
        // This subtracts a tenth per mantissa step above 1. For 3.2e-05: 5 -
        // round(2.2*1.011)/10 = 5 - 0.2 = 4.8. For 1.0e-03 the result is exactly 3.
        out -= (Math.round((Float.parseFloat(s_sci.substring(0, 3)) - 1) * 1.011f)) / 10f;
        return out;
    }


    @Override
    public String valueToString() {
        return isValid() ?
                getScaleValue() < getMinValue() ?
                        String.format(Locale.US, ">1.0e-%.0f", getMinValue()) :
                        getScaleValue() > getMaxValue() ?
                                String.format(Locale.US, "<1.0e-%.0f", getMaxValue()) :
                                String.format(Locale.US, "%1.1e", getValue()).replace("-0", "-")
                : "-.-";
    }

    @Override
    public void addDivision(Float value, String relativePos) {
        Division<Float> div = new Division<>(value, relativePos);
        // A label "3" becomes "-3".
        div.setLabel(String.format("-%s", div.getLabel()));
        super.addDivision(div);
        // Resetting to the minimum leaves the item invalid, because the minimum is not strictly
        // inside the range.
        setValue(this.getMinValue());
    }

    @Override
    public void setValue(float newValue) {
        // Unlike the parent, the value is stored unclamped and unaveraged. The minimum and maximum
        // are exponents, so with 1 and 6 it is valid only strictly between 1e-6 and 1e-1. With no
        // maximum set the lower bound is 0, which is itself still valid.
        if (newValue >= Math.pow(10, -getMinValue())) {
            valid = false;
            value = newValue;
        } else if (newValue < Math.pow(10, -getMaxValue())) {
            valid = false;
            value = newValue;
        } else {
            valid = true;
            value = newValue;
        }
        if (listener != null) {
            listener.onItemChanged(this);
        }
    }
}
