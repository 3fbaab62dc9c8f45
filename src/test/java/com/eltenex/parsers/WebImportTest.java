/*
 * Robolectric tests of importing satellites from pages served by SatWebServer into the satellite
 * editor. loadFrom stores a location, opens SateditActivity in satellite mode and takes its
 * load-from-web menu item. It then runs LocationActivity, hands that screen's result back and
 * waits for the pages to load. The picker fragment lists the satellites in view, and offered reads
 * its rows and ticks the chosen ones. After Next and a second progress dialog, pausing the editor
 * leaves satellites.xml on disk, and SatelliteXmlParser reads it back for the assertions.
 */
package com.eltenex.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.finder500.dialogs.SatSelectorDialogFragment;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.host.Meter;
import com.eltenex.host.SatWebServer;
import com.eltenex.host.SatWebServer.Sat;
import com.eltenex.host.SatWebServer.Tp;
import com.eltenex.sateditor.LocationActivity;
import com.eltenex.sateditor.SateditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 20: editor menu -> location -> satellite picker -> the web's satellites replace the list. */
@RunWith(RobolectricTestRunner.class)
public class WebImportTest {
    /**
     * Positions are in tenths of a degree with west negative, as the expected rows show (600 is
     * 60.0E, -970 is 97.0W); the satellite built with true appears with a leading dot.
     */
    private static final List<Sat> WEB = Arrays.asList(
            new Sat("Intelsat 33e", 600, false, new Tp(4080, 'R', "DVB-S", 30000), new Tp(11555, 'V', "DVB-S2", 30000)),
            new Sat("NTV Plus", 360, true, new Tp(12226, 'L', "DVB-S2", 27500)),
            new Sat("Astra 1KR", 192, false, new Tp(11719, 'H', "DVB-S2", 27500), new Tp(11739, 'V', "DVB-S", 27500)),
            new Sat("Astra 1L", 192, false, new Tp(11597, 'V', "DVB-S", 22000)),
            new Sat("Hot Bird 13B", 130, false, new Tp(10992, 'V', "DVB-S2", 27500)),
            new Sat("Galaxy 19", -970, false, new Tp(11836, 'H', "DVB-S", 20760)));

    @Test
    public void picksSatellitesFromTheWebAndSavesThemAsTheSatelliteList() throws Exception {
        try (SatWebServer web = SatWebServer.start(WEB)) {
            ActivityController<SateditActivity> editor = loadFrom(30);
            SatSelectorDialogFragment picker = picker(editor);
            ListView list = picker.getView().findViewById(R.id.listView);
            // Galaxy 19 at 97W is out of view from 30E.
            assertEquals(Arrays.asList("60.0E Intelsat 33e", "36.0E .NTV Plus", "19.2E Astra 1KR", "19.2E Astra 1L",
                    "13.0E Hot Bird 13B"), offered(list, "60.0E Intelsat 33e", "36.0E .NTV Plus", "19.2E Astra 1KR"));
            // Next fetches only the ticked satellites; Astra 1L and Hot Bird 13B are offered but
            // not ticked, so they must not reach the saved list.
            picker.getView().findViewById(R.id.buttonNext).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(Meter.await(() -> !progress.isShowing(), 20000));
            // The saved list is expected on disk once the editor is paused.
            editor.pause();

            assertNotNull(XmlResourcesHelper.getInstance().getXmlFile("satellites.xml"));
            List<String> saved = new ArrayList<>();
            SatelliteXmlParser parser = new SatelliteXmlParser(editor.get());
            // Each band is recorded as its own text followed by its transponder list, the form the
            // expected strings use.
            parser.setParserListener(bands -> bands.forEach(b -> saved.add(b + " " + ((BaseBand) b).getTransponders())));
            parser.fetchXml();
            // Intelsat 33e's 4080 MHz transponder is expected as a separate C-Intelsat 33e band
            // after the Ku one, and DVB-S2 and DVB-S rows come back as S2 and S.
            assertEquals(Arrays.asList("60.0E Intelsat 33e [11555 V 30000 S2]", "60.0E C-Intelsat 33e [ 4080 R 30000 S]",
                    "36.0E .NTV Plus [12226 L 27500 S2]", "19.2E Astra 1KR [11719 H 27500 S2, 11739 V 27500 S]"), saved);
        }
    }

    @Test
    public void rowsWithUnreadableFrequencyOrSymbolRateAreSkipped() throws Exception {
        // Astra 1KR mixes unreadable rows: a tba frequency, a frequency with no polarization
        // letter and a tba symbol rate. NTV Plus has one tba symbol rate. Only 11778 V and 12265 L
        // are expected to survive.
        try (SatWebServer web = SatWebServer.start(Arrays.asList(
                new Sat("Astra 1KR", 192, false, new Tp("tba H", "DVB-S", "27500"), new Tp("11739", "DVB-S", "27500"),
                        new Tp("11758 H", "DVB-S", "tba"), new Tp(11778, 'V', "DVB-S2", 27500)),
                new Sat("NTV Plus", 360, true, new Tp("12226 L", "DVB-S2", "tba"), new Tp(12265, 'L', "DVB-S2", 27500))))) {
            ActivityController<SateditActivity> editor = loadFrom(30);
            SatSelectorDialogFragment picker = picker(editor);
            offered(picker.getView().findViewById(R.id.listView), "36.0E .NTV Plus", "19.2E Astra 1KR");
            picker.getView().findViewById(R.id.buttonNext).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(Meter.await(() -> !progress.isShowing(), 20000));
            editor.pause();
            List<String> saved = new ArrayList<>();
            SatelliteXmlParser parser = new SatelliteXmlParser(editor.get());
            parser.setParserListener(bands -> bands.forEach(b -> saved.add(b + " " + ((BaseBand) b).getTransponders())));
            parser.fetchXml();
            // The saved order is by position, 36.0E before 19.2E, although the server lists Astra
            // 1KR first.
            assertEquals(Arrays.asList("36.0E .NTV Plus [12265 L 27500 S2]", "19.2E Astra 1KR [11778 V 27500 S2]"), saved);
        }
    }

    @Test
    public void offersOnlyTheSatellitesInViewOfTheLocation() throws Exception {
        try (SatWebServer web = SatWebServer.start(WEB)) {
            // From 100W, only Galaxy 19 at 97.0W is offered.
            SatSelectorDialogFragment picker = picker(loadFrom(-100));
            assertEquals(Arrays.asList("97.0W Galaxy 19"), offered(picker.getView().findViewById(R.id.listView)));
        }
    }

    @Test
    public void aSatelliteFarEastOfAWesternLocationIsNotOffered() throws Exception {
        // Eutelsat 5 West B at 5.0W lies 95 degrees east of the 100W location and Galaxy 19 only 3
        // degrees west of it; only Galaxy 19 is expected.
        try (SatWebServer web = SatWebServer.start(Arrays.asList(new Sat("Eutelsat 5 West B", -50, false), WEB.get(5)))) {
            SatSelectorDialogFragment picker = picker(loadFrom(-100));
            assertEquals(Arrays.asList("97.0W Galaxy 19"), offered(picker.getView().findViewById(R.id.listView)));
        }
    }

    @Test
    public void aPageThatFailsToLoadGivesTheLoadErrorAndNoPicker() throws Exception {
        // The extra path given to the server names the page expected to fail; loadFrom still has
        // to see its progress dialog close.
        try (SatWebServer web = SatWebServer.start(WEB, "/packages/atlantic.html")) {
            ActivityController<SateditActivity> editor = loadFrom(30);
            // No picker fragment is added when a page fails, and the load-error toast is shown
            // instead.
            assertNull(editor.get().getSupportFragmentManager().findFragmentByTag("fragment_satellite_select"));
            assertEquals(editor.get().getString(R.string.sat_load_error), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Opens the editor, takes its load-from-web item, returns a location at this longitude and waits for the satellite pages. */
    private static ActivityController<SateditActivity> loadFrom(int longitude) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // Latitude 50 and the given longitude are committed synchronously to the settings
        // preferences before any activity starts.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putFloat("latitude", 50).putFloat("longitude", longitude).commit();
        ActivityController<SateditActivity> editor = Robolectric.buildActivity(SateditActivity.class,
                new Intent(app, SateditActivity.class).putExtra("working_mode", Constants.WorkMode.WM_SAT)).setup();
        ShadowLooper.idleMainLooper();
        // clickMenuItem returns false when the item is not handled, so the assert fails if the
        // load-from-web item is missing or ignored.
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.load_from_lyngsat));
        Intent request = shadowOf(editor.get()).getNextStartedActivity();
        // The editor is paused and stopped as it would be behind the location screen, so the
        // restart below replays a real return.
        editor.pause().stop();

        ActivityController<LocationActivity> location = Robolectric.buildActivity(LocationActivity.class, request).setup();
        // Confirming the location must finish the screen and set the result that is passed back
        // below.
        location.get().findViewById(R.id.btnProcess).performClick();
        assertTrue(location.get().isFinishing());
        // Delivers the location screen's result code and intent to the editor as the reply to its
        // own request.
        shadowOf(editor.get()).receiveResult(request, shadowOf(location.get()).getResultCode(), shadowOf(location.get()).getResultIntent());
        // Once back in front, the editor shows a progress dialog while the pages load, and the
        // method waits up to 20 s for it to close.
        editor.restart().resume();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Meter.await(() -> !progress.isShowing(), 20000));
        return editor;
    }

    private static SatSelectorDialogFragment picker(ActivityController<SateditActivity> editor) {
        // Returns null when the picker was never added, as in the failed-load test.
        return (SatSelectorDialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag("fragment_satellite_select");
    }

    /** The picker's rows; the rows named in pick get their checkbox ticked. */
    private static List<String> offered(ListView list, String... pick) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter builds each row anew, with no view to recycle. The row's title is
            // compared exactly with the pick names, and names that match no row are ignored.
            View row = adapter.getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.group_title)).getText().toString();
            if (Arrays.asList(pick).contains(text)) ((CheckBox) row.findViewById(R.id.selected)).performClick();
            rows.add(text);
        }
        return rows;
    }
}
