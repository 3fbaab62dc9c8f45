package com.eltenex.sateditor.fragments;

import android.widget.Toast;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.WirelessBand;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.WirelessXmlParser;
import com.eltenex.sateditor.dialogs.BandEditDialogFragment;
import com.eltenex.sateditor.dialogs.TrWrlEditDialog;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Editor screen for wireless bands. The list is written to wireless.xml, and no selection is kept
 * for wireless bands.
 */
public class WirelessEditFragment extends BaseEditFragment {

    public WirelessEditFragment() {
        setWorkMode(Constants.WorkMode.WM_WRL);
    }

    /**
     * Create a new band in empty list
     */
    @Override
    public void setEmptyBaseBand() {
        // A band is added only when the list is empty, so an empty list always shows one band that
        // frequencies can be added to.
        if (bands.size() == 0) {
            WirelessBand wirelessBand = new WirelessBand(getText(R.string.sef_new_band).toString());
            bands.add(wirelessBand);
            updateInfo();
        }
    }

    /**
     * Loads wireless selection from preferences
     *
     * @return stored selection
     */
    int restoreFromPreferences() {
        return preferenceHelper.getEditorSelectedWrl();
    }

    /**
     * Inits parser with necessary listeners
     */
    WirelessXmlParser initParser() {
        WirelessXmlParser parser = new WirelessXmlParser(getContext());
        // The parser result replaces the whole band list rather than merging into it.
        parser.setParserListener(wirelessBands -> {
            bands = wirelessBands;
            updateInfo();
        });
        return parser;
    }

    /**
     * Writes TPL to wireless.xml file
     */
    void storeToXml() {
        // The file is rewritten from scratch with each band's XML inside one wireless root. The
        // writer is closed also on IOException, which is told to the user.
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(xmlResHelper.getXmlFilename("wireless.xml")))) {
            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?> \n<wireless>\n");
            for (BaseBand band : bands) {
                bufferedWriter.write(band.toXmlString());
            }
            bufferedWriter.write("</wireless>");
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.list_save_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show dialog for band edit
     *
     * @param groupPosition groupPosition
     * @param isNew         true if we create new band
     */
    void editBand(final int groupPosition, final boolean isNew) {
        BandEditDialogFragment fragment = BandEditDialogFragment.newInstance(isNew ? getString(R.string.new_band) : bands.get(groupPosition).getName());
        fragment.setUpdateListener(bandName -> {
            // A new band is inserted at groupPosition, which shifts later bands down. Otherwise
            // the existing band is renamed in place.
            if (isNew)
                bands.add(groupPosition, new WirelessBand(bandName));
            else {
                bands.get(groupPosition).setName(bandName);
            }
            updateInfo();
        });
        fragment.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Selection info is not stored for wireless bands
     *
     * @param groupPosition  groupPosition
     * @param childPosition childPosition
     */
    void storeSelectionInfo(int groupPosition, int childPosition) {

    }

    /**
     * Show dialog for transponder edit
     */
    void editTransponder(final int groupPosition, final int childPosition, boolean isNew) {
        TrWrlEditDialog trWrlEditDialog = TrWrlEditDialog.newInstance(isNew
                ? WirelessTransponder.createWirelessTransponder().serialize()
                : getTransponder(groupPosition, childPosition).serialize());
        // The dialog returns the transponder as a JSON string. Gson builds a new object from it,
        // so the old instance is never edited.
        trWrlEditDialog.setUpdateListener(json -> {
            BaseBand band = bands.get(groupPosition);
            WirelessTransponder wirelessTransponder = new Gson().fromJson(json, WirelessTransponder.class);
            // add shifts later transponders down, while set replaces the one at childPosition.
            if (isNew)
                band.getTransponders().add(childPosition, wirelessTransponder);
            else
                band.getTransponders().set(childPosition, wirelessTransponder);
            updateInfo();
        });
        trWrlEditDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Make info string
     *
     * @param bandsCount - number of bands
     * @param transpondersCount - number of frequencies
     * @return info string
     */
    String makeInfoString(int bandsCount, int transpondersCount) {
        // For 3 bands and 12 frequencies this gives the bands label, ": 3", two spaces, the
        // frequencies label, then ": 12".
        return String.format(Locale.getDefault(), "%s: %d  %s: %d",
                getString(R.string.bands), bandsCount, getString(R.string.frequencies), transpondersCount);
    }

    @Override
    protected int getGroupContextMenu() {
        return R.menu.se_wrl_context_menu;
    }
}
