/*
 * Reads the bundled wireless XML resource into WirelessBand objects whose transponders are
 * WirelessTransponder entries, and hands them to the listener inherited from BaseXmlParser. At
 * each band start tag the pull-parser loop opens a band with a fresh transponder list. It appends
 * a transponder for each transponder start tag and attaches the list at the band end tag. An
 * exception ends the loop, but bands stored so far still reach the listener when there is at least
 * one.
 */
package com.eltenex.parsers;

import android.content.Context;
import android.util.Log;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.WirelessBand;
import com.eltenex.base.WirelessTransponder;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class WirelessXmlParser extends BaseXmlParser {

    public WirelessXmlParser(Context context) {
        this.setParser(context.getResources().getXml(R.xml.wireless));
        this.setXmlFilename("wireless.xml");
    }

    @Override
    void parseXml(XmlPullParser myParser) {
        ArrayList<BaseBand> bands = new ArrayList<BaseBand>();
        try {
            WirelessBand s = null;
            ArrayList<BaseTransponder> ts = null;
            int myEvent = myParser.getEventType();
            while (myEvent != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                Log.d(TAG, "event=" + myEvent);
                switch (myEvent) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("band")) {
                            String band_name = myParser.getAttributeValue(null, "name");
                            if (band_name == null) {
                                // A band without a name attribute gets the fixed name "EmptyName".
                                band_name = "EmptyName";
                            }
                            s = new WirelessBand(band_name);
                            ts = new ArrayList<BaseTransponder>();
                        }
                        if (name.equals("transponder")) {
                            // The centre frequency is kept without scaling, unlike the terrestrial
                            // parser; centre_frequency, name and bandwidth are all required,
                            // because a missing one throws and ends the parse.
                            int centre_freq = Integer.parseInt(
                                    myParser.getAttributeValue(null, "centre_frequency").trim()
                            );
                            String transponderName = myParser.getAttributeValue(null, "name").trim();
                            int bandwidth = Integer.parseInt(
                                    myParser.getAttributeValue(null, "bandwidth").trim()
                            );
                            ts.add(new WirelessTransponder(centre_freq, transponderName, bandwidth));
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("band")) {
                            if (s != null) {
                                // The list is attached at the closing tag, so it holds every
                                // transponder read between the band's tags.
                                s.setTransponders(ts);
                            }
                            bands.add(s);
                        }
                        break;
                }
                myEvent = myParser.next();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(!bands.isEmpty()) {
            listener.onParsed(bands);
        }
    }

}
