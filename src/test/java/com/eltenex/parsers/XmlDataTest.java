/*
 * Robolectric tests of the XML data lists. read turns what a parser delivers back into XML text,
 * and userCopy writes the user's satellites.xml at the path XmlResourcesHelper gives. The tests
 * compare that text before and after a user copy is written, emptied, deleted or saved by the
 * editors. Both where a list is read from and whether saving loses anything therefore show up as
 * text differences.
 */
package com.eltenex.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.UnicableManufacturer;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.sateditor.SateditActivity;
import com.eltenex.sateditor.Screens;
import com.eltenex.unicableeditor.UnicableActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The rules the data files rest on: where a list is read from, and that a saved list reads back the same. */
@RunWith(RobolectricTestRunner.class)
public class XmlDataTest {
    /**
     * One satellite with one transponder, written exactly as toXmlString writes it, tabs and
     * newlines included, so it can be compared with read's output as plain text.
     */
    private static final String MINE = "\t<sat name=\"Mine\" position=\"100\">\n"
            + "\t\t<transponder frequency=\"11000000\" symbol_rate=\"27500000\" polarization=\"0\" fec_inner=\"3\" system=\"0\" modulation=\"1\" />\n"
            + "\t</sat>\n";
    private final Context context = RuntimeEnvironment.getApplication();
    private final XmlResourcesHelper files = XmlResourcesHelper.getInstance();

    /** The entries a parser delivers, written out in the data file's own form. */
    private static String read(BaseXmlParser parser) {
        StringBuilder text = new StringBuilder();
        parser.setParserListener(entries -> {
            for (Object entry : entries) {
                // Entries other than BaseBand are cast to UnicableManufacturer, so an entry of any
                // other type would throw ClassCastException.
                text.append(entry instanceof BaseBand ? ((BaseBand) entry).toXmlString() : ((UnicableManufacturer) entry).toXmlString());
            }
        });
        parser.fetchXml();
        // The test relies on the listener having run by the time fetchXml returns; otherwise the
        // text would be empty.
        return text.toString();
    }

    private void userCopy(String text) throws IOException {
        // FileWriter replaces any earlier contents, and the try block closes the file before a
        // parser reads it.
        try (FileWriter writer = new FileWriter(files.getXmlFilename("satellites.xml"))) {
            writer.write(text);
        }
    }

    @Test
    public void userCopyTakesPrecedenceAndAnEmptyOrMissingOneFallsBackToTheBundledList() throws IOException {
        // Read before any user copy exists, as the bundled reference.
        String bundled = read(new SatelliteXmlParser(context));
        userCopy("<satellites>\n" + MINE + "</satellites>");
        assertEquals(MINE, read(new SatelliteXmlParser(context)));
        // An empty user copy is not read as an empty list; the bundled satellites come back.
        userCopy("");
        assertEquals(bundled, read(new SatelliteXmlParser(context)));
        new File(files.getXmlFilename("satellites.xml")).delete();
        assertEquals(bundled, read(new SatelliteXmlParser(context)));
    }

    @Test
    public void aSatelliteNamedWithItsPositionTakesThatPosition() throws IOException {
        // With no position attribute, 13E in the name gives position 130, the same
        // tenths-of-a-degree units as position 100.
        userCopy("<satellites>\n" + MINE.replace("Mine\" position=\"100\"", "Mine(13E)\"") + "</satellites>");
        assertEquals(MINE.replace("position=\"100\"", "position=\"130\""), read(new SatelliteXmlParser(context)));
    }

    @Test
    public void editorFallsBackToTheBundledListWhenTheUserCopyHoldsNoTransponders() throws IOException {
        userCopy("<satellites><sat name=\"Mine\" position=\"100\"></sat></satellites>");
        Activity editor = Robolectric.buildActivity(SateditActivity.class,
                new Intent().putExtra("working_mode", Constants.WorkMode.WM_SAT)).setup().get();
        // The counts are those of the bundled list, not of the user copy's single satellite with
        // no transponders.
        assertEquals("Satellites: 6  Transponders: 16", ((TextView) editor.findViewById(R.id.tvInfo)).getText().toString());
    }

    @Test
    public void listsSavedByTheEditorsParseBackToTheSameEntries() {
        String[] bundled = {read(new SatelliteXmlParser(context)), read(new TerrestrialXmlParser(context)),
                read(new WirelessXmlParser(context)), read(new UnicableXmlParser(context))};
        ActivityController<SateditActivity> editor = Robolectric.buildActivity(SateditActivity.class,
                new Intent().putExtra("working_mode", Constants.WorkMode.WM_SAT)).setup();
        // The ter and gsm tabs are opened before the pause; the asserts below expect
        // terrestrial.xml and wireless.xml on disk afterwards.
        Screens.tab(editor.get(), "ter");
        Screens.tab(editor.get(), "gsm");
        editor.pause();
        Robolectric.buildActivity(UnicableActivity.class).setup().pause();
        for (String name : new String[]{"satellites.xml", "terrestrial.xml", "wireless.xml", "unicable.xml"}) {
            assertNotNull(name, files.getXmlFile(name));
        }
        // Each reparsed list must match its bundled text exactly, so any field that saving drops
        // or changes fails here.
        assertArrayEquals(bundled, new String[]{read(new SatelliteXmlParser(context)), read(new TerrestrialXmlParser(context)),
                read(new WirelessXmlParser(context)), read(new UnicableXmlParser(context))});
    }

    @Test
    public void wirelessChannelsShowTheWidthTheirListGives() {
        StringBuilder first = new StringBuilder();
        WirelessXmlParser parser = new WirelessXmlParser(context);
        // Records the first transponder of the first band; its text carries the width from the
        // wireless list, 10 in the expected value.
        parser.setParserListener(bands -> first.append(((BaseBand) bands.get(0)).getTransponders().get(0)));
        parser.fetchXml();
        assertEquals("  796000 10 MTS", first.toString());
    }
}
