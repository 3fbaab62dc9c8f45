/*
 * A named group of cable transponders with a one-byte flags value. Both constructors start with an
 * empty transponder list.
 */
package com.eltenex.base;

import java.util.ArrayList;

public class Cable {
    private String name;
    private byte flags;
    private ArrayList<CableTransponder> transponders;

    public Cable(String name, int flags){
        this.name=name;
        // The int is narrowed to a byte, so only the low 8 bits remain; for example, 0x1FF is
        // stored as -1.
        this.flags=(byte)flags;
        transponders=new ArrayList<>();
    }

    public Cable(String name){
        this.name=name;
        flags =0;
        transponders=new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<CableTransponder> getTransponders() {
        return transponders;
    }

    public void setTransponders(ArrayList<CableTransponder> transponders) {
        this.transponders = transponders;
    }

    public int getTransponderCount(){
        return transponders.size();
    }

    @Override
    public String toString() {
        return name;
    }
}
