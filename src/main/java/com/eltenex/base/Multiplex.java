/*
 * Models one terrestrial DVB-T or DVB-T2 multiplex and turns it into an XML line, a compact list
 * label and a fuller info line. Frequency comes from BaseTransponder; channel, bandwidth and
 * system are set in the constructor, and the tuning details (guard interval, FFT size, code rate,
 * constellation, cell, network and PLP) start unset at -1 or UNKNOWN. resetSomeParameters puts
 * them back to unset. The system must be set before the bandwidth, because the bandwidth check
 * depends on it. equals and isSame both identify a multiplex by frequency, channel, bandwidth and
 * system only.
 */
package com.eltenex.base;

import java.io.Serializable;
import java.util.Locale;

public class Multiplex extends BaseTransponder implements Serializable {
    /**
     * Bandwidth index rather than MHz: the shown value is 8 minus the index, so 0 is 8M and 2 is
     * 6M, while 4 is shown as 1.7M and -1 means invalid.
     */
    private byte bandwidth;
    private byte channel;
    /**
     * isEmpty reports a multiplex as empty when this is -1.
     */
    private byte system;    // T, T2     -1 - invalid
    private byte guardInterval;
    private long cellId;
    private long netId;
    /**
     * -1 while unset; setPlp stores 0 to 255.
     */
    private int plp;
    /**
     * Power-of-two exponent: getFftSize shows 1 << fftSize, so 3 shows as "8K"; -1 means unset.
     */
    private byte fftSize;
    private DvbModulation constellation;
    private FecInner codeRate;

    public static Multiplex createMultiplex() {
        return new Multiplex();
    }

    private Multiplex() {
        this(0, 0, 0, "DVB-T2");
    }

    /**
     * setSystem must run before setBandwidth, because isValidBandwidth reads system. If the order
     * were swapped, the check would see the field's default 0 (DVB-T, limit 2), and a DVB-T2
     * bandwidth of 3 or 4 would be stored as -1.
     */
    public Multiplex(int frequency, int channel, int bandwidth, String system) {
        setFrequency(frequency);
        setSystem(system);
        setChannel(channel);
        setBandwidth(bandwidth);
        resetSomeParameters();
    }

    @Override
    public void resetSomeParameters() {
        constellation = new DvbModulation(DvbModulation.UNKNOWN);
        codeRate = new FecInner(FecInner.UNKNOWN);
        guardInterval = -1;
        fftSize = -1;
        cellId = -1;
        netId = -1;
        plp = -1;
        updateInfo();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Multiplex))
            return false;
        else {
            Multiplex m = (Multiplex) o;
            return getFrequency() == m.getFrequency()
                    & channel == m.channel
                    & bandwidth == m.bandwidth
                    & system == m.system;
        }
    }

    @Override
    public String toXmlString() {
        // Appends six zeros to the frequency, so 474 is written as 474000000. Any system other
        // than 0, including -1, is written as DVB-T2.
        return String.format(Locale.getDefault(), "\t\t<transponder bandwidth=\"%d\" centre_frequency=\"%d000000\" channel=\"%d\" type=\"%s\" />\n",
                bandwidth, getFrequency(), channel, system == 0 ? "DVB-T" : "DVB-T2");
    }

    public byte getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        // The cast keeps the low 8 bits, so channels above 127 are stored as negative values.
        this.channel = (byte) channel;
    }

    public byte getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        // The accepted range depends on the current system, so out-of-range values are stored as
        // -1 rather than rejected.
        if (!isValidBandwidth(bandwidth)) bandwidth = -1;
        this.bandwidth = (byte) bandwidth;
    }

    public byte getSystem() {
        return system;
    }

    public void setSystem(byte system) {
        this.system = system;
    }

    public void setSystem(String system) {
        // Matching ignores case and surrounding spaces, so " dvb-t " gives 0. A null argument
        // throws here.
        system = system.toUpperCase().trim();
        switch (system) {
            case "DVB-T2":
                this.system = 1;
                break;
            case "DVB-T":
                this.system = 0;
                break;
            default:
                this.system = -1;
                break;
        }
    }

    @Override
    public String toString() {
        // Frequencies from 1 to 9999 and channels below 10 get a leading space, so 474 on channel
        // 5 gives " 474M  CH5". A bandwidth index of 1 adds "7M ", and -1 adds nothing.
        return String.format(Locale.getDefault(), "%s %s %s%s",
                (getFrequency() > 0 && getFrequency() < 10000) ? " " + getFrequency() + "M" : getFrequency() + "M",
                channel < 10 ? " CH" + channel : "CH" + channel,
                bandwidth == 4 ? "1.7M " : bandwidth == -1 ? "" : (8 - bandwidth + "M "),
                system == 1 ? "T2" : system == 0 ? "T" : ""
        );
    }

    private String getGuardInterval() {
        // Maps the stored code to a ratio label; any unlisted code, including -1, gives an empty
        // string, which toInfoString leaves out.
        switch (guardInterval) {
            case 3:
                return "GI:1/4";
            case 2:
                return "GI:1/8";
            case 1:
                return "GI:1/16";
            case 0:
                return "GI:1/32";
            case 5:
                return "GI:19/128";
            case 6:
                return "GI:19/256";
            case 4:
                return "GI:1/128";
            default:
                return "";
        }
    }

    /**
     * Calls updateInfo only when the value changes.
     */
    public void setGuardInterval(byte guardInterval) {
        if (this.guardInterval == guardInterval)
            return;
        this.guardInterval = guardInterval;
        updateInfo();
    }

    public void setConstellation(String constellation) {
        this.constellation.setModulation(constellation);
    }

    public long getCellId() {
        return cellId;
    }

    public void setCellId(int cellId) {
        if (this.cellId == cellId)
            return;
        this.cellId = cellId;
        updateInfo();
    }

    public long getNetId() {
        return netId;
    }

    public void setNetId(int netId) {
        this.netId = netId;
    }

    private String getFftSize() {
        // For example, fftSize 1 gives "2K" and 5 gives "32K".
        return fftSize == -1 ? "" : String.format(Locale.getDefault(), "%dK", 1 << fftSize);
    }

    public void setFftSize(byte fftSize) {
        this.fftSize = fftSize;
    }

    public String getNetInfo() {
        String info = "";
        if (cellId != -1) {
            // Four-digit uppercase hex, so a cell id of 26 gives "CELL:001A ".
            info += String.format(Locale.getDefault(), "CELL:%04X ", cellId);
        }
        if (netId != -1) {
            info += String.format(Locale.getDefault(), "NET:%04X ", netId);
        }
        if (plp != -1) {
            info += String.format(Locale.getDefault(), "PLPN:%d ", plp);
        }
        return info;
    }

    public void setCodeRate(String codeRate) {
        this.codeRate.setFecInner(codeRate);
    }

    public void setPlp(byte plp) {
        // The mask reads the byte as unsigned, so byte -1 becomes 255 and not the -1 unset marker.
        this.plp = plp & 0xFF;
    }

    @Override
    public String toInfoString(int displayFrequency) {
        // Each part is dropped when it is zero, -1 or empty, so a bare multiplex with unknown
        // system gives an empty string.
        return String.format(Locale.getDefault(), "%s%s%s%s%s%s%s%s",
                getFrequency() == 0 ? "" : getFrequency() + "M ",
                channel == 0 ? "" : "CH" + channel + " ",
                getGuardInterval().isEmpty() ? "" : getGuardInterval() + " ",
                getFftSize().isEmpty() ? "" : getFftSize() + " ",
                codeRate.toString().isEmpty() ? "" : codeRate.toString() + " ",
                constellation.toString().isEmpty() ? "" : constellation.toString() + " ",
                bandwidth == 4 ? "1.7M " : bandwidth == -1 ? "" : (8 - bandwidth + "M "),
                system == 1 ? "T2" : system == 0 ? "T" : ""
        );
    }

    @Override
    public boolean isEmpty() {
        return getSystem() == -1;
    }

    /**
     * DVB-T accepts indexes 0 to 2 (8, 7 and 6M); any other system, including -1, accepts 0 to 4.
     */
    private boolean isValidBandwidth(int bandwidth) {
        int maxBandwidth;

        if (system == 0)
            maxBandwidth = 2;
        else
            maxBandwidth = 4;

        return bandwidth >= 0 && bandwidth <= maxBandwidth;
    }

    @Override
    public boolean isSame(BaseTransponder t) {
        // The argument is cast to Multiplex, so any other BaseTransponder subtype throws
        // ClassCastException.
        if (t == null)
            return false;
        else
            return getFrequency() == ((Multiplex) t).getFrequency() &&
                    getBandwidth() == ((Multiplex) t).getBandwidth() &&
                    getSystem() == ((Multiplex) t).getSystem() &&
                    getChannel() == ((Multiplex) t).getChannel();
    }

    @Override
    public float getBandwidthMhz() {
        // For example, index 0 gives 7.5, 2 gives 5.5, 4 gives 1.65 and -1 gives 0.
        return bandwidth == 4 ? 1.65f : bandwidth == -1 ? 0 : 8 - bandwidth - 0.5f;
    }

}
