package com.eltenex.finder500.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.dialogs.TechCommentParamDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.host.Meter;
import com.eltenex.host.Meter.Carrier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs 8 to 10: the three reports of the Reports tile, each run against the meter stand-in and read
 * back from Download, and the paths the report code checks (no lock, cancel).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Meter.ShadowMeterDevice.class)
public class ReportsTest {
    private Meter meter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File download;

    @Before
    public void pairMeter() throws Exception {
        // PreferenceHelper is a process-wide singleton: bind it to this test's preferences.
        ReflectionHelpers.setField(PreferenceHelper.getInstance(), "prefs",
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        meter = Meter.pair().remember();
    }

    @After
    public void close() throws Exception {
        meter.drop();
        controller.pause().stop().destroy();
    }

    /** The Circular Ku LNB of converters.xml (LO 10750 MHz), stored as the converter editor stores it. */
    private static void circularLnb() {
        PreferenceHelper.getInstance().setSatConverter(Converter.createBandDescriptor(10750, 0, 950, 2150, 0));
    }

    private static Carrier sat(int ifMhz, float level, int position, String network, boolean s2, String... services) {
        Carrier carrier = Carrier.sat(ifMhz, 27500, level, position, network, services);
        carrier.downlink = 10750 + ifMhz;
        carrier.gen2 = s2;
        return carrier;
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(Meter.await(() -> activity.getDrhdDevice().getHardwareInfo().getHardVersion() == 0x81, 10000));
    }

    private AlertDialog dialog(String tag) {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Reports tile, then the report at this index of its list. */
    private AlertDialog report(int index, String parametersTag) {
        activity.findViewById(R.id.sqbt_reports).performClick();
        dialog("reports").getListView().performItemClick(null, index, index);
        return dialog(parametersTag);
    }

    /** Quality or transponders report: technician and comment, then the band of this name from the list. */
    private void report(int index, String technician, String comment, String listTag, String band) {
        AlertDialog parameters = report(index, TechCommentParamDialogFragment.class.getName());
        ((EditText) parameters.findViewById(R.id.etTechnician)).setText(technician);
        ((EditText) parameters.findViewById(R.id.etComment)).setText(comment);
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = dialog(listTag).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(band)) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    private File awaitFile(String prefix, long ms) throws Exception {
        assertTrue(prefix, Meter.await(() -> download.list((dir, name) -> name.startsWith(prefix)).length > 0, ms));
        return download.listFiles((dir, name) -> name.startsWith(prefix))[0];
    }

    /** The file's text with the bars left out and the cells of each table row joined by '|'. */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replaceAll("<div[^>]*>|</div>|&nbsp", "").replaceAll("</td>\\s*<td[^>]*>", "|");
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(part + " in\n" + text, text.contains(part));
    }

    @Test
    public void satQualityReportMeasuresEachTransponderAndMarksTheUnlockedOne() throws Exception {
        circularLnb();
        // Eutelsat 36B/36C lists 11881, 12226 and 12341 MHz; the meter has carriers on the first two only.
        meter.with(sat(1131, 70, 360, "EUTELSAT", true, "TV ONE")).with(sat(1476, 62, 360, "EUTELSAT", true, "RADIO"));
        start();
        report(0, "Ivan", "roof dish", "qreport", "Eutelsat 36B/36C");
        String html = read(awaitFile("report_sat-", 40000));

        assertHas(html, "Ivan<br>\n100<br>\n123456789ABCDEF0<br>\nEutelsat 36B/36C<br>\nroof dish<br>",
                // N, transponder, offset, LNB, FEC, modulation, RSSI, C/N, C/N link margin (C/N - 7.9 dB for 8PSK 3/4)
                "<td>1|11881 L 27500 S2|+0.000|19.0V 0mA|3/4|8PSK|70.0|25.0|17.1|",
                "<td>2|12226 L 27500 S2|+0.000|19.0V 0mA|3/4|8PSK|62.0|17.0|9.1|",
                "<td>3|12341 L 27500 S2|+0.000|19.0V 0mA|---|NOT LOCKED|45.0|0.0|0.0|",
                "<td>1|11881 L 27500 S2|3/4|8PSK|25.0|17.1|OK</td>",
                "<td>3|12341 L 27500 S2|---|NOT LOCKED|0.0|0.0|BAD</td>",
                "used 2/3 transponders", "width:15%; text-align:right");
        assertEquals(activity.getString(R.string.report_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void satQualityReportOfASatelliteWithoutTransponders() throws Exception {
        // A satellite just added in the editor, saved to the user copy of the list with no transponder yet.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.SAT_XML).toPath(),
                "<satellites><sat name=\"New satellite\" position=\"100\" /></satellites>".getBytes(StandardCharsets.UTF_8));
        start();
        report(0, "Ivan", "", "qreport", "New satellite");
        assertHas(read(awaitFile("report_sat-", 10000)), "Ivan<br>", "used 0/0 transponders");
        assertEquals(activity.getString(R.string.report_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void terQualityReportMeasuresEachMultiplexOfTheBand() throws Exception {
        PreferenceHelper.getInstance().setWorkingMode(Constants.WorkMode.WM_TER);
        PreferenceHelper.getInstance().setSpanTer(-300);
        // UHF Moscow lists channels 30 (546 MHz) and 24 (498 MHz); only channel 30 is on the air.
        Carrier mux = Carrier.ter(546, 8, 60, "MOSCOW", "PERVY", "ROSSIYA");
        mux.gen2 = true;
        meter.with(mux);
        start();
        // The spectrum first, in the user's 300 MHz span; back to the start menu for the report.
        activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        report(0, "Ivan", "mast", "qreport", "UHF Moscow");
        String html = read(awaitFile("report_ter-", 30000));

        assertHas(html, "Ivan<br>\n100<br>\n123456789ABCDEF0<br>\nUHF Moscow<br>\nmast<br>",
                // N, multiplex, RSSI, C/N, C/N link margin (C/N - 4.1 dB for QPSK 3/4)
                "<td>1| 546M CH30 8M T2|60.0|15.0|10.9|",
                "<td>1| 546M CH30 8M T2|15.0|10.9|OK</td>",
                "<td>2| 498M CH24 8M T2|2.0|0.0|BAD</td>",
                "used 1/2 transponders");
        // The report measured in the widest span; the user's span is back.
        assertEquals(300, activity.getDrhdDevice().getSpan());
    }

    @Test
    public void transpondersReportListsCarrierServicesAndNetwork() throws Exception {
        circularLnb();
        // Astra 4A/SES-5 lists 11766 (DVB-S) and 12073 MHz (DVB-S2); only the first is on the air.
        Carrier carrier = sat(1016, 57, 48, "SES", false, "TV ONE", "TV TWO", "RADIO");
        carrier.vertical = false;
        meter.with(carrier);
        start();
        report(1, "Ivan", "roof dish", "satellite", "Astra 4A/SES-5");
        String html = read(awaitFile("report_chnl-", 80000));

        assertHas(html, "Ivan<br>\n100<br>\n123456789ABCDEF0<br>\nAstra 4A/SES-5<br>\nroof dish<br>",
                // N, transponder, C/N, C/N link margin (C/N - 5.5 dB for QPSK 3/4), services, network, delivery descriptor
                "<td>1|11766 H 27500 S|12.0|6.5|3|SES|11766 H 27500 3/4 QPSK S</td>",
                "<td>2|12073 H 27500 S2|0.0|0.0|0|NOT LOCKED|</td>",
                "Total services: 3");
    }

    @Test
    public void deviceSelfTestRunsItsStepsAndSavesHtmlAndJson() throws Exception {
        // The test jig: loads of 107 and 120 mA behind DiSEqC ports 2 and 3, a short behind port 4, a satellite
        // carrier at 12360 MHz and a DVB-T2 mux at 514 MHz.
        meter.portMa[2] = 107;
        meter.portMa[3] = 120;
        meter.portMa[4] = 150;
        Carrier mux = Carrier.ter(514, 8, 60, "MUX", "CH ONE");
        mux.gen2 = true;
        meter.with(sat(1610, 66, 130, "HOTBIRD", true, "TV ONE", "TV TWO")).with(mux);
        start();
        AlertDialog parameters = report(2, "tspdf");
        ((EditText) parameters.findViewById(R.id.etTechnician)).setText("Ivan");
        ((EditText) parameters.findViewById(R.id.etSerial)).setText("fx500-17");
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(Meter.await(() -> progress.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE, 200000));

        // Steps 0 to 13 run (13 records nothing); items are numbered from 1.
        assertEquals(" 1: \u2714  Off: 0.0V 0mA\r\n 2: \u2714  5 V: 5.0V 0mA\r\n 3: \u2714  13 V: 14.0V 0mA\r\n"
                        + " 4: \u2714  13 V + 22 kHz: 14.0V 0mA\r\n 5: \u2714  18 V: 19.0V 0mA\r\n 6: \u2714  18 V + 22 kHz: 19.0V 0mA\r\n"
                        + " 7: \u2716  Range 21dB, from 44dB, 107mA\r\n 8: \u2714  5 V: 5.0V 120mA\r\n 9: \u2716  13 V: 14.0V 120mA\r\n"
                        + "10: \u2716  13 V + 22 kHz: 19.0V 120mA\r\n11: \u2714  short: 5.0V 150mA\r\n12: \u2714  NIT: Ok, SDT: 2\r\n13: \u2714  NIT: Ok, SDT: 1\r\n",
                shadowOf(progress).getMessage().toString());
        progress.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.report_saved), ShadowToast.getTextOfLatestToast());
        // Closing the finished run leaves the terrestrial measuring of step 12 for the start menu's service mode.
        assertTrue(Meter.await(() -> meter.mode == 3, 10000));
        assertHas(read(awaitFile("FX500-17-", 1000)),
                "Ivan<br>\n100<br>\n123456789ABCDEF0<br>\nfx500-17<br>\n" + Meter.ADDRESS + "<br>", "width:15%; text-align:right");
        assertHas(read(new File(download, "rep_test.json")), "\"serial\":\"fx500-17\"",
                "\"mode\":\"short\"", "\"amper\":150,\"testNumber\":11",
                "\"nit\":\"HOTBIRD\",\"services\":2,\"testNumber\":12", "\"nit\":\"MUX\",\"services\":1,\"testNumber\":13");
    }

    @Test
    public void deviceSelfTestCancelStopsAfterTheCurrentStep() throws Exception {
        start();
        report(2, "tspdf").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The step being waited on is the last; the other steps' 7 s waits are not run.
        String canceled = activity.getString(R.string.report_canceled);
        assertTrue(Meter.await(() -> canceled.equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_reports).getVisibility());
    }

    @Test
    public void cancelledReportSavesNothing() throws Exception {
        circularLnb();
        start();
        report(0, "Ivan", "", "qreport", "Eutelsat 36B/36C");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The transponder being measured is finished first, then the task stops.
        assertTrue(Meter.await(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
        assertEquals(activity.getString(R.string.report_canceled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_reports).getVisibility());
        assertEquals(0, download.list().length);
    }
}
