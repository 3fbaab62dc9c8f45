/*
 * Builds MainActivity through its full lifecycle with Robolectric, runs the main looper's pending
 * work, and checks the start menu: the action bar exists, the settings, instruction and connect
 * tiles are visible, and the satellite spectrum layout is INVISIBLE.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the launcher opens MainActivity on its start menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnStartMenuWithConnectButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains posted messages so that visibility changes queued during setup are applied before
        // they are read.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sqbt_settings).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sqbt_instruction).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btconnect).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_sat_spectrum).getVisibility());
    }
}
