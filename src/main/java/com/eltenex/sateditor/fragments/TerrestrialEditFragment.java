/*
 * Terrestrial version of BaseEditFragment: bands are TerrestrialBand objects holding Multiplex
 * entries, parsed by TerrestrialXmlParser and written to terrestrial.xml under a locations root
 * element. Multiplex dialogs exchange a serialized multiplex that Gson reads back. Band names
 * travel to the band dialog in its arguments, and each dialog callback edits the list, then calls
 * updateInfo.
 */
package com.eltenex.sateditor.fragments;

import android.os.Bundle;
import android.widget.Toast;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Multiplex;
import com.eltenex.base.TerrestrialBand;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.parsers.TerrestrialXmlParser;
import com.eltenex.sateditor.dialogs.BandEditDialogFragment;
import com.eltenex.sateditor.dialogs.TrTerrEditDialog;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class TerrestrialEditFragment extends BaseEditFragment {

	public TerrestrialEditFragment() {
		super();
		// Fixes the mode as WM_TER before any lifecycle callback runs.
		setWorkMode(Constants.WorkMode.WM_TER);
	}

	public void setEmptyBaseBand(){
		if (bands.size() == 0) {
			// Placeholder band added only when the list is empty.
			BaseBand band = new TerrestrialBand(getText(R.string.sef_new_band).toString());
			bands.add(band);
			updateInfo();
		}
	}

	@Override
	int restoreFromPreferences() {
		return preferenceHelper.getEditorSelectedTer();
	}

	@Override
	BaseXmlParser initParser() {
		TerrestrialXmlParser terrestrialXmlParser = new TerrestrialXmlParser(getContext());
		terrestrialXmlParser.setParserListener(new BaseXmlParser.ParserListener() {
			@Override
			public void onParsed(ArrayList bandList) {
				// Replaces the band list reference with the parsed list before refreshing the
				// info.
				bands = bandList;
				updateInfo();
			}
		});

		return terrestrialXmlParser;
	}

	public void storeToXml(){
		// When isBandsEmpty reports true, no file is opened, so the last written file stays as it
		// was.
		if (isBandsEmpty()) return;
		// try-with-resources closes the writer both after a full write and on IOException, which
		// is reported by a toast.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(xmlResHelper.getXmlFilename("terrestrial.xml")))) {
			String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?> \n<locations>\n";
			bw.write(header);

			for(BaseBand band : bands){
				bw.write(band.toXmlString());
			}

			bw.write("</locations>");
		}
		catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), R.string.list_save_error, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	void editTransponder(final int groupPosition, final int childPosition, final boolean isNew) {
		// A new entry starts from createMultiplex values; an existing one is serialized from its
		// current state.
		final TrTerrEditDialog dialog = TrTerrEditDialog.newInstance(isNew?Multiplex.createMultiplex().serialize():getTransponder(groupPosition, childPosition).serialize());
		dialog.setUpdateListener(new UpdateListener() {
			@Override
			public void onUpdated(String params) {
				BaseBand band = bands.get(groupPosition);
				Multiplex mux = new Gson().fromJson(params, Multiplex.class);
				// A new multiplex is inserted at childPosition, shifting later ones; otherwise the
				// one there is replaced.
				if (isNew)
					band.getTransponders().add(childPosition, mux);
				else
					band.getTransponders().set(childPosition, mux);
				updateInfo();
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

	@Override
	void editBand(final int groupPosition, final boolean isNew) {
		Bundle args = new Bundle();
		// The dialog reads the current or default name from the band_name argument.
		args.putString("band_name", isNew?getString(R.string.new_band):bands.get(groupPosition).getName());

		BandEditDialogFragment dialog = new BandEditDialogFragment();
		dialog.setArguments(args);
		dialog.setUpdateListener(new UpdateListener() {
			@Override
			public void onUpdated(String bandName) {
				// New bands are inserted at groupPosition, e.g. [A, B] with groupPosition 1
				// becomes [A, new, B]; an existing band is renamed in place.
				if (isNew) bands.add(groupPosition, new TerrestrialBand(bandName));
				else bands.get(groupPosition).setName(bandName);
				updateInfo();
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

	@Override
	String makeInfoString(int bandsCount, int transpondersCount) {
		return String.format(Locale.getDefault(),"%s: %d  %s: %d", getString(R.string.bands), bandsCount, getString(R.string.multiplexes), transpondersCount);
	}

	@Override
	protected int getGroupContextMenu() {
		return R.menu.se_ter_context_menu;
	}

	@Override
	void storeSelectionInfo(int group, int child) {}
}
