/*
 * Loads an XML document and passes a pull parser, positioned at its start, to a subclass's parse
 * method. A subclass supplies a fallback parser through setParser and a file name through
 * setXmlFilename. fetchXml or fetchBandsOnly then asks the shared resources helper for a file of
 * that name and, if one comes back, parses it instead of the fallback. Results reach the caller
 * only through the ParserListener set with setParserListener, so that listener has to be set
 * before fetching.
 */
package com.eltenex.parsers;

import com.eltenex.finder500.helpers.XmlResourcesHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class BaseXmlParser {
    final String TAG = this.getClass().getSimpleName();
    private static final XmlResourcesHelper xmlResHelper = XmlResourcesHelper.getInstance();

    /**
     * Holds the fallback parser from setParser until a fetch finds a file, which replaces it with
     * a new parser over that file.
     */
    private XmlPullParser parser = null;
    private String xmlFilename;

    ParserListener listener = null;

    BaseXmlParser() {
        parser = null;
    }

    public void setParserListener(ParserListener listener) {
        this.listener = listener;
    }

    void setParser(XmlPullParser parser){
        this.parser = parser;
    }

    public void setXmlFilename(String xmlFilename) {
        this.xmlFilename = xmlFilename;
    }

    public void fetchXml() {
        File externalXml = xmlResHelper.getXmlFile(xmlFilename);
        if (externalXml!=null) {
            try {
                FileInputStream inputXml = new FileInputStream(externalXml);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputXml);
                // Errors from creating the parser, opening the file or closing the stream are
                // printed rather than thrown, so the caller sees no exception.
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(bufferedInputStream, null);
                parseXml(parser);
                bufferedInputStream.close();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        } else
            parseXml(parser);
    }

    /**
     * Follows the same file-or-fallback choice as fetchXml but hands the parser to parseBandsOnly.
     */
    public void fetchBandsOnly() {
        File externalXml = xmlResHelper.getXmlFile(xmlFilename);
        if (externalXml!=null) {
            try {
                FileInputStream inputXml = new FileInputStream(externalXml);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputXml);
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(bufferedInputStream, null);
                parseBandsOnly(parser);
                bufferedInputStream.close();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        } else
            parseBandsOnly(parser);
    }

     /**
      * Does nothing by default, so fetchBandsOnly yields nothing unless a subclass overrides it.
      */
     void parseBandsOnly(XmlPullParser parser) {
    }
     abstract void parseXml(XmlPullParser parser);

    public interface ParserListener {
        void onParsed(ArrayList parsed);
    }
}
