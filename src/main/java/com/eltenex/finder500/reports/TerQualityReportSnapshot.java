/*
 * Builds a signal-quality report for one DrhdDevice. The constructor captures location, satellite
 * name and hardware identity, and each addCurrentTransponderInfo call snapshots the device's
 * current readings into a row of triArray. saveJsonReport or saveHtmlReport then writes the
 * collected rows to the Download folder on external storage. The HTML path opens one file, stores
 * its writer in the static reportWriter, and calls the section writers in a fixed order, each
 * appending to that shared writer, so they can only run inside saveHtmlReport. Rows are built by
 * an inner class that reads the outer drhdDevice, so the device must be set whenever rows are
 * added.
 */
package com.eltenex.finder500.reports;

import android.location.Location;
import android.os.Environment;

import com.eltenex.base.Multiplex;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Serializable, with drhdDevice marked transient so Java serialization does not carry the live
 * device; Gson skips transient and static fields by default, so JSON output leaves out the device,
 * the writer and the file. The two static fields are shared by every instance.
 */
public class TerQualityReportSnapshot implements Serializable {
    /**
     * Target of every section writer; saveHtmlReport and saveJsonReport assign it before any
     * write, and it keeps pointing at the last writer afterwards.
     */
    private static BufferedWriter reportWriter;
    /**
     * Last file opened for writing; writeReportHeader prints its name, so it must be assigned
     * before the header is written.
     */
    private static File report;
    private String comment;
    private String technician;
    private String satName;
    private double latitude;
    private double longitude;
    private int softVersion;
    private String serialNum;
    /**
     * Capture time of the snapshot; both the header date and the HTML file name come from it, not
     * from the moment of saving.
     */
    private Date today;
    /**
     * Rows in the order addCurrentTransponderInfo added them; row N in every table is index N-1.
     */
    private ArrayList<MultiplexReportInfo> triArray;
    /**
     * Random id fixed at construction, so repeated JSON saves of one snapshot carry the same id.
     */
    private String reportID = UUID.randomUUID().toString();
    private transient DrhdDevice drhdDevice;

    //-------------------------------------------------------------------- + constructor + --------------------------------------------------------------------
    public TerQualityReportSnapshot (DrhdDevice aDrhdDevice, Location aLocation, String aSatName) {
        this.drhdDevice = aDrhdDevice;
        this.satName = aSatName;
        // Placeholder until setTechnician is called; the header prints whatever value is set at
        // save time.
        this.technician = "Username";
        // aLocation is dereferenced at once, so it must not be null; only its two coordinates are
        // kept.
        this.latitude = aLocation.getLatitude();
        this.longitude = aLocation.getLongitude();


        // Hardware identity is read once here; later changes on the device do not alter the
        // report.
        this.softVersion = aDrhdDevice.getHardwareInfo().getSoftVersion();
        this.serialNum = aDrhdDevice.getHardwareInfo().getHardwareID();
        this.today = new Date();
        // Starts empty; with no rows the HTML tables keep only their headers, and the summary
        // table shows just an RSSI average of 0 with used 0/0.
        this.triArray = new ArrayList<>();
    }
    //-------------------------------------------------------------------- - constructor - --------------------------------------------------------------------
    public void setTechnician(String aTechnician) {this.technician = aTechnician;}
    /**
     * The comment stays null until set, and String.format then prints the text null in the header.
     */
    public void setComment(String aComment) {this.comment = aComment;}

    //------------------------------------------------------------------- + create report + ------------------------------------------------------------------
    public boolean saveJsonReport(){
        // Writes the whole snapshot as one Gson JSON string to Download/report.json, replacing any
        // earlier file of that name; returns false if the file cannot be opened or written.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String folder = "Download";
        String filename = "report.json";
        String filepath = root + File.separator + folder;

        report = new File(filepath + File.separator + filename);

        try {
            // FileWriter truncates an existing file; if it cannot be opened, for example when the
            // folder is missing, the method returns false before any JSON is built.
            reportWriter = new BufferedWriter(new FileWriter(report));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            Gson json = new Gson();
            // Serializes this object including every triArray row with its fields; the transient
            // device and the static fields are left out.
            String result = json.toJson(this);
            reportWriter.write(result);

            reportWriter.close();
        } catch (FileNotFoundException ex1) {
            return false;
        } catch (IOException ex1) {
            return false;
        }

        return true;
    }

    public boolean saveHtmlReport() {
        String type = "ter";
        String ext = ".html";
        String date = "yyyy.MM.dd-HH.mm";
        // Gives report_ter-<year>.<month>.<day>-<hour>.<minute>.html from today, so two saves of
        // one snapshot, or snapshots taken within the same minute, target the same file and the
        // later save replaces the earlier.
        String reportName = "report_" + type + "-" + new SimpleDateFormat(date, Locale.getDefault()).format(today);

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String folder = "Download";
        String filename = reportName + ext;
        String filepath = root + File.separator + folder;


        report = new File(filepath + File.separator + filename);
        // try-with-resources closes the writer; it is also stored in the static field because the
        // section writers take no parameter.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(report))) {
            reportWriter = writer;

            // This order fixes the page layout: header, summary, full table, then the C/N, MER and
            // RSSI tables. Only writeMinMaxReport and writeMainTable pass IOException up to make
            // this method return false; the other sections swallow their errors, so the save still
            // reports success.
            writeReportHeader();
            writeMinMaxReport();
            writeMainTable();
            writeSnrReport();
            writeMerReport();
            writeRssiReport();
            // The writer is closed however the sections end.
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
     * Appends a table with one RSSI row per transponder and a red bar scaled over 10..130, a wider
     * range than the 30..110 bar in the main table; e.g. 70 dBuV gives (7000-1000)/120 = 50%.
     */
    private void writeRssiReport() {
        try {

            reportWriter.write("<br><br><table class=\"tg\">" +
                    "<thead>" +
                    "<tr>\n" +
                    "<th class=\"tg-yw4l\">N</th>\n" +
                    "<th class=\"tg-yw4l\">Transponder</th>\n" +
                    "<th class=\"tg-yw4l\">RSSI, dBuV</th>\n" +
                    "<th class=\"tg-yw4l\">Result</th>\n" +
                    "</tr>" +
                    "</thead>" +
                    "<tbody>\n");

            for (int i = 0; i < triArray.size(); i++) {
                MultiplexReportInfo reportInfo = triArray.get(i);

                String form = "<tr>\n" +
                        "<td>%d</td>\n" +
                        "<td>%s</td>\n" +
                        "<td>%.1f" +
                        "<div class=\"cnt8psk\"><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div>" +
                        "</td>\n" +
                        "<td>%s</td>\n" +
                        "</tr>\n";

                // Locale.getDefault() decides the decimal separator of %.1f, so values may print
                // with a comma in some locales.
                reportWriter.write(String.format(Locale.getDefault(), form,
                        i+1,
                        reportInfo.transponder,
                        reportInfo.rssi,
                        scale(reportInfo.rssi, 10, 130),
                        reportInfo.getResult()));
            }

            reportWriter.write("</tbody></table>");
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Appends a MER table. Its green bar scales MER over 0..40, and its inner red bar covers 100
     * minus LM MER as a percentage of the integer part of MER. Example: mer 20.7 and lmMer 5 give
     * green 2070/40 = 51%, and red 100 - 500/20 = 75% of the green bar. The remaining quarter, the
     * LM share, stays visible as green.
     */
    private void writeMerReport() {
        try {
            reportWriter.write("<br><br><table class=\"tg\">\n" +
                    "<thead>\n" +
                    "<tr>\n" +
                    "<th class=\"tg-yw4l\">N</th>\n" +
                    "<th class=\"tg-yw4l\">Transponder</th>\n" +
                    "<th class=\"tg-yw4l\">MER, dB</th>\n" +
                    "<th class=\"tg-yw4l\">LM mer, dB</th>\n" +
                    "<th class=\"tg-yw4l\">Result</th>\n" +
                    "</tr>\n" +
                    "</thead>" +
                    "<tbody>\n");

            for (int i = 0; i < triArray.size(); i++) {
                MultiplexReportInfo reportInfo = triArray.get(i);

                String form = "<tr>\n" +
                        "<td>%d</td>\n" +
                        "<td>%s</td>\n" +
                        "<td>%.1f" +
                        "<div class=\"cnt8psk\"><div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" ><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></div>" +
                        "</td>\n" +
                        "<td>%.1f</td>\n" +
                        "<td>%s</td>\n" +
                        "</tr>\n";

                reportWriter.write(String.format(Locale.getDefault(), form,
                        i+1,
                        reportInfo.transponder,
                        reportInfo.mer,
                        scale(reportInfo.mer, 0, 40),
                        100 - scale(reportInfo.lmMer, 0, (int) reportInfo.mer),
                        reportInfo.lmMer,
                        reportInfo.getResult()));
            }

            reportWriter.write("</tbody></table>");
        } catch (IOException e) {
        }
    }

    /**
     * Same layout as the MER table, but for C/N: the green bar runs over 0..40 and the red inner
     * bar is 100 - scale(lmCn, 0, (int) snr). The bar class is passed as a %s argument rather than
     * written into the pattern, and here it is always cnt8psk.
     */
    private void writeSnrReport() {
        try {

            reportWriter.write("<br><br><table class=\"tg\">\n" +
                    "<thead>\n" +
                    "<tr>\n" +
                    "<th class=\"tg-yw4l\">N</th>\n" +
                    "<th class=\"tg-yw4l\">Transponder</th>\n" +
                    "<th class=\"tg-yw4l\">C/N, dB</th>\n" +
                    "<th class=\"tg-yw4l\">LM c/n, dB</th>\n" +
                    "<th class=\"tg-yw4l\">Result</th>\n" +
                    "</tr>\n" +
                    "</thead>" +
                    "<tbody>\n");

            for (int i = 0; i < triArray.size(); i++) {
                MultiplexReportInfo reportInfo = triArray.get(i);

                String form = "<tr>\n" +
                        "<td>%d</td>\n" +
                        "<td>%s</td>\n" +
                        "<td>%.1f" +
                        "<div class=\"%s\"><div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" ><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></div>" +
                        "</td>\n" +
                        "<td>%.1f</td>\n" +
                        "<td>%s</td>\n" +
                        "</tr>\n";

                reportWriter.write(String.format(Locale.getDefault(), form,
                        i+1,
                        reportInfo.transponder,
                        reportInfo.snr,
                        "cnt8psk",
                        scale(reportInfo.snr, 0, 40),
                        100 - scale(reportInfo.lmCn, 0, (int) reportInfo.snr),
                        reportInfo.lmCn,
                        reportInfo.getResult()));
            }

            reportWriter.write("</tbody></table>");
        } catch (IOException e) {
        }
    }

    /**
     * With no transponder added, only the RSSI average row is written. Min and max cover every
     * transponder, locked or not, while averages cover only locked ones.
     */
    private void writeMinMaxReport() throws IOException {
        // Number of locked rows, used both as the divisor for averages and in the used N/M text.
        int counter = 0;

        // Minimums start at Float.MAX_VALUE so the first row's values replace them; maximums start
        // at 0.
        float minRssi =      Float.MAX_VALUE;
        float maxRssi =      0;
        float minSnr =       Float.MAX_VALUE;
        float maxSnr =       0;
        float minLmCn =      Float.MAX_VALUE;
        float maxLmCn =      0;
        float minMer =       Float.MAX_VALUE;
        float maxMer =       0;
        float minLmMer =     Float.MAX_VALUE;
        float maxLmMer =     0;

        int minRssiIndex =      0;
        int maxRssiIndex =      0;
        int minSnrIndex =       0;
        int maxSnrIndex =       0;
        int minLmCnIndex =      0;
        int maxLmCnIndex =      0;
        int minMerIndex =       0;
        int maxMerIndex =       0;
        int minLmMerIndex =     0;
        int maxLmMerIndex =     0;

        float avgRssi =      0;
        float avgSnr =       0;
        float avgLmCn =      0;
        float avgMer =       0;
        float avgLmMer =     0;

        String form;


        reportWriter.write("<table class=\"tg\">" +
                "<thead>" +
                "<tr>\n" +
                "<th class=\"tg-yw4l\">Parameter</th>\n" +
                "<th class=\"tg-yw4l\">&nbsp</th>\n" +
                "<th class=\"tg-yw4l\">Value</th>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "</tr>" +
                "</thead>" +
                "<tbody>\n");

        for (int i = 0; i < triArray.size(); i++) {
            MultiplexReportInfo reportInfo = triArray.get(i);
            // Using <= and >= lets later rows win ties; e.g. if rows 2 and 5 share the lowest
            // RSSI, row 5 is reported.
            if (reportInfo.rssi <= minRssi) {minRssi= reportInfo.rssi; minRssiIndex = i;}
            if (reportInfo.rssi >= maxRssi) {maxRssi= reportInfo.rssi; maxRssiIndex = i;}
            if (reportInfo.snr <= minSnr) {minSnr = reportInfo.snr; minSnrIndex = i;}
            if (reportInfo.snr >= maxSnr) {maxSnr = reportInfo.snr; maxSnrIndex = i;}
            if (reportInfo.lmCn <= minLmCn) {minLmCn = reportInfo.lmCn; minLmCnIndex = i;}
            if (reportInfo.lmCn >= maxLmCn) {maxLmCn = reportInfo.lmCn; maxLmCnIndex = i;}
            if (reportInfo.mer <= minMer) {minMer = reportInfo.mer; minMerIndex = i;}
            if (reportInfo.mer >= maxMer) {maxMer = reportInfo.mer; maxMerIndex = i;}
            if (reportInfo.lmMer <= minLmMer) {minLmMer = reportInfo.lmMer; minLmMerIndex = i;}
            if (reportInfo.lmMer >= maxLmMer) {maxLmMer = reportInfo.lmMer; maxLmMerIndex = i;}

            // averages only count transponders with a locked FEC
            if (!reportInfo.fec.equals("---")) {

                // Only locked rows add to the sums; e.g. RSSI 50, 60, 70 with only the last two
                // locked gives an average of 65 and used 2/3.
                counter++;
                avgRssi += reportInfo.rssi;
                avgSnr += reportInfo.snr;
                avgLmCn += reportInfo.lmCn;
                avgMer += reportInfo.mer;
                avgLmMer += reportInfo.lmMer;
            }
        }

        // With counter 0 the averages stay 0 instead of 0/0, which in float would print NaN.
        avgRssi = (counter == 0) ? 0 : avgRssi / counter;
        avgSnr = (counter == 0) ? 0 : avgSnr / counter;
        avgLmCn = (counter == 0) ? 0 : avgLmCn / counter;
        avgMer = (counter == 0) ? 0 : avgMer / counter;
        avgLmMer = (counter == 0) ? 0 : avgLmMer / counter;

        // RSSI Report
        form = "<tr><td>RSSI, dBuV</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n";
        // The RSSI block is written even when no transponder is locked; its minimum, maximum and
        // divergence need at least one transponder. The C/N, MER and LM blocks below need
        // counter > 0.
        reportWriter.write(String.format(Locale.getDefault(), form, avgRssi, counter, triArray.size()));

        // Guard needed because triArray.get on an empty list would throw.
        if (!triArray.isEmpty()) {
            form = "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, minRssi, minRssiIndex + 1, triArray.get(minRssiIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, maxRssi, maxRssiIndex + 1, triArray.get(maxRssiIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n";
            // Divergence is max minus min; e.g. 48.2 and 61.7 give 13.5.
            reportWriter.write(String.format(Locale.getDefault(), form, maxRssi - minRssi));
        }

        form = "<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n";
        reportWriter.write(form);

        // counter > 0 implies at least one row, so the index lookups below find a row. The minimum
        // and maximum shown here still span unlocked rows, while the average beside them spans
        // locked rows only.
        if (counter > 0) {
            // SNR Report
            form = "<tr><td>C/N, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, avgSnr, counter, triArray.size()));

            form = "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, minSnr, minSnrIndex + 1, triArray.get(minSnrIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, maxSnr, maxSnrIndex + 1, triArray.get(maxSnrIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, maxSnr - minSnr));

            form = "<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n";
            reportWriter.write(form);

            // MER Report
            form = "<tr><td>MER, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, avgMer, counter, triArray.size()));

            form = "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, minMer, minMerIndex + 1, triArray.get(minMerIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, maxMer, maxMerIndex + 1, triArray.get(maxMerIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, maxMer - minMer));

            form = "<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n";
            reportWriter.write(form);

            // LM C/N Report
            form = "<tr><td>LM c/n, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, avgLmCn, counter, triArray.size()));


            form = "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, minLmCn, minLmCnIndex + 1, triArray.get(minLmCnIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, maxLmCn, maxLmCnIndex + 1, triArray.get(maxLmCnIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, maxLmCn - minLmCn));

            form = "<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n";
            reportWriter.write(form);

            // LM MER Report
            form = "<tr><td>LM mer, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, avgLmMer, counter, triArray.size()));


            form = "<tr>&nbsp<td></td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, minLmMer, minLmMerIndex + 1, triArray.get(minLmMerIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, maxLmMer, maxLmMerIndex + 1, triArray.get(maxLmMerIndex).transponder));

            form = "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n";
            reportWriter.write(String.format(Locale.getDefault(), form, maxLmMer - minLmMer));

            form = "<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n";
            reportWriter.write(form);


        }


        reportWriter.write("</tbody></table>");

    }

    /**
     * Writes the CSS used by every later table: the tg classes plus the fixed-width bar classes.
     * It then writes the title and a two-column block whose left-hand labels line up, by order,
     * with the right-hand values. IOException is ignored here.
     */
    private void writeReportHeader() {
        try {
            reportWriter.write("<style type=\"text/css\">\n" +
                    ".tg  {border-collapse:collapse;border-spacing:0;border-color:#999;}\n" +
                    ".tg td{font-family:Arial, sans-serif;padding:5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;border-color:#999;color:#444;background-color:#F7FDFA;}\n" +
                    ".tg th{font-family:Arial, sans-serif;font-weight:normal;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;border-color:#777;color:#fff;background-color:#26ADE4;}\n" +
                    ".tg .tg-yw4l{vertical-align:top}\n" +
                    ".tg .tg-yw42{vertical-align:top; background-color:#26ADE4;padding:0px; height:4px}\n" +
                    ".cnt100px {width: 100px; background-color: #eee; float:bottom;}\n" +
                    ".cnt58px {width: 58px; background-color: #eee; float:bottom;}\n" +
                    ".cnt8psk {width: 400px; background-color: #eee; float:bottom;}\n" +
                    ".cntQpsk {width: 230px; background-color: #eee; float:bottom;}\n" +
                    ".ltclmn {font-family:Arial, sans-serif; float: left; width:15%; text-align:right; margin-right: 10px}\n" +
                    ".rtclmn {font-family:Arial, sans-serif; float: left; width:80%; text-align:left;}\n" +
                    "</style>");


            String form = "<h1>%s</h1>";
            String title = String.format(Locale.getDefault(), form, "Proof of Performance");
            reportWriter.write(title);

            // The display date uses a space and a colon, unlike the dotted pattern in the file
            // name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());


            reportWriter.write("<table><tr>" +
                            "<td class=\"ltclmn\"><h3>\n" +
                            "Filename:<br>\n" +
                            "Location:<br>\n" +
                            "Date:<br>\n" +
                            "Technician:<br>\n" +
                            "Software:<br>\n" +
                            "Serial:<br>\n" +
                            "Satellite:<br>\n" +
                            "Comment:<br>\n" +
                            "</h3></td>\n");

            // Eight slots match the eight labels in order: file name, location, date, technician,
            // software (an integer), serial, satellite and comment.
            form = "<td class=\"rtclmn\"><h3> \n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%d<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "</h3></td></tr></table>\n";

            // report.getName() gives only the file name, without its folder.
            String params = String.format(Locale.getDefault(), form, report.getName(), formatLocation(latitude, longitude),
                    sdf.format(today), technician, softVersion, serialNum, satName, comment);
            reportWriter.write(params);

        } catch (IOException ignored) {}
    }

    /**
     * Writes one row per transponder with all readings. RSSI gets a red bar over 30..110. C/N gets
     * a double bar over -5..snrMax with LM C/N as its red share. MER gets a fixed 100px double bar
     * over 0..30 with LM MER. CBER is printed as its string form and PE as an integer.
     */
    private void writeMainTable() throws IOException {
        String form;
        // The three bar templates carry their own %d slots, and doubleProgress also a %s for its
        // class; they become part of the row pattern, so the argument list must follow their slot
        // order.
        String doubleProgress = "<div class=\"%s\"><div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" ><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></div>";
        String doubleProgressFixed = "<div class=\"cnt100px\"><div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" ><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></div>";
        String singleProgress = "<div class=\"cnt100px\"><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div>";


        reportWriter.write("<br><br><table class=\"tg\">\n" +
                "<thead>\n" +
                "<tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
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

        for (int i = 0; i < triArray.size(); i++) {
            MultiplexReportInfo reportInfo = triArray.get(i);

            // DVB-S2 transponders get a wider C/N bar and scale
            String progressBarStyle = "cnt100px";
            int snrMax = 30;
            // Any transponder string without S2 gets the 58px bar and the C/N range -5..15; e.g.
            // snr 10 scales to (1000+500)/20 = 75% there, but only to 1500/35 = 42% on the S2
            // range.
            if(!reportInfo.transponder.contains("S2")) {
                progressBarStyle = "cnt58px";
                snrMax = 15;
            }


            form = "<tr>\n" +
                    "<td>%d</td>\n" +
                    "<td>%s</td>\n" +
                    "<td>%.1f" + singleProgress +
                    "</td>\n" +
                    "<td>%.1f" + doubleProgress +
                    "</td>\n" +
                    "<td>%.1f</td>\n" +
                    "<td>%.1f" + doubleProgressFixed +
                    "</td>\n" +
                    "<td>%.1f</td>\n" +
                    "<td>%s</td>\n" +
                    "<td>%d</td>\n" +
                    "<td>%s</td>\n" +
                    "</tr>\n";

            // LM C/N is scaled against (int) snr + 5, matching the -5 start of the C/N bar; e.g.
            // snr 10 and lmCn 3 give a red share of 100 - 300/15 = 80%.
            reportWriter.write(String.format(Locale.getDefault(), form,
                    i+1,
                    reportInfo.transponder,
                    reportInfo.rssi,
                    scale(reportInfo.rssi, 30, 110),
                    reportInfo.snr, progressBarStyle,
                    scale(reportInfo.snr, -5, snrMax),
                    100 - scale(reportInfo.lmCn, 0, (int) reportInfo.snr + 5),
                    reportInfo.lmCn,
                    reportInfo.mer,
                    scale(reportInfo.mer, 0, 30),
                    100 - scale(reportInfo.lmMer, 0, (int) reportInfo.mer),
                    reportInfo.lmMer,
                    reportInfo.cber,
                    reportInfo.pe,
                    reportInfo.getResult()));

        }

        reportWriter.write("</tbody></table>");
    }

    // Maps value from [min, max] to a percentage; values at or below min give 0
    private int scale(float value, int min, int max) {
        // There is no upper clamp: rssi 120 on 30..110 gives 9000/80 = 112. The arithmetic is in
        // float and truncated by the cast. When max equals min and value exceeds min, the division
        // yields infinity, which the cast turns into Integer.MAX_VALUE.
        return value > min ? (int)(((value * 100) - (min * 100)) / (max - min)) : 0;
    }

    private String formatLocation(double lat, double lon) {
        // Always uses Locale.US, so coordinates print with a dot. Only positive latitude is N, so
        // zero prints as S, and likewise for E and W; e.g. (-33.8688, 151.2093) gives 33.869S
        // 151.209E.
        return String.format(Locale.US, "%.3f%s %.3f%s",
                Math.abs(lat), lat > 0 ? "N" : "S",
                Math.abs(lon), lon > 0 ? "E" : "W");
    }

    /**
     * One row built from what the outer drhdDevice reports when the row is constructed. As a
     * non-static inner class it reads the outer device, which is null after Java deserialization
     * because the field is transient.
     */
    private class MultiplexReportInfo implements Serializable {
        String transponder;
        float voltage;
        int current;
        float rssi;
        float snr;
        float mer;
        String cber;
        String modulation;
        String fec;
        int pe;
        float lmCn;
        float lmMer;

        MultiplexReportInfo(){
            SignalInfo signalInfo = drhdDevice.getSignalInfo();

            // The cast requires getTransponder to return a Multiplex; any other type throws
            // ClassCastException and no row is added.
            Multiplex tp = (Multiplex) drhdDevice.getTransponder();

            this.transponder = tp.toString();
            // The raw value is divided by 10f, so 183 becomes 18.3.
            this.voltage = drhdDevice.getHardwareInfo().getLnb10xV()/10f;
            this.current = drhdDevice.getHardwareInfo().getLnbA();
            this.rssi = signalInfo.getMiPWR().getValue();
            this.snr = signalInfo.getMiSNR().getValue();
            this.mer = signalInfo.getMiMER().getValue();
            this.cber = signalInfo.getMiCBER().valueToString();
            // The cast truncates PE, so 2.9 becomes 2.
            this.pe = (int) signalInfo.getMiPE().getValue();
            this.lmCn = signalInfo.getMiLMcn().getValue();
            this.lmMer = signalInfo.getMiLMmer().getValue();


            // fec doubles as the lock flag: "---" marks an unlocked row, which getResult and the
            // averages in writeMinMaxReport test for. When locked, fec holds the cell id and
            // modulation holds the system number as text.
            if (drhdDevice.isFecDetected()) {
                this.fec = "" + tp.getCellId();
                this.modulation = "" + (int) tp.getSystem();
            } else {
                this.fec = "---";
                this.modulation = "NOT LOCKED";
            }

        }

        /**
         * Returns OK for any locked row and BAD otherwise; no threshold on the readings is
         * applied.
         */
        String getResult() {
            String result = "BAD";
            if(!fec.equals("---")) {
                result = "OK";
            }
            return result;
        }

        /**
         * Produces JSON for this single row only, separate from saveJsonReport, which writes the
         * whole snapshot.
         */
        public String serialize() {
            Gson json = new Gson();

            return json.toJson(this);
        }
    }

    /**
     * Each call appends one row from the device's readings at that moment; rows are never removed
     * or merged, so two calls on the same transponder add two rows.
     */
    public void addCurrentTransponderInfo() {this.triArray.add(new MultiplexReportInfo());}
}
