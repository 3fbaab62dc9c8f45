/*
 * Holds one polarization as a code from -1 to 3, which maps to the letters H, V, L and R by
 * position in HVLR. It is set from an int or a letter, and is printed as that letter or as a
 * numeric XML attribute.
 */
package com.eltenex.base;

import java.util.Locale;

public class Polarization {

    public static final int UNKNOWN = -1;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    private static final String HVLR = "HVLR";
    private byte value;

    public Polarization() {
        setPolarization(UNKNOWN);
    }

    public Polarization(int polarization) {
        setPolarization(polarization);
    }

    public Polarization(String polarization) {
        setPolarization(polarization);
    }

    public byte getValue() {
        return value;
    }

    public void setPolarization(int polarization) {
        // Any value outside 0 to 3 becomes UNKNOWN, so 7 is stored as -1.
        this.value = (byte) ((polarization >= HORIZONTAL & polarization < HVLR.length()) ? polarization : UNKNOWN);
    }

    public void setPolarization(String polarization) {
        // Uses the string's position in HVLR, so "V" gives 1 and an unmatched string gives -1. A
        // multi-letter substring such as "HV" gives 0.
        this.value = (byte) HVLR.indexOf(polarization);
    }

    @Override
    public String toString() {
        String rc = "";
        // UNKNOWN prints as an empty string.
        if (value >= HORIZONTAL & value < HVLR.length())
            rc += HVLR.charAt(value);
        return rc;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == this.getClass() && ((Polarization) obj).getValue() == value;
    }

    String toXmlString() {
        return String.format(Locale.getDefault(), " polarization=\"%d\"", value);
    }

    /**
     * True for HORIZONTAL (0) and LEFT (2). For UNKNOWN, -1 % 2 is -1, so the result is false.
     */
    public boolean isvHigh() {
        return value % 2 == 0;
    }

}
