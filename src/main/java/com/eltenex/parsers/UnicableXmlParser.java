/*
 * Reads the bundled unicable XML resource into UnicableManufacturer objects, each holding the
 * UnicableProduct entries nested in it, and passes the list to the inherited listener. The loop
 * follows pull-parser events in order. A manufacturer start tag opens a new manufacturer and
 * product list, each product start tag builds a product from its attributes, and the manufacturer
 * end tag attaches the collected products. An exception stops the loop, and manufacturers
 * collected up to then are still delivered if there are any.
 */
package com.eltenex.parsers;

import android.content.Context;
import android.util.Log;

import com.eltenex.R;
import com.eltenex.base.UnicableManufacturer;
import com.eltenex.base.UnicableProduct;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class UnicableXmlParser extends BaseXmlParser {
    private UnicableProduct unicableProduct;

    public UnicableXmlParser(Context context) {
        unicableProduct = null;
        this.setParser(context.getResources().getXml(R.xml.unicable));
        this.setXmlFilename("unicable.xml");
    }

    @Override
    void parseXml(XmlPullParser myParser) {
        ArrayList<UnicableManufacturer> unicableManufacturers = new ArrayList<UnicableManufacturer>();
        try {
            UnicableManufacturer unicableManufacturer = null;
            ArrayList<UnicableProduct> unicableProducts = null;

            int myEvent = myParser.getEventType();
            while (myEvent != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                Log.d(TAG, "event=" + myEvent);

                switch (myEvent) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("manufacturer")) {
                            String man_name = myParser.getAttributeValue(null, "name");
                            if (man_name == null) {
                                man_name = "EmptyName";
                            }
                            unicableManufacturer = new UnicableManufacturer(man_name);
                            unicableProducts = new ArrayList<UnicableProduct>();
                        }

                        else if (name.equals("product")) {
                            // The product name attribute is required, since trim on a missing
                            // value throws and ends the parse.
                            String value = myParser.getAttributeValue(null, "name").trim();
                            UnicableProduct product = new UnicableProduct(value);
                            value = myParser.getAttributeValue(null, "format");
                            if (value != null) {
                                product.setFormat(value.trim());
                            }

                            value = myParser.getAttributeValue(null, "positions");
                            if (value != null) {
                                // The positions value must be an integer string, or
                                // NumberFormatException ends the whole parse.
                                product.setPositions(Integer.parseInt(value.trim()));
                            }
                            value = myParser.getAttributeValue(null, "scr");
                            if (value != null) {
                                // The single scr attribute is passed untrimmed to the one-argument
                                // addScr.
                                product.addScr(value);
                            }
                            // attributes scr32..scr1 map to slots 31..0
                            for (int i = 0; i < 32; i++) {
                                // When i is 0 this reads scr32 into slot 31, and when i is 31 it
                                // reads scr1 into slot 0; values are not trimmed, so surrounding
                                // spaces make parseInt throw.
                                value = myParser.getAttributeValue(null, "scr" + (32 - i));
                                if(value!=null) {
                                    product.addScr(32 - 1 - i, Integer.parseInt(value));
                                }
                            }
                            if(unicableProducts!=null) {
                                unicableProducts.add(product);
                            }
                        }

                        break;

                    case XmlPullParser.TEXT:
                        // Text between tags carries nothing this parser uses.
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("manufacturer")) {
                            if(unicableManufacturer!=null) {
                                // The products are attached at the closing tag, so the
                                // manufacturer receives every product read between its tags.
                                unicableManufacturer.setProducts(unicableProducts);
                            }
                            unicableManufacturers.add(unicableManufacturer);
                        }
                        break;
                }
                myEvent = myParser.next();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(!unicableManufacturers.isEmpty()) {
            listener.onParsed(unicableManufacturers);
        }
    }
}
