/*
 * Lets the user pick a satellite from the parsed satellite list, then builds a signal-quality
 * report by stepping the device through every transponder of that satellite. The list comes from
 * SatelliteXmlParser, whose listener fills the satellites field and the dialog's adapter in the
 * same order, so a clicked row index is also the list index. A click creates the report snapshot
 * with the technician and comment from the arguments, switches to measuring mode and starts
 * SimplyReportTask. The task's callbacks, routed through SimpleReportTaskListener, show a progress
 * dialog, tune each transponder, record its info, then save the HTML report and return to the
 * start menu.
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
import com.eltenex.base.Satellite;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.reports.SatQualityReportSnapshot;
import com.eltenex.parsers.SatelliteXmlParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RepSatDialogFragment extends DialogFragment {
    /**
     * Device taken from the host activity in onAttach; it is tuned to each transponder as the task
     * publishes it.
     */
    private DrhdDevice drhdDevice;
    private Context context;
    private Satellite selectedSat = null;
    private MainActivityInterface mainActivityInterface;
    /**
     * Progress dialog created in onPreExecute; its max is the transponder count, and each
     * published transponder adds one.
     */
    private ProgressDialog pd;
    private SatQualityReportSnapshot rs;
    private ArrayList<BaseBand> satellites;

    public static RepSatDialogFragment newInstance(String technician, String comment) {
        RepSatDialogFragment fragment = new RepSatDialogFragment();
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

        // create XML parser
        SatelliteXmlParser xmlParser;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        Dialog dialog;

        // parse XML file
        xmlParser = new SatelliteXmlParser(getContext());
        xmlParser.setParserListener(satellites -> {
            this.satellites = satellites;
            for (BaseBand b : this.satellites) {
                adapter.add(b.toString());
            }
        });
        xmlParser.fetchXml();

        // create dialog
        dialog = new AlertDialog.Builder(getActivity()).
                setTitle(R.string.satellite_select).
                setAdapter(adapter, (di, i) -> {
                    // i is the row index, which matches satellites because the adapter was filled
                    // in the list's order; every entry is cast to Satellite.
                    selectedSat = (Satellite) satellites.get(i);
                    rs = new SatQualityReportSnapshot(drhdDevice, mainActivityInterface.getLocation(), selectedSat.getName());
                    rs.setTechnician(getArguments().getString("technician"));
                    rs.setComment(getArguments().getString("comment"));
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
            // The host activity must implement MainActivityInterface; any other context fails this
            // cast, and a new ClassCastException is thrown.
            mainActivityInterface = (MainActivityInterface) context;
            drhdDevice = mainActivityInterface.getDrhdDevice();
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Backing out of the selection without a pick returns the app to spectrum mode, while a
        // finished or cancelled report returns to the start menu.
        mainActivityInterface.setMode(Constants.PROGRAM_MODE_SPECTRUM);
    }

    private void makeSimplyReport() {
        // Copies the satellite's transponders into an array, casting each one, because execute
        // takes them as varargs.
        Transponder[] trs = new Transponder[selectedSat.getSize()];
        for (int i = 0; i < selectedSat.getSize(); i++) {
            trs[i] = (Transponder) selectedSat.getTransponders().get(i);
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
                pd.setMax(trs.length);
                pd.setCancelable(false);
                pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(false) does not interrupt the worker. The loop notices it only at
                        // its isCancelled check, and AsyncTask then calls onCancelled instead of
                        // onPostExecute.
                        rt.cancel(false);
                    }
                });
                pd.show();
            }

            @Override
            public void addCurrentTransponderInfo() {
                // Called from doInBackground, so unlike the other callbacks this one runs on the
                // worker thread.
                rs.addCurrentTransponderInfo();
            }

            @Override
            public void onProgressUpdate(Transponder tr) {
                // here we are on main thread again (we can't access from here to worker thread)
                drhdDevice.setTransponder(tr);
                String info = String.format(Locale.getDefault(), "%s: \n%s", context.getString(R.string.transponder), tr.toString());
                pd.setMessage(info);
                // Advances by one per transponder, so with 12 transponders the bar reaches 12 of
                // 12 as the last one is tuned.
                pd.setProgress(pd.getProgress() + 1);
            }

            @Override
            public void onPostExecute() {
                // here we are on main thread again
                mainActivityInterface.showToast(rs.saveHtmlReport() ? R.string.report_saved : R.string.report_error, Toast.LENGTH_SHORT);
                pd.dismiss();
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
            }

            @Override
            public void onCancelled() {
                // here we are on main thread again
                mainActivityInterface.showToast(R.string.report_canceled, Toast.LENGTH_SHORT);
                pd.dismiss();
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
            }
        });
        rt.execute(trs);
    }

    private static class SimplyReportTask extends AsyncTask<Transponder, Transponder, Void> {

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
        protected Void doInBackground(Transponder... transponders) {
            // here we are on worker thread
            for (Transponder t : transponders) {
                // Each step posts the transponder to the main thread for tuning, checks for
                // cancellation, waits five seconds, then records the current info. With three
                // transponders and a cancel during the second wait, the second is still recorded,
                // the third is tuned but not recorded, and the loop ends.
                publishProgress(t);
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
        protected void onProgressUpdate(Transponder... values) {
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

        void onProgressUpdate(Transponder tr);

        void onPostExecute();

        void onCancelled();
    }
}
