/*
 * Collects per-transponder signal readings from a device into a serializable snapshot, along with
 * GPS position, the device's software version and serial, satellite name, technician and comment,
 * and writes the snapshot either as JSON through Gson or as an HTML page under the Download folder
 * of external storage. The caller builds the snapshot, then for each transponder tunes the device
 * and calls addCurrentTransponderInfo, which copies the device's current state into a new row, and
 * finally saves. The HTML path stores its writer and file in static fields that every private
 * section writer shares, so the sections must run inside saveHtmlReport. Bar widths in the tables
 * come from scale, which maps a reading to an integer percentage of a fixed range.
 */
package com.eltenex.finder500.reports;

import android.location.Location;
import android.os.Environment;

import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds one measurement session. Rows accumulate in triArray in call order, and the HTML "N"
 * column is that position plus one.
 */
public class SatQualityReportSnapshot implements Serializable {

    /**
     * Transient, so it is left out of both Java serialization and the Gson output. It is still
     * needed while rows are added, because each new row reads the device through it. After Java
     * deserialization it is null, so adding rows would then throw.
     */
    private transient DrhdDevice drhdDevice;
    private String reportID;
    private String technician;
    private String comment;
    private double latitude;
    private double longitude;
    private int softVersion;
    private String serialNum;
    private String satName;
    private Date today;
    /**
     * One entry per addCurrentTransponderInfo call. Duplicate transponders are kept as separate
     * rows, and nothing here removes entries.
     */
    private ArrayList<TransponderReportInfo> triArray;
    /**
     * Static, so one writer is shared by every instance. Gson leaves static fields out of its
     * output. saveHtmlReport points it at the open file before the section writers use it.
     */
    private static BufferedWriter reportWriter;


    /**
     * Static and reassigned by each save. writeReportHeader reads its name for the "Filename"
     * line.
     */
    private static File reportFile;


    /**
     * myLocation and the device's hardware info are read straight away, so a null location throws
     * NullPointerException here. The values are copied, and later moves of the device do not
     * change the snapshot.
     */
    public SatQualityReportSnapshot(DrhdDevice drhdDevice, Location myLocation, String satName) {
        // A fresh random id for each snapshot. It appears in the JSON output only; the HTML page
        // does not write it.
        reportID = UUID.randomUUID().toString();
        this.drhdDevice = drhdDevice;
        this.satName = satName;

        // Placeholder kept until setTechnician is called. comment has no default, so an unset
        // comment prints as "null" in the HTML header through String.format.
        technician = "Username";

        latitude = myLocation.getLatitude();
        longitude = myLocation.getLongitude();
        softVersion = drhdDevice.getHardwareInfo().getSoftVersion();
        serialNum = drhdDevice.getHardwareInfo().getHardwareID();
        // Captured once. It names the HTML file and fills the header's date line, so both agree
        // even if saving happens much later.
        today = new Date();
        triArray = new ArrayList<>();
    }

    public void setTechnician(String technician) {
        this.technician = technician;
    }


    public void setComment(String comment) {
        this.comment = comment;
    }

    /*
    This function saves the report as json text file
    */
    public boolean saveJsonReport(){
        // The name is fixed, so each JSON save replaces the previous report.json.
        reportFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                                File.separator + "Download" + File.separator + "report.json");
        try {
            // FileWriter truncates an existing file. It throws if the Download directory is
            // missing or not writable, and the method then returns false.
            reportWriter = new BufferedWriter(new FileWriter(reportFile));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // Gson writes the instance fields that are neither static nor transient, including
            // every row in triArray with its raw readings.
            reportWriter.write(new Gson().toJson(this));
            // Closing flushes the buffer; until then the text may not have reached the file.
            reportWriter.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    /*
    This functions saves this object as html table
    */
    public boolean saveHtmlReport() {

        // Minute resolution: two saves within the same minute produce the same name, and the
        // second overwrites the first. The dots and dash in the pattern keep the name free of
        // characters such as ':' that some file systems reject.
        DateFormat reportDateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm", Locale.getDefault());
        String reportDate = reportDateFormat.format(today);
        String reportName = "report_sat-" + reportDate;

        reportFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                                File.separator + "Download" + File.separator + reportName + ".html");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(reportFile))) {
            // The section methods write through the static field rather than taking a parameter,
            // so it must be set before any of them runs.
            reportWriter = writer;
            // The order of these calls sets the section order in the page. The header must come
            // first because it emits the style block the tables rely on. The writer is closed
            // however the sections end.
            writeReportHeader();
            // Unlike the header, SNR, MER and RSSI writers, which catch their own IOException,
            // this method and writeMainTable let it propagate. A failure in either one skips the
            // remaining sections and makes the method return false.
            writeMinMaxReport();
            writeMainTable();
            writeSnrReport();
            writeMerReport();
            writeRssiReport();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the C/N table: one row per transponder with the reading and two nested bars. The
     * outer green bar shows C/N on its range, and the inner red bar, whose width is a percentage
     * of the green one, shows the part not covered by the LM value.
     */
    private void writeSnrReport() {
        int maxSnr;
        TransponderReportInfo tzInfo;
        String barClass;
        try {
            reportWriter.write("<br><br>" +
                    "<table class=\"tg\">\n" +
                    "<thead>\n" +
                    "<tr>\n" +
                    "<th class=\"tg-yw4l\">N</th>\n" +
                    "<th class=\"tg-yw4l\">Transponder</th>\n" +
                    "<th class=\"tg-yw4l\">FEC</th>\n" +
                    "<th class=\"tg-yw4l\">Modulation</th>\n" +
                    "<th class=\"tg-yw4l\">C/N, dB</th>\n" +
                    "<th class=\"tg-yw4l\">LM c/n, dB</th>\n" +
                    "<th class=\"tg-yw4l\">Result</th>\n" +
                    "</tr>\n" +
                    "</thead><tbody>\n");
            for (int i = 0; i < triArray.size(); ++i) {
                tzInfo = triArray.get(i);
                // Rows whose transponder text contains "S2" get the 400px container and a C/N
                // range of -5 to 30. All others get the 230px container and -5 to 15, so the same
                // reading draws a longer bar on the narrower scale.
                if (tzInfo.transponder.contains("S2")){
                    barClass = "cnt8psk";
                    maxSnr = 30;
                }
                else {
                    barClass = "cntQpsk";
                    maxSnr = 15;
                }

                // Worked example for a non-"S2" row with snr 10 and lmCn 6. The green width is
                // scale(10, -5, 15) = (1000 + 500) / 20 = 75%. The red width is 100 - scale(6, 0,
                // 15) = 100 - 40 = 60% of that green bar. The %.1f values use the default locale,
                // so some devices print a decimal comma.
                reportWriter.write(String.format(Locale.getDefault(),
                        "<tr>\n" +
                                "<td>%d</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%.1f" +
                                "<div class=\"%s\">" +
                                    "<div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" >" +
                                        "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                                    "</div>" +
                                "</div>" +
                                "</td>\n" +
                                "<td>%.1f</td>\n" +
                                "<td>%s</td>\n" +
                                "</tr>\n",
                        i+1,
                        tzInfo.transponder,
                        tzInfo.fec,
                        tzInfo.modulation,
                        tzInfo.snr,
                        barClass,
                        scale(tzInfo.snr, -5, maxSnr),
                        100-scale(tzInfo.lmCn, 0, (int)tzInfo.snr+5),
                        tzInfo.lmCn,
                        tzInfo.getResult()));
            }
            // If an IOException occurs, it is caught below without a message, and saveHtmlReport
            // goes on to the next section.
            reportWriter.write("</tbody></table>");
        } catch (IOException ioE) {
        }
    }

    /**
     * Writes the MER table in the same layout as the C/N table. Every row uses the 400px container
     * and a 0 to 30 range, whatever the transponder text contains.
     */
    private void writeMerReport() {
        TransponderReportInfo tzInfo;

        try {
            reportWriter.write("<br><br>" +
                    "<table class=\"tg\">\n" +
                    "<thead>\n" +
                    "<tr>\n" +
                    "<th class=\"tg-yw4l\">N</th>\n" +
                    "<th class=\"tg-yw4l\">Transponder</th>\n" +
                    "<th class=\"tg-yw4l\">FEC</th>\n" +
                    "<th class=\"tg-yw4l\">Modulation</th>\n" +
                    "<th class=\"tg-yw4l\">MER, dB</th>\n" +
                    "<th class=\"tg-yw4l\">LM mer, dB</th>\n" +
                    "<th class=\"tg-yw4l\">Result</th>\n" +
                    "</tr>\n" +
                    "</thead><tbody>\n");
            for (int i = 0; i < triArray.size(); ++i) {
                tzInfo = triArray.get(i);
                // Example with mer 12 and lmMer 4. The green width is scale(12, 0, 30) = 1200 / 30
                // = 40%. The red range is 0 to (int)12, so scale(4, 0, 12) = 33 and the red width
                // is 67% of the green bar. The cast drops the fraction of mer before it becomes
                // the range end.
                reportWriter.write(String.format(Locale.getDefault(),
                        "<tr>\n" +
                                "<td>%d</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%.1f" +
                                "<div class=\"cnt8psk\">" +
                                "<div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" >" +
                                "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                                "</div>" +
                                "</div>" +
                                "</td>\n" +
                                "<td>%.1f</td>\n" +
                                "<td>%s</td>\n" +
                                "</tr>\n",
                        i + 1,
                        tzInfo.transponder,
                        tzInfo.fec,
                        tzInfo.modulation,
                        tzInfo.mer,
                        scale(tzInfo.mer, 0, 30),
                        100 - scale(tzInfo.lmMer, 0, (int)tzInfo.mer),
                        tzInfo.lmMer,
                        tzInfo.getResult()));
            }
            reportWriter.write("</tbody></table>");
        } catch (IOException ioE) {
        }
    }

    /**
     * Writes the RSSI table. It has a single red bar per row, because there is no LM column for
     * this reading.
     */
    private void writeRssiReport() {
        TransponderReportInfo tzInfo;
        try {
            reportWriter.write("<br><br>" +
                    "<table class=\"tg\">" +
                    "<thead><tr>\n" +
                    "<th class=\"tg-yw4l\">N</th>\n" +
                    "<th class=\"tg-yw4l\">Transponder</th>\n" +
                    "<th class=\"tg-yw4l\">FEC</th>\n" +
                    "<th class=\"tg-yw4l\">Modulation</th>\n" +
                    "<th class=\"tg-yw4l\">RSSI, dBuV</th>\n" +
                    "<th class=\"tg-yw4l\">Result</th>\n" +
                    "</tr></thead><tbody>\n");
            for (int i = 0; i < triArray.size(); ++i) {
                tzInfo = triArray.get(i);
                // The bar spans 30 to 110 dBuV. For example, rssi 70 gives (7000 - 3000) / 80 =
                // 50%. Unlike the SNR and MER writers, this one prints the stack trace when it
                // catches an IOException.
                reportWriter.write(String.format(Locale.getDefault(),
                        "<tr>\n" +
                                "<td>%d</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%.1f" +
                                "<div class=\"cnt8psk\">" +
                                "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                                "</div></td>\n" +
                                "<td>%s</td>\n" +
                                "</tr>\n",
                        i + 1,
                        tzInfo.transponder,
                        tzInfo.fec,
                        tzInfo.modulation,
                        tzInfo.rssi,
                        scale(tzInfo.rssi, 30, 110),
                        tzInfo.getResult()));
            }
            reportWriter.write("</tbody></table>");
        }
        catch (IOException ioE ){
            ioE.printStackTrace();}
    }

    /**
     * Writes the summary table: average, minimum, maximum and divergence per reading, plus average
     * LNB power for each polarity. Minimum and maximum are taken over every row, locked or not.
     * Averages and power use only rows that have a detected FEC.
     */
    private void writeMinMaxReport() throws IOException {
        TransponderReportInfo tzInfo;
        int totalSize = triArray.size();
        int goodSize = 0;

        // Minima start at Float.MAX_VALUE, so the first row always sets them. The maxima of these
        // five readings start at 0, so a maximum is recorded only from values at or above 0;
        // otherwise it stays 0 with index 0. The offset maximum starts at -Float.MAX_VALUE, so
        // negative offsets are recorded as well.
        float minSnr =Float.MAX_VALUE, maxSnr=0.0f, avgSnr=0.0f;
        float minMer =Float.MAX_VALUE, maxMer=0.0f, avgMer=0.0f;
        float minRssi =Float.MAX_VALUE, maxRssi=0.0f, avgRssi=0.0f;
        float minLmCn =Float.MAX_VALUE, maxLmCn=0.0f, avgLmCn=0.0f;
        float minLmMer =Float.MAX_VALUE, maxLmMer=0.0f, avgLmMer=0.0f;
        float minOffset =Float.MAX_VALUE, maxOffset=-Float.MAX_VALUE, avgOffset=0.0f;
        // Indices default to 0. That keeps triArray.get valid for any non-empty list even when no
        // comparison updated them.
        int minSnrIn = 0, maxSnrIn = 0, minMerIn = 0, maxMerIn = 0, minRssiIn = 0, maxRssiIn = 0;
        int minLmCnIn = 0, maxLmCnIn = 0, minLmMerIn = 0, maxLmMerIn = 0, minOffsetIn = 0, maxOffsetIn = 0;
        float horizontalSum = 0.0f, verticalSum = 0.0f;
        float verticalTzSize = 0.0f, horizontalTzSize = 0.0f;

        reportWriter.write("<table class=\"tg\">" +
                "<thead><tr>\n" +
                "<th class=\"tg-yw4l\">Parameter</th>\n" +
                "<th class=\"tg-yw4l\">&nbsp</th>\n" +
                "<th class=\"tg-yw4l\">Value</th>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "</tr></thead><tbody>\n");

        for (int i = 0; i < triArray.size(); ++i) {
            tzInfo = triArray.get(i);

            // The <= and >= comparisons hand ties to the later row. The offset checks below use
            // strict comparisons, so their ties keep the earliest row.
            if (tzInfo.rssi <= minRssi){
                minRssi = tzInfo.rssi;
                minRssiIn = i;
            }
            if (tzInfo.rssi >= maxRssi){
                maxRssi = tzInfo.rssi;
                maxRssiIn = i;
            }

            if (tzInfo.snr <= minSnr){
                minSnr = tzInfo.snr;
                minSnrIn = i;
            }
            if (tzInfo.snr >= maxSnr){
                maxSnr = tzInfo.snr;
                maxSnrIn = i;
            }

            if (tzInfo.lmCn <= minLmCn){
                minLmCn = tzInfo.lmCn;
                minLmCnIn = i;
            }
            if (tzInfo.lmCn >= maxLmCn){
                maxLmCn = tzInfo.lmCn;
                maxLmCnIn = i;
            }

            if (tzInfo.mer <= minMer){
                minMer = tzInfo.mer;
                minMerIn = i;
            }
            if (tzInfo.mer >= maxMer){
                maxMer = tzInfo.mer;
                maxMerIn = i;
            }

            if (tzInfo.lmMer <= minLmMer){
                minLmMer = tzInfo.lmMer;
                minLmMerIn = i;
            }
            if (tzInfo.lmMer >= maxLmMer){
                maxLmMer = tzInfo.lmMer;
                maxLmMerIn = i;
            }


            if (tzInfo.frequencyOffset < minOffset) {
                minOffset = tzInfo.frequencyOffset;
                minOffsetIn = i;
            }

            if (tzInfo.frequencyOffset > maxOffset) {
                maxOffset = tzInfo.frequencyOffset;
                maxOffsetIn = i;
            }

            // "---" is the marker the row constructor sets when the device reports no FEC. Such
            // rows are excluded from the sums, so goodSize counts only locked rows.
            if (!tzInfo.fec.equals("---")){
                ++goodSize;
                avgRssi += tzInfo.rssi;
                avgSnr += tzInfo.snr;
                avgLmCn += tzInfo.lmCn;
                avgMer += tzInfo.mer;
                avgLmMer += tzInfo.lmMer;
                avgOffset += tzInfo.frequencyOffset;
                // A supply above 15.5 V is counted as horizontal, and anything else as vertical.
                // Power in watts is mA times V divided by 1000. For example, 300 mA at 18.2 V adds
                // 5.46 to horizontalSum, while 300 mA at 13.4 V adds 4.02 to verticalSum.
                if (tzInfo.voltage > 15.5){
                    horizontalSum += tzInfo.current * tzInfo.voltage / 1000;
                    horizontalTzSize++;
                } else {
                    verticalSum += tzInfo.current * tzInfo.voltage / 1000;
                    verticalTzSize++;
                }
            }
        }
        // The offset and power block needs at least one locked row, because it divides by
        // goodSize. The minimum and maximum offsets it names may still come from unlocked rows.
        if (goodSize > 0) {
            reportWriter.write(String.format(Locale.getDefault(),
                    "<tr><td>Offset, MHz</td><td>Average</td><td align=\"right\">%+.3f</td><td></td><td>used %d/%d transponders</td></tr>\n",
                    avgOffset / goodSize, goodSize, triArray.size()));
            reportWriter.write(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Minimal</td><td>%+.3f</td><td>%d</td><td>%s</td></tr>\n",
                    minOffset, minOffsetIn + 1, triArray.get(minOffsetIn).transponder));
            reportWriter.write(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Maximal</td><td>%+.3f</td><td>%d</td><td>%s</td></tr>\n",
                    maxOffset, maxOffsetIn + 1, triArray.get(maxOffsetIn).transponder));
            // Divergence is the spread between the largest and smallest offset, for example +0.250
            // - (-0.100) = 0.350 MHz.
            reportWriter.write(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Divergence</td><td>%.3f</td><td></td><td></td></tr>\n",
                    maxOffset - minOffset));
            // A full-width separator row. The tg-yw42 class from the header paints it as a thin
            // coloured strip.
            reportWriter.write("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
            // Each polarity divides by its own count, with 0 shown when that group is empty. The
            // "used" column compares that count with all rows, locked or not. %.0f prints the
            // float counter as a whole number.
            reportWriter.write(String.format(Locale.getDefault(),
                    "<tr><td>Power, W</td><td>Horizontal avg.</td><td align=\"right\">%.1f</td><td></td><td>used %.0f/%d transponders</td></tr>\n",
                    (horizontalTzSize == 0) ? 0 : (horizontalSum/horizontalTzSize), horizontalTzSize, totalSize));
            reportWriter.write(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Vertical avg.</td><td align=\"right\">%.1f</td><td></td><td>used %.0f/%d transponders</td></tr>\n",
                    (verticalTzSize == 0) ? 0 : (verticalSum/verticalTzSize), verticalTzSize, totalSize));
            reportWriter.write("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
        }



        // The RSSI average is written even when goodSize is 0. Its minimum, maximum and
        // divergence need at least one transponder, since they name one.
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>RSSI, dBuV</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n",
                (goodSize == 0) ? 0 : (avgRssi / goodSize), goodSize, triArray.size()));
        // The RSSI minimum and maximum lines call triArray.get, so they require at least one row.
        // They do not require a locked row.
        if (totalSize > 0) {
            reportWriter.write(String.format(Locale.getDefault(),
                    "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                    minRssi, minRssiIn + 1, triArray.get(minRssiIn).transponder));
            reportWriter.write(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                    maxRssi, maxRssiIn + 1, triArray.get(maxRssiIn).transponder));
            reportWriter.write(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                    maxRssi - minRssi));
        }
        reportWriter.write("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
        // The C/N, MER, LM c/n and LM mer blocks appear only when some row is locked. Inside this
        // block goodSize is positive, so each average divides by the number of locked rows.
        if (goodSize > 0){
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>C/N, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n",
                (goodSize == 0) ? 0 : (avgSnr / goodSize), goodSize, triArray.size()));

        reportWriter.write(String.format(Locale.getDefault(),
                "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                minSnr, minSnrIn + 1, triArray.get(minSnrIn).transponder));
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                maxSnr, maxSnrIn + 1, triArray.get(maxSnrIn).transponder));
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                maxSnr - minSnr));
        reportWriter.write("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");

        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>MER, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n",
                (goodSize == 0) ? 0 : (avgMer / goodSize), goodSize, triArray.size()));

        reportWriter.write(String.format(Locale.getDefault(),
                "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                minMer, minMerIn + 1, triArray.get(minMerIn).transponder));
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                maxMer, maxMerIn + 1, triArray.get(maxMerIn).transponder));
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                maxMer - minMer));
        reportWriter.write("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");

        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>LM c/n, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n",
                (goodSize == 0) ? 0 : (avgLmCn / goodSize), goodSize, triArray.size()));

        reportWriter.write(String.format(Locale.getDefault(),
                "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                minLmCn, minLmCnIn + 1, triArray.get(minLmCnIn).transponder));
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                maxLmCn, maxLmCnIn + 1, triArray.get(maxLmCnIn).transponder));
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                maxLmCn - minLmCn));
        reportWriter.write("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");

        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>LM mer, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n",
                (goodSize == 0) ? 0 : (avgLmMer / goodSize), goodSize, triArray.size()));

        reportWriter.write(String.format(Locale.getDefault(),
                "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                minLmMer, minLmMerIn + 1, triArray.get(minLmMerIn).transponder));
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n",
                maxLmMer, maxLmMerIn + 1, triArray.get(maxLmMerIn).transponder));
        reportWriter.write(String.format(Locale.getDefault(),
                "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                maxLmMer - minLmMer));
        reportWriter.write("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
        }

        // Closes the summary table whether or not any of the guarded blocks were written.
        reportWriter.write("</tbody></table>");

    }

    /**
     * Writes the style block that every table and bar container depends on, then the title and a
     * two-column header. Failures are caught here without a message, so saving continues with the
     * remaining sections.
     */
    private void writeReportHeader() {
        try {
            // The cnt8psk, cntQpsk, cnt100px and cnt58px classes set the fixed width and grey
            // background of the bar containers. The inner bars set their own widths as percentages
            // of these. tg-yw42 is the separator strip used in the summary table.
            reportWriter.write("<style type=\"text/css\">\n" +
                    ".tg  {border-collapse:collapse;border-spacing:0;border-color:#999;}\n" +
                    ".tg td{font-family:Arial, sans-serif;padding:5px;border-style:solid;border-width:1px;overflow:hidden;" +
                    "word-break:normal;border-color:#999;color:#444;background-color:#F7FDFA;}\n" +
                    ".tg th{font-family:Arial, sans-serif;font-weight:normal;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;" +
                    "word-break:normal;border-color:#777;color:#fff;background-color:#26ADE4;}\n" +
                    ".tg .tg-yw4l{vertical-align:top}\n" +
                    ".tg .tg-yw42{vertical-align:top; background-color:#26ADE4;padding:0px; height:4px}\n" +
                    ".cnt100px {width: 100px; background-color: #eee; float:bottom;}\n" +
                    ".cnt58px {width: 58px; background-color: #eee; float:bottom;}\n" +
                    ".cnt8psk {width: 400px; background-color: #eee; float:bottom;}\n" +
                    ".cntQpsk {width: 230px; background-color: #eee; float:bottom;}\n" +
                    ".ltclmn {font-family:Arial, sans-serif; float: left; width:15%; text-align:right; margin-right: 10px}\n"+
                    ".rtclmn {font-family:Arial, sans-serif; float: left; width:80%; text-align:left;}\n" +
                    "</style>");

            String reportTitle = "Proof of Performance";
            reportWriter.write(String.format(Locale.getDefault(), "<h1>%s</h1>", reportTitle));
            final SimpleDateFormat reportDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());

            // The labels here and the values written next must stay in the same order and the same
            // count, because the two cells are separate columns joined only by their line breaks.
            reportWriter.write("<table><tr><td class=\"ltclmn\"><h3>\n" +
                    "Filename:<br>\n" +
                    "Location:<br>\n" +
                    "Date:<br>\n" +
                    "Technician:<br>\n" +
                    "Software:<br>\n" +
                    "Serial:<br>\n" +
                    "Satellite:<br>\n" +
                    "Comment:<br>\n" +
                    "</h3></td>\n");
            // reportFile.getName() assumes saveHtmlReport has already assigned the file; this
            // method is only called from there. softVersion is an int, so it takes %d. A null
            // technician or comment prints as "null".
            reportWriter.write(String.format(Locale.getDefault(), "<td class=\"rtclmn\"><h3> \n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%d<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "</h3></td></tr></table>\n",
                    reportFile.getName(),
                    formatLocation(latitude, longitude),
                    reportDateFormat.format(today),
                    technician, softVersion, serialNum, satName, comment));

        } catch (IOException ioE) {

        }

    }


    /**
     * Writes the main table, with every reading for each transponder on a single row. Its C/N and
     * MER bars follow the same nested green and red scheme as the separate tables, drawn at
     * smaller widths.
     */
    private void writeMainTable() throws IOException{
        int maxSnr;
        String barClass;
        TransponderReportInfo tzInfo;
        reportWriter.write("<br><br>" +
                "<table class=\"tg\">\n" +
                "<thead>\n" +
                "<tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "<th class=\"tg-yw4l\">Offset, MHz </th>\n" +
                "<th class=\"tg-yw4l\">LNB</th>\n" +
                "<th class=\"tg-yw4l\">FEC</th>\n" +
                "<th class=\"tg-yw4l\">Modulation</th>\n" +
                "<th class=\"tg-yw4l\">RSSI, dBuV</th>\n" +
                "<th class=\"tg-yw4l\">C/N, dB</th>\n" +
                "<th class=\"tg-yw4l\">LM c/n, dB</th>\n" +
                "<th class=\"tg-yw4l\">MER, dB</th>\n" +
                "<th class=\"tg-yw4l\">LM mer, dB</th>\n" +
                "<th class=\"tg-yw4l\">&nbsp CBER &nbsp</th>\n" +
                "<th class=\"tg-yw4l\">PE</th>\n" +
                "<th class=\"tg-yw4l\">Result</th>\n" +
                "</tr>\n" +
                "</thead><tbody>\n");
        for (int i = 0; i < triArray.size(); ++i) {
            tzInfo = triArray.get(i);
            // The test is the inverse of the one in writeSnrReport, with the same outcome. Rows
            // without "S2" use the 58px container and a 0 range top of 15, and rows with it use
            // 100px and 30. The top value is kept for scale's max parameter.
            if (!tzInfo.transponder.contains("S2")){
                barClass = "cnt58px";
                maxSnr = 15;
            }
            else {
                barClass = "cnt100px";
                maxSnr = 30;
            }

            // The arguments match the 21 format specifiers by position, and their types must fit.
            // A float passed to %d, or a missing argument, throws an IllegalFormatException at run
            // time. Lnb voltage uses %.1f and the current in mA uses %d. The RSSI cell draws one
            // red bar on 30 to 110, and the MER cell draws on a fixed 100px container.
            reportWriter.write(String.format(Locale.getDefault(),"<tr>\n" +
                            "<td>%d</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%+.3f</td>\n" +
                            "<td>%.1fV %dmA</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%.1f" +
                               "<div class=\"cnt100px\">" +
                                "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >" +
                                    "&nbsp" +
                                "</div>" +
                               "</div>" +
                            "</td>\n" +
                            "<td>%.1f" +
                               "<div class=\"%s\">" +
                                "<div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" >" +
                                    "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                                "</div>" +
                               "</div>" +
                            "</td>\n" +
                            "<td>%.1f</td>\n" +
                            "<td>%.1f" +
                                "<div class=\"cnt100px\">" +
                                 "<div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" >" +
                                     "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                                 "</div>" +
                                "</div>" +
                            "</td>\n" +
                            "<td>%.1f</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%d</td>\n" +
                             "<td>%s</td>\n" +
                            "</tr>\n",
                    i+1,
                    tzInfo.transponder,
                    tzInfo.frequencyOffset,
                    tzInfo.voltage, tzInfo.current,
                    tzInfo.fec,
                    tzInfo.modulation,
                    tzInfo.rssi, scale(tzInfo.rssi, 30, 110),
                    tzInfo.snr, barClass, scale(tzInfo.snr, -5, maxSnr), 100-scale(tzInfo.lmCn, 0, (int)tzInfo.snr+5),
                    tzInfo.lmCn,
                    tzInfo.mer, scale(tzInfo.mer, 0, 30), 100-scale(tzInfo.lmMer, 0, (int)tzInfo.mer),
                    tzInfo.lmMer,
                    tzInfo.cber,
                    tzInfo.pe,
                    tzInfo.getResult()));
        }
        reportWriter.write("</tbody></table>");

    }

    /**
     * Locale.US keeps a decimal point whatever the device language is. Signs become hemisphere
     * letters, and zero counts as S or W because the tests are strictly greater than zero. For
     * example, 48.1234 and -2.5 give "48.123N 2.500W".
     */
    private String formatLocation(double latitude, double longitude) {
        return String.format(Locale.US, "%.3f%s %.3f%s", Math.abs(latitude), latitude > 0 ? "N" : "S",
                Math.abs(longitude), longitude > 0 ? "E" : "W");
    }



    /**
     * Copies what the device reports at the moment of the call. The caller must tune the device to
     * the wanted transponder first. drhdDevice must be non-null, which holds for snapshots built
     * by the constructor.
     */
    public void addCurrentTransponderInfo() {
        triArray.add(new TransponderReportInfo());
    }

    /**
     * Returns how far value lies through the range min to max, in whole percent, truncated toward
     * zero. Values at or below min give 0. Values above max are not clamped. For example, with a
     * range of 30 to 110, a value of 40 gives (4000 - 3000) / 80 = 12, and a value of 120 gives
     * 112.
     */
    int scale(float value, int min, int max) {
        int result;
        if (value > min) {
            result = (int) ((value * 100 - min * 100) / (max - min));
        } else {
            result = 0;
        }
        return result;
    }


    /**
     * An inner class that is not static, so each row can read the enclosing snapshot's drhdDevice
     * while it is being constructed. Fields are package-level and are read directly by the table
     * writers.
     */
    private class TransponderReportInfo implements Serializable {
        String transponder, fec, modulation, cber;
        float voltage;
        int current;
        float rssi;
        float snr;
        float mer;
        int pe;
        float lmCn;
        float lmMer;
        float frequencyOffset;

        /**
         * Reads every value in one pass when the row is created, so the row keeps the readings
         * from that moment.
         */
        TransponderReportInfo() {
            SignalInfo signalInfo = drhdDevice.getSignalInfo();
            Transponder tran = (Transponder) drhdDevice.getTransponder();
            transponder = tran.toString();
            // The hardware reports voltage in tenths of a volt. For example, 182 becomes 18.2,
            // which the summary then compares against 15.5 to pick the polarity.
            voltage = ((float) drhdDevice.getHardwareInfo().getLnb10xV()) / 10;
            current = drhdDevice.getHardwareInfo().getLnbA();
            rssi = signalInfo.getMiPWR().getValue();
            snr = signalInfo.getMiSNR().getValue();
            mer = signalInfo.getMiMER().getValue();
            cber = signalInfo.getMiCBER().valueToString();
            // The cast drops any fraction of the PE reading, so the table prints it with %d.
            pe = (int) signalInfo.getMiPE().getValue();
            lmCn = signalInfo.getMiLMcn().getValue();
            lmMer = signalInfo.getMiLMmer().getValue();
            frequencyOffset = drhdDevice.getFrequencyOffset();
            // Without a detected FEC, the row gets the "---" marker and "NOT LOCKED" instead of
            // the transponder's parameters. The summary averages and getResult both rely on that
            // exact "---" text.
            if (drhdDevice.isFecDetected()) {
                fec = tran.getFecInner().toString();
                modulation = tran.getModulation().toString();
            } else {
                fec = "---";
                modulation = "NOT LOCKED";
            }
        }


        /**
         * The verdict depends only on lock state: a row with "---" is BAD, and every other row is
         * OK, whatever its signal levels are.
         */
        String getResult() {
            if (fec.equals("---"))
                return "BAD";
            else
                return "OK";
        }

        /**
         * Returns this row alone as Gson JSON, using the same field set it has inside the full
         * snapshot output.
         */
        public String serialize() {
            return new Gson().toJson(this);
        }
    }
}
