/*
 * Reads the bundled terrestrial XML resource into TerrestrialBand objects for the listener
 * inherited from BaseXmlParser. parseXml gives each band Multiplex transponders built from its
 * transponder elements, while parseBandsOnly keeps only the band names. Both follow pull-parser
 * events in order: a terrestrial start tag opens a new band and its end tag stores it. A parse
 * error or a bad number ends the loop through the catch, yet bands already stored still reach the
 * listener, which is called only when the list is non-empty.
 */
package com.eltenex.parsers;

import android.content.Context;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.base.TerrestrialBand;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TerrestrialXmlParser extends BaseXmlParser {

    public TerrestrialXmlParser(Context context) {
        this.setParser(context.getResources().getXml(R.xml.terrestrial));
        this.setXmlFilename("terrestrial.xml");
    }

    @Override
    void parseXml(XmlPullParser myParser) {
        ArrayList<BaseBand> bands = new ArrayList<BaseBand>();
        try {
            TerrestrialBand s = null;
            ArrayList<BaseTransponder> ts = null;
            int myEvent = myParser.getEventType();
            while (myEvent != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (myEvent) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("terrestrial")) {
                            String band_name = myParser.getAttributeValue(null, "name");
                            // A band without a name attribute gets the fixed name "EmptyName"
                            // rather than null.
                            if (band_name == null) {
                                band_name = "EmptyName";
                            }
                            s = new TerrestrialBand(band_name);
                            // A fresh list for each band keeps multiplexes from mixing between
                            // bands.
                            ts = new ArrayList<BaseTransponder>();
                        }
                        if (name.equals("transponder")) {
                            // The division truncates, so "474000000" gives 474; a missing or
                            // non-numeric value throws and ends the parse.
                            int f_value = Integer.parseInt(
                                    myParser.getAttributeValue(null, "centre_frequency").trim()
                            ) / 1000000;
                            // Channel and bandwidth are stored as given, and each is required in
                            // the same way as the centre frequency.
                            int channel = Integer.parseInt(
                                    myParser.getAttributeValue(null, "channel").trim()
                            );
                            int bandwidth = Integer.parseInt(
                                    myParser.getAttributeValue(null, "bandwidth").trim()
                            );
                            // The type is trimmed and then passed on without further checks.
                            String type = myParser.getAttributeValue(null, "type").trim();
                            ts.add(new Multiplex(f_value, channel, bandwidth, type));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("terrestrial")) {
                            if (s != null) {
                                // The list is attached at the closing tag, so it holds every
                                // multiplex read between the band's tags.
                                s.setTransponders(ts);
                            }
                            bands.add(s);
                        }
                        break;
                }
                myEvent = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bands.isEmpty()) {
            listener.onParsed(bands);
        }
    }

    @Override
    void parseBandsOnly(XmlPullParser myParser) {
        // Keeps only band names, so transponder elements are skipped and their attributes are
        // never parsed.
        ArrayList<BaseBand> bands = new ArrayList<BaseBand>();
        try {
            TerrestrialBand s = null;
            int myEvent = myParser.getEventType();
            while (myEvent != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (myEvent) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("terrestrial")) {
                            String band_name = myParser.getAttributeValue(null, "name");
                            if (band_name == null) {
                                band_name = "EmptyName";
                            }
                            s = new TerrestrialBand(band_name);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A band is added only after a terrestrial start tag has created one.
                        if (name.equals("terrestrial") && s != null) {
                            bands.add(s);
                        }
                        break;
                }
                myEvent = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bands.isEmpty()) {
            listener.onParsed(bands);
        }
    }

}
