package com.eltenex.base;

/**
 * A satellite found on the web listing: its page address and whether the user checked it for
 * loading transponders.
 */
public class SatelliteLyng extends Satellite {
    private boolean selected;
    private final String lyngsat_href;

    public SatelliteLyng(boolean selected, String positionEW, String name, String lyngsatHref) {
        super(name, positionEW);
        this.selected = selected;
        this.lyngsat_href = lyngsatHref;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLyngsat_href() {
        return lyngsat_href;
    }
}
