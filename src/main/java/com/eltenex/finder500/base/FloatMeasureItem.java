/*
 * Keeps one measured float within a range, together with a validity flag, smoothing, a text form
 * and a set of divisions. Adding divisions resets the range to their smallest and largest values
 * and moves the value to the minimum. setValue then clamps and smooths each reading and notifies
 * the listener, and valueToString renders the stored result. The listener is called after each
 * setValue and addDivision, but not after changes to the range, validity, accuracy or clear.
 */
package com.eltenex.finder500.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FloatMeasureItem {
    public interface FloatMeasureItemListener{
        void onItemChanged(FloatMeasureItem item);
    }
    FloatMeasureItemListener listener;
    public void setMeasureItemListener(FloatMeasureItemListener listener) {
        this.listener = listener;
    }

    private static final String TAG = "FloatMeasureItem";
    protected float value = 0;
    private float minValue = -Float.MAX_VALUE;
    private float maxValue = Float.MAX_VALUE;
    private int accuracy = 1;
    /**
     * Smoothing weight for falling readings; with 1, each reading replaces the value.
     */
    private int mma = 1;
    boolean valid = false;
    private ArrayList<Division<Float>> divisions = new ArrayList<>();

    public FloatMeasureItem() {
    }

    public float getValue() {
        return value;
    }

    public void setValue(float newValue) {
        // A reading below the minimum marks the item invalid and pins it to the minimum. A reading
        // above the maximum stays valid but is capped.
        if (newValue < minValue) {
            valid = false;
            value = minValue;
        } else if (newValue > maxValue) {
            valid = true;
            value = maxValue;
        } else {
            valid = true;
            // Rises are taken at once and falls are averaged: with mma 3, value 9 and reading 3,
            // the result is (9*2+3)/3 = 7.
            value = newValue > value ? newValue : (value * (mma - 1) + newValue) / mma;
        }
        if (listener != null) {
            listener.onItemChanged(this);
        }
    }

    public float getScaleValue() {
        return value;
    }

    public String valueToString() {
        String string;
        if (isValid()) {
            if (value < getMaxValue()) {
                string = String.format(Locale.US,"%." + accuracy + "f", value);
            } else {
                // At or above the maximum, the text is the maximum with a leading '>', for example
                // '>5.0' for maximum 5 and accuracy 1.
                string = String.format(Locale.US,">%." + accuracy + "f", maxValue);
            }
        } else {
            string = "-.-";
        }
        // Only the one-decimal negative zero is rewritten, so a '-0' form with any other accuracy
        // stays as it is.
        if (string.equals("-0.0")) {
            string = "0.0";
        }
        return string;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public void clear() {
        divisions.clear();
        valid = false;
        value = minValue;
    }

    public ArrayList<Division<Float>> getDivisions() {
        return divisions;
    }

    public void addDivision(Division<Float> division) {
        divisions.add(division);
        // The range is recomputed from all divisions through Division.compareTo, so duplicates and
        // insertion order do not change it. The value drops to the new minimum and the validity
        // flag is left alone.
        maxValue = Collections.max(divisions).getValue();
        minValue = Collections.min(divisions).getValue();
        value = minValue;
        if (listener != null) {
            listener.onItemChanged(this);
        }
    }


    public void addDivision(Float value, String pos) {
        addDivision(new Division<>(value, pos));
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
        if (!valid) {
            value = minValue;
        }
    }

    public void setMma(int mma) {
        this.mma = mma;
    }

    @Override
    public String toString() {
        return "FloatMeasureItem{" +
                "value=" + value +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", valid=" + valid +
                '}';
    }
}
