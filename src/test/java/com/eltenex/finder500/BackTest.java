/*
 * Robolectric tests of MainActivity.onBackPressed. Each test enters a mode with setMode or, for
 * satellite identification, with the device's setSatId, and then presses back step by step. After
 * each step the test checks which fragment holds the top or bottom container. Every lookup and
 * every back press idles the main looper first, because fragment transactions commit
 * asynchronously and a lookup made too early would still see the previous fragment.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.eltenex.finder500.base.Beeper;
import com.eltenex.finder500.fragments.ConstellationFragment;
import com.eltenex.finder500.fragments.MeasuresFragment;
import com.eltenex.finder500.fragments.NitSdtInfoFragment;
import com.eltenex.finder500.fragments.SpectrumFragment;
import com.eltenex.finder500.fragments.SpectrumIndicatorFragment;
import com.eltenex.finder500.fragments.StartMenuFragment;
import com.eltenex.host.ShadowStaticAudioTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 23: the back key per mode. The modes behind the meter are entered through the activity's
 * own setMode and the device's setSatId, as the meter's screens do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStaticAudioTrack.class)
public class BackTest {
    /**
     * A new activity for each test, built in start().
     */
    private MainActivity activity;

    @Before
    public void start() {
        // the Beeper singleton outlives a Robolectric test; a new process would build its track afresh
        ReflectionHelpers.setStaticField(Beeper.class, "instance", null);
        // setup() runs the activity up to resumed, so the start menu is on screen before a test
        // begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idles before the lookup so pending replacements are committed. Without this the previous
     * fragment could still be found.
     */
    private Fragment pane(int container) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private Fragment top() {
        return pane(R.id.fragment_container_top);
    }

    /**
     * Idles after the press so the fragment that back brought in is in place before the next
     * check.
     */
    private void back() {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backFromMeterScreensGoesWhereOnBackPressedSays() {
        // Mode 16 shows the spectrum on top. Satellite identification is then entered through the
        // device, which puts the service list in the bottom pane.
        activity.setMode(16);
        assertTrue(top() instanceof SpectrumFragment);
        activity.getDrhdDevice().setSatId(19);
        assertTrue(pane(R.id.fragment_container_bottom) instanceof NitSdtInfoFragment);
        back();                                                     // satellite ID -> spectrum
        assertTrue(pane(R.id.fragment_container_bottom) instanceof SpectrumIndicatorFragment);
        back();                                                     // spectrum -> start menu
        assertTrue(top() instanceof StartMenuFragment);

        // Mode 17 shows the constellation. Back from it goes to measures rather than straight to
        // the start menu.
        activity.setMode(17);
        assertTrue(top() instanceof ConstellationFragment);
        back();                                                     // constellation -> measures
        assertTrue(top() instanceof MeasuresFragment);
        back();                                                     // measures -> start menu
        assertTrue(top() instanceof StartMenuFragment);
    }

    @Test
    public void backInMeasuresFirstLeavesFullScreenServiceList() {
        activity.setMode(18);
        // The fragment is fetched before the click, so the same instance is checked for
        // full-screen mode before and after back.
        NitSdtInfoFragment services = (NitSdtInfoFragment) pane(R.id.fragment_container_bottom);
        activity.findViewById(R.id.llNitInfo).performClick();
        assertTrue(services.isFullScreenMode());
        // The first back only leaves full screen and keeps measures on top. The second back then
        // returns to the start menu.
        back();
        assertFalse(services.isFullScreenMode());
        assertTrue(top() instanceof MeasuresFragment);
        back();
        assertTrue(top() instanceof StartMenuFragment);
    }

    @Test
    public void twiceBackOnStartMenuExits() {
        // The first press on the start menu only shows the exit toast. The second press follows at
        // once, with no clock advance, and finishes the activity.
        back();
        assertEquals(activity.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
