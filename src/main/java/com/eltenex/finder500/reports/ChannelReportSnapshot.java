/*
 * Collects a per-satellite channel report. The constructor copies the location, the device
 * software version and the serial number. Each addCurrentTransponderInfo call appends a row with
 * the device's current transponder, C/N values, service count and NIT and SDS text. The report can
 * be saved as JSON through Gson or as an HTML page under the Download folder of external storage.
 * The HTML path opens a writer kept in static fields, writes header, table and footer in that
 * order and then closes it; the private writers depend on that shared writer and file being set
 * first.
 */
package com.eltenex.finder500.reports;

import android.location.Location;
import android.os.Environment;

import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.interfaces.Constants;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ChannelReportSnapshot implements Serializable {
    private String reportID;
    private String satName;
    private String technician;
    private String comment;
    private int softVersion;
    private String serialNum;
    private double latitude;
    private double longitude;
    /**
     * Set once at construction; it dates the HTML file name and the Date line of the report
     * header.
     */
    private Date today;
    /**
     * Marked transient, so neither Java serialization nor Gson writes the device; rows read it
     * only while they are being built.
     */
    private transient DrhdDevice drhdDevice;
    /**
     * Holds one entry per addCurrentTransponderInfo call, in call order; the HTML table numbers
     * rows from 1 in this order.
     */
    private ArrayList<ChannelReportInfo> triArray;

    {
        // Runs before the constructor body, giving every snapshot its own random id, which appears
        // in the JSON output.
        reportID = UUID.randomUUID().toString();
    }

    /**
     * Static, so all snapshots share one file and writer; the private write methods assume
     * saveHtmlReport has just opened them.
     */
    private static File reportFile;
    private static BufferedWriter reportWriter;

    public ChannelReportSnapshot(DrhdDevice device, Location location, String name) {
        drhdDevice = device;
        satName = name;
        // This default appears in the report unless setTechnician is called before saving.
        technician = "Username";
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // Software version and serial are read once here, so later changes on the device do not
        // reach this report.
        softVersion = drhdDevice.getHardwareInfo().getSoftVersion();
        serialNum = drhdDevice.getHardwareInfo().getHardwareID();
        today = new Date();
        triArray = new ArrayList<>();
    }

    public void setTechnician(String technician) {
        this.technician = technician;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Writes this snapshot as JSON to Download/report.json, overwriting any earlier file. Returns
     * false when the open, write or close throws.
     */
    public boolean saveJsonReport() {
        // FileWriter creates no folders, so when Download is absent the open throws and false is
        // returned.
        reportFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + Constants.DIR_SD + File.separator + "report.json");
        try {
            reportWriter = new BufferedWriter(new FileWriter(reportFile));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            // Gson serializes instance fields but skips static and transient ones, so the writer,
            // the file and the device stay out of the JSON.
            reportWriter.write(new Gson().toJson(this));
            reportWriter.close();
        } catch (IOException exc) {
            return false;
        }
        return true;
    }

    public boolean saveHtmlReport() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm", Locale.getDefault());
        // The name carries the snapshot's creation time to the minute, so two snapshots made in
        // the same minute save to one file and the later save replaces the earlier.
        String fileName = "report_chnl-" + sdf.format(today);
        reportFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + Constants.DIR_SD + File.separator + fileName + ".html");
        // The helper methods swallow their own write errors, so false comes back only when opening
        // or closing the file throws.
        try {
            reportWriter = new BufferedWriter(new FileWriter(reportFile));
            writeReportHeader();
            writeSnrReport();
            writeReportFooter();
            reportWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void writeReportFooter() {
        int srvCount = 0;
        // Sums the service counts of all rows: rows with 12 and 8 services give Total services:
        // 20, and with no rows the total is 0.
        for (int i = 0; i < triArray.size(); i++) {
            srvCount += triArray.get(i).services;
        }
        try {
            reportWriter.write(String.format(Locale.getDefault(),
                    "<br><p><p>Total services: %d</paw>\n", srvCount));
        } catch (IOException ignored) {
        }
    }

    private void writeSnrReport() {
        String tableHeader = "<br><br><table class=\"tg\">\n" +
                "<thead>\n" +
                "<tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "<th class=\"tg-yw4l\">C/N, dB</th>\n" +
                "<th class=\"tg-yw4l\">LM c/n, dB</th>\n" +
                "<th class=\"tg-yw4l\">Services</th>\n" +
                "<th class=\"tg-yw4l\">Network</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "</tr>\n" +
                "</thead><tbody>\n";
        try {
            reportWriter.write(tableHeader);
            // Each row follows the header's column order; the C/N values print with one decimal,
            // using the device locale's decimal separator.
            for (int i = 0; i < triArray.size(); i++) {
                ChannelReportInfo recIt = triArray.get(i);
                reportWriter.write(String.format(Locale.getDefault(),
                        "<tr>\n" +
                                "<td>%d</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%.1f</td>\n" +
                                "<td>%.1f</td>\n" +
                                "<td>%d</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%s</td>\n" +
                                "</tr>\n",
                        i + 1, recIt.transponder, recIt.snr, recIt.lmCn, recIt.services,
                        recIt.nitInfo, recIt.sdsInfo));
            }
            reportWriter.write("</tbody></table>");
        } catch (IOException ignored) {
        }
    }

    private void writeReportHeader() {
        try {
            String css = "<style type=\"text/css\">\n" +
                    ".tg  {border-collapse:collapse;border-spacing:0;border-color:#999;}\n" +
                    ".tg td{font-family:Arial, sans-serif;padding:5px;border-style:solid;border-width:" +
                    "1px;overflow:hidden;word-break:normal;border-color:#999;color:#444;background-co" +
                    "lor:#F7FDFA;}\n" +
                    ".tg th{font-family:Arial, sans-serif;font-weight:normal;padding:10px 5px;border-" +
                    "style:solid;border-width:1px;overflow:hidden;word-break:normal;border-color:#777" +
                    ";color:#fff;background-color:#26ADE4;}\n" +
                    ".tg .tg-yw4l{vertical-align:top}\n" +
                    ".tg .tg-yw42{vertical-align:top; background-color:#26ADE4;padding:0px; height:4px" +
                    "}\n" +
                    ".cnt100px {width: 100px; background-color: #eee; float:bottom;}\n" +
                    ".cnt58px {width: 58px; background-color: #eee; float:bottom;}\n" +
                    ".cnt8psk {width: 400px; background-color: #eee; float:bottom;}\n" +
                    ".cntQpsk {width: 230px; background-color: #eee; float:bottom;}\n" +
                    ".ltclmn {font-family:Arial, sans-serif; float: left; width:15%; text-align:right;" +
                    " margin-right: 10px}\n" +
                    ".rtclmn {font-family:Arial, sans-serif; float: left; width:80%; text-align:left;" +
                    "}\n" +
                    "</style>";
            reportWriter.write(css);

            String rHead = String.format(Locale.getDefault(), "<h1>%s</h1>", "Proof of Performance");
            reportWriter.write(rHead);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());

            String tabH = "<table><tr><td class=\"ltclmn\"><h3>\n" +
                    "Filename:<br>\n" +
                    "Location:<br>\n" +
                    "Date:<br>\n" +
                    "Technician:<br>\n" +
                    "Software:<br>\n" +
                    "Serial:<br>\n" +
                    "Satellite:<br>\n" +
                    "Comment:<br>\n" +
                    "</h3></td>\n";
            reportWriter.write(tabH);

            // Values follow the label order of the left column; reportFile must already be set
            // because its name is printed, and a comment that was never set prints as null.
            String tabM = String.format(Locale.getDefault(), "<td class=\"rtclmn\"><h3> \n" +
                            "%s<br>\n" +
                            "%s<br>\n" +
                            "%s<br>\n" +
                            "%s<br>\n" +
                            "%d<br>\n" +
                            "%s<br>\n" +
                            "%s<br>\n" +
                            "%s<br>\n" + // comment
                            "</h3></td></tr></table>\n",
                    reportFile.getName(), formatLocation(latitude, longitude), sdf.format(today), technician,
                    softVersion, serialNum, satName, comment);
            reportWriter.write(tabM);
        } catch (IOException ignored) {
        }
    }

    private String formatLocation(double latitude, double longitude) {
        // Prints absolute values to three decimals with a hemisphere letter: latitude 55.7512 and
        // longitude -37.6184 give 55.751N 37.618W, and Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "%.3f%s %.3f%s",
                Math.abs(latitude), latitude > 0 ? "N" : "S",
                Math.abs(longitude), longitude > 0 ? "E" : "W");
    }

    /**
     * Each call adds one row reflecting the device at that moment, even when the transponder
     * repeats.
     */
    public void addCurrentTransponderInfo() {
        triArray.add(new ChannelReportInfo());
    }

    /**
     * A non-static inner class, so its constructor reads the enclosing snapshot's device; every
     * value is copied at construction.
     */
    private class ChannelReportInfo implements Serializable {
        String transponder;
        float snr;
        float lmCn;
        int services;
        String sdsInfo;
        String nitInfo;

        ChannelReportInfo() {
            SignalInfo signalInfo = drhdDevice.getSignalInfo();
            transponder = drhdDevice.getTransponder().toString();
            snr = signalInfo.getMiSNR().getValue();
            lmCn = signalInfo.getMiLMcn().getValue();
            services = drhdDevice.getSignalInfo().getSdtDescriptors().size();
            sdsInfo = drhdDevice.getSignalInfo().getSdsDescriptor().toString();
            // Without FEC lock the NIT text becomes NOT LOCKED, while the service count and SDS
            // text are still read.
            if (drhdDevice.isFecDetected()) {
                nitInfo = drhdDevice.getSignalInfo().getNitDescriptor();
            } else {
                nitInfo = "NOT LOCKED";
            }
        }

        public String serialize() {
            return new Gson().toJson(this);
        }

    }
}
