/*
 * Lets the user pick a terrestrial band, then builds a signal-quality report by stepping the
 * device through every multiplex of that band. TerrestrialXmlParser's listener fills the bands
 * field and the dialog's adapter in the same order, so the clicked row is also the list index. A
 * click sets up the report snapshot with the technician and comment from the arguments, switches
 * to measuring mode and runs SimplyReportTask. Its callbacks show progress, tune each multiplex,
 * record its info and save the HTML report. The span widened in onAttach is put back on each exit
 * path: cancelling the selection, finishing the task and cancelling it.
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
import com.eltenex.base.Multiplex;
import com.eltenex.base.TerrestrialBand;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.reports.TerQualityReportSnapshot;
import com.eltenex.parsers.TerrestrialXmlParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RepTerDialogFragment extends DialogFragment {
    private DrhdDevice drhdDevice;
    private Context context;
    private TerrestrialBand selectedBand = null;
    private MainActivityInterface mainActivityInterface;
    /**
     * Span the device had before the fragment attached; onCancel, onPostExecute and onCancelled
     * restore it.
     */
    private int lastSpan;
    private ProgressDialog pd;
    private TerQualityReportSnapshot rs;
    private ArrayList<BaseBand> bands;

    public static RepTerDialogFragment newInstance(String technician, String comment) {
        RepTerDialogFragment fragment = new RepTerDialogFragment();
        Bundle args = new Bundle();
        args.putString("technician", technician);
        args.putString("comment", comment);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        bands = new ArrayList<>();

        TerrestrialXmlParser xmlParser;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);

        // parse XML file
        xmlParser = new TerrestrialXmlParser(getContext());
        xmlParser.setParserListener(bands -> {
            this.bands = bands;
            for (BaseBand b : this.bands) {
                adapter.add(b.toString());
            }
        });
        xmlParser.fetchXml();

        // create dialog
        Dialog dialog = new AlertDialog.Builder(getActivity()).
                setTitle(R.string.band_select).
                setAdapter(adapter, (di, i) -> {
                    // Each entry is cast to TerrestrialBand, and the row index is used directly on
                    // bands.
                    selectedBand = (TerrestrialBand) bands.get(i);
                    rs = new TerQualityReportSnapshot(drhdDevice, mainActivityInterface.getLocation(), selectedBand.getName());
                    rs.setTechnician(getArguments().getString("technician"));
                    rs.setComment(getArguments().getString("comment"));
                    // Measuring mode stays set until the task finishes or is cancelled; both of
                    // those paths return to the start menu.
                    mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
                    makeSimplyReport();
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.context = context;
            // A host that is not a MainActivityInterface fails this cast, and the failure is
            // rethrown as a new ClassCastException before the span is touched.
            mainActivityInterface = (MainActivityInterface) context;
            drhdDevice = mainActivityInterface.getDrhdDevice();
            // The span is saved and widened to its maximum as soon as the fragment attaches.
            // onCancel and the task endings restore lastSpan.
            lastSpan = drhdDevice.getSpan();
            drhdDevice.setSpan(drhdDevice.getMaxSpan());
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        drhdDevice.setSpan(lastSpan);
        // Backing out of the band list goes straight to the start menu, after the span is
        // restored.
        mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
    }

    private void makeSimplyReport() {
        // Multiplexes go into an array, each cast from the band's transponder list, so they can be
        // passed to execute as varargs.
        Multiplex[] mpxs = new Multiplex[selectedBand.getSize()];
        for (int i = 0; i < selectedBand.getSize(); i++) {
            mpxs[i] = (Multiplex) selectedBand.getTransponders().get(i);
        }

        SimplyReportTask rt = new SimplyReportTask();
        //structure with listener's functions to interact with execution steps
        rt.setSimpleReportTaskListener(new SimpleReportTaskListener() {
            @Override
            public void onPreExecute() {
                // here we are on main thread (prepare interface)
                pd = new ProgressDialog(context);
                pd.setTitle(R.string.report_progress);
                pd.setMessage(getString(R.string.wait_for_report_creation));
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setIndeterminate(false);
                pd.setMax(mpxs.length);
                pd.setCancelable(false);
                // Cancel does not interrupt the worker. The request is seen at the next
                // isCancelled check, after which onCancelled runs instead of onPostExecute.
                pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> rt.cancel(false));
                pd.show();
            }

            @Override
            public void addCurrentTransponderInfo() {
                // Runs on the worker thread because doInBackground calls it, while the other
                // callbacks run on the main thread.
                rs.addCurrentTransponderInfo();
            }

            @Override
            public void onProgressUpdate(Multiplex mpx) {
                // here we are on main thread again (we can't access from here to worker thread)
                drhdDevice.setTransponder(mpx);
                String info = String.format(Locale.getDefault(), "%s: \n%s", context.getString(R.string.transponder), mpx.toString());
                pd.setMessage(info);
                // One step per multiplex, so a band of 8 multiplexes fills the bar at 8.
                pd.setProgress(pd.getProgress() + 1);
            }

            @Override
            public void onPostExecute() {
                // here we are on main thread again
                mainActivityInterface.showToast(rs.saveHtmlReport() ? R.string.report_saved : R.string.report_error, Toast.LENGTH_SHORT);
                pd.dismiss();
                drhdDevice.setSpan(lastSpan);
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
            }

            @Override
            public void onCancelled() {
                // here we are on main thread again
                mainActivityInterface.showToast(R.string.report_canceled, Toast.LENGTH_SHORT);
                pd.dismiss();
                drhdDevice.setSpan(lastSpan);
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
            }
        });
        rt.execute(mpxs);
    }

    private static class SimplyReportTask extends AsyncTask<Multiplex, Multiplex, Void> {

        SimpleReportTaskListener listener;

        void setSimpleReportTaskListener(SimpleReportTaskListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // here we are on main thread
            super.onPreExecute();
            listener.onPreExecute();
        }

        @Override
        protected Void doInBackground(Multiplex... multiplexs) {
            // here we are on worker thread
            for (Multiplex m : multiplexs) {
                // For each multiplex: post it for tuning, stop if cancelled, wait five seconds,
                // then record. Because the check comes after posting, a cancel leaves the next
                // multiplex tuned but unrecorded.
                publishProgress(m);
                if (isCancelled()) break;
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.addCurrentTransponderInfo();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Multiplex... values) {
            // here we are on main thread again (we can't access from here to worker thread)
            super.onProgressUpdate(values);
            listener.onProgressUpdate(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // here we are on main thread again
            super.onPostExecute(aVoid);
            listener.onPostExecute();
        }

        @Override
        protected void onCancelled() {
            // here we are on main thread again
            listener.onCancelled();
        }
    }

    interface SimpleReportTaskListener {
        void onPreExecute();

        void addCurrentTransponderInfo();

        void onProgressUpdate(Multiplex mpx);

        void onPostExecute();

        void onCancelled();
    }
}
