/*
 * List of converters that share one band type. toString gives a readable band name, so a whole
 * group can serve as a labelled item.
 */
package com.eltenex.finder500.base;

import java.util.ArrayList;

public class Converters extends ArrayList<Converter> {
    private Converter.Type type = Converter.Type.DIRECT;

    /**
     * Private so that every public construction has to state a type. Until then, the field default
     * is DIRECT.
     */
    private Converters() {
    }

    public Converters(Converter.Type type) {
        this();
        setType(type);
    }

    @Override
    public String toString() {
        // Each Converter.Type has its own label, and any value not listed falls back to "Direct
        // input".
        switch (type) {
            case SI_S:
                return "S-Band";
            case SI_C:
                return "C-Band";
            case CIR_C:
                return "C-Band Circular";
            case UN_C:
                return "C-Band One Cable";
            case SI_KU:
                return "Ku-Band";
            case CIR_KU:
                return "Ku-Band Circular";
            case UN_KU:
                return "Ku-Band Universal";
            case SI_KA:
                return "Ka-Band";
            case DIRECT:
            default:
                return "Direct input";
        }
    }

    public Converter.Type getType() {
        return type;
    }

    public void setType(Converter.Type type) {
        this.type = type;
    }
}
