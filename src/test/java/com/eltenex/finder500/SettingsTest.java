/*
 * Covers each entry of the Settings tile's list under Robolectric: the About text with and without
 * a meter, the update download from a local FileServer, the language switch, reset with its
 * confirm and cancel buttons, and the preference screens. choose(item) starts the activity if
 * needed, taps the tile and clicks a row in the dialog tagged "settings". Rows are 0 About, 1
 * update, 2 language, 3 reset and 4 preferences. Before each test PreferenceHelper is rebound to
 * the new application's preferences, so the test's reads and the app's writes use the same store.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenex.finder500.fragments.DeveloperSettingsFragment;
import com.eltenex.finder500.fragments.GeneralSettingsFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.host.FileServer;
import com.eltenex.host.Meter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** Jobs 11 to 15: the five items of the Settings tile, each chosen from the start menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Meter.ShadowMeterDevice.class)
public class SettingsTest {
    /**
     * A folder made for each test, which FileServer serves as the update source; JUnit deletes it
     * after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void freshPreferences() {
        // PreferenceHelper is a process-wide singleton, and Robolectric keeps statics from test to test while it
        // gives each test a new application: bind it to this one's preferences, as a new process would.
        ReflectionHelpers.setField(PreferenceHelper.getInstance(), "prefs",
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Settings tile, then the item at this index of the settings list. */
    private void choose(int item) {
        // Starts the activity only if none exists, so a test that called start() itself (for
        // example after pairing a Meter) keeps that activity.
        if (activity == null) start();
        activity.findViewById(R.id.sqbt_settings).performClick();
        ShadowLooper.idleMainLooper();
        clickItem("settings", item);
    }

    private void clickItem(String dialogTag, int item) {
        // Finds the list dialog by fragment tag and clicks a row by position, passing that
        // position as the id too.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        ((AlertDialog) fragment.getDialog()).getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private String aboutText() {
        // The message of the most recently shown alert dialog, which is the one the About entry
        // opens.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aboutShowsVersionAndNoHardwareWithoutMeter() {
        choose(0);
        // With no meter, the About text is the device name, version 1.0, a blank line, then the
        // connected label followed by the none string.
        assertEquals(activity.getString(R.string.device_name) + "1.0 \n\n"
                + activity.getString(R.string.connected) + ": " + activity.getString(R.string.none), aboutText());
    }

    @Test
    public void aboutShowsConnectedMetersHardware() throws Exception {
        // remember() returns the Meter, so pairing and storing it chain into one line.
        Meter meter = Meter.pair().remember();
        start();
        assertTrue(Meter.await(() -> activity.getDrhdDevice().getHardwareInfo().getHardVersion() == 0x81, 10000));
        choose(0);
        String about = aboutText();
        // The text is read before the Meter is dropped, so the checks apply to what was shown
        // while it was connected.
        meter.drop();
        assertTrue(about, about.startsWith(activity.getString(R.string.device_name) + "1.0 \n\n"));
        // HW: 129 is 0x81 written in decimal, which is the version the wait above saw.
        assertTrue(about, about.contains("SW: 100\nHW: 129\nHW ID: 123456789ABCDEF0\nMAC: " + Meter.ADDRESS));
    }

    private String awaitToast() throws InterruptedException {
        // Polls up to 10000 ms because the update result arrives asynchronously, after choose()
        // returns.
        assertTrue(Meter.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checkUpdatesSavesServedFileInDownload() throws Exception {
        // The served file holds the bytes of a short text, so the saved copy can be compared byte
        // for byte.
        byte[] update = "new app".getBytes();
        Files.write(new File(tmp.getRoot(), "finder500.apk").toPath(), update);
        File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // Creates the Download folder of Robolectric's external storage, where the saved file is
        // expected.
        download.mkdirs();
        String toast;
        // try-with-resources closes the server right after the toast, before the saved file is
        // checked.
        try (FileServer server = new FileServer(tmp.getRoot(), FileServer.PORT)) {
            choose(1);
            toast = awaitToast();
        }
        File saved = new File(download, "finder500.apk");
        assertEquals(activity.getString(R.string.update_saved, saved.getAbsolutePath()), toast);
        assertArrayEquals(update, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void unreachableUpdateAddressIsReported() throws Exception {
        // With no FileServer running the address is unreachable; only the start of update_failed
        // is compared, with its detail formatted empty.
        choose(1);
        assertTrue(awaitToast().startsWith(activity.getString(R.string.update_failed, "")));
    }

    private static String settingsLabel(MainActivity activity) {
        // The settings tile's label is the TextView at child index 1 of its layout.
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.ll_settings)).getChildAt(1)).getText().toString();
    }

    @Test
    public void languageChoiceRecreatesInRussianAndHoldsOnNextStart() {
        choose(2);
        // Row 1 of the language dialog picks Russian. The activity is recreated, so
        // controller.get() returns a new instance that shows Russian labels.
        clickItem("showLng", 1);
        assertNotSame(activity, controller.get());
        assertEquals("Настройки", settingsLabel(controller.get()));
        assertEquals("Подключить", ((TextView) controller.get().findViewById(R.id.btconnect)).getText().toString());

        // next start: a fresh process in the phone's English, where the application applies the saved choice
        controller.pause().stop().destroy();
        // English qualifiers and a second Application.onCreate mimic a fresh process; the new
        // activity must still show the Russian label, so the saved choice has to win over the
        // system language.
        RuntimeEnvironment.setQualifiers("en");
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("Настройки", settingsLabel(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /** A changed preference and a user XML copy, as earlier use leaves them. */
    private File seedUserState() throws Exception {
        start();
        // A non-default technician name gives the reset something to undo.
        PreferenceHelper.getInstance().setTechnicianName("Ivan");
        // Writes a user copy of the satellites XML at the path the app uses for it, so reset can
        // be shown to delete it.
        File copy = new File(XmlResourcesHelper.getInstance().getXmlFilename(Constants.SAT_XML));
        Files.write(copy.toPath(), "<satellites/>".getBytes());
        // Opens the reset entry; each caller then answers its confirm dialog.
        choose(3);
        return copy;
    }

    @Test
    public void resetConfirmedRestoresDefaultsAndDeletesUserCopies() throws Exception {
        File copy = seedUserState();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A confirmed reset brings the name back to its empty default, deletes the copy and shows
        // the connect button again.
        assertEquals("", PreferenceHelper.getInstance().getTechnicianName());
        assertFalse(copy.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btconnect).getVisibility());
    }

    @Test
    public void resetConfirmedWithAnUnnamedBondedDevice() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One bonded device made from an address alone, with no name given, so reset runs with
        // such a device present.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        File copy = seedUserState();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(copy.exists());
    }

    @Test
    public void resetCancelledKeepsPreferences() throws Exception {
        File copy = seedUserState();
        // The negative button leaves both the preference and the XML copy untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Ivan", PreferenceHelper.getInstance().getTechnicianName());
        assertTrue(copy.exists());
    }

    /** Taps the row of this preference on the screen. */
    private static void click(PreferenceFragment screen, String key) {
        // Scans every row and clicks the one whose item is the very Preference object for the key,
        // compared by identity; if no row matches, nothing is clicked.
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == screen.findPreference(key)) list.performItemClick(null, i, i);
        }
    }

    @Test
    public void preferencesShowGeneralAndDeveloperScreensAndChangesAreRead() {
        choose(4);
        // Advances the main looper clock by 100 ms, so delayed work posted by the menu choice runs
        // before the started intent is read.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MainPreferenceActivity preferences = Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get();
        // Fragment 0 of the preference activity is the general screen at first.
        PreferenceFragment general = (PreferenceFragment) preferences.getFragmentManager().getFragments().get(0);
        assertTrue(general instanceof GeneralSettingsFragment);
        click(general, "show_spectrum_max");
        // The checkbox starts checked, so one tap clears it, and PreferenceHelper reads the new
        // value at once.
        assertFalse(((CheckBoxPreference) general.findPreference("show_spectrum_max")).isChecked());
        assertFalse(PreferenceHelper.getInstance().getShowSpectrumMax());

        // Row 1 of the header list opens the developer screen, which replaces the general one as
        // fragment 0.
        preferences.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        PreferenceFragment developer = (PreferenceFragment) preferences.getFragmentManager().getFragments().get(0);
        assertTrue(developer instanceof DeveloperSettingsFragment);
        click(developer, "ref_level_cal");
        // One tap on the developer checkbox turns on the reference-level calibration flag as read
        // by PreferenceHelper.
        assertTrue(PreferenceHelper.getInstance().getRefLevelCal());
    }
}
