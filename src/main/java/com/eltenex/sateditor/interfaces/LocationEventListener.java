/*
 * Callback contract for handing a Location out and reading the current one.
 */
package com.eltenex.sateditor.interfaces;

import android.location.Location;

public interface LocationEventListener {
    void returnLocation(Location location);
    Location getLocation();
}
