/*
 * Robolectric tests of the location screen, reached by the editor's load_from_lyngsat menu item;
 * the setup step captures that start intent so each test can build LocationActivity from it and
 * send its result back. A fix comes either from a simulated network-provider update, granted the
 * coarse permission, or from a drag on the world map, and pressOk clicks the process button,
 * forwards the result intent to the editor and reads the location it kept. Stored coordinates are
 * checked as floats in the "settings" preferences, and the coordinates dialog is tested on its own
 * over MainActivity.
 */
package com.eltenex.sateditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.dialogs.LocationDialogFragment;
import com.eltenex.finder500.interfaces.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 19: the location screen, opened from the editor's menu. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private SateditActivity editor;
    /**
     * Needed later, because receiveResult matches the result to this intent.
     */
    private Intent request;

    @Before
    public void openFromEditorMenu() {
        // The web import the result starts belongs to job 20; here its background task never runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        editor = Robolectric.buildActivity(SateditActivity.class,
                new Intent().putExtra("working_mode", Constants.WorkMode.WM_SAT)).setup().get();
        shadowOf(editor).clickMenuItem(R.id.load_from_lyngsat);
        request = shadowOf(editor).getNextStartedActivity();
        // Proves the menu item starts the location screen before any test uses the intent.
        assertEquals(LocationActivity.class.getName(), request.getComponent().getClassName());
    }

    private static SharedPreferences settings() {
        // The preferences file where the screen stores latitude and longitude as floats, hence the
        // 0.01 tolerances below.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Presses OK and hands the screen's result to the editor, which keeps its location. */
    private Location pressOk(ActivityController<LocationActivity> screen) {
        screen.get().findViewById(R.id.btnProcess).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        Intent result = shadowOf(screen.get()).getResultIntent();
        // The screen is paused before the editor takes the result, as happens when the editor
        // returns to the front.
        screen.pause();
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result);
        return editor.getLocation();
    }

    private static String shown(ActivityController<LocationActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.tvPosition)).getText().toString();
    }

    @Test
    public void fixFromTheNetworkProviderIsSavedAndReturned() {
        // Permission and provider are set before the screen is built, so both are in place when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<LocationActivity> screen = Robolectric.buildActivity(LocationActivity.class, request).setup();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(50.45);
        fix.setLongitude(30.52);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // The label shows whole degrees and a side, so 30.52 reads "30E".
        assertEquals("30E", shown(screen));

        Location back = pressOk(screen);
        assertEquals(50.45, back.getLatitude(), 0.01);
        assertEquals(30.52, back.getLongitude(), 0.01);
        assertEquals(50.45, settings().getFloat("latitude", 0), 0.01);
        assertEquals(30.52, settings().getFloat("longitude", 0), 0.01);
        // The editor starts the web import with a progress dialog titled with the loading text and
        // the position in whole degrees: 50.45, 30.52 gives "50N 30E".
        assertEquals(editor.getString(R.string.phspt_loading_from_web) + " 50N 30E",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void fixAfterRotationReachesTheMapAndEndsTheUpdates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Recreated before any fix, so the fix must reach the new instance's map label.
        ActivityController<LocationActivity> screen = Robolectric.buildActivity(LocationActivity.class, request).setup().recreate();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(30.52);
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals("30E", shown(screen));
        // The fix ends the updates: no network request remains after it arrives.
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void coordinatesDialogRefusesBlankTakesTypedValuesAndStopsListening() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationDialogFragment dialog = LocationDialogFragment.newInstance();
        // The dialog is shown over a freshly built MainActivity, not over the location screen.
        dialog.show(Robolectric.buildActivity(MainActivity.class).setup().get().getSupportFragmentManager(), "location");
        ShadowLooper.idleMainLooper();
        View view = dialog.getView();
        // Pressed twice, no fix yet: one request stands.
        view.findViewById(R.id.btnGPS).performClick();
        view.findViewById(R.id.btnGPS).performClick();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());

        ((TextView) view.findViewById(R.id.etLongitude)).setText("37,6");
        view.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        // Blank latitude refuses OK, so the dialog is still added.
        assertTrue(dialog.isAdded());
        ((TextView) view.findViewById(R.id.etLatitude)).setText("55,75");
        view.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
        // Closing with typed values also removes the listener the GPS button registered.
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void longitudeDraggedOnTheMapIsSavedAndReturned() {
        // A stored longitude of −10 is shown as "10W".
        settings().edit().putFloat("latitude", 48.2f).putFloat("longitude", -10f).commit();
        ActivityController<LocationActivity> screen = Robolectric.buildActivity(LocationActivity.class, request).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("10W", shown(screen));
        View map = screen.get().findViewById(R.id.sivWorldmap);
        long now = SystemClock.uptimeMillis();
        // A leftward drag from x 200 to x 100 moves the longitude from west to east.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100, 0));

        Location back = pressOk(screen);
        assertTrue(back.getLongitude() > 0);
        // The label truncates the returned longitude, which is positive here, to whole degrees
        // plus "E".
        assertEquals((int) back.getLongitude() + "E", shown(screen));
        assertEquals(48.2, back.getLatitude(), 0.01);
        assertEquals(48.2, settings().getFloat("latitude", 0), 0.01);
        // The dragged longitude is saved, while the latitude stays at the stored 48.2.
        assertEquals(back.getLongitude(), settings().getFloat("longitude", 0), 0.01);
    }
}
