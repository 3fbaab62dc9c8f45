/*
 * Satellite version of BaseEditFragment, supplying the satellite parser, edit dialogs, XML writer,
 * preference keys and info text. The parser callback replaces the band list. Transponder dialogs
 * receive a serialized transponder and return parameters that Gson turns back into a Transponder.
 * storeToXml writes all bands to satellites.xml. Each edit ends with updateInfo so the display
 * follows the list.
 */
package com.eltenex.sateditor.fragments;

import android.widget.Toast;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Satellite;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.SatelliteXmlParser;
import com.eltenex.sateditor.dialogs.SatEditDialogFragment;
import com.eltenex.sateditor.dialogs.TrSatEditDialog;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SatelliteEditFragment extends BaseEditFragment {

	public SatelliteEditFragment() {
		super();
		// Set in the constructor so that the mode is fixed before any lifecycle callback runs.
		setWorkMode(Constants.WorkMode.WM_SAT);
	}

    @Override
    void storeSelectionInfo(int group, int child) {										//save current selection into preferences
        // The cast relies on every band in this fragment being a Satellite. The stored value is
        // the east/west position, a space, then the name.
        Satellite satellite = (Satellite) (bands.get(group));
        String value = satellite.getPositionEW() + " " + satellite.getName();
        preferenceHelper.setLastSatSelected(value);
    }

	/**
	 * Adds a satellite at position 0 only when the list is empty.
	 */
	public void setEmptyBaseBand(){
		if (bands.size() == 0) {
			BaseBand satellite = new Satellite(getText(R.string.sef_new_satellite).toString(), 0);
			bands.add(satellite);
			updateInfo();
		}
	}

	@Override
    String makeInfoString(int bandsCount, int transpondersCount) {
		// Yields the two localized labels, each followed by a colon and its count, with two spaces
		// between the pairs.
		return String.format(Locale.getDefault(),"%s: %d  %s: %d", getString(R.string.satellites), bandsCount, getString(R.string.transponders), transpondersCount);
    }

	@Override
	int restoreFromPreferences() {
		return preferenceHelper.getEditorSelectedSat();
	}

	@Override
	SatelliteXmlParser initParser() {
		SatelliteXmlParser satelliteXmlParser = new SatelliteXmlParser(getContext());
		satelliteXmlParser.setParserListener(new SatelliteXmlParser.ParserListener() {
			@Override
			public void onParsed(ArrayList satellites) {
				// The list reference itself is replaced, so the parsed list becomes the fragment's
				// band list.
				bands = satellites;
				updateInfo();
			}
		});

		return satelliteXmlParser;
	}

	@Override
	void storeToXml(){
		// The file is written as a header, then each band's XML in list order, then the closing
		// tag. The writer is closed also on IOException, which is told to the user.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(xmlResHelper.getXmlFilename("satellites.xml")))) {
			String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?> \n<satellites>\n";
			bw.write(header);

			for(BaseBand band : bands){
				bw.write(band.toXmlString());
			}

			bw.write("</satellites>");
		}
		catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), R.string.list_save_error, Toast.LENGTH_LONG).show();
		}
	}

	public void storeToXmlDate(){

	}

	@Override
	void editTransponder(final int groupPosition, final int childPosition, final boolean isNew) {
		// A new transponder starts from the createTransponder values; an existing one is
		// serialized from its current state.
		final TrSatEditDialog dialog = TrSatEditDialog.newInstance(isNew?Transponder.createTransponder().serialize():getTransponder(groupPosition, childPosition).serialize());
		dialog.setUpdateListener(new UpdateListener() {
			@Override
			public void onUpdated(String params) {
				BaseBand band = bands.get(groupPosition);
				Transponder transponder = new Gson().fromJson(params, Transponder.class);
				if (isNew) {
					// A new transponder is inserted at childPosition, shifting later ones;
					// otherwise the one at childPosition is replaced.
					band.getTransponders().add(childPosition, transponder);
				} else {
					band.getTransponders().set(childPosition, transponder);
				}
				updateInfo();
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

	@Override
	void editBand(final int groupPosition, final boolean isNew) {
		// Read even when isNew is true, so groupPosition must be a valid index in both cases.
		final Satellite satellite = (Satellite) bands.get(groupPosition);
		final SatEditDialogFragment dialog = SatEditDialogFragment.newInstance(isNew?getString(R.string.new_band):satellite.getName(), isNew?0:satellite.getPosition());
		dialog.setUpdateListener(new SatEditDialogFragment.UpdateListener() {
			@Override
			public void onUpdated(String name, int satPosition) {
				if (isNew){
					Satellite satellite = new Satellite(name, satPosition);
					// New satellites are appended at the end, whatever groupPosition is.
					bands.add(satellite);
				} else {
					// The existing Satellite object is changed in place, so the list keeps the
					// same instance.
					satellite.setName(name);
					satellite.setPosition(satPosition);
				}
				updateInfo();
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

	@Override
	protected int getGroupContextMenu() {
		return R.menu.se_sat_context_menu;
	}

}
