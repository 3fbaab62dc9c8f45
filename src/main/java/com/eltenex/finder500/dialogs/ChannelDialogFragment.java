/*
 * Lets the user pick a satellite, then steps the device through each of its transponders and saves
 * an HTML channel report. onCreateDialog fills the list from SatelliteXmlParser. A click builds a
 * ChannelReportSnapshot from the device taken in onAttach, the host's location and the technician
 * and comment arguments, switches the host to measures mode and starts SimplyReportTask. The task
 * tunes one transponder per progress step on the main thread, waits, and records the current
 * reading into the snapshot from the background thread. Whether the task finishes or is cancelled,
 * the host returns to the start menu, while cancelling the selection dialog returns it to spectrum
 * mode.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.eltenex.base.BaseBand;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.reports.ChannelReportSnapshot;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.parsers.SatelliteXmlParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ChannelDialogFragment extends DialogFragment {
    private final String TAG = "RepSatDialogFragment";
    private MainActivityInterface mainActivityListener;
    /**
     * Taken from the host in onAttach; every transponder change made by the report task goes to
     * this device.
     */
    private DrhdDevice drhdDevice;
    private Context context;
    /**
     * Replaced by the parser's list in onParsed. Click positions index into it and match the
     * adapter rows, because the names are added in list order.
     */
    private ArrayList<BaseBand> satellites;
    private BaseBand selectedSat = null;

    /**
     * Created anew on each satellite click; the background loop appends to it and onPostExecute
     * saves it.
     */
    private ChannelReportSnapshot rs;

    /**
     * Technician and comment travel in the arguments, so they can still be read when the report is
     * built at click time.
     */
    public static ChannelDialogFragment newInstance(String technician, String comment) {
        ChannelDialogFragment fragment = new ChannelDialogFragment();
        Bundle args = new Bundle();
        args.putString("technician", technician);
        args.putString("comment", comment);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        satellites = new ArrayList<>();
        context = getContext();

        final ArrayAdapter<String> satAdapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_list_item_1);

        // The adapter is filled inside the parser callback, one toString entry per BaseBand, so
        // the list shows exactly what the parser delivers.
        SatelliteXmlParser parser = new SatelliteXmlParser(getContext());
        parser.setParserListener(new BaseXmlParser.ParserListener() {
            @Override
            public void onParsed(ArrayList data) {
                satellites = data;
                for (BaseBand s : satellites) {
                    satAdapter.add(s.toString());
                }
            }
        });
        parser.fetchXml();

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.satellite_select)
                .setAdapter(satAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The snapshot is named after the chosen satellite and uses the location
                        // the host holds at the moment of the click.
                        selectedSat = satellites.get(which);

                        rs = new ChannelReportSnapshot(
                                drhdDevice,
                                mainActivityListener.getLocation(),
                                selectedSat.getName());
                        rs.setTechnician(getArguments().getString("technician"));
                        rs.setComment(getArguments().getString("comment"));
                        mainActivityListener.setMode(Constants.PROGRAM_MODE_MEASURES);
                        makeSimplyReport();
                    }
                })
                .create();

        // Closes only through a list choice or a back press, and the back press leads to onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement MainActivityInterface fails here with a
            // ClassCastException naming it.
            mainActivityListener = (MainActivityInterface) context;
            this.drhdDevice = mainActivityListener.getDrhdDevice();
        } catch (ClassCastException ignored) {
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mainActivityListener.setMode(Constants.PROGRAM_MODE_SPECTRUM);
    }

    private void makeSimplyReport() {
        // Copies the satellite's transponders into an array of getSize() entries, casting each
        // one, because the task takes Transponder varargs.
        Transponder[] transponders = new Transponder[selectedSat.getSize()];
        for (int i = 0; i < selectedSat.getSize(); i++) {
            transponders[i] = (Transponder) selectedSat.getTransponders().get(i);
        }
        new SimplyReportTask().execute(transponders);
    }

    private class SimplyReportTask extends AsyncTask<Transponder, Transponder, Void> {

        private ProgressDialog pd;
        int counter;
        private String sTransponder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.sTransponder = getString(R.string.transponder);
            this.counter = 0;
            this.pd = new ProgressDialog(context);
            pd.setTitle(getString(R.string.report_progress));
            pd.setMessage(getString(R.string.wait_for_report_creation));
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancel(false);
                }
            });
            pd.show();
        }

        @Override
        protected Void doInBackground(Transponder... transponders) {
            // Progress runs from 0 up to the transponder count, so a satellite with 3 transponders
            // gives a maximum of 3 and three increments.
            pd.setMax(transponders.length);
            for (Transponder t : transponders) {
                // publishProgress hands t to onProgressUpdate on the main thread, which tunes the
                // device. The 25-second sleep separates that step from the reading taken below, so
                // 3 transponders take about 75 seconds.
                publishProgress(t);
                // The check comes after publishing, and cancel(false) does not interrupt the
                // sleep. A press during a wait therefore still records the current transponder;
                // the next pass tunes one more and then returns.
                if (isCancelled()) return null;
                try {
                    TimeUnit.SECONDS.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                rs.addCurrentTransponderInfo();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Transponder... values) {
            super.onProgressUpdate(values);
            drhdDevice.setTransponder(values[0]);
            // Adds one per call rather than using an index, so progress equals the number of
            // transponders published.
            pd.setProgress(pd.getProgress() + 1);
            String s = String.format(Locale.getDefault(),"%s: \n%s", sTransponder,values[0].toString());
            pd.setMessage(s);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs only when the loop ended without cancellation; a cancelled task goes to
            // onCancelled instead, and its partial snapshot is never saved.
            if (rs.saveHtmlReport()) {
                mainActivityListener.showShortToast("Report saved");
            } else {
                mainActivityListener.showShortToast("Report saving error");
            }
            pd.dismiss();
            mainActivityListener.setMode(Constants.PROGRAM_MODE_STARTMENU);
        }

        @Override
        public void onCancelled() {
            mainActivityListener.showToast(R.string.report_canceled, Toast.LENGTH_SHORT);
            pd.dismiss();
            mainActivityListener.setMode(Constants.PROGRAM_MODE_STARTMENU);
        }
    }
}
