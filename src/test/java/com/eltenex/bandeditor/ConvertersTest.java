/*
 * Robolectric tests of the converter list activity when it is opened from the satellite editor and
 * from MainActivity's band dialog. Each test captures the intent that the caller starts and builds
 * ConvertersActivity from it, so the extras the caller set reach the list. The test then taps
 * entries and reads the outcome from the PreferenceHelper singleton. The singleton lives across
 * tests, so it is reset to defaults before each one.
 */
package com.eltenex.bandeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.ports.SatLnb;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.sateditor.SateditActivity;
import com.eltenex.sateditor.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 21: the converter (LNB) list, from the editor and from the LNB button. */
@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {
    /**
     * The same singleton instance the activities write to, so a choice made on screen is read back
     * from here.
     */
    private final PreferenceHelper prefs = PreferenceHelper.getInstance();

    @Before
    public void freshPreferences() {
        prefs.resetToDefaults();
    }

    /**
     * Walks the groups in adapter order and joins only the child titles, each followed by ';'.
     * Group rows add nothing, and an empty list gives "". This lets a whole list be compared in
     * one string.
     */
    private static String titles(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                text.append(((Converter) adapter.getChild(g, c)).getTitle()).append(';');
            }
        }
        return text.toString();
    }

    @Test
    public void transponderOutsideTheConverterOffersOnlyFittingOnesAndThePortUsesTheChoice() {
        SateditActivity editor = Robolectric.buildActivity(SateditActivity.class,
                new Intent().putExtra("working_mode", Constants.WorkMode.WM_SAT)).setup().get();
        // 11494 MHz is outside the default 950-2150 MHz converter
        Screens.tap(editor.findViewById(R.id.elvMain), 0, 1);
        Intent request = shadowOf(editor).getNextStartedActivity();
        // The editor asks for a restricted list because the transponder lies outside the current
        // converter.
        assertTrue(request.getBooleanExtra("restricted", false));

        Activity screen = Robolectric.buildActivity(ConvertersActivity.class, request).setup().get();
        ExpandableListView list = screen.findViewById(R.id.elvMain);
        assertEquals("Direct IF;Universal Ku;", titles(list));
        // Group 1, child 0 must be Universal Ku. Choosing it closes the screen and stores the
        // converter, the transponder and the editor's chosen entry.
        Screens.tap(list, 1, -1);
        Screens.tap(list, 1, 0);
        assertTrue(screen.isFinishing());
        assertEquals("Universal Ku", prefs.getSatConverter().getTitle());
        assertEquals(11494, prefs.getSatTransponder().getFrequency());
        assertEquals(1, prefs.getEditorSelectedSat());
        // A new port restored from preferences shows what the choice saved. Its IF is 11494 − 9750
        // = 1744 MHz, which lies inside the 950-2150 MHz range of the default converter.
        SatLnb port = SatLnb.createPort();
        port.restoreFromPreferences();
        assertEquals(11494, port.getFrequency());
        assertEquals(11494 - 9750, port.getIntermediateFreq());
    }

    @Test
    public void lnbButtonListsEveryConverterAndMarksTheStoredOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showBandDialog(null);
        Intent request = shadowOf(main).getNextStartedActivity();
        // From the LNB button the request is unrestricted, so all seven converters are listed.
        assertFalse(request.getBooleanExtra("restricted", true));
        Activity screen = Robolectric.buildActivity(ConvertersActivity.class, request).setup().get();
        ExpandableListView list = screen.findViewById(R.id.elvMain);
        assertEquals("Direct IF;Terrestrial;Mobile;C-band;C-band dual;Circular Ku;Universal Ku;", titles(list));
        // Picking Terrestrial also switches the working mode to terrestrial, besides storing the
        // converter for that mode.
        Screens.tap(list, 0, 1);
        assertEquals(Constants.WorkMode.WM_TER, prefs.getWorkingMode());
        assertEquals("Terrestrial", prefs.getTerConverter().getTitle());

        // A second screen built from the same request must mark the stored converter. The main
        // looper is idled so the list lays out its rows before getChildAt reads them.
        screen = Robolectric.buildActivity(ConvertersActivity.class, request).setup().get();
        list = screen.findViewById(R.id.elvMain);
        ShadowLooper.idleMainLooper();
        // getFlatListPosition turns group 0, child 1 into a flat row index. getChildAt takes that
        // index among the laid-out rows, which match the flat positions while the list is not
        // scrolled.
        TextView terrestrial = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)))
                .findViewById(android.R.id.text1);
        assertEquals("Terrestrial", terrestrial.getText().toString());
        assertEquals(screen.getColor(R.color.colorSnr), terrestrial.getCurrentTextColor());
    }

    @Test
    public void eachModeKeepsItsOwnConverter() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showBandDialog(null);
        Intent request = shadowOf(main).getNextStartedActivity();
        // A fresh screen for each tap. Each choice switches the mode and fills that mode's own
        // slot, so the later taps must not overwrite the earlier ones. The direct IF choice lands
        // in the satellite slot.
        for (int child = 0; child < 3; child++) { // Direct IF, Terrestrial, Mobile
            Activity screen = Robolectric.buildActivity(ConvertersActivity.class, request).setup().get();
            Screens.tap(screen.findViewById(R.id.elvMain), 0, child);
        }
        assertEquals("Direct IF", prefs.getSatConverter().getTitle());
        assertEquals("Terrestrial", prefs.getTerConverter().getTitle());
        assertEquals("Mobile", prefs.getWrlConverter().getTitle());
    }
}
