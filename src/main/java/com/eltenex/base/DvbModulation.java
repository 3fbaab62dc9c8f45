/*
 * Wraps a modulation code, from UNKNOWN through QAM256, in a byte. It parses the code from an int
 * or a text name and renders it as a display name or an XML attribute.
 */
package com.eltenex.base;

import java.util.Locale;

public class DvbModulation {
    public static final int UNKNOWN=0;
    public static final int QPSK=1;
    public static final int PSK8=2;
    public static final int APSK16=3;
    public static final int APSK32=4;
    public static final int QAM16=5;
    public static final int QAM64=6;
    public static final int QAM256=7;

    private byte value;

    public DvbModulation(){
        setModulation(UNKNOWN);
    }

    public DvbModulation(int val){
        // The byte cast happens first, so a large int wraps before the range check; for example,
        // 257 becomes 1, which is QPSK.
        setModulation((byte)val);
    }

    public DvbModulation(String name){
        setModulation(name);
    }

    public byte getValue(){
        return value;
    }

    public void setModulation(int val){
        // Only 1 to 7 are kept, and anything else becomes UNKNOWN; for example, 8 becomes 0.
        value=(byte)(((val>=8)|(val<=0))?UNKNOWN:val);
    }

    public void setModulation(String name){
        // Matching ignores case through toUpperCase, so "8-psk" gives PSK8. Unmatched names give
        // UNKNOWN, and a null name throws NullPointerException.
        switch (name.toUpperCase()){
            case "QPSK":
            case "_QPSK":
                value=QPSK;
                break;
            case "8PSK":
            case "8-PSK":
                value=PSK8;
                break;
            case "16APSK":
            case "16-APSK":
                value=APSK16;
                break;
            case "32APSK":
            case "32-APSK":
                value=APSK32;
                break;
            case "16QAM":
            case "16-QAM":
                value=QAM16;
                break;
            case "64QAM":
            case "64-QAM":
                value=QAM64;
                break;
            case "256QAM":
            case "256-QAM":
                value=QAM256;
                break;
            default:
                value=UNKNOWN;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only the stored code.
        return (obj instanceof DvbModulation) && (((DvbModulation)obj).getValue()==value);
    }

    @Override
    public String toString() {
        switch(value){
            case QPSK:
                return "QPSK";
            case PSK8:
                return "8PSK";
            case APSK16:
                return "16APSK";
            case APSK32:
                return "32APSK";
            case QAM16:
                return "16QAM";
            case QAM64:
                return "64QAM";
            case QAM256:
                return "256QAM";
            default:
                return "";
        }
    }

    public String toXmlString(){
        // The leading space lets the attribute be appended inside an element tag; for example,
        // PSK8 gives ` modulation="2"`.
        return String.format(Locale.getDefault()," modulation=\"%d\"",value);
    }
}
