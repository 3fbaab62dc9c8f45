/*
 * Shows a location for the user to confirm and returns it to the caller. It starts from the last
 * stored coordinates and replaces them with fixes from the network location provider once runtime
 * location permission is granted. onResume rebuilds mLocation from the private "settings"
 * preferences and onPause writes it back, so a fix received while the screen is open survives the
 * next pause and resume. LocationFragment reads the current value through getLocation and hands
 * the chosen one to returnLocation, which finishes with RESULT_OK and the Location under the
 * "location" extra. Each fix is pushed to the fragment.
 */
package com.eltenex.sateditor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.eltenex.R;
import com.eltenex.sateditor.fragments.LocationFragment;
import com.eltenex.sateditor.interfaces.LocationEventListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

public class LocationActivity extends FragmentActivity
        implements LocationEventListener
{
    private final static String TAG = LocationActivity.class.getSimpleName();
    /**
     * Request code sent with ActivityCompat.requestPermissions when the location listener finds
     * that neither location permission is held.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Null when the tag lookup after recreation finds no fragment; the location listener checks
     * for that before using it.
     */
    private LocationFragment frgLocation;
    private Context mContext;
    private SharedPreferences mSettings;
    /**
     * Current location; onResume sets it before the activity can pause, so onPause reads it
     * without a null check.
     */
    private Location mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        mContext = this;
        // Private preference file shared by onPause and onResume, where latitude and longitude are
        // kept as floats.
        mSettings = getSharedPreferences("settings", MODE_PRIVATE);

        // The fragment is created only on first start. After recreation the fragment manager
        // restores it, and frgLocation is looked up by its tag.
        if (savedInstanceState == null)
        {
            FragmentTransaction fragmentTx = getSupportFragmentManager().beginTransaction();
            frgLocation = new LocationFragment();
            fragmentTx.replace(R.id.fragment_container, frgLocation, "frg_location");
            fragmentTx.commit();
        }
        else
        {
            frgLocation = (LocationFragment) getSupportFragmentManager().findFragmentByTag("frg_location");
        }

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

        // The check runs asynchronously. Detection starts only from onPermissionGranted; on denial
        // nothing is requested, so the stored coordinates stay in use.
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                .check();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SharedPreferences.Editor editor = mSettings.edit();
        // Coordinates are narrowed to float, which holds about seven significant digits, so a
        // latitude such as 55.755826 may come back slightly different after a restart.
        editor.putFloat("latitude", (float) mLocation.getLatitude());
        editor.putFloat("longitude", (float) mLocation.getLongitude());
        editor.apply();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilt on every resume, so a fix is kept only through what onPause saved; the provider
        // name merely labels the object.
        mLocation = new Location("network");
        // With nothing stored, both values default to 0.0, giving the point 0, 0.
        mLocation.setLatitude(mSettings.getFloat("latitude", (float) 0.0));
        mLocation.setLongitude(mSettings.getFloat("longitude", (float) 0.0));
    }

    @Override
    public Location getLocation()
    {
        return mLocation;
    }

    @Override
    public void returnLocation(Location location)
    {
        // Location is Parcelable, so it travels in the result intent that SateditActivity reads in
        // onActivityResult.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("location", location);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void detectGpsCoordinates()
    {
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationListener locationAddressListener =
                new LocationListener()
                {
                    @Override
                    public void onLocationChanged(Location location)
                    {
                        // The fix is stored before the fragment check, so even without a fragment
                        // it is what onPause saves.
                        mLocation = location;
                        if (frgLocation == null)
                        {
                            // Returning here skips removeUpdates, so updates keep arriving until a
                            // fragment is present.
                            return;
                        }
                        frgLocation.setLocation(mLocation);

                        // removeUpdates needs location permission. When neither permission is
                        // held, permission is requested again; otherwise the listener unregisters
                        // itself after this first fix, so one fix is taken per detection.
                        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(
                                    (Activity) mContext,
                                    new String[]{Manifest.permission_group.LOCATION},
                                    PERMISSIONS_REQUEST_LOCATION);
                        }
                        else
                        {
                            locationManager.removeUpdates(this);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras)
                    {
                        // Status, enable and disable changes are reported only with a long toast.
                        Toast.makeText(getApplication(),R.string.prov_status_changed, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onProviderEnabled(String provider)
                    {
                        Toast.makeText(getApplication(), R.string.prov_enabled, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onProviderDisabled(String provider)
                    {
                        Toast.makeText(getApplication(), R.string.prov_disabled, Toast.LENGTH_LONG).show();
                        // the provider was switched off, so stop requesting location updates
                        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(
                                    (Activity) mContext,
                                    new String[]{Manifest.permission_group.LOCATION},
                                    PERMISSIONS_REQUEST_LOCATION);
                        }
                        else
                        {
                            if (locationManager != null)
                            {
                                locationManager.removeUpdates(this);
                            }
                        }
                    }
                };

        // Only the network provider is used; a device without it gets an error toast and no
        // updates.
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
        {
            // A minimum time and distance of 0 asks for every update the provider produces.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0, 0, locationAddressListener);
        }
        else
        {
            Toast.makeText(getApplication(), R.string.prov_error_netw, Toast.LENGTH_LONG).show();
        }
    }
}
