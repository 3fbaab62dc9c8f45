/*
 * Builds the list of frequency converters from converters.xml, grouped by converter type, and
 * passes the non-empty groups to the base class listener. The constructor points the base class at
 * the bundled resource and at the file name. As a result, fetchXml reads an external file of that
 * name when the helper finds one and the bundled copy otherwise. setRestrictions, called before
 * fetching, limits the result to converters of one working mode that suit a given transponder.
 * parseXml creates one empty group per Converter.Type, files each accepted converter under its
 * type, drops the empty groups and reports the rest.
 */
package com.eltenex.parsers;

import android.content.Context;

import com.eltenex.R;
import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.Converters;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;

public class ConverterXmlParser extends BaseXmlParser {
    /**
     * A value of -1 means no restriction; setRestrictions stores the ordinal of a work mode here.
     */
    private int restrictMode = -1;
    private BaseTransponder transponder = null;

    public ConverterXmlParser(Context context){
        super();
        setParser(context.getResources().getXml(R.xml.converters));
        setXmlFilename("converters.xml");
    }

    @Override
    void parseXml(XmlPullParser parser) {

        ArrayList<Converters> out = prepareConverters();

        try {
            int  event = parser.getEventType();
            String name;
            while (event != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("converter")) {
                            // A missing or non-numeric mode attribute leaves the mode at 0.
                            int workingMode = 0;
                            String workingModeStr = parser.getAttributeValue(null, "mode");
                            try {
                                workingMode = Integer.parseInt(workingModeStr.trim());
                            } catch (Exception e) {}
                            // lowfreq, highfreq, title and subtitle are required. If any is
                            // missing, or a frequency isn't numeric, the exception ends the loop,
                            // but converters gathered so far are still grouped and reported.
                            int lowF = Integer.parseInt(parser.getAttributeValue(null, "lowfreq").trim());
                            int highF = Integer.parseInt(parser.getAttributeValue(null, "highfreq").trim());
                            String minIfStr = parser.getAttributeValue(null, "min_if");
                            // When min_if or max_if is absent, mode 0 defaults to 950 and 2150 and
                            // any other mode to 0; an unparsable value keeps the default and
                            // prints the error.
                            int minIf = (workingMode==0)?950:0;
                            if(minIfStr!=null) try {
                                minIf = Integer.parseInt(minIfStr.trim());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            String maxIfStr = parser.getAttributeValue(null, "max_if");
                            int maxIf = (workingMode==0)?2150:0;
                            if (maxIfStr!=null) try {
                                maxIf = Integer.parseInt(maxIfStr.trim());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            String title = parser.getAttributeValue(null, "title").trim();
                            String subtitle = parser.getAttributeValue(null, "subtitle").trim();
                            Converter converter = new Converter(lowF, highF, minIf, maxIf, title, subtitle, workingMode);
                            boolean isAcceptable = true;
                            // Under a restriction, a converter passes only if its mode matches and
                            // it either contains the transponder's frequency or is of type DIRECT,
                            // so a transponder must have been given.
                            if (restrictMode != -1) {
                                isAcceptable = (converter.getWorkingMode() == restrictMode) &&
                                        (converter.isContain(transponder.getFrequency())||converter.getType()== Converter.Type.DIRECT);
                            }
                            if (isAcceptable) {
                                Converter.Type currentType = converter.getType();
                                // The groups come from prepareConverters with one per type, so the
                                // first match is the only one.
                                for (Converters converters : out) {
                                    if (converters.getType() == currentType) {
                                        converters.add(converter);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Removes groups that received no converter, so the listener sees only the types actually
        // present.
        ListIterator<Converters> iterator = out.listIterator();
        while (iterator.hasNext()) {
            Converters converters = iterator.next();
            if (converters.isEmpty())
                iterator.remove();
        }

        // Nothing is reported when no converter passed; otherwise the listener must already be
        // set.
        if (!out.isEmpty())
            listener.onParsed(out);

    }


    /**
     * The groups follow the order of Converter.Type.values(), which fixes the order in which the
     * listener receives them.
     */
    private ArrayList<Converters> prepareConverters() {
        Converter.Type[] converterTypes = Converter.Type.values();
        ArrayList<Converters> result = new ArrayList<>();
        for (Converter.Type converterType : converterTypes) {
            Converters converters = new Converters(converterType);
            result.add(converters);
        }
        return result;
    }

    public void setRestrictions(Constants.WorkMode workMode, BaseTransponder currentTransponder) {
        this.restrictMode = workMode.ordinal();
        this.transponder = currentTransponder;
    }
}
