/*
 * Runs transponder extraction for the selected satellites on a background thread and reports the
 * results through a listener. onPreExecute creates a fresh result list and notifies the listener.
 * doInBackground then walks the first list passed to execute, fetches Ku and C transponders for
 * each selected satellite and publishes a running count. onProgressUpdate and onPostExecute
 * forward that count and the collected list to the listener. A listener must be set before
 * execute, because each callback calls it without a check.
 */
package com.eltenex.parsers;

import android.os.AsyncTask;

import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Satellite;
import com.eltenex.base.SatelliteLyng;

import java.util.ArrayList;
import java.util.List;

/**
 * The input is lists of bands and progress is an Integer transponder count; no result value is
 * returned, since results travel in the satellites field instead.
 */
public class LyngsatTpParser extends AsyncTask<List<BaseBand>, Integer, Void> {
    public interface TranspLyngParserListener {
        void onPreExecute();

        void onProgressUpdate(int progress);

        void onPostExecute(List<BaseBand> parsedSatellites);
    }

    private ArrayList<BaseBand> satellites;
    private TranspLyngParserListener listener;

    public void setTranspLyngParserListener(TranspLyngParserListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        satellites = new ArrayList<BaseBand>();
        listener.onPreExecute();
    }

    @Override
    @SafeVarargs
    protected final Void doInBackground(List<BaseBand>... lists) {
        int counter = 0;
        // Only the first varargs list is read, and each element is cast to SatelliteLyng, so
        // another BaseBand subtype here throws ClassCastException.
        for (BaseBand base : lists[0]) {
            SatelliteLyng satellite = (SatelliteLyng) base;
            if (!satellite.isSelected()) continue;
            LyngsatTpExtractor tpExtractor = new LyngsatTpExtractor(satellite.getLyngsat_href());
            ArrayList<BaseTransponder> transponders = tpExtractor.getKuTransponders();
            if (!transponders.isEmpty()) {
                satellite.setTransponders(transponders);
                satellites.add(satellite);
                // The counter adds up across satellites and bands: 12 Ku and then 5 C transponders
                // publish 12, then 17.
                counter += transponders.size();
                publishProgress(counter);
            }
            transponders = tpExtractor.getCTransponders();
            if (!transponders.isEmpty()) {
                // C-band transponders go into a separate satellite entry
                Satellite cSatellite = new Satellite(satellite.getName(), satellite.getPosition());
                // The "C-" prefix keeps the C-band entry apart from the Ku entry built from the
                // same satellite, so "Astra" becomes "C-Astra".
                cSatellite.setName("C-" + satellite.getName());
                cSatellite.setTransponders(transponders);
                satellites.add(cSatellite);
                counter += transponders.size();
                publishProgress(counter);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        listener.onPostExecute(satellites);
    }
}
