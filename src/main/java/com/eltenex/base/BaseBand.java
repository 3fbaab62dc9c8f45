/*
 * Abstract named band that owns a list of transponders; subclasses supply its XML form. The list
 * getter returns the live list, so changes made by callers change the band.
 */
package com.eltenex.base;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public abstract class BaseBand {
    private String name=null;
    private ArrayList<BaseTransponder> transponders=new ArrayList<>();

    /**
     * Only reachable through this() in the named constructor, so subclasses must pass a name.
     */
    private BaseBand(){}
    BaseBand(String name){
        this();
        this.name=name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<BaseTransponder> getTransponders() {
        return transponders;
    }

    public void setTransponders(ArrayList<BaseTransponder> transponders) {
        this.transponders = transponders;
    }

    public int getSize(){
        return transponders.size();
    }

    @Override
    public String toString() {
        // Returns the name, which may be null.
        return getName();
    }

    public abstract String toXmlString();
}
