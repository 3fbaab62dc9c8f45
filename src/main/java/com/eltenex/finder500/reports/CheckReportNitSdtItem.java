/*
 * Reports the NIT and SDT check: NIT shows Ok when its text is non-empty and Fail when empty, and
 * SDT shows the service count, as in NIT: Ok, SDT: 14.
 */
package com.eltenex.finder500.reports;

import java.util.Locale;

public class CheckReportNitSdtItem extends CheckReportItem {

    private String nit;
    private int services;

    public CheckReportNitSdtItem(int testNumber, String nit, int services) {
        super(testNumber);
        this.nit = nit;
        this.services = services;
    }

    @Override
    public String getReportResults() {
        return String.format(Locale.getDefault(), "NIT: %s, SDT: %d", nit.isEmpty() ? "Fail" : "Ok", services);
    }
}
