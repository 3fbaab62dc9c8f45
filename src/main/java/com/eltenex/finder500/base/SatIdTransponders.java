/*
 * Holds the chosen satellite and a show-transponders flag, and turns the satellite's transponders
 * into frequencies offset by the device's port. getFrequencyList keeps a transponder only if its
 * polarization value matches the SatLnb port's isvHigh() state, then subtracts the port's getLof()
 * from its frequency.
 */
package com.eltenex.finder500.base;

import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Satellite;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.ports.SatLnb;

import java.util.ArrayList;

public class SatIdTransponders {
    private Satellite satellite = null;
    private boolean showTransponders;

    public Satellite getSatellite() {
        return satellite;
    }

    public void setSatellite(Satellite satellite) {
        this.satellite = satellite;
    }

    public ArrayList<Integer> getFrequencyList(DrhdDevice device) {
        if (null == satellite) {
            // With no satellite set the result is null rather than an empty list.
            return null;
        }

        ArrayList<Integer> result = new ArrayList<>();
        ArrayList<BaseTransponder> transponders = satellite.getTransponders();

        // The device's base port must be a SatLnb; any other type throws ClassCastException.
        SatLnb satLnb = (SatLnb) device.getBasePort();

        for (BaseTransponder baseTransponder : transponders) {
            Transponder transponder = (Transponder) baseTransponder;
            // Values 0 and 2 are kept only when isvHigh() is true, and 1 and 3 only when it is
            // false; other values are never added. For example, frequency 11000 with getLof() 9750
            // adds 1250.
            switch (transponder.getPolarization().getValue()) {
                case 0:
                case 2:
                    if (satLnb.isvHigh()) {
                        result.add(transponder.getFrequency() - satLnb.getLof());
                    }
                    break;
                case 1:
                case 3:
                    if (!satLnb.isvHigh()) {
                        result.add(transponder.getFrequency() - satLnb.getLof());
                    }
                    break;
            }
        }
        return result;
    }

    public boolean isShowTransponders() {
        return showTransponders;
    }

    public void setShowTransponders(boolean showTransponders) {
        this.showTransponders = showTransponders;
    }
}
