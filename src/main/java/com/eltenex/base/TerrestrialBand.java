/*
 * Writes a named terrestrial BaseBand as a terrestrial XML element that wraps the XML line of each
 * transponder.
 */
package com.eltenex.base;

import java.util.Locale;

public class TerrestrialBand extends BaseBand {

    public TerrestrialBand(String name) {
        super(name);
    }

    @Override
    public String toXmlString() {
        StringBuilder rc = new StringBuilder(String.format(Locale.getDefault(), "\t<terrestrial name=\"%s\" >\n", getName()));

        for (BaseTransponder t : getTransponders())
            rc.append(t.toXmlString());

        rc.append("\t</terrestrial>\n");

        return rc.toString();
    }

}
