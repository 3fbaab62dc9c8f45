/*
 * Builds a device check report and saves it to the external Downloads directory as JSON or HTML.
 * The constructor takes its identity fields from the device and the current time, setters add
 * technician, comment, serial and MAC, and addReportItem collects result items. For HTML,
 * saveHtmlReport opens the file and stores the writer in the static reportWriter, then calls
 * header, body and footer in that order; those helpers read reportWriter and reportFile and cannot
 * run on their own. Gson leaves static fields out of its output by default, so the JSON holds only
 * the instance fields.
 */
package com.eltenex.finder500.reports;

import android.os.Environment;

import com.eltenex.finder500.base.DrhdDevice;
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

public class CheckReportSnapshot implements Serializable {

    /**
     * Shared by every instance; the save methods set them, and the HTML helpers read them.
     */
    private static File reportFile;
    private static BufferedWriter reportWriter;

    private int softVersion;

    private String comment;
    private String reportID;
    private String technician;
    private String hardwareID;
    private String serial;
    private String macAddress;
    private Date today;
    private ArrayList<CheckReportItem> results;

    /**
     * Gives the report a fresh random UUID, a placeholder technician name and the time of
     * creation, and reads version and hardware ID from the device; serial and MAC stay null until
     * their setters run.
     */
    public CheckReportSnapshot(DrhdDevice device) {
        reportID = UUID.randomUUID().toString();
        technician = "Username";
        softVersion = device.getHardwareInfo().getSoftVersion();
        hardwareID = device.getHardwareInfo().getHardwareID();
        today = new Date();
        results = new ArrayList<>();
    }

    public void setTechnician(String name) {
        technician = name;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * The file name is fixed, so each save replaces the last rep_test.json, because FileWriter
     * truncates an existing file; returns false if the file cannot be opened or written.
     */
    public boolean saveJsonReport(){
        reportFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "rep_test" + ".json");
        try {
            reportWriter = new BufferedWriter(new FileWriter(reportFile));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            Gson gson = new Gson();
            // Serialises the instance fields, including every item in results, into a single JSON
            // string.
            String jsonString = gson.toJson(this);
            reportWriter.write(jsonString);
            reportWriter.close();
        } catch (IOException e){
            return false;
        }
        return true;
    }

    /**
     * serial must be set first because it is uppercased here; the name takes the form
     * SERIAL-yyyy.MM.dd-HH.mm.html and uses the creation time, not the save time.
     */
    public boolean saveHtmlReport() {

        SimpleDateFormat fFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm", Locale.getDefault());
        String fDate = fFormat.format(today);
        String fileName = this.serial.toUpperCase() + "-" +fDate;

        reportFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + fileName + ".html");
        // try-with-resources closes the file on success and on exception; the writer is copied
        // into reportWriter so the three helpers write to the same stream.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(reportFile))) {
            reportWriter = writer;

            writeReportHeader();
            writeReportBody();
            writeReportFooter();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the body as a title and then a two-column table whose left cell holds the labels and
     * whose right cell holds the values in the same order.
     */
    private void writeReportBody() throws IOException {
        reportWriter.write(String.format(Locale.getDefault(), "<body><h1>%s</h1>", "Device check"));

        SimpleDateFormat fFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());

        reportWriter.write("<table><tr><td class=\"ltclmn\"><h3>\n" + "Filename:<br>\n" + "Date:<br>\n" + "Technician:<br>\n" + "Software:<br>\n" + "Hardware ID:<br>\n" + "Serial:<br>\n" + "MAC:<br>\n</h3></td>\n");
        // reportFile.getName() puts the saved file name into the report, and softVersion is the
        // one integer, which is why it uses %d.
        String tableData = String.format(Locale.getDefault(), "<td class=\"rtclmn\"><h3> \n%s<br>\n%s<br>\n%s<br>\n%d<br>\n%s<br>\n%s<br>\n%s<br>\n</h3></td></tr></table>\n", reportFile.getName(), fFormat.format(today), this.technician, softVersion, hardwareID, serial, macAddress);
        reportWriter.write(tableData);
        for (int i = 0; i < results.size(); i++) {
        }
        reportWriter.write("</body>");
    }

    private void writeReportFooter() throws IOException {
        reportWriter.write("</html>");
    }

    /**
     * Opens html and head and defines the CSS, including ltclmn and rtclmn, which the body table
     * uses; it closes head but leaves body for writeReportBody to open.
     */
    private void writeReportHeader() throws IOException {
        reportWriter.write("<html><head><style type=\"text/css\">\n" + ".tg  {border-collapse:collapse;border-spacing:0;border-color:#999;}\n" + ".tg td{font-family:Arial, sans-serif;padding:5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;border-color:#999;color:#444;background-color:#F7FDFA;}\n" + ".tg th{font-family:Arial, sans-serif;font-weight:normal;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;border-color:#777;color:#fff;background-color:#26ADE4;}\n" + ".tg .tg-yw4l{vertical-align:top}\n" + ".tg .tg-yw42{vertical-align:top; background-color:#26ADE4;padding:0px; height:4px}\n" + ".cnt100px {width: 100px; background-color: #eee; float:bottom;}\n" + ".cnt58px {width: 58px; background-color: #eee; float:bottom;}\n" + ".cnt8psk {width: 400px; background-color: #eee; float:bottom;}\n" + ".cntQpsk {width: 230px; background-color: #eee; float:bottom;}\n" + ".ltclmn {font-family:Arial, sans-serif; float: left; width:15%; text-align:right; margin-right: 10px}\n" + ".rtclmn {font-family:Arial, sans-serif; float: left; width:80%; text-align:left;}\n" + "</style></head>");
    }

    /**
     * Appends the item with no check for duplicates; it appears in JSON output as part of results.
     */
    public void addReportItem(CheckReportItem item) {
        results.add(item);
    }
}
