/*
 * Lets the user pick a point on a scrollable world map, shows its longitude as whole degrees east
 * or west, and hands the map's location to the host when the process button is pressed. The host
 * must implement LocationEventListener and supplies the starting location on each resume.
 */
package com.eltenex.sateditor.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.sateditor.interfaces.LocationEventListener;
import com.eltenex.sateditor.views.ScrollImageView;

public class LocationFragment extends Fragment {

    ScrollImageView sivMap;
    private LocationEventListener locationEventListener;
    private TextView tvPosition;

	public LocationFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_location, container, false);
        sivMap = view.findViewById(R.id.sivWorldmap);
		sivMap.setScrollViewImageListener(new ScrollImageView.ScrollImageViewListener() {
            @Override
            public void onPositionChange(Location location) {
                // The cast truncates toward zero. For example, -73.9 becomes 73W, and 200.0
                // becomes 20E through the modulo.
                int value = (int) location.getLongitude();
                String str;
                if (value < 0) {
                    str = ((-value) % 180) + "W";
                } else {
                    str = ((value) % 180) + "E";
                }
                tvPosition.setText(str);
            }
        });

        Button btnProcess = view.findViewById(R.id.btnProcess);
        btnProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationEventListener.returnLocation(sivMap.getLocation());
            }
        });

        // Assigned after the map listener is set, but that listener reads the field only when the
        // position changes.
        tvPosition = view.findViewById(R.id.tvPosition);
        tvPosition.setShadowLayer(5f, 5f, 5f, 0xFF000000);
        // Initial label shown before the map reports any position.
        tvPosition.setText("50W");
		return view;
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            locationEventListener = (LocationEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the map to the location the host holds.
        setLocation(locationEventListener.getLocation());
    }


    public Location getLocation(){
     return sivMap.getLocation();
    }

	public void setLocation(Location location){
        // The null check covers calls made before onCreateView has created the map.
        if (sivMap != null) sivMap.setLocation(location);
    }
}
