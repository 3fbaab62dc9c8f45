/*
 * Robolectric tests of the map pointer and manual screens. Each screen is reached by clicking its
 * start-menu tile and starting the intent that MainActivity recorded. Native graphics mode makes
 * MapView.draw produce real pixels, which the direction-line checks read back with getPixel.
 * Location comes from the shadow LocationManager: tests grant permissions, enable the network
 * provider and simulate fixes, then idle the main looper so the map reacts before it is checked.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.manual.HelpActivity;
import com.eltenex.openstreetmaps.OsmapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 16 (map pointer) and 17 (manual), each opened from its start menu tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapAndManualTest {

    /**
     * Checks that the tile started the expected activity class, then builds that activity from the
     * same intent so its extras arrive.
     */
    private static <T extends Activity> T openFromStartMenu(int tile, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Location at(double latitude, double longitude) {
        // A GPS fix at the given point, stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Whether a red pixel of the direction line lies near the ray from the centre at this bearing (degrees from north). */
    private static boolean redTowards(Bitmap map, double bearing) {
        // A unit vector in screen coordinates, where y grows downward, so north is −cos. Bearing
        // 90 gives dx 1, dy 0, pointing right, and bearing 180 gives dy 1, pointing down.
        double dx = Math.sin(Math.toRadians(bearing)), dy = -Math.cos(Math.toRadians(bearing));
        // Only radii 60 to 119 px from the centre are searched, and each radius is scanned ±8 px
        // across the ray along the perpendicular (−dy, dx). A pixel counts only if it equals
        // Color.RED exactly.
        for (int r = 60; r < 120; r++) {
            for (int side = -8; side <= 8; side++) {
                int x = (int) Math.round(map.getWidth() / 2.0 + r * dx - side * dy);
                int y = (int) Math.round(map.getHeight() / 2.0 + r * dy + side * dx);
                if (map.getPixel(x, y) == Color.RED) return true;
            }
        }
        return false;
    }

    @Test
    public void mapCentresOnLocationAndPointsTowardsSelectedSatellite() {
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(phone).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) phone.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Permissions and the network provider are set up before the activity opens, so it can
        // listen for location from its start.
        OsmapActivity activity = openFromStartMenu(R.id.sqbt_map_pointer, OsmapActivity.class);
        MapView map = activity.findViewById(R.id.map);
        assertTrue(map.getOverlays().get(0) instanceof CompassOverlay);

        shadowOf(locations).simulateLocation(at(30, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(30, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(0, map.getMapCenter().getLongitude(), 1e-4);

        // Picks the satellite whose list entry begins with "13.0E " through the options menu
        // dialog.
        shadowOf(activity).clickMenuItem(R.id.select_satellite);
        ListView satellites = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < satellites.getCount(); i++) {
            if (satellites.getItemAtPosition(i).toString().startsWith("13.0E ")) satellites.performItemClick(null, i, i);
        }
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // DirectionOverlay draws with the azimuth its previous frame computed, so the line shows from the second frame
        map.draw(new Canvas(bitmap));
        map.draw(new Canvas(bitmap));
        // From 30N 0E, a satellite at 13.0E stands at azimuth 155.2 degrees (SSE), not at its mirror 204.8.
        assertTrue(redTowards(bitmap, 155.2));
        // The mirror bearing is 360 − 155.2 = 204.8, west of south. Finding no red there rules out
        // a line reflected about north-south.
        assertFalse(redTowards(bitmap, 204.8));
    }

    @Test
    public void withoutLocationPermissionTheMapStaysWhereItWas() {
        // No location permission is granted here, so the simulated fix must leave the centre at
        // latitude 0.
        OsmapActivity activity = openFromStartMenu(R.id.sqbt_map_pointer, OsmapActivity.class);
        MapView map = activity.findViewById(R.id.map);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(30, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(0, map.getMapCenter().getLatitude(), 1e-4);
    }

    @Test
    public void gpsIsAskedOnlyWithFineLocationAndNoLongerOnceTheMapCloses() {
        Application phone = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) phone.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With only coarse location granted, the map registers no GPS listener.
        Robolectric.buildActivity(OsmapActivity.class).setup();
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location added, the map registers exactly one GPS listener. After the full
        // pause, stop and destroy sequence, no listener remains on any provider.
        ActivityController<OsmapActivity> map = Robolectric.buildActivity(OsmapActivity.class).setup();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        map.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theDirectionLineShowsItsWholeWidth() {
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) phone.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Stored before the activity opens, so the line points at this satellite without going
        // through the menu.
        PreferenceHelper.getInstance().setLastSatSelected("0.0E South");
        MapView map = Robolectric.buildActivity(OsmapActivity.class).setup().get().findViewById(R.id.map);
        shadowOf(locations).simulateLocation(at(30, 0));
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        map.draw(new Canvas(bitmap));
        // From 30N 0E the satellite at 0E is due south: the line runs straight down, its 3 px stroke just right of the centre.
        float width = 0;
        // Sums over a 30 px row, 80 px below the centre, from 10 px left to 19 px right of the
        // centre. A pixel whose green is 208 adds 0 and one whose green is 0 adds 1, so edge
        // pixels add fractions. The sum approximates the stroke width in pixels.
        for (int x = map.getWidth() / 2 - 10; x < map.getWidth() / 2 + 20; x++) {
            width += (208 - Color.green(bitmap.getPixel(x, map.getHeight() / 2 + 80))) / 208f;
        }
        assertEquals(3, width, 0.5);
    }

    @Test
    public void manualTabsLoadTheirManualPages() {
        HelpActivity activity = openFromStartMenu(R.id.sqbt_instruction, HelpActivity.class);
        ViewPager pager = activity.findViewById(R.id.container);
        // The pages in tab order. Each one must appear as the tail of its tab's URL.
        String[] pages = {"begin", "settings", "maps", "editor", "spectrum", "measures", "reports"};
        assertEquals(pages.length, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.maps), pager.getAdapter().getPageTitle(2));
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            // Tabs are set without animation and the looper is idled. The fragment is then found
            // by the "android:switcher:<pager id>:<position>" tag that a FragmentPagerAdapter
            // gives its pages, and its view is the WebView.
            WebView page = (WebView) activity.getFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.container + ":" + i).getView();
            String url = shadowOf(page).getLastLoadedUrl();
            // The URL is passed as the failure message. The "/en/" part comes from the English
            // locale the test runs under.
            assertTrue(url, url.startsWith(Constants.HELP_WEB_PATH) && url.endsWith("/en/" + pages[i] + ".html"));
        }
    }
}
