/*
 * Stores a DVB system code, -1 for unknown, 0 for S or 1 for S2, in a byte, parsed from an int or
 * a text name and printed as a name or an XML attribute.
 */
package com.eltenex.base;

import java.util.Locale;

public class DvbSystem {
    public static final int UNKNOWN=-1;
    public static final int S=0;
    public static final int S2=1;

    private byte value;

    DvbSystem(){
        setDvbSystem(UNKNOWN);
    }

    DvbSystem(int val){
        setDvbSystem(val);
    }

    public DvbSystem(String name){
        setDvbSystem(name);
    }

    void setDvbSystem(int val){
        if ((val>=S)&(val<=S2)) value=(byte)val;
        else value=UNKNOWN;
    }

    void setDvbSystem(String name){
        // S2 is tested first because any name containing "S2" also contains "S"; for example,
        // "dvb-s2" gives S2 and "DVB-S" gives S.
        if (name.toUpperCase().contains("S2")) value=S2;
        else if (name.toUpperCase().contains("S")) value=S;
        else value=UNKNOWN;
    }

    public byte getValue(){
        return value;
    }

    @Override
    public String toString() {
        switch(value){
            case S:
                return "S";
            case S2:
                return "S2";
        }
        return "";
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs the exact same class, not just an instance of DvbSystem.
        return (obj!=null) && (obj.getClass()==this.getClass()) && (((DvbSystem)obj).getValue()==value);
    }

    public String toXmlString(){
        // An unknown system is written as ` system="-1"`.
        return String.format(Locale.getDefault()," system=\"%d\"",value);
    }
}
