/*
 * Reads cable network definitions from XML into Cable objects, each carrying its list of
 * CableTransponder entries. A caller either wraps a File, which fetchXML opens with a new
 * namespace-unaware pull parser, or passes a ready parser, which fetchXMLfromResources uses as it
 * is. Both paths then run the same event loop, which appends finished cables to the caller's list.
 * A cable is created at its start tag, transponders collect until its end tag, and only then is
 * the cable added to the output.
 */
package com.eltenex.parsers;

import com.eltenex.base.Cable;
import com.eltenex.base.CableTransponder;
import com.eltenex.base.TerrestrialBand;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CablesXmlParser {
	private File xmlInputFile;
	/**
	 * Starts true and is set to false once the loop reaches the end of the document; a parse that
	 * throws leaves it as it was.
	 */
	public volatile boolean parsingComplete = true;
	private CablesXmlParserListener listener;
	final String TAG = "TerrestrialXmlParser";
	private XmlPullParser myparser = null;
	
	
	public interface CablesXmlParserListener {
		public void onTerrestralParsed(ArrayList<TerrestrialBand> terr); 
	}

	public CablesXmlParser(XmlPullParser parser){
		myparser = parser;
	}
	public CablesXmlParser(File xmlFile){
		xmlInputFile = xmlFile;
	}
	
	public void setTerrXmlParserListener(CablesXmlParserListener listener){
		this.listener = listener;
	}
	
	private void parseXMLAndStoreIt(XmlPullParser myParser,
			ArrayList<Cable> out) {
		String name;
		Cable currentCable = null;
		ArrayList<CableTransponder> currentTransponders = null;
		int event;
		
		try {
			event = myParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				name = myParser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					if (name.equals("cable")) {
						// A missing name becomes "EmptyName" and missing flags become 0. A
						// non-numeric flags value throws and ends the whole parse, but cables
						// already added stay in the list.
						String cableName = myParser.getAttributeValue(null, "name");
						if (cableName==null) cableName="EmptyName";
						
						String flagsStr = myParser.getAttributeValue(null, "flags");
						int flags = 0;
						if (flagsStr!=null) flags = Integer.parseInt(flagsStr);
						currentCable = new Cable(cableName,flags);
						currentTransponders = new ArrayList<>();
					} if (name.equals("transponder")) {
						// The frequency attribute is divided by 1000 in integer math, then by
						// 1000f and rounded: 346500000 gives 346500, then 346.5, then 347. The
						// symbol rate is divided by 1000 with truncation: 6875500 gives 6875.
						int frequency = (int)Math.round(Integer.parseInt(myParser.getAttributeValue(null, "frequency").trim())/1000/1000f);
						int symbol_rate = Integer.parseInt(myParser.getAttributeValue(null, "symbol_rate").trim())/1000;
						int fec_inner = Integer.parseInt(myParser.getAttributeValue(null, "fec_inner").trim());
						int modulation = Integer.parseInt(myParser.getAttributeValue(null, "modulation").trim());
						CableTransponder currentTransponder = new CableTransponder(frequency, symbol_rate, fec_inner, modulation);
						// A transponder seen before any cable start tag has no list to join and is
						// dropped.
						if (currentTransponders!=null)
							currentTransponders.add(currentTransponder);
					}
					break;
				
				case XmlPullParser.END_TAG:
					if (name.equals("cable")) {
						if (currentCable!=null)
							currentCable.setTransponders(currentTransponders);
						out.add(currentCable);
					} 
					break;
				}
				event = myParser.next();
			}
			parsingComplete = false;
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
	
	public void fetchXML(ArrayList<Cable> out){
		try {
			// Needs an instance built with the File constructor; the parser constructor leaves the
			// file unset.
			FileInputStream inputStream = new FileInputStream(xmlInputFile);
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			myparser = XmlPullParserFactory.newInstance().newPullParser();
			myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			myparser.setInput(bis, null);
			parseXMLAndStoreIt(myparser, out);
			bis.close();
		} catch (FileNotFoundException e) {
            e.printStackTrace();
		} catch (XmlPullParserException e) {
            e.printStackTrace();
		} catch (IOException e) {
            e.printStackTrace();
		}
	}
	
	public void fetchXMLfromResources(ArrayList<Cable> out){
		try {
			// Needs an instance built with the parser constructor. If setting the feature fails,
			// the error is printed and parsing goes ahead anyway.
			myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		} catch (XmlPullParserException e) {
            e.printStackTrace();
		}
		parseXMLAndStoreIt(myparser, out);
	}

}
