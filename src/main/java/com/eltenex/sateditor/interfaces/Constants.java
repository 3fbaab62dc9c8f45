/*
 * String constants: a preferences file name with latitude and longitude keys, plus keys for
 * add/edit, positions, transponder, band name and stored group position.
 */
package com.eltenex.sateditor.interfaces;

public interface Constants {

    String APP_PREF = "settings";
    String APP_PREF_LATITUDE = "latitude";
    String APP_PREF_LONGITUDE = "longitude";

    String ADD_EDIT = "add_edit";
    String POSITION = "position";
    String TRANSPONDER = "transponder";
    String BAND_NAME = "band_name";

    String GROUP_POSITION = "groupPosition";
    String CHILD_POSITION = "childPosition";
    String STORED_GROUP_POSITION = "storedGroupPosition";
}
