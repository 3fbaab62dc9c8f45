/*
 * Stores an inner FEC rate code from 1 to 12, with 0 for unknown, in a byte. It sets the code from
 * an int, from a name with or without a slash, or from a position in a sorted table, and renders
 * it as a fraction or an XML attribute.
 */
package com.eltenex.base;

import java.util.Locale;

public class FecInner {
    public static final int UNKNOWN=0;
    static final int F12=1;
    static final int F23=2;
    static final int F34=3;
    static final int F56=4;
    static final int F78=5;
    static final int F89=6;
    static final int F13=7;
    static final int F14=8;
    static final int F25=9;
    static final int F35=10;
    static final int F45=11;
    static final int F910=12;

    private byte value;

    public FecInner(){
        value =UNKNOWN;
    }

    public FecInner(int val){
        setFecInner(val);
    }

    public FecInner(String name){
        setFecInner(name);
    }

    public byte getValue(){
        return value;
    }

    public void setFecInner(int val){
        // Only 1 to 12 are kept, and anything else becomes UNKNOWN.
        if ((val<=0)|(val>=13)) value=UNKNOWN;
        else value=(byte)val;
    }

    public void setFecInner(String name){
        // Matching is exact and case-sensitive on either form, "34" or "3/4"; anything else gives
        // UNKNOWN, and null throws NullPointerException.
        switch(name){
            case "12":
            case "1/2":
                value=F12;
                break;
            case "23":
            case "2/3":
                value=F23;
                break;
            case "34":
            case"3/4":
                value=F34;
                break;
            case "56":
            case "5/6":
                value=F56;
                break;
            case "78":
            case "7/8":
                value=F78;
                break;
            case "89":
            case "8/9":
                value=F89;
                break;
            case "13":
            case "1/3":
                value=F13;
                break;
            case "14":
            case "1/4":
                value=F14;
                break;
            case "25":
            case "2/5":
                value=F25;
                break;
            case "35":
            case "3/5":
                value=F35;
                break;
            case "45":
            case "4/5":
                value=F45;
                break;
            case "910":
            case "9/10":
                value=F910;
                break;
            default:
                value=UNKNOWN;
        }
    }

    @Override
    public String toString() {
        switch(value){
            case F12: return "1/2";
            case F23: return "2/3";
            case F34: return "3/4";
            case F56: return "5/6";
            case F78: return "7/8";
            case F89: return "8/9";
            case F13: return "1/3";
            case F14: return "1/4";
            case F25: return "2/5";
            case F35: return "3/5";
            case F45: return "4/5";
            case F910: return "9/10";
        }
        return "";
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof FecInner) && (((FecInner)obj).getValue()==value);
    }

    /**
     * Positions 0 to 10 map to rates in ascending order: 1/4, 1/3, 2/5, 1/2, 3/5, 2/3, 3/4, 4/5,
     * 5/6, 8/9 and 9/10. For example, i=0 gives code 8, which is F14, and i=3 gives F12. Code 5,
     * 7/8, is never produced, and out-of-range positions give UNKNOWN.
     */
    void setFromMontage(int i){
        int[] idx={8,7,9,1,10,2,3,11,4,6,12};
        if ((i>=0)&&(i<idx.length)) value=(byte)idx[i];
        else value=UNKNOWN;
    }

    public String toXmlString(){
        // Codes above F89 (7 to 12) are written as 0; for example, F34 gives ` fec_inner="3"`,
        // while F45 gives ` fec_inner="0"`.
        return String.format(Locale.getDefault()," fec_inner=\"%1d\"", (value<=F89)? value:UNKNOWN);
    }
}
