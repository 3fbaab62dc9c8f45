/*
 * Scrapes DVB-S transponder rows from a satellite page or a package page into Transponder objects,
 * then hands out copies split into two frequency bands. The constructor downloads and parses at
 * once, using the package layout when the address contains "packages". Both layouts read
 * frequency, polarization, symbol rate and DVB system, while FecInner is always built with its
 * default constructor rather than read from the page. A network failure is printed and leaves the
 * list empty or partly filled.
 */
package com.eltenex.parsers;

import android.util.Log;

import com.eltenex.base.BaseTransponder;
import com.eltenex.base.DvbSystem;
import com.eltenex.base.FecInner;
import com.eltenex.base.Polarization;
import com.eltenex.base.Transponder;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class LyngsatTpExtractor {

    private static final String TAG = "TranspExtr";
    private String lyngsatPath;
    private ArrayList<Transponder> transponders;



    LyngsatTpExtractor (String url){
        lyngsatPath = url;
        transponders = new ArrayList<>();
        if (lyngsatPath.contains("packages")){
            processPackages();
        } else processSatellite();
    }

    private void processSatellite() {
        Document doc;
        try {
            // The timeout is 100000 milliseconds, and the calling thread blocks until the page
            // arrives or fails.
            doc = Jsoup.connect(lyngsatPath).timeout(100000).get();
            Elements packageRows = doc.select("tr");

            for (Element row : packageRows) {
                Elements tds = row.select("td");

                // Only rows with exactly nine cells whose system cell mentions DVB-S are used;
                // that text also matches DVB-S2.
                if (tds.size() == 9) {
                    if (tds.get(5).text().contains("DVB-S")) {
                        // The frequency cell splits on spaces or non-breaking spaces into at most
                        // three tokens: the frequency, then the polarization. A fractional
                        // frequency is cut, so "11727.5 H" gives 11727 and H.
                        String[] strings = tds.get(1).text().split("[\\s\\xA0]+", 3);
                        String text = strings[0];
                        String[] s = text.split(" ", 3);
                        text = s[0];
                        if (text.contains(".")) {
                            String[] frequencyParts = text.split("\\.", 2);
                            text = frequencyParts[0];
                        }
                        int frequency;
                        try {
                            frequency = Integer.parseInt(text);
                        } catch (NumberFormatException e) {
                            // a row with a non-numeric frequency cell is skipped
                            continue;
                        }
                        // A cell with only one token has no polarization; the row is skipped.
                        if (strings.length < 2) continue;
                        Polarization polarization = new Polarization(strings[1]);
                        text = tds.get(6).text();
                        // The symbol rate is the first token before a space or hyphen, so
                        // "27500-3/4" gives 27500.
                        String[] sStrings = text.split("\\s|-", 3);
                        int symbolRate;
                        try {
                            symbolRate = Integer.parseInt(sStrings[0]);
                        } catch (NumberFormatException e) {
                            // a row with a non-numeric symbol rate is skipped
                            continue;
                        }
                        FecInner fecInner = new FecInner();
                        String[] strings1 = tds.get(5).text().split("\\s", 2);
                        // The DVB system is the first word of the system cell.
                        DvbSystem dvbSystem = new DvbSystem(strings1[0]);
                        Transponder transponder = new Transponder(frequency, symbolRate, polarization, fecInner, dvbSystem);
                        transponders.add(transponder);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void processPackages() {
        Document doc;
        try {
            doc = Jsoup.connect(lyngsatPath).timeout(100000).get();
            Elements packageRows = doc.select("tr");

            for (Element row : packageRows) {
                Elements tds = row.select("td");
                // Package rows need more than eight cells and DVB-S in the first cell, which holds
                // all the fields together.
                if ((tds.size() > 8) && (tds.get(0).text().contains("DVB-S"))) {
                    Log.d(TAG, "Parsing " + lyngsatPath);
                    // Splitting on the DVB, SR and FEC markers gives the frequency and
                    // polarization first, the text after DVB second and the symbol rate third. For
                    // example, "12245 H DVB-S2 SR 27500 FEC 3/4" gives "12245 H ", "-S2 ", " 27500
                    // " and " 3/4". Rows with fewer than three parts are skipped.
                    String[] strings = tds.get(0).text().split("DVB|SR|FEC", 10);
                    if (strings.length >= 3) {
                        String text = strings[0];
                        String[] s = text.split(" ", 3);
                        text = s[0];
                        if (text.contains(".")) {
                            String[] frequencyParts = text.split("\\.", 2);
                            text = frequencyParts[0];
                        }
                        // A row with a non-numeric frequency or symbol rate, or no polarization,
                        // is skipped.
                        int frequency;
                        try {
                            frequency = Integer.parseInt(text);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        if (s.length < 2) continue;
                        // The polarization is the second space-separated token of the first part,
                        // such as H from "12245 H ".
                        Polarization polarization = new Polarization(s[1].trim());
                        text = strings[2];
                        int symbolRate;
                        try {
                            symbolRate = Integer.parseInt(text.trim());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        DvbSystem dvbSystem = new DvbSystem(strings[1]);
                        FecInner fecInner = new FecInner();
                        Log.d(TAG, frequency + " " + polarization + " " + symbolRate + " " + dvbSystem);
                        Transponder transponder = new Transponder(frequency, symbolRate, polarization, fecInner, dvbSystem);
                        transponders.add(transponder);
                        Log.d(TAG, " transponder  " + transponder.toString());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps frequencies strictly between 7000 and 13000 and returns copies, so changes to them
     * don't reach the stored list.
     */
    ArrayList<BaseTransponder> getKuTransponders(){
        ArrayList<BaseTransponder> results = new ArrayList<>();
        for(Transponder transponder: transponders)
            if ((7000 < transponder.getFrequency())&&(transponder.getFrequency()<13000))
                results.add(new Transponder(transponder));
        return results;
    }

    ArrayList<BaseTransponder> getCTransponders(){
        ArrayList<BaseTransponder> results = new ArrayList<>();
        for(Transponder transponder: transponders)
            if (transponder.getFrequency() < 7000)
                results.add(new Transponder(transponder));
        return results;
    }
}
