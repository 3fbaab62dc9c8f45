/*
 * Holds one cable transponder's frequency in MHz, its symbol rate, and one-byte codes for FEC and
 * modulation. It renders a short list label, an info line with decoded names, and Gson JSON.
 */
package com.eltenex.base;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Locale;

public class CableTransponder implements Serializable {
    int frequency;   //in MHz
    int symbolRate;
    byte fec;
    byte modulation;

    public CableTransponder(){
        frequency =0;
        symbolRate=0;
        fec=0;
        modulation=0;
    }

    public CableTransponder(int frequency, int symbolRate, int fec, int modulation){
        this.frequency=frequency;
        this.symbolRate=symbolRate;
        // The casts keep only the low 8 bits of each code.
        this.fec=(byte)fec;
        this.modulation=(byte)modulation;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getSymbolRate() {
        return symbolRate;
    }

    public void setSymbolRate(int symbolRate) {
        this.symbolRate = symbolRate;
    }

    public byte getFec() {
        return fec;
    }

    public void setFec(byte fec) {
        this.fec = fec;
    }

    public byte getModulation() {
        return modulation;
    }

    public void setModulation(byte modulation) {
        this.modulation = modulation;
    }

    @Override
    public String toString() {
        // Values from 1 to 9999 get a leading space so that list rows line up; for example, 474
        // and 6900 render as " 474Mhz  6900".
        return String.format(Locale.getDefault(),"%sMhz %s",
                (frequency>0)&(frequency<10000)? " "+frequency : frequency,
                (symbolRate>0)&(symbolRate<10000)? " "+symbolRate : symbolRate);
    }

    /**
     * Codes 1 to 5 map to QAM names, and any other code, including 0, yields an empty string.
     */
    private String getStringModulation(){
        switch (modulation){
            case 1: return "QAM 16";
            case 2: return "QAM 32";
            case 3: return "QAM 64";
            case 4: return "QAM 128";
            case 5: return "QAM 256";
        }
        return "";
    }

    /**
     * Codes 1 to 9 map to rates in ascending order, so code 4 means 4/5 here, unlike FecInner,
     * where 4 is 5/6; other codes give an empty string.
     */
    private String getStringFec(){
        switch (fec){
            case 1: return "1/2";
            case 2: return "2/3";
            case 3: return "3/4";
            case 4: return "4/5";
            case 5: return "5/6";
            case 6: return "6/7";
            case 7: return "7/8";
            case 8: return "8/9";
            case 9: return "9/10";
        }
        return "";
    }

    public String toInfoString(){
        // A symbol rate of 0 prints as empty; for example, 474, fec 3, symbol rate 6900 and
        // modulation 3 give "474MHz 3/4 6900 QAM 64".
        return String.format(Locale.getDefault(),"%s %s %s %s",frequency+"MHz",getStringFec(),symbolRate==0?"":symbolRate,getStringModulation());
    }

    public boolean isEmpty(){
        // Counts as empty when either the frequency or the symbol rate is 0.
        return (frequency==0)||(symbolRate==0);
    }

    public String serialize(){
        return new Gson().toJson(this);
    }
}
