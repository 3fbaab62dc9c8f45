/*
 * Represents a satellite band: a named BaseBand of transponders with an orbital position kept in
 * tenths of a degree by Position. Equality depends on position only, and XML is written only when
 * the satellite holds at least one transponder.
 */
package com.eltenex.base;

import java.util.Locale;

public class Satellite extends BaseBand {
    private Position position;

    public Satellite() {
        super("");
        this.position = new Position(0);
    }

    public Satellite(String name, int position) {
        super(name);
        this.position = new Position(position);
    }

    public Satellite(String name, String position) {
        super(name);
        this.position = new Position(position);
    }

    public void setPosition(int position) {
        this.position.setPosition(position);
    }

    public int getPosition() {
        return position.getPosition();
    }

    public void setPosition(String position) {
        this.position.setPosition(position);
    }

    /**
     * Formats the position with E or W, so 192 gives "19.2E".
     */
    public String getPositionEW() {
        return position.toString();
    }

    @Override
    public String toString() {
        return position + " " + getName();
    }


    @Override
    public String toXmlString() {
        String rc = "";
        if (getSize() > 0) {
            // Writes the raw tenths value, so 19.2E is written as position="192"; a satellite with
            // no transponders produces an empty string.
            rc = String.format(Locale.getDefault(), "\t<sat name=\"%s\" position=\"%s\">\n", getName(), position.getPosition());
            for (BaseTransponder t : getTransponders())
                rc += t.toXmlString();
            rc += "\t</sat>\n";
        }
        return rc;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Satellite satellite = (Satellite) obj;

        // The name is ignored, so two satellites at the same position are equal.
        return position != null ? position.equals(satellite.position) : satellite.position == null;
    }

}
