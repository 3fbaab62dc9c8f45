/*
 * Runs the satellite download as an AsyncTask for the satellite editor screen. onPreExecute, on
 * the UI thread, reads the activity's location, uses its longitude as the azimuth and shows a
 * progress dialog. doInBackground fetches each listing page in turn through LyngsatSatExtractor,
 * keeps only satellites near that azimuth, reports the running count and sorts the result.
 * onPostExecute closes the dialog and then either passes the list to the SatLyngParserListener or
 * shows an error toast.
 */
package com.eltenex.parsers;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Satellite;
import com.eltenex.base.SatelliteLyng;
import com.eltenex.sateditor.SateditActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LyngsatSatParser extends AsyncTask<Void, Integer, List> {

    private final String TAG = LyngsatSatParser.class.getSimpleName();
    /**
     * Satellite pages come first, followed by package pages, which are recognised by "packages" in
     * the path.
     */
    private final String[] pages = new String[]{"http://www.lyngsat.com/asia.html", "http://www.lyngsat.com/europe.html",
            "http://www.lyngsat.com/atlantic.html", "http://www.lyngsat.com/america.html",
            "http://www.lyngsat.com/packages/asia.html", "http://www.lyngsat.com/packages/europe.html",
            "http://www.lyngsat.com/packages/atlantic.html", "http://www.lyngsat.com/packages/america.html"};
    private final SateditActivity mActivity;
    private ProgressDialog pd;
    private int userAzimuth;
    private SatLyngParserListener listener;
    /**
     * Synchronized because the background thread fills it and onPostExecute reads it.
     */
    private List<BaseBand> satellites;
    /**
     * 0 means every page loaded; 1 means a page failed with an IOException.
     */
    private int errorCode = 0;

    public LyngsatSatParser(SateditActivity satEditActivity) {
        super();
        mActivity = satEditActivity;
        satellites = Collections.synchronizedList(new ArrayList<BaseBand>());
    }

    public void setSatLyngParserListener(SatLyngParserListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Coordinates are truncated to whole degrees: latitude 55.7 and longitude -3.2 give " 55N
        // 3W". Zero shows as S or W, since only positive values count as N or E. A negative
        // longitude goes to the extractor as it is, and circleDistance brings it into 0..359.
        int latitude = (int)mActivity.getLocation().getLatitude();
        int longitude = (int)mActivity.getLocation().getLongitude();
        userAzimuth = longitude;
        String positionString = " " +
                (latitude > 0 ? (latitude + "N ") : (latitude * -1 + "S "))
                + (longitude > 0 ? (longitude + "E") : (longitude * -1 + "W"));
        String title = mActivity.getString(R.string.phspt_loading_from_web) + positionString;
        String message = mActivity.getString(R.string.phtt_wait);
        pd = ProgressDialog.show(mActivity, title, message, true, true);
    }

    @SuppressLint("LongLogTag")
    @Override
    protected List doInBackground(Void... arg0) {

        try {
            // A failing page stops the loop, so later pages are skipped, but whatever was gathered
            // is still sorted.
            for (String lyngPage: pages){
                LyngsatSatExtractor extractor = new LyngsatSatExtractor(lyngPage);
                ArrayList<SatelliteLyng> rawList =  extractor.getRestrictedSatList(userAzimuth);
                satellites.addAll(rawList);
                publishProgress(satellites.size());
            }
        } catch (IOException e) {
            errorCode = 1;
        }

        // Relies on every entry being a Satellite. Positions below 1800 are raised by 3600, and
        // the sign of right minus left then sorts in descending order, so 100 becomes 3700 and
        // comes before 3500.
        class SatelliteComparator implements Comparator<BaseBand> {
            @Override
            public int compare(BaseBand lhsB, BaseBand rhsB) {
                Satellite lhs = (Satellite) lhsB;
                Satellite rhs = (Satellite) rhsB;
                int left = lhs.getPosition() < 1800 ? (lhs.getPosition() + 3600) : (lhs.getPosition());
                int right = rhs.getPosition() < 1800 ? (rhs.getPosition() + 3600) : (rhs.getPosition());
                int resultDiff = right - left;
                Log.d(TAG, String.format("=->diff=%d l=%d r=%d", resultDiff, left, right));
                return resultDiff == 0 ? 0 : resultDiff / Math.abs(resultDiff);
            }
        }

        Collections.sort(satellites, new SatelliteComparator());
        return satellites;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Shows the running total of satellites kept so far.
        pd.setMessage(values[0] + " " + mActivity.getText(R.string.phspt_sat_added));
    }

    @Override
    protected void onPostExecute(List list) {
        super.onPostExecute(list);
        if (pd != null) pd.dismiss();
        // After a failure only the toast appears, even if some satellites were gathered; an empty
        // successful result produces neither the listener call nor the toast.
        switch (errorCode) {
            case 0:
                if (satellites.size() > 0)
                    listener.onParsingComplete(satellites);
                break;
            case 1:
                Toast.makeText(mActivity, R.string.sat_load_error, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public interface SatLyngParserListener {
        void onParsingComplete(List<BaseBand> satellites);
    }
}
