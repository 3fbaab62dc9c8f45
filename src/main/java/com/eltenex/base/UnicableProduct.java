/*
 * Describes one Unicable product: a name, an optional format and a list of SCR values indexed from
 * 0. These are filled from a comma-separated string or set by index, and written as one
 * self-closing product element.
 */
package com.eltenex.base;

import java.util.ArrayList;
import java.util.Locale;

public class UnicableProduct {

    String name;
    String format;
    private int positions;
    private ArrayList<Integer> scrs;

    public UnicableProduct(String name) {
        this.name = name;
        scrs = new ArrayList<>();
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setPositions(int positions) {
        this.positions = positions;
    }

    public void setScrs(ArrayList<Integer> scrs) {
        this.scrs = scrs;
    }

    public void addScr(String scr) {
        // Each comma-separated item is parsed on its own; items that fail are logged and skipped,
        // so "1210,x,1420" adds 1210 and 1420. An item with spaces, such as " 1420", also fails.
        String[] scrs_str = scr.split(",");
        for (String scr_item : scrs_str) {
            try {
                int scr_int = Integer.parseInt(scr_item);
                this.scrs.add(scr_int);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    public void addScr(int index, int scr_int) {
        // fill by default scr value to correct position
        if (index >= scrs.size()) {
            // Pads with zeros up to and including index, so with one value and index 3, three
            // zeros are added before slot 3 is set.
            for (int i = scrs.size(); i <= index; i++) {
                scrs.add(0);
            }
        }
        // set scr
        scrs.set(index, scr_int);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s", name);
    }

    public String toXmlString() {
        StringBuilder rc = new StringBuilder();
        rc.append("\t\t<product name=\"");
        rc.append(name);
        rc.append('"');
        // The format attribute is left out when no format was set.
        if (format != null) {
            rc.append(" format=\"");
            rc.append(format);
            rc.append('"');
        }
        // Attribute numbers start at 1, so index 0 is written as scr1.
        for (int i = 0; i < scrs.size(); i++) {
            rc.append(" scr");
            rc.append(i + 1);
            rc.append("=\"");
            rc.append(scrs.get(i));
            rc.append('"');
        }
        rc.append("/>\n");
        return rc.toString();
    }
}
