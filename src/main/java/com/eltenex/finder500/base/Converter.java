/*
 * Describes a frequency converter (LNB), or direct input, by one or two local-oscillator values
 * and an IF window. The band type is derived from those values. From the type, the input frequency
 * range is derived, along with which oscillator serves a given frequency. Instances can be turned
 * into JSON with Gson and compare equal by title, subtitle and working mode only.
 */
package com.eltenex.finder500.base;

import com.google.gson.Gson;

import java.io.Serializable;

public class Converter implements Serializable {
    private String subtitle;
    private Type type;
    private int lowFreq;
    private int highFreq;
    private int workingMode;
    private int maxIf;
    private int minIf;
    private String title;

    public Converter(int lowFreq, int highFreq, int minIf, int maxIf, String title, String subtitle, int workingMode) {
        this.lowFreq = lowFreq;
        this.highFreq = highFreq;
        this.minIf = minIf;
        this.maxIf = maxIf;
        this.title = title;
        this.subtitle = subtitle;
        this.workingMode = workingMode;
        // Type is derived once, at construction. Later setLowFreq or setHighFreq calls do not
        // re-derive it.
        detectType();
    }

    private Converter(int lowFreq, int highFreq, int minIf, int maxIf, int workingMode) {
        this.lowFreq = lowFreq;
        this.highFreq = highFreq;
        this.minIf = minIf;
        this.maxIf = maxIf;
        this.title = "";
        this.subtitle = "";
        this.workingMode = workingMode;
        detectType();
    }

    public static Converter createBandDescriptor(int lowFreq, int highFreq, int minIf, int maxIf, int workingMode) {
        return new Converter(lowFreq, highFreq, minIf, maxIf, workingMode);
    }

    public int getLowFreq() {
        return lowFreq;
    }

    public void setLowFreq(int lowFreq) {
        this.lowFreq = lowFreq;
    }

    public int getHighFreq() {
        return highFreq;
    }

    public void setHighFreq(int highFreq) {
        this.highFreq = highFreq;
    }

    public int getMinIf() {
        return minIf;
    }

    public int getMaxIf() {
        return maxIf;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWorkingMode() {
        return workingMode;
    }

    public void setWorkingMode(int workingMode) {
        this.workingMode = workingMode;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Type getType() {
        return type;
    }

    /**
     * For example, 5150 with no high LO gives SI_C, 9750/10600 gives UN_KU, 10750 alone gives
     * CIR_KU and 0 gives DIRECT. CIR_C is never chosen here and is only reachable through setType.
     */
    private void detectType() {
        if (lowFreq < 4_000) {
            type = lowFreq == 0 ? Type.DIRECT : Type.SI_S;
        } else if (lowFreq < 7_000) {
            type = highFreq > 0 ? Type.UN_C : Type.SI_C;
        } else if (lowFreq < 18_000) {
            if (highFreq == 0) {
                type = lowFreq == 10_750 ? Type.CIR_KU : Type.SI_KU;
            } else {
                type = Type.UN_KU;
            }
        } else {//ka
            type = Type.SI_KA;
        }
    }

    public int getMinFreq() {
        switch (type) {
            case SI_S:
            case SI_C:
            case CIR_C:
                // For these types the LO lies above the input band, so the highest IF maps to the
                // lowest input. With 5150 and IF 950..2150 the range is 3000..4200.
                return lowFreq - maxIf;
            case SI_KU:
            case CIR_KU:
            case UN_KU:
            case SI_KA:
                // The LO lies below the band. With 9750 and IF 950 the minimum is 10700.
                return lowFreq + minIf;
            case UN_C:
                // For UN_C, highFreq is the upper LO (5750 beside 5150), so the range both LOs
                // reach runs from highFreq - maxIf to lowFreq - minIf.
                return highFreq - maxIf;
            case DIRECT:
            default:
                // For direct input the IF limits are themselves the tunable range.
                return minIf;
        }
    }

    public int getMaxFreq() {
        switch (type) {
            case SI_S:
            case SI_C:
            case CIR_C:
                return lowFreq - minIf;
            case UN_KU:
            case SI_KU:
            case CIR_KU:
            case SI_KA:
                // For universal Ku the upper LO sets the top. With 9750/10600 and IF 950..2150 the
                // maximum is 12750.
                return (highFreq == 0 ? lowFreq : highFreq) + maxIf;
            case UN_C:
                return lowFreq - minIf;
            case DIRECT:
            default:
                return maxIf;
        }
    }

    public boolean isContain(int freq) {
        // Both ends are inclusive.
        return getMinFreq() <= freq && freq <= getMaxFreq();
    }

    public int detectLof(int freq) {
        switch (getType()) {
            case UN_C:
                // With the UN_KU example, the midpoint is (12750 + 10700) / 2 = 11725, so 12000
                // uses 10600 and 11000 uses 9750.
                return isHighBand(freq) ? highFreq : lowFreq;
            case UN_KU:
                return isHighBand(freq) ? highFreq : lowFreq;
            default:
                return getLowFreq();
        }
    }

    public boolean isHighBand(int freq) {
        // Integer midpoint with a strict comparison, so a frequency exactly at the midpoint counts
        // as the low band.
        return freq > (getMaxFreq() + getMinFreq()) / 2;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String serialize() {
        Gson gson = new Gson();
        // Gson writes every non-transient field, including the derived type.
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Converter band = (Converter) o;

        if (workingMode != band.workingMode) return false;
        // Frequencies and type are ignored, so converters that differ only in LO values compare
        // equal. Title and subtitle must be non-null.
        if (!title.equals(band.title)) return false;
        return subtitle.equals(band.subtitle);
    }

    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + subtitle.hashCode();
        result = 31 * result + workingMode;
        return result;
    }

    public enum Type {
        DIRECT,
        SI_S,//singles and IF sats
        SI_C,
        CIR_C,
        UN_C,
        SI_KU,
        CIR_KU,
        UN_KU,
        SI_KA
    }
}
