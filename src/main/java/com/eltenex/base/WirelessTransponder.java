/*
 * Models a wireless channel by frequency, integer bandwidth and name, for XML, list and info
 * display. The name also picks a display colour. Two channels count as the same when frequency and
 * bandwidth match; resetting clears only the name.
 */
package com.eltenex.base;

import android.graphics.Color;

import java.util.Locale;

public class WirelessTransponder extends BaseTransponder {
    private int bandwidth;
    private String name;

    private WirelessTransponder() {
        super();
        bandwidth = 0;
        name = "";
    }

    public static WirelessTransponder createWirelessTransponder() {
        return new WirelessTransponder();
    }

    public WirelessTransponder(int frequency, String name, int bandwidth) {
        setFrequency(frequency);
        this.bandwidth = bandwidth;
        this.name = name;
        // updateInfo runs after all three fields are set.
        updateInfo();
    }

    @Override
    public float getBandwidthMhz() {
        // Reports the stored bandwidth, so 5 gives 5.0.
        return (float) bandwidth;
    }

    @Override
    public String toString() {
        // Right-aligns the frequency in 8 columns and shows the bandwidth with no decimals, so
        // 2412000, 20 and "mts" give " 2412000 20 mts".
        return String.format(Locale.getDefault(), "%8d %2.0f %s", getFrequency(), getBandwidthMhz(), name);
    }

    @Override
    public String toXmlString() {
        // Writes the frequency as stored, unlike toInfoString, which divides it by 1000.
        return String.format(Locale.getDefault(), "\t\t<transponder name=\"%s\" bandwidth=\"%d\" centre_frequency=\"%d\"/>\n", name, bandwidth, getFrequency());
    }

    @Override
    public String toInfoString(int taillength) {
        return String.format(Locale.getDefault(), "%s%s",
                getFrequency() == 0 ? "" : getFrequency() / 1000 + "M ",
                getName()
        );
    }

    @Override
    public boolean isEmpty() {
        return getFrequency() == 0;
    }

    @Override
    public void resetSomeParameters() {
        setName("");
    }

    @Override
    public boolean isSame(BaseTransponder t) {
        // The argument is cast to WirelessTransponder, so any other subtype throws
        // ClassCastException.
        if (t == null)
            return false;
        else
            return getFrequency() == ((WirelessTransponder) t).getFrequency() &&
                    getBandwidth() == ((WirelessTransponder) t).getBandwidth();

    }

    public int getColor() {
        int rc;
        // Matching ignores case; any other name, including an empty one, gives black.
        switch (name.toLowerCase()) {
            case "mts":
                rc = Color.RED;
                break;
            case "tele2":
                rc = Color.BLUE;
                break;
            case "beeline":
                rc = Color.YELLOW;
                break;
            case "megafon":
                rc = Color.GREEN;
                break;
            default:
                rc = Color.BLACK;
                break;
        }
        return rc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }
}
