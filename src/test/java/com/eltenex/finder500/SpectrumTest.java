/*
 * Checks the satellite spectrum screen and satellite identification against a Meter with two
 * carriers: one at 1400 MHz on the default port and one at 1800 MHz on port 2. openSpectrum pairs
 * the Meter, resets preferences, starts MainActivity, opens the spectrum tile and waits for a
 * full-band frame in which only the first carrier stands out. Each test then works the controls
 * through click, pick and swipe, and polls with Meter.await until the Meter's fields and the
 * spectrum levels agree. level(bin) reads the latest levels and gives 0 for any bin not yet
 * received.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenex.bandeditor.ConvertersActivity;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SdtDescriptor;
import com.eltenex.finder500.dialogs.DiseqcDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.host.Meter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Jobs 4 (spectrum) and 5 (satellite ID) from the start menu, with the meter stand-in connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Meter.ShadowMeterDevice.class)
public class SpectrumTest {
    private Meter meter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DrhdDevice device;

    @Before
    public void openSpectrum() throws Exception {
        Meter.Carrier behindPort2 = Meter.Carrier.sat(1800, 27500, 60f, 130, "Hot Bird", "RAI 1");
        // On port 2 this carrier shows only after DiSEqC switches there, which lets the tests see
        // a port change in bin 212.
        behindPort2.port = 2;
        meter = Meter.pair();
        PreferenceHelper.getInstance().resetToDefaults();
        meter.remember()
                .with(Meter.Carrier.sat(1400, 27500, 60f, 192, "Astra", "Das Erste", "ZDF"))
                .with(behindPort2);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        device = activity.getDrhdDevice();
        // The spectrum tile is opened only after the 0x81 hardware version shows the link is up.
        assertTrue(Meter.await(() -> device.getHardwareInfo().getHardVersion() == 0x81, 10000));
        activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
        // Full 950..2150 MHz band in 300 bins of 4 MHz: 1400 MHz is bin 112, 1800 MHz bin 212.
        assertTrue(Meter.await(() -> meter.mode == 6 && meter.span == 1200 && meter.spanStart == 950 && meter.ref == 90
                && level(112) > 0.3f && level(10) < 0.2f, 10000));
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        meter.drop();
    }

    private float level(int bin) {
        List<Float> levels = device.getSpectrumInfo().getLevels();
        // Gives 0 for a bin past the current list, so a wait on a short frame keeps polling
        // instead of throwing.
        return levels.size() > bin ? levels.get(bin) : 0;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row showing the text in the list of the dialog fragment with that tag. */
    private void pick(String tag, String item) {
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // AlertDialog lists come from getListView; custom dialogs carry their own list under the
        // listView id.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : dialog.findViewById(R.id.listView);
        int i = 0;
        while (!item.equals(list.getItemAtPosition(i).toString())) i++;
        list.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    private void swipe(View view, float x1, float y1, float x2, float y2) {
        // Builds one down event, five moves 10 ms apart and an up event at 60 ms. For a drag from
        // 0.3 to 0.6 of the width, the moves land at 0.36, 0.42, 0.48, 0.54 and 0.6 of it.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
        // Idling after the gesture lets any retune or span change it posted run before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void spectrumControlsReachTheMeter() throws Exception {
        // Bins 200..299 come in the frame's third packet, which may still be from the command sent
        // before the reference level was restored.
        assertTrue(Meter.await(() -> level(212) < 0.2f, 10000));

        // The DiSEqC button opens the version dialog tagged "diseqc"; picking 1.0 shows the
        // flDiseqc10 port buttons.
        click(R.id.btnDiseqc);
        pick("diseqc", "DiSEqC 1.0");
        activity.findViewById(R.id.flDiseqc10).findViewById(R.id.btPort2).performClick();
        // The port change reaches the Meter, and the 1800 MHz carrier rises in bin 212.
        assertTrue(Meter.await(() -> meter.port == 2 && level(212) > 0.3f, 10000));
        // The DiSEqC bytes the Meter last received must match these for port 2.
        assertArrayEquals(new byte[]{(byte) 0xE0, 0x10, 0x38, (byte) 0xF4}, meter.diseqc);

        click(R.id.btnPower);
        pick("power_dialog", "18 V");
        // Waits for the Meter's power field to become 4 and for the subtitle to start with the LNB
        // reading of 19.0V.
        assertTrue(Meter.await(() -> meter.power == 4
                && activity.getActionBar().getSubtitle().toString().startsWith("LNB:19.0V"), 10000));
        assertEquals("LNB: 18 V", text(R.id.btnPower));

        click(R.id.btnRefl);
        ListView levels = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showRef")).getDialog().findViewById(R.id.listView);
        // The list opens at the current level, below the normalize entry.
        assertEquals("90", levels.getItemAtPosition(levels.getFirstVisiblePosition()));
        pick("showRef", "80");
        // 10 dB lower reference: the carrier now draws at (60 - 30) / 50 of the height.
        assertTrue(Meter.await(() -> meter.ref == 80 && level(112) > 0.5f, 10000));
        assertEquals("Ref.L:80", text(R.id.btnRefl));

        click(R.id.btnSpanDb);
        // One tap on the span-dB button sets the device's reference-level span to 1.
        assertEquals(1, device.getRefLevelSpan());

        // A horizontal drag moves the cursor, which retunes the port (the frame starts at 950).
        View spectrum = activity.findViewById(R.id.SpectrumArea);
        float y = spectrum.getHeight() / 2f;
        // The drag is horizontal, at half the view's height, ending at 0.6 of the width.
        swipe(spectrum, spectrum.getWidth() * 0.3f, y, spectrum.getWidth() * 0.6f, y);
        int tuned = device.getBasePort().getIntermediateFreq();
        // 950 + 1200 * 0.6 = 1670 MHz, allowed within 10 MHz either way.
        assertEquals(950 + 1200 * 0.6, tuned, 10);

        // The span is centred on the tuned frequency; in 1 MHz bins the 1800 MHz carrier shows.
        click(R.id.btnSpan);
        // The "SD: 300" entry is chosen here, while the other test picks the plain "300" entry.
        pick("showSpan", "SD: 300");
        // Tuned near 1670 gives spanStart 1670 - 150 = 1520; in 1 MHz bins the 1800 MHz carrier is
        // bin 1800 - 1520 = 280.
        assertTrue(Meter.await(() -> meter.span == 300 && meter.spanStart == tuned - 150
                && level(1800 - meter.spanStart) > 0.5f, 10000));
        assertEquals("SP:300MHz", text(R.id.btnSpan));

        // A downward fling widens the span to the next larger one.
        swipe(spectrum, spectrum.getWidth() / 2f, spectrum.getHeight() * 0.1f, spectrum.getWidth() / 2f, spectrum.getHeight() * 0.9f);
        // A downward fling from 10% to 90% of the height moves the span from 300 to 600.
        assertTrue(Meter.await(() -> meter.span == 600, 10000));

        click(R.id.btnLnb);
        // The LNB button starts ConvertersActivity.
        assertEquals(ConvertersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenSpanSurvivesPauseAndResume() throws Exception {
        click(R.id.btnSpan);
        pick("showSpan", "300");
        // The plain 300 entry gives mode 8 with span 300 on the Meter.
        assertTrue(Meter.await(() -> meter.mode == 8 && meter.span == 300, 10000));
        // After pause and resume the device must keep span 300 and have RDA mode off.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(300, device.getSpan());
        assertFalse(device.isRdaMode());
    }

    @Test
    public void diseqcPortPickedFromTheVersionListReachesTheMeter() throws Exception {
        // Shows the DiSEqC version list directly, without going through the spectrum button.
        new DiseqcDialogFragment().show(activity.getSupportFragmentManager(), "diseqcList");
        ShadowLooper.idleMainLooper();
        ExpandableListView list = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("diseqcList"))
                .getView().findViewById(R.id.elvDiseqc);
        // Port B of DiSEqC 1.0 (flat position 2 once the group is open) switches to the carrier behind port 2.
        list.expandGroup(0);
        // With group 0 expanded, position 0 is its header and positions 1 and 2 its first
        // children; the id passed is the list's own id for that position.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        assertTrue(Meter.await(() -> meter.port == 2 && level(212) > 0.3f, 10000));
        assertArrayEquals(new byte[]{(byte) 0xE0, 0x10, 0x38, (byte) 0xF4}, meter.diseqc);
    }

    @Test
    public void satelliteIdShowsPositionNetworkAndServices() throws Exception {
        // The slow average has its maximum on the carrier at 1400 MHz (bins 108..117).
        assertTrue(Meter.await(() -> Math.abs(device.getSpectrumInfo().getMaxAvgIndex() - 112) < 6, 10000));
        // The satellite ID button is tapped only once the average peak sits near bin 112.
        click(R.id.btnSatID);
        // Waits up to 15000 ms for mode 4, a services text starting with the network name, one SDT
        // row for each of the two services, and tuning at 1400.
        assertTrue(Meter.await(() -> meter.mode == 4 && text(R.id.services).startsWith("Astra")
                && ((ListView) activity.findViewById(R.id.sdt_list_view)).getCount() == 2 && meter.freq == 1400, 15000));
        // The 192 given to the carrier shows as 19.2, with E beside it, in both position views.
        assertEquals("19.2", text(R.id.pos_info));
        assertEquals("E", text(R.id.ew_info));
        assertEquals("19.2", text(R.id.tvPosition));
        // While identifying runs, the scan button reads stop.
        assertEquals(activity.getString(R.string.stop), text(R.id.btnBScan));
    }

    @Test
    public void serviceNamesWithoutTableSelectorReadAsLatin1() throws Exception {
        // The first carrier now has one service whose name has accented letters and no table
        // selector; per the test name, the decoder must read it as Latin-1.
        meter.carriers.set(0, Meter.Carrier.sat(1400, 27500, 60f, 192, "Astra", "T\u00e9l\u00e9 5"));
        assertTrue(Meter.await(() -> Math.abs(device.getSpectrumInfo().getMaxAvgIndex() - 112) < 6, 10000));
        click(R.id.btnSatID);
        // The single service's SDT descriptor must keep both accented letters.
        assertTrue(Meter.await(() -> device.getSignalInfo().getSdtDescriptors().size() == 1, 15000));
        assertEquals("T\u00e9l\u00e9 5", ((SdtDescriptor) device.getSignalInfo().getSdtDescriptors().get(0)).getService_name());
    }
}
