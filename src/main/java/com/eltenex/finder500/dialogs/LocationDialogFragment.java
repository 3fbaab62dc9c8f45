/*
 * Lets the user enter latitude and longitude by hand or fill them from a network location fix, in
 * a dialog that only its buttons close. A location passed to newInstance prefills the fields. The
 * location button registers a one-shot listener whose first fix fills the fields and replaces
 * mLocation. OK parses both fields and writes them into mLocation, creating it if absent, while
 * Cancel just dismisses. The host must implement MainActivityInterface.
 */
package com.eltenex.finder500.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eltenex.finder500.R;
import com.eltenex.finder500.interfaces.MainActivityInterface;

public class LocationDialogFragment extends DialogFragment {

    /**
     * Bound in onCreateView; showLocation writes into these fields, so it can only run once the
     * view exists.
     */
    EditText etLatitude;
    EditText etLongitude;
    Button btnOk;
    Button btnCancel;
    Button btnLocation;

    Location mLocation;

    private MainActivityInterface mainActivityListener;
    /**
     * Kept so that a repeat press or onDestroy can unregister the pending request.
     */
    private LocationListener mlocListener;

    public static LocationDialogFragment newInstance() {
        return new LocationDialogFragment();
    }

    /**
     * Only this factory supplies a location. The no-argument factory leaves mLocation null until
     * a fix arrives or OK creates one.
     */
    public static LocationDialogFragment newInstance(Location location) {
        LocationDialogFragment frag = new LocationDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement MainActivityInterface fails attachment with a
            // ClassCastException naming it.
            mainActivityListener= (MainActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance() without a location sets no arguments
        mLocation = getArguments() != null ? (Location) getArguments().getParcelable("location") : null;
        // Back presses and outside touches do not dismiss it, so OK and Cancel are the only ways
        // out.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_location_dialog, container, false);
        getDialog().setTitle(R.string.setup_coordinates);
        etLatitude = (EditText) view.findViewById(R.id.etLatitude);
        etLongitude = (EditText) view.findViewById(R.id.etLongitude);
        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A comma is accepted as the decimal separator: "55,75" parses as 55.75. Blank or
                // non-numeric text is refused, and the dialog stays open.
                Double lat, lon;
                try {
                    lat = Double.parseDouble(etLatitude.getText().toString().replace(',','.').trim());
                    lon = Double.parseDouble(etLongitude.getText().toString().replace(',','.').trim());
                } catch (NumberFormatException e) {
                    return;
                }
                // Dismissal comes only after both parses succeed. A Location created here is
                // tagged with the network provider name.
                dismiss();
                if (mLocation == null) mLocation = new Location(LocationManager.NETWORK_PROVIDER);
                mLocation.setLatitude(lat);
                mLocation.setLongitude(lon);
            }
        });

        btnCancel = (Button) view.findViewById(R.id.btnExit);
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnLocation = (Button) view.findViewById(R.id.btnGPS);
        btnLocation.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectGpsCoordinates();
            }
        });

        // Prefills the fields from the argument location, if there is one, before the user edits
        // them.
        if (mLocation != null) {
            showLocation(mLocation);
        }

        // Keeps the soft keyboard hidden when the dialog first shows.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return view;
    }

    private void detectGpsCoordinates() {
        final LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // A press while a request stands replaces it.
        if (mlocListener != null) locationManager.removeUpdates(mlocListener);
        mlocListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix fills the fields and becomes mLocation, and unregistering here is
                // what makes the request one-shot.
                showLocation(location);
                mLocation = location;
                locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Toast.makeText(getActivity(), "Provider status changed", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onProviderEnabled(String provider) {
                Toast.makeText(getActivity(), "Provider enabled", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onProviderDisabled(String provider) {
                Toast.makeText(getActivity(), "Provider disabled by the user. GPS turned off",
                        Toast.LENGTH_LONG).show();
                // Turning the provider off ends the request; pressing the button again registers a
                // new one.
                locationManager.removeUpdates(this);
            }

        };

        // Without fine or coarse permission the method returns silently. The new listener is
        // stored but never registered, so no fix arrives.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.
                permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.
                permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return ;
        }
        // A minimum time and distance of zero ask the network provider for the first update it can
        // give.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                mlocListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still waiting for its fix ends with the dialog.
        if (mlocListener != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
        }
    }

    private void showLocation(Location location) {
        // Formats to one decimal in the default locale: a latitude of 55.7512 shows as "55.8", or
        // as "55,8" where the comma is the separator, which OK's comma handling accepts back.
        String lat = String.format("%.1f", location.getLatitude());
        etLatitude.setText(lat);
        String lon = String.format("%.1f", location.getLongitude());
        etLongitude.setText(lon);
    }



}
