/*
 * Decodes descriptor payloads whose first byte is a tag: tag 3 carries an orbital position and
 * direction, and tag 11 carries frequency, position, direction, polarization, modulation, symbol
 * rate and FEC. Numbers arrive as BCD, so bytes are printed as hex digits and those digits are
 * parsed as decimal. Results stay in string fields that persist across calls, so the two tags
 * combine. Each keeps its own direction and together they decide westEast, while a non-zero
 * position from either overwrites orbitalPosition. clear resets every field to empty.
 */
package com.eltenex.finder500.base;

import android.util.Log;

import java.util.Locale;

public class SdsDescriptor {

    private static final String TAG = "SdsDescriptor";
    private String frequency;
    private String orbitalPosition;
    private String westEast;
    private String polarization;
    private String modulationSystem;
    private String symbolRate;
    private String modulationType;
    private String fecInner;
    private String orbit_0b;
    private String orbit_03;
    private String we_03;
    private String we_0b;

    public SdsDescriptor() {
        clear();
    }

    public void clear() {
        frequency = "";
        orbitalPosition = "";
        westEast = "";
        polarization = "";
        modulationSystem = "";
        modulationType = "";
        symbolRate = "";
        fecInner = "";
        orbit_0b = "";
        orbit_03 = "";
        we_03 = "";
        we_0b = "";
    }

    public void update(byte[] value) {
        // value[0] is the tag; tags other than 3 and 11 leave every field unchanged.
        switch (value[0]) {
            case 3:
                // %X on a Byte prints its unsigned value without padding, and the two nibbles of
                // value[2] follow with a dot between them. For example, value[1]=0x01 and
                // value[2]=0x92 give "1" + "9" + "." + "2" = "19.2". A tag 3 payload needs at
                // least 4 bytes.
                orbit_03 = String.format("%X", value[1]);
                orbit_03 += String.format("%02X", value[2]).charAt(0);
                orbit_03 += ".";
                orbit_03 += String.format("%02X", value[2]).charAt(1);
                // An all-zero position reads "00.0" and leaves the earlier orbitalPosition in
                // place.
                if (!orbit_03.equals("00.0")) {
                    orbitalPosition = orbit_03;
                }
                // Bit 7 of value[3] set means E, clear means W.
                if ((value[3] & 0x80) == 0x80) {
                    we_03 = "E";
                } else {
                    we_03 = "W";
                }
                // westEast takes this direction while tag 11 has none yet, and is blanked when the
                // two disagree. When they agree it keeps its value, so after a disagreement
                // isDetected stays false until clear.
                if (we_0b.equals("")) {
                    westEast = we_03;
                } else {
                    if (!we_0b.equals(we_03)) {
                        westEast = "";
                    }
                }

                Log.d(TAG, "0x03 orbital -> " + orbitalPosition + ' ' + westEast + " 03->" + we_03 + " 08->" + we_0b);
                break;
            case 11:
                int indexOffset = 0;
                frequency = "";
                // Bytes value[1..4] are read as eight BCD digits and the decimal number is divided
                // by 100: 01 17 27 50 gives 1172750 / 100 = 11727. A nibble above 9 makes parseInt
                // throw NumberFormatException out of update.
                for (int i = 0; i < 4; i++) {
                    frequency += String.format("%02X", value[1 + indexOffset++]);
                }
                int f = Integer.parseInt(frequency) / 100;
                frequency = String.format(Locale.getDefault(), "%d", f);
                // Position uses value[5] and value[6] in the same layout as tag 3. The low digit
                // re-reads value[6] through indexOffset - 1 because the index has already moved
                // past it.
                orbit_0b = String.format("%X", value[1 + indexOffset++]);
                orbit_0b += String.format("%02X", value[1 + indexOffset++]).charAt(0);
                orbit_0b += ".";
                orbit_0b += String.format("%02X", value[1 + indexOffset - 1]).charAt(1);
                // Bit 7 of value[7] gives the direction, and the same byte is reused below for
                // polarization, system and modulation.
                if ((value[1 + indexOffset++] & 0x80) == 0x80) {
                    we_0b = "E";
                } else {
                    we_0b = "W";
                }

                if (we_03.equals("")) {
                    westEast = we_0b;
                } else {
                    if (!we_0b.equals(we_03)) {
                        westEast = "";
                    }
                }
                if (!orbit_0b.equals("00.0")) {
                    orbitalPosition = orbit_0b;
                }
                Log.d(TAG, "0x0B orbital -> " + orbitalPosition + ' ' + westEast + "03-> " + we_03 + "08-> " + we_0b);
                // Bits 5-6 of value[7] index into "HVLR", so 0x40 gives index 2, "L".
                polarization = String.copyValueOf("HVLR".toCharArray(), (value[1 + indexOffset - 1] & 0x60) >> 5, 1);

                // Bit 2 of value[7] chooses S or S2; the mask leaves only 0 or 4.
                switch (value[1 + indexOffset - 1] & 0x04) {
                    case 0:
                        modulationSystem = "S";
                        break;
                    case 4:
                        modulationSystem = "S2";
                        break;
                    default:
                        break;

                }
                // The low two bits of value[7] give the modulation, and 0 leaves it empty.
                switch (value[1 + indexOffset - 1] & 0x03) {
                    case 1:
                        modulationType = "QPSK";
                        break;
                    case 2:
                        modulationType = "8PSK";
                        break;
                    case 3:
                        modulationType = "16-QAM";
                        break;
                    default:
                        modulationType = "";
                        break;
                }

                symbolRate = "";
                // Symbol rate is the six BCD digits of value[8..10] plus the high nibble of
                // value[11], divided by 10. For example, 02 75 00 03 gives "0275000", and 275000 /
                // 10 = 27500. A tag 11 payload needs at least 12 bytes.
                for (int i = 0; i < 3; i++) {
                    symbolRate += String.format("%02X", value[1 + indexOffset++]);
                }
                symbolRate += String.format("%02X", value[1 + indexOffset++]).charAt(0);
                int symRate = Integer.parseInt(symbolRate);

                symRate = symRate / 10;
                symbolRate = String.format(Locale.getDefault(), "%d", symRate);

                // The low five bits of value[11] select the FEC ratio: 0x03 gives 3/4, and codes
                // outside 1-6 leave it empty.
                switch (value[1 + indexOffset - 1] & 0x1F) {
                    case 0x01:
                        fecInner = "1/2";
                        break;
                    case 0x02:
                        fecInner = "2/3";
                        break;
                    case 0x03:
                        fecInner = "3/4";
                        break;
                    case 0x04:
                        fecInner = "5/6";
                        break;
                    case 0x05:
                        fecInner = "7/8";
                        break;
                    case 0x06:
                        fecInner = "8/9";
                        break;
                    default:
                        fecInner = "";
                        break;
                }

                break;
            default:
                break;
        }
    }

    public String getPolarization() {
        return polarization;
    }

    public String getFecInner() {
        return fecInner;
    }

    public String getModulationType() {
        return modulationType;
    }

    public String getOrbitalPosition() {
        if (orbitalPosition.equals("00.0")) return "";
        return orbitalPosition;
    }

    public String getWestEast() {
        if (orbitalPosition.equals("00.0")) return "";
        return westEast;
    }

    public boolean isDetected() {
        // True only once a non-zero position has been seen and the direction is set and not
        // blanked by a tag disagreement.
        return !orbitalPosition.isEmpty() && !westEast.isEmpty();
    }

    @Override
    public String toString() {
        // Fields are joined in a fixed order separated by spaces, with empty ones skipped and
        // position and direction left out, e.g. "11727 H 27500 3/4 QPSK S2".
        String result = "";
        if (!frequency.isEmpty()) result += frequency + " ";
        if (!polarization.isEmpty()) result += polarization + " ";
        if (!symbolRate.isEmpty()) result += symbolRate + " ";
        if (!fecInner.isEmpty()) result += fecInner + " ";
        if (!modulationType.isEmpty()) result += modulationType + " ";
        if (!modulationSystem.isEmpty()) result += modulationSystem;
        return result;
    }

}
