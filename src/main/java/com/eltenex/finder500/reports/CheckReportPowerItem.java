/*
 * Reports a power check as mode, voltage with one decimal and current in mA; mode A at 13.2 V and
 * 120 mA gives A: 13.2V 120mA, with the decimal separator set by the device locale.
 */
package com.eltenex.finder500.reports;

import java.util.Locale;

public class CheckReportPowerItem extends CheckReportItem {

    private String mode;
    private float volt;
    private int amper;

    public CheckReportPowerItem(int testNumber, String mode, float volt, int amp) {
        super(testNumber);
        this.mode = mode;
        this.volt = volt;
        this.amper = amp;
    }

    @Override
    public String getReportResults() {
        return String.format(Locale.getDefault(), "%s: %2.1fV %dmA", mode, volt, amper);
    }

    /**
     * Delegates to the base format, so the output is the numbered pass or fail line ending with
     * these power results.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
