/*
 * Tests the Bluetooth link between MainActivity and a paired Meter under Robolectric. It covers
 * picking a bonded device, joining frames split across reads, firmware upload (including a resent
 * block), refusal of unknown hardware, reconnecting after resume, and the return to the
 * not-connected state when the link drops. pair() makes a Meter before each test, and the test
 * sets that Meter's fields before start() builds the activity. Most tests call meter.remember() so
 * that the app finds a stored meter at start, then poll with Meter.await until the app's state
 * matches. close() needs start() to have run.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** Jobs 2 (connect) and 3 (firmware upload) against the meter stand-in, and the error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Meter.ShadowMeterDevice.class)
public class MeterLinkTest {
    private Meter meter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void pair() {
        // Creates a new Meter before each test; tests set its fields before calling start().
        meter = Meter.pair();
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        meter.drop();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private int hardware() {
        // The hardware version read into the activity's device model; connected tests expect 0x81,
        // and notConnected treats 0, together with a visible connect button, as not connected.
        return activity.getDrhdDevice().getHardwareInfo().getHardVersion();
    }

    private boolean notConnected() {
        return hardware() == 0 && activity.findViewById(R.id.btconnect).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectsToThePickedBondedMeter() throws Exception {
        // With the stored MAC cleared the app has no meter to reconnect to, so connecting goes
        // through the device picker.
        PreferenceHelper.getInstance().setMacAddress("");
        start();
        activity.findViewById(R.id.btconnect).performClick();
        // The intent the connect button started is replayed into a DeviceListActivity. Its first
        // row is picked, and the picker's result is handed back to MainActivity as if the picker
        // had returned.
        Intent request = shadowOf(activity).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        ((ListView) list.findViewById(R.id.lvDevices)).performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        // The link's "checking" status may come after the meter's first frame; the next frame's info replaces it.
        assertTrue(Meter.await(() -> hardware() == 0x81 && "DC:12.0V".equals(String.valueOf(activity.getActionBar().getSubtitle())), 10000));
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle().toString());
        // Once connected, the connect button is hidden and the spectrum and reports tiles are
        // shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btconnect).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_sat_spectrum).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_reports).getVisibility());
    }

    @Test
    public void framesSplitAcrossReadsArriveWhole() throws Exception {
        // The Meter now sends each frame over several reads. The wait below passes only if the app
        // joins the pieces, since both the 0x81 hardware version and a Btq of 100 must arrive
        // whole.
        meter.splitFrames = true;
        meter.remember();
        start();
        assertTrue(Meter.await(() -> hardware() == 0x81 && activity.getDrhdDevice().getBtq() == 100, 10000));
    }

    @Test
    public void uploadsBundledFirmwareWhenSoftwareDiffers() throws Exception {
        // Software version 99 differs from the 100 that the Meter holds after the upload. The
        // first wait sees the "progress" dialog; the second sees the Meter at 100 and the app back
        // to not connected.
        meter.softVersion = 99;
        meter.remember();
        start();
        assertTrue(Meter.await(() -> activity.getSupportFragmentManager().findFragmentByTag("progress") != null, 15000));
        assertTrue(Meter.await(() -> meter.softVersion == 100 && notConnected(), 30000));
        // No block reached the Meter with an error.
        assertEquals(0, meter.blockErrors);
        assertEquals(activity.getString(R.string.firmware_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadSendsABlockAgainWhenTheMeterAnswersNak() throws Exception {
        meter.softVersion = 99;
        // One block is answered with NAK; the upload must still end at version 100 with the same
        // completion toast.
        meter.noisyBlocks = 1;
        meter.remember();
        start();
        assertTrue(Meter.await(() -> meter.softVersion == 100 && notConnected(), 30000));
        assertEquals(activity.getString(R.string.firmware_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesUnknownHardware() throws Exception {
        refuseUnknownHardware();
    }

    private void refuseUnknownHardware() throws Exception {
        // Hardware version 0x42 is refused: the error view shows hw_not_supported, and then the
        // app ends up not connected.
        meter.hardVersion = 0x42;
        meter.remember();
        start();
        TextView error = activity.findViewById(R.id.tvError);
        assertTrue(Meter.await(() -> error.getText().toString().equals(activity.getString(R.string.hw_not_supported)), 10000));
        assertTrue(Meter.await(this::notConnected, 5000));
    }

    @Test
    public void comingBackAfterARefusalConnectsTheStoredMeterAgain() throws Exception {
        refuseUnknownHardware();
        // A supported meter takes its place while the user is away from the app.
        List<Thread> oldReaders = readers();
        meter.hardVersion = 0x81;
        // Pause then resume is what makes the app connect the stored meter again.
        controller.pause().resume();
        assertTrue(Meter.await(() -> oldReaders.stream().noneMatch(Thread::isAlive) && hardware() == 0x81, 15000));
        // A second check after idling the main looper makes sure a message still queued for the
        // main thread does not change the version once the wait has passed.
        ShadowLooper.idleMainLooper();
        assertEquals(0x81, hardware());
    }

    /** The app's link reader threads now running. */
    private static List<Thread> readers() {
        // Picks out, among all live threads in the JVM, those whose class name ends in
        // $ConnectedThread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("$ConnectedThread")).collect(Collectors.toList());
    }

    @Test
    public void lostLinkReturnsToNotConnected() throws Exception {
        meter.remember();
        start();
        assertTrue(Meter.await(() -> hardware() == 0x81, 10000));
        // Dropping the Meter while connected must bring back the not-connected subtitle and the
        // connect button.
        meter.drop();
        assertTrue(Meter.await(this::notConnected, 10000));
        assertEquals(activity.getString(R.string.title_not_connected), activity.getActionBar().getSubtitle().toString());
    }
}
