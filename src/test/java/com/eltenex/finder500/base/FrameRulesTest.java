/*
 * Robolectric tests, run against the Meter shadow device, of how MainActivity's device layer
 * filters and uses the meter's frames. Setup gives the meter one satellite carrier at 1400 MHz and
 * 27500 symbol rate, tunes the app to that same transponder, starts MainActivity and waits for
 * hardware version 0x81. Each test then flips a fault flag on the meter (badSums, echoShift) or
 * drives the UI. It polls the DrhdDevice state with Meter.await until the expected value appears
 * or the timeout runs out. Teardown destroys the activity before it drops the meter.
 */
package com.eltenex.finder500.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltenex.base.Transponder;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.R;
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

import java.util.Collections;

/**
 * The rules the measuring screens rest on: frames with a bad checksum are dropped, measures count
 * only while the info frame echoes the tuned frequency, and spans step and reach the meter as codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Meter.ShadowMeterDevice.class)
public class FrameRulesTest {
    private Meter meter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DrhdDevice device;

    @Before
    public void connect() throws Exception {
        meter = Meter.pair();
        // PreferenceHelper is one shared instance, so settings left by another test are reset
        // before the transponder is stored.
        PreferenceHelper.getInstance().resetToDefaults();
        meter.remember().with(Meter.Carrier.sat(1400, 27500, 57f, 192, "Astra"));
        PreferenceHelper.getInstance().setSatTransponder(new Transponder(1400, 27500, 0, 3, 0, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        device = activity.getDrhdDevice();
        // Tests must not start before the hardware info has been read; await returns false after
        // 10 s and the setup fails.
        assertTrue(Meter.await(() -> device.getHardwareInfo().getHardVersion() == 0x81, 10000));
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        meter.drop();
    }

    /**
     * Highest level of the current spectrum; Collections.max throws NoSuchElementException if the
     * level list is empty.
     */
    private float peak() {
        return Collections.max(device.getSpectrumInfo().getLevels());
    }

    @Test
    public void framesWithBadChecksumAreDropped() throws Exception {
        meter.badSums = true;
        // Once a bad frame has been counted, no good one sent before is still on its way.
        assertTrue(Meter.await(() -> device.getBtq() == 0, 10000));
        activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
        assertTrue(Meter.await(() -> meter.mode == 6 && device.getBtq() == 0, 10000));
        // With the checksums bad, no spectrum data is taken, so the peak stays exactly 0.
        assertEquals(0f, peak(), 0f);
        meter.badSums = false;
        assertTrue(Meter.await(() -> peak() > 0.2f, 5000));
    }

    @Test
    public void linkQualityRecoversOnceBadFramesLeaveTheWindow() throws Exception {
        activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
        // Good spectrum data is seen first, so the later drop of getBtq below 100 comes from the
        // bad frames alone.
        assertTrue(Meter.await(() -> meter.mode == 6 && peak() > 0.2f, 10000));
        meter.badSums = true;
        assertTrue(Meter.await(() -> device.getBtq() < 100, 10000));
        meter.badSums = false;
        // Good frames keep coming, so the bad ones leave the 5 s window.
        assertTrue(Meter.await(() -> device.getBtq() == 100, 20000));
    }

    @Test
    public void measuresCountOnlyWhileInfoEchoesTunedFrequency() throws Exception {
        meter.echoShift = 3;
        activity.findViewById(R.id.sqbt_sat_signal).performClick();
        SignalInfo signal = device.getSignalInfo();
        // Locked, but the info frames report 1403 MHz while 1400 is tuned: no SNR is taken.
        assertTrue(Meter.await(() -> meter.mode == 0 && device.isCarrierLock(), 10000));
        // A condition that is never true turns await into a fixed 1.5 s wait, giving info frames
        // time to arrive; its result is ignored.
        Meter.await(() -> false, 1500);
        assertEquals("-.-", signal.getMiSNR().valueToString());
        meter.echoShift = 0;
        assertTrue(Meter.await(() -> signal.getMiSNR().valueToString().equals("12.0"), 5000));
    }

    @Test
    public void spansStepBySizeAndReachTheMeterAsCodes() throws Exception {
        String[] items = activity.getResources().getStringArray(R.array.span_items);
        // The expected steps through the span list: 300 goes up to 600, 54 up to 300, 1200 stays
        // at the 1200 limit and 40 goes down to 28. The plain "700" and the call with false and
        // limit 2000 are expected to give negative values.
        assertEquals(600, Util.getNextSpan(items, 1200, true, "SD: 300"));
        assertEquals(300, Util.getNextSpan(items, 1200, true, "HD: 54"));
        assertEquals(1200, Util.getNextSpan(items, 1200, true, "SD: 1200"));
        assertEquals(28, Util.getPreviousSpan(items, 1200, true, "HD: 40"));
        assertEquals(-600, Util.getPreviousSpan(items, 1200, true, "700"));
        assertEquals(-2000, Util.getNextSpan(items, 2000, false, "1600"));

        activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
        assertTrue(Meter.await(() -> meter.mode == 6, 5000));
        activity.setSpan(16, true);
        assertTrue(Meter.await(() -> meter.mode == 6 && meter.span == 16, 5000));
        // A span of 16 with true keeps the meter in mode 6, while 800 with false moves it to mode
        // 8; the meter receives both spans unchanged.
        activity.setSpan(800, false);
        assertTrue(Meter.await(() -> meter.mode == 8 && meter.span == 800, 5000));
    }
}
