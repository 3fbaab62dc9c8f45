/*
 * Robolectric tests of the transponder editor, each starting from a setup step that resets
 * preferences, builds MainActivity and clicks its Setup tile, whose captured start intent
 * openEditor then replays to build SateditActivity. Tests drive long-press menus and edit dialogs
 * through Screens, read the outcome back from the list adapter and the info line, and check what
 * survives a restart, a rotation, or a pick handed back to MainActivity and PreferenceHelper.
 * Because the reset runs before every test, each test starts from the same mode and counts.
 */
package com.eltenex.sateditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.os.Environment;
import android.view.Menu;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.sateditor.fragments.CableEditFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 18: the transponder editor, opened from the start menu's Setup tile. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Kept so a test can return the editor's result to MainActivity with receiveResult, or click
     * its Setup tile again.
     */
    private ActivityController<MainActivity> main;
    /**
     * The intent the Setup tile started; openEditor and receiveResult both need this same object.
     */
    private Intent request;

    @Before
    public void tapSetupTile() {
        // Resets the shared PreferenceHelper singleton before MainActivity is built, so the
        // working mode the tile passes on does not depend on an earlier test.
        PreferenceHelper.getInstance().resetToDefaults();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(com.eltenex.finder500.R.id.sqbt_sat_setup).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so it can be read only
        // once per click.
        request = shadowOf(main.get()).getNextStartedActivity();
    }

    private ActivityController<SateditActivity> openEditor() {
        // Building from the captured intent gives the editor the working_mode extra the Setup tile
        // put in it.
        return Robolectric.buildActivity(SateditActivity.class, request).setup();
    }

    private static String field(int id) {
        // Reads from the newest dialog, which is the edit dialog the last Screens.menu call
        // opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String info(Activity editor) {
        return ((TextView) editor.findViewById(R.id.tvInfo)).getText().toString();
    }

    /** Bands with their transponders as the list shows them. */
    private static String shown(Activity editor) {
        // The adapter is read instead of drawn rows, so children of collapsed groups count too:
        // each group's text, a colon, each child's text with a ';' after it, and a newline per
        // group.
        ExpandableListAdapter adapter = ((ExpandableListView) editor.findViewById(R.id.elvMain)).getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            text.append(adapter.getGroup(g)).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                text.append(adapter.getChild(g, c)).append(';');
            }
            text.append('\n');
        }
        return text.toString();
    }

    @Test
    public void satelliteEditsAreSavedAndReadBackOnTheNextStart() {
        assertEquals(SateditActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(Constants.WorkMode.WM_SAT, request.getSerializableExtra("working_mode"));
        ActivityController<SateditActivity> editor = openEditor();
        ExpandableListView list = editor.get().findViewById(R.id.elvMain);
        // Checked before any edit, because the later counts are derived from this 6 and 16.
        assertEquals("Satellites: 6  Transponders: 16", info(editor.get()));

        // Group 0 is renamed and placed at 19.2, which its header shows as "19.2E".
        Screens.menu(list, 0, -1, R.id.sescm_edit);
        Screens.fill(R.id.btnOk, R.id.etName, "Astra 19E", R.id.etPosition, "19.2");
        // Child 3 moves to the top, giving [c3, c0, c1, c2]; then c0 gets 11000/30000 and c1 is
        // deleted, leaving [12188, 11000, 11836], and the insert at 0 puts 12500 in front.
        Screens.menu(list, 0, 3, R.id.secm_top);
        Screens.menu(list, 0, 1, R.id.secm_edit);
        Screens.fill(R.id.btnSave, R.id.etFrequency, "11000", R.id.etSymbRate, "30000");
        Screens.menu(list, 0, 2, R.id.secm_delete);
        Screens.menu(list, 0, 0, R.id.secm_insert);
        Screens.fill(R.id.btnSave, R.id.etFrequency, "12500", R.id.etSymbRate, "27500");
        // Counts traced: group 0 loses one and gains one transponder, the deleted satellite takes
        // 3, the added one brings 1, so 16 − 3 + 1 = 14 and satellites go from 6 to 5.
        Screens.menu(list, 1, -1, R.id.sescm_delete);
        Screens.menu(list, 1, -1, R.id.sescm_add_transponder);
        Screens.fill(R.id.btnSave, R.id.etFrequency, "3900", R.id.etSymbRate, "4000");
        // Moves the former group 2, now group 1 after the delete, to the top, which is why
        // Eutelsat leads and its new 3900 row comes first.
        Screens.menu(list, 1, -1, R.id.sescm_top);
        String edited = shown(editor.get());
        // startsWith checks only the two groups touched; the rest of the list is not compared.
        assertTrue(edited.startsWith("36.0E Eutelsat 36B/36C: 3900 H  4000 S;11881 L 27500 S2;12226 L 27500 S2;12341 L 27500 S2;\n"
                + "19.2E Astra 19E:12500 H 27500 S;12188 H 27500 S;11000 H 30000 S2;11836 H 27500 S;\n"));
        assertEquals("Satellites: 5  Transponders: 14", info(editor.get()));
        // The whole lifecycle runs so the editor's save happens before a new instance reads the
        // data back.
        editor.pause().stop().destroy();

        Activity again = openEditor().get();
        assertEquals(edited, shown(again));
        assertEquals("Satellites: 5  Transponders: 14", info(again));
    }

    @Test
    public void westSatelliteKeepsItsSideOnAnEmptyPositionAndABareDotIsRefused() {
        ExpandableListView list = openEditor().get().findViewById(R.id.elvMain);
        Screens.menu(list, 4, -1, R.id.sescm_edit);
        // A lone dot is not a number, so OK is refused and the dialog stays open.
        Screens.fill(R.id.btnOk, R.id.etPosition, ".");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Screens.fill(R.id.btnOk, R.id.etPosition, "");
        // After the empty position the west satellite's header still reads 0.8W.
        assertEquals("0.8W Thor 5/6/7", list.getExpandableListAdapter().getGroup(4).toString());
    }

    @Test
    public void rotationKeepsTheModeAndTheOpenEditDialogOfEachTab() {
        ActivityController<SateditActivity> editor = Robolectric.buildActivity(SateditActivity.class, new Intent()
                .putExtra("working_mode", Constants.WorkMode.WM_SAT).putExtra("show_modes", 7)).setup();
        for (String tab : new String[] {"sat", "ter", "gsm"}) {
            // A fresh menu per tab, so the load_from_lyngsat visibility seen is that tab's alone.
            Menu menu = new RoboMenu(editor.get());
            editor.get().onCreateOptionsMenu(menu);
            ExpandableListView list = Screens.tab(editor.get(), tab);
            assertEquals(tab.equals("sat"), menu.findItem(R.id.load_from_lyngsat).isVisible());
            Screens.menu(list, 0, 1, R.id.secm_edit);
            String shown = field(R.id.etFrequency);
            // recreate swaps in a new activity; the idle lets the restored dialog show before its
            // field is read.
            editor.recreate();
            ShadowLooper.idleMainLooper();
            assertEquals(shown, field(R.id.etFrequency));
            ShadowDialog.getLatestDialog().findViewById(R.id.btnExit).performClick();
            // After recreation and closing the dialog the tab is sat, the intent's mode, whichever
            // tab was open before.
            assertEquals("sat", ((TabHost) editor.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
        }
    }

    @Test
    public void pickedMultiplexReachesTheMainScreenWithItsMode() {
        ActivityController<SateditActivity> editor = openEditor();
        ExpandableListView list = Screens.tab(editor.get(), "ter");
        // The new band lands at group 0, so the multiplex added next is row (0, 0), the one tapped
        // later.
        Screens.menu(list, 0, -1, R.id.sescm_add_satellite);
        Screens.fill(R.id.btnOk, R.id.etName, "Home");
        Screens.menu(list, 0, -1, R.id.sescm_add_transponder);
        Screens.fill(R.id.btnSave, R.id.etChannel, "40", R.id.etFrequency, "626");
        // Both additions are counted in the ter tab's totals.
        assertEquals("Bands: 5  Multiplexes: 11", info(editor.get()));

        Screens.tap(list, 0, 0);
        assertTrue(editor.get().isFinishing());
        // The test delivers the editor's result to MainActivity itself, which then stores the mode
        // and the picked multiplex.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, null);
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        assertEquals(Constants.WorkMode.WM_TER, prefs.getWorkingMode());
        assertEquals(626, prefs.getTerTransponder().getFrequency());
        // The device gets the mode and frequency only from stored preferences, so this restore
        // comes before the device checks.
        main.get().getDrhdDevice().restoreFromPreferences();
        assertEquals(Constants.WorkMode.WM_TER, main.get().getDrhdDevice().getWorkingMode());
        assertEquals(626, main.get().getDrhdDevice().getTransponder().getFrequency());
    }

    @Test
    public void bandwidthChoicesFollowTheSystemPicked() {
        ExpandableListView list = Screens.tab(openEditor().get(), "ter");
        Screens.menu(list, 0, 0, R.id.secm_edit);
        Spinner system = ShadowDialog.getLatestDialog().findViewById(R.id.spnSystem);
        Spinner bandwidth = ShadowDialog.getLatestDialog().findViewById(R.id.spnBandwidth);
        assertEquals(5, bandwidth.getCount());
        system.setSelection(0);
        // The idle lets the system spinner's selection reach its listener before the bandwidth
        // choices are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(3, bandwidth.getCount());
    }

    @Test
    public void cableListIsReadFromTheFileInDownload() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/cable.xml");
        file.getParentFile().mkdirs();
        // Frequency and symbol rate are written in Hz, the scale the cable file uses.
        Files.write(file.toPath(), ("<cables><cable name=\"Home A\" flags=\"0\"/><cable name=\"Home B\" flags=\"0\">"
                + "<transponder frequency=\"346000000\" symbol_rate=\"6900000\" fec_inner=\"0\" modulation=\"5\"/>"
                + "</cable></cables>").getBytes(StandardCharsets.UTF_8));
        SateditActivity editor = openEditor().get();
        // commitNow puts the cable fragment's list in place at once, so elvMain is read from it.
        editor.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new CableEditFragment()).commitNow();
        ExpandableListView list = editor.findViewById(R.id.elvMain);
        assertEquals("Home B", list.getExpandableListAdapter().getGroup(1).toString());
        // getCount counts flat rows, so 2 means two group headers and no child rows.
        assertEquals(2, list.getCount());
    }

    @Test
    public void wirelessModeOpensOnItsTabAndThePickedEditKeepsTheMode() {
        PreferenceHelper.getInstance().setWorkingMode(Constants.WorkMode.WM_WRL);
        // The mode is set after setup, so MainActivity goes through pause and resume before the
        // tile is clicked again; the new intent replaces the setup step's one.
        main.pause().resume();
        main.get().findViewById(com.eltenex.finder500.R.id.sqbt_sat_setup).performClick();
        request = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<SateditActivity> editor = openEditor();
        assertEquals("Bands: 3  Frequencies: 9", info(editor.get()));
        ExpandableListView list = editor.get().findViewById(R.id.elvMain);
        Screens.menu(list, 0, 1, R.id.secm_edit);
        Screens.fill(R.id.btnSave, R.id.etName, "Home", R.id.etFrequency, "820000", R.id.etBandwidth, "5");

        Screens.tap(list, 0, 1);
        assertTrue(editor.get().isFinishing());
        // No receiveResult here: the wireless pick is already in PreferenceHelper when the editor
        // finishes.
        assertEquals(Constants.WorkMode.WM_WRL, PreferenceHelper.getInstance().getWorkingMode());
        assertEquals("Home", PreferenceHelper.getInstance().getWrlTransponder().getName());
        assertEquals(820000, PreferenceHelper.getInstance().getWrlTransponder().getFrequency());
    }

    @Test
    public void wirelessModeWithoutTheSatelliteTabOpensTheWirelessTab() {
        SateditActivity editor = Robolectric.buildActivity(SateditActivity.class, new Intent()
                .putExtra("working_mode", Constants.WorkMode.WM_WRL).putExtra("show_modes", 6)).setup().get();
        // Without the sat tab in show_modes, the wireless mode opens the gsm tab.
        assertEquals("gsm", ((TabHost) editor.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals("Bands: 3  Frequencies: 9", info(editor));
    }
}
