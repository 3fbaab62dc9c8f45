/*
 * Base for one numbered check in a report. Subclasses supply the result text, and toString joins
 * the test number, a pass or fail mark and that text into a single line.
 */
package com.eltenex.finder500.reports;

import java.io.Serializable;
import java.util.Locale;

public abstract class CheckReportItem implements Serializable {
    private int testNumber;
    private String expectedResults;
    private boolean testPassed;
    private int btq;

    public CheckReportItem(int testNumber) {
        this.testNumber = testNumber;
    }

    public abstract String getReportResults();

    public void setBtq(int btq) {
        this.btq = btq;
    }

    public int getBtq() {
        return btq;
    }

    boolean isTestPassed() {
        return testPassed;
    }

    public void setTestPassed(boolean testPassed) {
        this.testPassed = testPassed;
    }

    public String getExpectedResults() {
        return expectedResults;
    }

    public void setExpectedResults(String expectedResults) {
        this.expectedResults = expectedResults;
    }

    @Override
    public String toString() {
        // The number is padded to two columns and followed by a check mark when passed or a cross
        // when not; failed test 3 prints a space, 3, a colon, a space, the cross, two spaces and
        // the result.
        return String.format(Locale.getDefault(), "%2d: %s  %s", testNumber, isTestPassed() ? "\u2714" : "\u2716", getReportResults());
    }
}
