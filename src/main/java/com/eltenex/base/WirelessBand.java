/*
 * Writes a named wireless BaseBand as a band XML element that wraps the XML line of each
 * transponder.
 */
package com.eltenex.base;

import java.util.Locale;

public class WirelessBand extends BaseBand {

    public WirelessBand(String name) {
        super(name);
    }

    @Override
    public String toXmlString() {
        StringBuilder rc = new StringBuilder(String.format(Locale.getDefault(), "\t<band name=\"%s\" >\n", getName()));
        for (BaseTransponder t : getTransponders())
            rc.append(t.toXmlString());
        rc.append("\t</band>\n");
        return rc.toString();
    }

}
