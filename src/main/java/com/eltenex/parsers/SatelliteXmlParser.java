/*
 * Reads the bundled satellites XML resource, turns each sat element into a Satellite and hands the
 * list to the listener inherited from BaseXmlParser. parseXml builds each satellite with its
 * transponder list, while parseBandsOnly builds the same satellites without transponders. Both
 * walk pull-parser events in document order. They keep the current satellite, and in parseXml its
 * transponder list, in locals that a sat start tag resets and a sat end tag stores. An exception
 * stops parsing, yet bands collected before it are still delivered, and the listener is called
 * only when at least one band was collected.
 */
package com.eltenex.parsers;

import android.content.Context;
import android.util.Log;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Satellite;
import com.eltenex.base.Transponder;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class SatelliteXmlParser extends BaseXmlParser {

    /**
     * Binds the parser to the compiled satellites resource and records the name "satellites.xml"
     * through the base class setters.
     */
    public SatelliteXmlParser(Context context) {
        this.setParser(context.getResources().getXml(R.xml.satellites));
        this.setXmlFilename("satellites.xml");
    }

    @Override
    void parseXml(XmlPullParser myParser) {
        ArrayList<BaseBand> bands = new ArrayList<BaseBand>();
        try {
            Satellite s = null;
            ArrayList<BaseTransponder> ts = null;
            int myEvent = myParser.getEventType();
            while (myEvent != XmlPullParser.END_DOCUMENT) {
                // getName is null on events that are not tags, so name is compared only inside the
                // START_TAG and END_TAG cases.
                String name = myParser.getName();
                switch (myEvent) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("sat")) {
                            String sat_name,
                                    flags;
                            // name is either "Name(position)" or a plain name with a "position" attribute
                            String[] split = myParser.getAttributeValue(null, "name").split("\\(|\\)");
                            // For a value such as "Sat(19.2E)" the split gives ["Sat", "19.2E"],
                            // length 2, so the text in parentheses becomes the position string; a
                            // name without parentheses gives one element and falls to the numeric
                            // attribute.
                            sat_name = split[0];
                            flags = myParser.getAttributeValue(null, "flags");
                            if (flags == null) flags = "";
                            if (split.length == 2) {
                                String sat_position = split[1];
                                s = new Satellite(sat_name, sat_position);
                                Log.d(TAG, "s " + sat_position + " " + sat_name + " " + flags);
                            } else {
                                // When no parenthesised position exists, a missing or non-numeric
                                // position attribute throws here and ends the whole parse through
                                // the outer catch.
                                int intPos = Integer.parseInt(
                                        myParser.getAttributeValue(null, "position"));
                                s = new Satellite(sat_name, intPos);
                                Log.d(TAG, "i " + intPos + " " + sat_name + " " + flags);
                            }
                            // A new list for each sat keeps transponders from carrying over from
                            // one satellite to the next.
                            ts = new ArrayList<BaseTransponder>();
                        }
                        if (name.equals("transponder")) {
                            Transponder t = null;
                            String f_value = myParser.getAttributeValue(null, "frequency").trim();
                            int freq = 0;
                            try {
                                // Integer division truncates, so "11778000" gives 11778; values
                                // below 1000 give 0, and no transponder is created.
                                freq = Integer.parseInt(f_value) / 1000;
                                if (freq > 0) {
                                    t = new Transponder(freq);
                                }
                                // This break leaves only the switch, skipping the remaining
                                // attributes and the add, so the transponder is dropped while the
                                // loop still moves to the next event.
                                if (t == null) break;
                            } catch (NumberFormatException e) {
                                break;
                            }
                            f_value = myParser.getAttributeValue(null, "polarization").trim();
                            try {
                                t.setPolarization(Byte.parseByte(f_value));
                            } catch (NumberFormatException ignored) {
                            }

                            f_value = myParser.getAttributeValue(null, "symbol_rate").trim();
                            try {
                                // The symbol rate is scaled the same way, so "27500000" gives
                                // 27500; a bad value leaves the rate unset without dropping the
                                // transponder.
                                t.setSymbolRate(Integer.parseInt(f_value) / 1000);
                            } catch (NumberFormatException ignored) {
                            }

                            try {
                                // A missing attribute reaches parseByte as null, which throws
                                // NumberFormatException and leaves just this field unset; the same
                                // holds for system and modulation.
                                t.setFecInner(Byte.parseByte(myParser.getAttributeValue(null, "fec_inner")));
                            } catch (NumberFormatException e) {
                            }
                            try {
                                t.setSystem(Byte.parseByte(myParser.getAttributeValue(null, "system")));
                            } catch (NumberFormatException e) {
                            }
                            f_value = myParser.getAttributeValue(null, "modulation");
                            try {
                                t.setModulation(Byte.parseByte(f_value));
                            } catch (NumberFormatException e) {
                            }
                            if (ts != null) {
                                ts.add(t);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("sat")) {
                            if (s != null) {
                                // Attaching the list at the closing tag gives the satellite every
                                // transponder that appeared between its tags.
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
        // Does the same name and position handling as parseXml, but keeps no transponder list, so
        // transponder elements are ignored.
        ArrayList<BaseBand> bands = new ArrayList<BaseBand>();
        try {
            Satellite s = null;
            int myEvent = myParser.getEventType();
            while (myEvent != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (myEvent) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("sat")) {
                            String sat_name,
                                    flags;
                            String[] split = myParser.getAttributeValue(null, "name").split("\\(|\\)");
                            sat_name = split[0];
                            flags = myParser.getAttributeValue(null, "flags");
                            if (flags == null) flags = "";
                            if (split.length == 2) {
                                String sat_position = split[1];
                                s = new Satellite(sat_name, sat_position);
                                Log.d(TAG, "s " + sat_position + " " + sat_name + " " + flags);
                            } else {
                                int intPos = Integer.parseInt(
                                        myParser.getAttributeValue(null, "position"));
                                s = new Satellite(sat_name, intPos);
                                Log.d(TAG, "i " + intPos + " " + sat_name + " " + flags);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The satellite is stored at its closing tag, once its attributes have
                        // been read at the matching start tag.
                        if (name.equals("sat") && s != null) {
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
