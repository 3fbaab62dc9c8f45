/*
 * Compares a measured value with a noise margin: getLM gives the value minus the margin, and
 * isNoiseOk needs a valid value at or above the margin.
 */
package com.eltenex.finder500.base;

public class NoiseMeasureItem extends FloatMeasureItem {
    private float noiseMargin = Float.MAX_VALUE;
    NoiseMeasureItem() {
    }

    public float getNoiseMargin() {
        return noiseMargin;
    }

    public void setNoiseMargin(float noiseMargin) {
        this.noiseMargin = noiseMargin;
    }


    public float getLM(){
        return value - noiseMargin;
    }

    public boolean isNoiseOk() {
        return valid && (value>=noiseMargin);
    }
}
