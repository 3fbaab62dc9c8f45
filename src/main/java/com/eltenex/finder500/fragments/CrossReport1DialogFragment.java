/*
 * Builds a satellite quality report on the current transponder and its cross polarisation. Each
 * onResume creates a fresh SatQualityReportSnapshot and runs SimplyCrosspolTask. The task tunes
 * the normal polarisation and records it, flips the polarisation and records again, then flips
 * back. Finally it saves HTML and JSON reports. The dialog itself is an empty AlertDialog;
 * progress appears in a separate ProgressDialog.
 */
package com.eltenex.finder500.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.eltenex.base.Transponder;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.reports.SatQualityReportSnapshot;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CrossReport1DialogFragment extends DialogFragment {

    private DrhdDevice drhdDevice;
    private MainActivityInterface mainActivityListener;
    private SatQualityReportSnapshot rs;

    public CrossReport1DialogFragment() {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Instantiate the MainActivityInterface so we can send events to the activity
            mainActivityListener = (MainActivityInterface) context;
            drhdDevice = mainActivityListener.getDrhdDevice();
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        String nitDescriptor = drhdDevice.getSignalInfo().getNitDescriptor();
        // The snapshot also takes the activity's location and the NIT descriptor of the current
        // signal.
        rs = new SatQualityReportSnapshot(drhdDevice, mainActivityListener.getLocation(), nitDescriptor);
        // Wrapped in a one-element array to match the task's varargs parameter.
        Transponder[] transponders = {(Transponder) drhdDevice.getTransponder()};
        new SimplyCrosspolTask().execute(transponders);
    }

    /**
     * The input is the transponder to measure. Progress updates pass the transponder to tune.
     * There is no result value.
     */
    private class SimplyCrosspolTask extends AsyncTask<Transponder, Transponder, Void> {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute(); // Code runs in main thread
            pd = new ProgressDialog(getContext());
            pd.setTitle(getString(R.string.report_progress));
            pd.setMessage(getString(R.string.wait_for_report));

            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Transponder... params) { // Code runs in background thread
            int n = 2;
            pd.setMax(n);
            // 1st iteration is normal polarisation
            Transponder transponder = params[0];
            publishProgress(transponder);
            try {
                // Pauses five seconds on this setting before recording; an interruption is printed
                // and the step still records.
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Records the device's current transponder data in the snapshot.
            rs.addCurrentTransponderInfo();

            // 2nd iteration is cross polarisation
            transponder.flipPolarization();
            publishProgress(transponder);
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rs.addCurrentTransponderInfo();

            // 3rd iteration is restore normal polarisation
            transponder.flipPolarization();
            publishProgress(transponder);

            return null;
        }

        @Override
        protected void onProgressUpdate(Transponder... params) {
            super.onProgressUpdate(params); // Executed from publish method. Code runs in main thread

            // Tuning happens here on the main thread, once for each publishProgress call.
            drhdDevice.setTransponder(params[0]);

            pd.setProgress(pd.getProgress() + 1);
            String msg = String.format(Locale.getDefault(), "%s: \n%s", getString(R.string.transponder),
                    params[0].toString());
            pd.setMessage(msg);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Success requires both saves; because of &&, the JSON report is not attempted if the
            // HTML save fails.
            if (rs.saveHtmlReport() && rs.saveJsonReport()) {
                mainActivityListener.showShortToast(getString(R.string.report_saved));
            } else {
                mainActivityListener.showShortToast(getString(R.string.report_error));
            }

            pd.dismiss();
        }
    }
}
