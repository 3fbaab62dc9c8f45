/*
 * Map screen showing OpenStreetMap tiles with a compass overlay and a DirectionOverlay aimed at
 * the satellite last chosen. onCreate restores that satellite from preferences and asks for
 * location permission. Once permission is granted, detectGpsCoordinates registers one listener
 * with the network and GPS providers. Its first fix centers the map, is reported to analytics and
 * ends updates. The options menu loads satellite names through a parser and shows them in a
 * dialog; a pick is both saved and passed to the overlay.
 */
package com.eltenex.openstreetmaps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.eltenex.R;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.parsers.SatelliteXmlParser;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;

public class OsmapActivity extends Activity {
    /**
     * Shared preference store; it supplies the satellite restored in onCreate and receives each
     * new pick from the dialog.
     */
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private static final String TAG = OsmapActivity.class.getSimpleName();
    /**
     * Request code passed when a location callback finds neither location permission granted.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;
    private FirebaseAnalytics firebaseAnalytics;
    private IMapController mapController;
    private DirectionOverlay direction;
    private Context mContext;
    /**
     * Kept in a field so onDestroy can unregister it; it is null until permission has been
     * granted.
     */
    private LocationListener locationListener;

    MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Set before the layout inflates the map, so tile requests identify the app by its package
        // name.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_osmap);
        mapView = findViewById(R.id.map);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);

        mapController = mapView.getController();
        // The overlay constructor below sets the zoom again from screen density, so this 18 only
        // holds until then.
        mapController.setZoom(18);

        CompassOverlay compassOverlay
                = new CompassOverlay(this, new InternalCompassOrientationProvider(this), mapView);
        compassOverlay.enableCompass();
        mapView.getOverlays().add(compassOverlay);
        direction = new DirectionOverlay(this, mapView);
        // A stored name that does not parse leaves the overlay labeled "Incorrect satellite" and
        // aimed at longitude 0.
        direction.setSatellite(preferenceHelper.getLastSatSelected());
        mapView.getOverlays().add(direction);

        // Location detection starts only from the grant callback. On denial the reason is only
        // logged, and the map keeps its default center.
        PermissionListener permissionlistener = new PermissionListener()
        {
            @Override
            public void onPermissionGranted()
            {
                detectGpsCoordinates();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions)
            {
                Log.d(TAG, "Permission Denied\n" + deniedPermissions.toString());
            }
        };

        new TedPermission(this).setPermissionListener(permissionlistener)
            .setDeniedMessage("If you reject permission, you can`t determine the coordinates")
            .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .check();
    }

    @Override
    protected void onDestroy() {
        // A listener still waiting for its first fix is removed, so it does not outlive the map.
        if (locationListener != null)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.maps_main, menu);
        return true;
    }

    /**
     * Items other than satellite selection return false, so the default handling applies.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_satellite) {
            selectSatellite();
            return true;
        }
        return false;
    }

    private void selectSatellite() {
        SatelliteXmlParser xmlParser = new SatelliteXmlParser(this);
        // Entries arrive untyped, so each is turned into text with toString. That text is what the
        // dialog lists and what setSatellite later parses, so it must start with a longitude such
        // as "13E" to aim the line.
        xmlParser.setParserListener(new BaseXmlParser.ParserListener() {
            @Override
            public void onParsed(ArrayList bandsListRaw) {
                ArrayList<String> bandsList = new ArrayList<>();
                for (Object band: bandsListRaw)
                    bandsList.add(band.toString());

                OsmapActivity.this.showSelectDialog(bandsList);
            }
        });
        xmlParser.fetchBandsOnly();
    }

    /**
     * Picking an entry saves it to preferences, so the next onCreate restores it, and re-aims the
     * overlay at once; cancelling changes nothing.
     */
    private void showSelectDialog(ArrayList<String> satBands) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // The adapter shows the list in parser order, and the index of a click maps back into the
        // same list.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, satBands);
        alertDialogBuilder.setTitle(R.string.satellite_select)
            .setCancelable(true)
            .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preferenceHelper.setLastSatSelected(satBands.get(which));
                    OsmapActivity.this.direction.setSatellite(satBands.get(which));

                    // The analytics event records only that a satellite was picked, not which one.
                    Bundle bundle = new Bundle();
                    bundle.putString("content", "mapSelectSatellite");
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            })
            .setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs only from the permission-granted callback, which is what allows the provider
     * registrations below.
     */
    private void detectGpsCoordinates() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);

        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location) {
                GeoPoint locationGeoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                // Builds a label like "55.75N 37.61E". The number keeps its sign, so a southern
                // point reads "-33.9S", and latitude 0 is labeled S.
                String locationString = location.getLatitude() + (location.getLatitude() > 0 ? "N" : "S") +
                        " " + location.getLongitude() + (location.getLongitude() > 0 ? "E" : "W");
                // The toast names the provider that produced the fix, network or GPS.
                String message = String.format("Detected: %s (%s)", locationString, location.getProvider());
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                mapController.setCenter(locationGeoPoint);

                Bundle bundle = new Bundle();
                bundle.putString("content", "locationDetected");
                bundle.putString("location", locationString);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // With either permission present, removeUpdates drops this listener from both
                // providers. Only the first fix, from whichever provider answers first, moves the
                // map.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without permission the listener stays registered, and a permission request
                    // is raised with request code 1 instead.
                    ActivityCompat.requestPermissions((Activity) mContext, new String[] { Manifest.permission_group.LOCATION }, PERMISSIONS_REQUEST_LOCATION);
                }
                else {
                    if (locationManager != null)
                        locationManager.removeUpdates(this);
                }
            }

            // Every provider status change shows a toast, regardless of provider or status.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // опрос статуса провайдера GPS
                Toast.makeText(getApplication(), R.string.prov_status_changed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProviderEnabled(String provider) {
                // добавили новый провайдер
                Toast.makeText(getApplication(), R.string.prov_enabled, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProviderDisabled(String provider) {
                // GPS пропал
                String message = String.format(Locale.getDefault(), "%s: %s", getString(R.string.prov_disabled), provider);
                Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
                // Same check as in onLocationChanged: losing either provider stops updates from
                // both.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[] { Manifest.permission_group.LOCATION }, PERMISSIONS_REQUEST_LOCATION);
                }
                else {
                    if (locationManager != null)
                        locationManager.removeUpdates(this);
                }
            }
        };
        // Both providers feed the same listener. getAllProviders also lists disabled providers, so
        // a toast appears only when the device lacks that provider entirely.
        if (locationManager != null) {
            // использовать сразу несколько провайдеров для определения коордитат
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                // Zero minimum time and distance ask for every update until the listener is
                // removed.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            } else {
                Toast.makeText(getApplication(), R.string.prov_error_netw, Toast.LENGTH_LONG).show();
            }
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            } else {
                Toast.makeText(getApplication(), R.string.prov_error_gps, Toast.LENGTH_LONG).show();
            }
        }
    }
}
