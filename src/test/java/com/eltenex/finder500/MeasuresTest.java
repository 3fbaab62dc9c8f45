/*
 * Drives MainActivity under Robolectric with a paired Meter that carries one satellite carrier,
 * and checks the Signal tile's measures screen and constellation screen. Each test must call
 * openSignalTile first. It pairs the Meter, resets preferences, stores the same transponder in
 * both the Meter and PreferenceHelper, builds the activity and waits for the hardware version
 * before tapping the tile. close() relies on the controller and Meter that openSignalTile sets.
 * The small helpers read view text and click views, idling the main looper so that work the click
 * posted runs before the next assertion.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.Division;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.fragments.ConstellationFragment;
import com.eltenex.finder500.fragments.MeasuresFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.views.MeasureItemView;
import com.eltenex.finder500.views.ScaleView;
import com.eltenex.host.Meter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Locale;

/** Jobs 6 (measures) and 7 (constellation) from the Signal tile, with the meter stand-in connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Meter.ShadowMeterDevice.class)
public class MeasuresTest {
    /**
     * Paired in openSignalTile; its public fields (mode, freq, rate) show what the app last sent
     * it.
     */
    private Meter meter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void close() throws Exception {
        // Takes the activity through pause, stop and destroy first, and only then drops the
        // Meter's pairing.
        controller.pause().stop().destroy();
        meter.drop();
    }

    private String value(int id) {
        return ((MeasureItemView) activity.findViewById(id)).valueToString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets any fragment transaction or posted update it caused run
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private Fragment top() {
        // Whatever fragment is now in the top container; the tests use it to tell which screen a
        // click opened.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_top);
    }

    /** Connects the meter with a carrier on the stored transponder and opens the Signal tile. */
    private DrhdDevice openSignalTile(String... services) throws Exception {
        meter = Meter.pair();
        // Preferences are reset first because statics such as this singleton outlive a single test
        // in Robolectric.
        PreferenceHelper.getInstance().resetToDefaults();
        meter.remember().with(Meter.Carrier.sat(1400, 27500, 57f, 192, "Astra", services));
        // The stored transponder has the carrier's 1400 frequency and 27500 rate, so the tile
        // tunes to that carrier.
        PreferenceHelper.getInstance().setSatTransponder(new Transponder(1400, 27500, 0, 3, 0, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        DrhdDevice device = activity.getDrhdDevice();
        // Waits up to 10000 ms for hardware version 0x81 from the Meter, so the link is up before
        // the tile is tapped.
        assertTrue(Meter.await(() -> device.getHardwareInfo().getHardVersion() == 0x81, 10000));
        click(R.id.sqbt_sat_signal);
        return device;
    }

    @Test
    public void signalTileMeasuresStoredTransponderAndShowsConstellation() throws Exception {
        // C/N 57 - 45 = 12 dB: the meter's SNR code 127 gives 10*log10(127/8) = 12.0 dB.
        DrhdDevice device = openSignalTile("Das Erste");
        assertTrue(top() instanceof MeasuresFragment);
        // Waits until the Meter is in mode 0, row 1 shows the 12.0 SNR and row 3 has left its
        // "-.-" text.
        assertTrue(Meter.await(() -> meter.mode == 0 && value(R.id.miv1).equals("12.0") && !value(R.id.miv3).equals("-.-"), 10000));
        // The tuning the Meter received matches the stored transponder's frequency and rate.
        assertEquals(1400, meter.freq);
        assertEquals(27500, meter.rate);
        assertEquals("57", value(R.id.miv2));
        assertEquals(activity.getString(R.string.mf_snr_title), text(R.id.tvMainTitle));
        assertEquals("12.0", text(R.id.tvMainValue));
        float mer = Float.parseFloat(value(R.id.miv3));
        // MER is only held between 9 and 15, around the 12 dB SNR, not matched exactly.
        assertTrue("MER " + mer, mer > 9 && mer < 15);

        // Taps on the value cycle SNR -> MER; a tap on the power row shows power.
        ScaleView scale = activity.findViewById(R.id.mainIndicator);
        click(R.id.tvMainValue);
        assertEquals(ScaleView.ScaleViewMode.MER, scale.getMode());
        assertEquals(activity.getString(R.string.mf_mer_title), text(R.id.tvMainTitle));
        click(R.id.miv2);
        assertEquals(ScaleView.ScaleViewMode.PWR, scale.getMode());
        assertEquals("57", text(R.id.tvMainValue));

        // Each tap on the beep item flips the device's sound flag, so two taps turn it back off.
        shadowOf(activity).clickMenuItem(R.id.beep);
        assertTrue(device.isSound());
        shadowOf(activity).clickMenuItem(R.id.beep);
        assertFalse(device.isSound());

        click(R.id.constellationView3);
        assertTrue(top() instanceof ConstellationFragment);
        // CBER for DVB-S is computed from the SNR: 0.5 * erfc(sqrt(10^1.2007 / 2)).
        assertTrue(Meter.await(() -> value(R.id.miv6).equals("3.4e-5"), 5000));
        assertEquals("CBER", ((MeasureItemView) activity.findViewById(R.id.miv6)).getTitle());
        // The SNR row keeps 12.0 on the constellation screen.
        assertEquals("12.0", value(R.id.miv1));
        // The stand-in sends QPSK points around (128 +-40, 128 +-40): every quadrant is plotted.
        ArrayList<Point> points = new ArrayList<>(device.getSignalInfo().getConstellation().getPointList());
        int[] quadrants = new int[4];
        // Index = (x < 128 ? 0 : 1) + (y < 128 ? 0 : 2); for example, (88, 168) goes to 0 + 2 = 2
        // and (168, 88) to 1. Points at exactly (255, 255) are skipped, so they add nothing to
        // quadrant 3.
        for (Point p : points) if (p.x != 255 || p.y != 255) quadrants[(p.x < 128 ? 0 : 1) + (p.y < 128 ? 0 : 2)]++;
        // Every one of the four quadrants needs more than 5 points.
        for (int q : quadrants) assertTrue(q > 5);

        // The measures button leads back from the constellation screen.
        click(R.id.measures);
        assertTrue(top() instanceof MeasuresFragment);
    }

    @Test
    public void scaleLabelsKeepTheirSideInTurkish() throws Exception {
        // The JVM-wide default locale is saved so that the finally block can restore it for later
        // tests.
        Locale locale = Locale.getDefault();
        // Turkish differs from English in how the letter i changes case, which can change
        // locale-sensitive string handling.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            DrhdDevice device = openSignalTile();
            // The DVB-S SNR scale has its 0 dB label on the right.
            assertEquals(Division.DivPosition.RIGHT, device.getSignalInfo().getMiSNR().getDivisions().get(0).getPosition());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
