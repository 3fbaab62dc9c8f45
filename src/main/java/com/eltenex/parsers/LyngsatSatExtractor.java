/*
 * Scrapes satellite or package listing pages into SatelliteLyng entries and filters them by how
 * far each orbital position lies from a given azimuth. Each constructor downloads and parses its
 * pages at once, blocking the calling thread. It uses the package layout for any address
 * containing "packages" and the satellite layout otherwise. Results accumulate in one list:
 * getSatList returns all of them, and getRestrictedSatList returns only those within OFFSET
 * degrees of the stored azimuth.
 */
package com.eltenex.parsers;

import com.eltenex.base.SatelliteLyng;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class LyngsatSatExtractor {
    private final ArrayList<SatelliteLyng> satellites = new ArrayList<>();
    private int userAzimuth;
    /**
     * The widest angle, in degrees, between a satellite position and the user azimuth that still
     * passes the filter.
     */
    private static final int OFFSET = 70;

    private void processSatellites(String lyngsatPath) throws IOException{
        // The timeout is 100000 milliseconds, and an IOException propagates out of the
        // constructor.
        Document doc = Jsoup.connect(lyngsatPath).timeout(100000).get();
        Elements rows = doc.select("tr");
        // Kept across rows, because a four-cell row has no position of its own and takes the one
        // from the last five-cell row.
        String positionEW = "";

        for (Element row : rows) {
            Elements tds = row.select("td");
            // A listing row is recognised by a last cell of exactly six digits; the satellite link
            // is the first anchor in the name cell.
            if ((tds.size()==5)&&tds.get(4).text().matches("\\d{6}")) {
                Element satEl = tds.get(2).select("a").first();
                positionEW = tds.get(1).text();
                // A five-cell row with an empty position cell is skipped, and the empty position
                // then carries into the following four-cell rows.
                if (positionEW.length() > 0) {
                    String url = satEl.attr("href");
                    String name = satEl.text();
                    satellites.add(new SatelliteLyng(false, positionEW, name, url));
                }
            } else if ((tds.size()==4)&&tds.get(3).text().matches("\\d{6}")){
                Element satEl = tds.get(1).select("a").first();
                String url = satEl.attr("href");
                String name = satEl.text();
                satellites.add(new SatelliteLyng(false, positionEW, name, url));
            }
        }
    }

    private void processPackages(String lyngsatPath) throws IOException{
        Elements rows;
        Document doc;
        doc = Jsoup.connect(lyngsatPath).timeout(100000).get();
        rows = doc.select("tr");
        for (Element row : rows) {
            Element satEl;
            Elements tds = row.select("td");
            // Package rows have eight cells, a six-character last cell and a name cell longer than
            // two characters.
            if ((tds.size()==8)&&(tds.get(7).text().length() == 6)&&(tds.get(3).text().length() > 2)) {
                satEl = tds.get(3).select("a").first();
                String pos = tds.get(1).text();
                String url = satEl.attr("href");

                String name = satEl.text();
                // Non-empty names get a leading dot; empty names are skipped.
                if (!name.isEmpty()) name = "." + name;
                if (!name.isEmpty())
                    satellites.add(new SatelliteLyng(false, pos, name, url));
            }
        }
    }

    LyngsatSatExtractor(String[] lyngsatPath) throws IOException {
        for (String path: lyngsatPath){
            if (path.contains("packages"))
                processPackages(path); else
                processSatellites(path);
        }
    }

    LyngsatSatExtractor(String lyngsatPath) throws IOException {
        if (lyngsatPath.contains("packages"))
            processPackages(lyngsatPath); else
            processSatellites(lyngsatPath);
    }

    /**
     * Shortest angle on the circle: 350 and 10 give |340|, which is over 180, so 20. Both are first
     * brought into 0..359, so -10 vs 350 gives 0 and -100 vs 355 gives 95.
     */
    private int circleDistance(int a, int b){
        int distance = Math.abs((a % 360 + 360) % 360 - (b % 360 + 360) % 360);
        if (distance > 180)
            distance = 360 - distance;
        return distance;
    }

    private boolean azimuthPassed(String positionEW) {
        // Splits at the first dot: the integer part is the position, and a W in the rest mirrors
        // it, so "30.0W" becomes 330. With azimuth 37 the distance from 330 is 67, which is inside
        // OFFSET, while "120.0E" gives 83 and fails.
        String[] strings = positionEW.split("\\.", 2);
        int position = Integer.parseInt(strings[0]);
        if (strings[1].contains("W")) position = 360 - position;
        int difference = circleDistance(position, userAzimuth);
        return difference <= OFFSET;
    }

    void setUserAzimuth(int userAzimuth) {
        this.userAzimuth = userAzimuth;
    }

    /**
     * Returns a new list, so callers can change it without touching the stored entries.
     */
    ArrayList<SatelliteLyng>  getSatList(){
        return new ArrayList<>(satellites);
    }

    ArrayList<SatelliteLyng>  getRestrictedSatList(){
        ArrayList<SatelliteLyng> results = new ArrayList<>();
        for(SatelliteLyng satellite: satellites) {
            if (azimuthPassed(satellite.getPositionEW())) {
                results.add(satellite);
            }
        }
        return results;
    }

    ArrayList<SatelliteLyng>  getRestrictedSatList(int userAzimuth){
        // Stores the azimuth, so later calls without an argument filter against it too.
        setUserAzimuth(userAzimuth);
        return getRestrictedSatList();
    }


}
