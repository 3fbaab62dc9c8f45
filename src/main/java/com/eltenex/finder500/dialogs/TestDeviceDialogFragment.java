/*
 * Collects a technician name and serial in a dialog, then runs a timed sequence of hardware checks
 * on the connected device and gathers the results into a report. The OK button saves the inputs
 * and calls makeSimplyReport, which builds a CheckReportSnapshot and starts SimplyReportTask with
 * an anonymous listener. For each step the task publishes the index so the listener reconfigures
 * the device on the UI thread, sleeps, then has the listener record a measured item on the worker
 * thread. A progress dialog shows the accumulated results and, once the loop ends, offers a button
 * that writes the report. The host activity must implement MainActivityInterface, which supplies
 * the device and switches program modes.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.HardwareInfo;
import com.eltenex.finder500.base.ports.SatLnb;
import com.eltenex.finder500.base.ports.TerrestrialPort;
import com.eltenex.finder500.helpers.Diseqc10Helper;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.reports.CheckReportItem;
import com.eltenex.finder500.reports.CheckReportNitSdtItem;
import com.eltenex.finder500.reports.CheckReportPowerItem;
import com.eltenex.finder500.reports.CheckReportSnapshot;
import com.eltenex.finder500.reports.CheckReportSpectrumRangeItem;

import java.util.concurrent.TimeUnit;

public class TestDeviceDialogFragment extends DialogFragment {
    private static final String TAG_MAC = "mac_address";
    /**
     * Steps are indexed 0 to 13; both the setup switch and the measurement switch handle 0 to 12,
     * so step 13 only waits and moves the bar to its maximum.
     */
    private static final int NUM_TESTS = 14;
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    /**
     * Taken from the host in onAttach and used both by the dialog and by every step of the task.
     */
    private DrhdDevice drhdDevice;
    private ProgressDialog progressDialog;
    /**
     * Set from getContext() in onCreateDialog and used only to reach the input method service when
     * OK is pressed.
     */
    private Context mContext;
    /**
     * Built anew on each makeSimplyReport call, receives one item per recorded step, and is
     * written out only from the progress dialog's save button.
     */
    private CheckReportSnapshot reportSnapshot;
    private MainActivityInterface mainActivityInterface;
    /**
     * Set in onAttach and used to build the progress dialog.
     */
    private Context context;

    /**
     * The MAC travels in the arguments bundle rather than a field, so it is still there if the
     * system recreates the fragment; it is read back only when OK is pressed.
     */
    public static TestDeviceDialogFragment newInstance(String macAddress) {
        Bundle args = new Bundle();
        TestDeviceDialogFragment fragment = new TestDeviceDialogFragment();
        args.putString(TAG_MAC, macAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getContext();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_dialog_tech_serial, null);

        EditText etTechnician = dialogView.findViewById(R.id.etTechnician);
        EditText etSerial = dialogView.findViewById(R.id.etSerial);
        // Prefilled with the values stored on the previous OK, so repeated runs keep the last
        // technician and serial.
        etTechnician.setText(preferenceHelper.getTechnicianName());
        etSerial.setText(preferenceHelper.getTestSerial());

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, (dialog1, which) ->
                        dismiss())
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard opened for the text fields before the long-running report
                    // starts.
                    im.hideSoftInputFromWindow(etSerial.getWindowToken(), 0);
                    String technician = etTechnician.getText().toString();
                    String serial = etSerial.getText().toString();
                    // Stays null when the fragment has no arguments, and is handed to the snapshot
                    // as null in that case.
                    String macAddress = null;
                    if (getArguments() != null) {
                        macAddress = getArguments().getString(TAG_MAC);
                    }
                    preferenceHelper.setTechnicianName(technician);
                    preferenceHelper.setTestSerial(serial);
                    makeSimplyReport(technician, serial, macAddress);
                })
                .setTitle(R.string.report_parameters)
                .create();
        // Only outside touches are blocked; the back key can still cancel the dialog, which
        // reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.context = context;
            // The cast is the check that the host implements MainActivityInterface; on failure it
            // is rethrown with the host's description in the message.
            mainActivityInterface = (MainActivityInterface) context;
            drhdDevice = mainActivityInterface.getDrhdDevice();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs when the dialog is cancelled (for example by the back key), returning the app to
        // the start menu.
        mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
    }

    private void makeSimplyReport(String technician, String serial, String mac) {

        // Created before the listener so the progress dialog's Cancel button, set up inside the
        // listener, can call cancel on it.
        SimplyReportTask task = new SimplyReportTask();
        HardwareInfo hwInfo = drhdDevice.getHardwareInfo();

        final Diseqc10Helper diseqc10Helper = Diseqc10Helper.getInstance();

        // A one-element array lets the anonymous listener assign the button in onPreExecute and
        // use it in onPostExecute, since a captured local cannot be reassigned.
        final Button[] saveReportButton = new Button[1];
        reportSnapshot = new CheckReportSnapshot(drhdDevice);
        reportSnapshot.setTechnician(technician);
        reportSnapshot.setSerial(serial);
        reportSnapshot.setMacAddress(mac);

        task.setSimpleReportTaskListener(new SimpleReportTaskListener() {
            // Starts as the waiting text for the first display; onPreExecute then empties it, so
            // afterwards it holds one line per recorded item. It is appended on the worker thread
            // and shown on the UI thread at the next progress update.
            String message = getString(R.string.wait_for_report_creation);
            // Labels for the report items: tests 0 to 5 use the entry at their own index, tests 7
            // to 9 reuse entries 1 to 3.
            final String[] powerModes = getContext().getResources().getStringArray(R.array.power_mode);

            @Override
            public void onPreExecute() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(R.string.report_progress);
                progressDialog.setMessage(message);
                message = "";
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                // The maximum is 13 because the indexes run 0 to 13, so the final index fills the
                // bar.
                progressDialog.setMax(NUM_TESTS - 1);
                progressDialog.setCancelable(false);

                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Save report", (dialog, which) -> {
                    // Because of the short-circuit, the JSON report is only attempted when the
                    // HTML report succeeds; either failure shows the error toast.
                    mainActivityInterface.showToast(reportSnapshot.saveHtmlReport() && reportSnapshot.saveJsonReport() ?
                            R.string.report_saved : R.string.report_error, Toast.LENGTH_SHORT);
                    progressDialog.dismiss();
                    mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
                });

                // cancel(false) does not interrupt the sleep, so the task stops only after the
                // current 7 s wait, and then onCancelled closes this dialog.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> task.cancel(false));
                progressDialog.show();
                // The button is fetched after show(), since the dialog's buttons exist only once
                // it is shown; it stays hidden until the loop completes.
                saveReportButton[0] = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                saveReportButton[0].setVisibility(View.GONE);

                // Sends an initial DiSEqC command and switches to spectrum mode before step 0 is
                // configured.
                drhdDevice.sendDiseqcCommand(diseqc10Helper.makeCommand(1));
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_SPECTRUM);
            }

            // Runs on the worker thread after the setup for the same index and a 7 s wait, so it
            // measures what onProgressUpdate configured. Current and voltage are read once on
            // entry; voltage is the tenfold reading divided by 10, so a reading of 137 gives 13.7
            // V. All bounds are strict: 10 mA fails "< 10".
            @Override
            public void saveReportItem(int test_num) {
                CheckReportItem item = null;
                boolean testPassed = false;
                int current = hwInfo.getLnbA();
                float voltage = hwInfo.getLnb10xV() / (float) 10;

                switch (test_num) {
                    case 0:
                        item = new CheckReportPowerItem(test_num + 1, powerModes[test_num], voltage, current);
                        // Step 0 checks only the current, with no voltage bound.
                        testPassed = current < 10;
                        item.setTestPassed(testPassed);
                        item.setBtq(drhdDevice.getBtq());
                        item.setExpectedResults("0V, mA < 10");
                        break;
                    case 1:
                        item = new CheckReportPowerItem(test_num + 1, powerModes[test_num], voltage, current);
                        testPassed = current < 10 && voltage < 5.5f && voltage > 4.5f;
                        item.setTestPassed(testPassed);
                        item.setBtq(drhdDevice.getBtq());
                        item.setExpectedResults("4.5 < V < 5.5, mA < 10");
                        break;
                    case 2:
                        item = new CheckReportPowerItem(test_num + 1, powerModes[test_num], voltage, current);
                        testPassed = current < 10 && voltage < 14.5f && voltage > 13.5f;
                        item.setTestPassed(testPassed);
                        item.setBtq(drhdDevice.getBtq());
                        item.setExpectedResults("13.5 < V < 14.5, mA < 10");
                        break;
                    case 3:
                        item = new CheckReportPowerItem(test_num + 1, powerModes[test_num], voltage, current);
                        testPassed = current < 10 && voltage < 14.5f && voltage > 13.5f;
                        item.setTestPassed(testPassed);
                        item.setBtq(drhdDevice.getBtq());
                        item.setExpectedResults("13.5 < V < 14.5, mA < 10");
                        break;
                    case 4:
                        item = new CheckReportPowerItem(test_num + 1, powerModes[test_num], voltage, current);
                        testPassed = current < 10 && voltage < 19.5f && voltage > 18.5f;
                        item.setTestPassed(testPassed);
                        item.setBtq(drhdDevice.getBtq());
                        item.setExpectedResults("18.5 < V < 19.5, mA < 10");
                        break;
                    case 5:
                        item = new CheckReportPowerItem(test_num + 1, powerModes[test_num], voltage, current);
                        testPassed = current < 10 && voltage < 19.5f && voltage > 18.5f;
                        item.setTestPassed(testPassed);
                        item.setBtq(drhdDevice.getBtq());
                        item.setExpectedResults("18.5 < V < 19.5, mA < 10");
                        break;
                    case 6:
                        // Pass needs all three: for example, an average range of 12, a minimum
                        // average of 40 and 105 mA pass, while 112 mA fails the upper bound.
                        item = new CheckReportSpectrumRangeItem(test_num + 1, drhdDevice, current);
                        item.setBtq(drhdDevice.getBtq());
                        int range = ((CheckReportSpectrumRangeItem) item).avgRange();
                        int minAvg = ((CheckReportSpectrumRangeItem) item).getMinAverage();
                        testPassed = (range < 20 && minAvg > 38 && current < 112 && current > 100);
                        item.setTestPassed(testPassed);
                        item.setExpectedResults("min db: 38, range < 20, 100 < mA < 112");
                        break;
                    case 7:
                        // Steps 7 to 9 label their items with power-mode entries 1, 2 and 3 and
                        // require much higher currents than steps 1 to 5.
                        item = new CheckReportPowerItem(test_num + 1, powerModes[1], voltage, current);
                        item.setBtq(drhdDevice.getBtq());
                        testPassed = current < 130 && current > 115 && voltage > 4.5 && voltage < 5.5;
                        item.setTestPassed(testPassed);
                        item.setExpectedResults("4.5 < V < 5.5, 115 < mA < 130");
                        break;
                    case 8:
                        item = new CheckReportPowerItem(test_num + 1, powerModes[2], voltage, current);
                        item.setBtq(drhdDevice.getBtq());
                        testPassed = current < 350 && current > 335 && voltage < 14.5 && voltage > 13.5;
                        item.setTestPassed(testPassed);
                        item.setExpectedResults("13.5 < V < 14.5, 335< mA < 350");
                        break;
                    case 9:
                        current = hwInfo.getLnbA();
                        item = new CheckReportPowerItem(test_num + 1, powerModes[3], voltage, current);
                        item.setBtq(drhdDevice.getBtq());
                        testPassed = current < 480 && current > 465 && voltage < 19.5 && voltage > 18.5;
                        item.setTestPassed(testPassed);
                        item.setExpectedResults("18.5 < V < 19.5, 465 < mA < 480");
                        break;
                    case 10:
                        // Labelled "short"; only the current is judged, and the voltage is
                        // recorded but not checked.
                        item = new CheckReportPowerItem(test_num + 1, "short", voltage, current);
                        item.setBtq(drhdDevice.getBtq());
                        item.setTestPassed(current < 170 && current > 135);
                        item.setExpectedResults("135 < mA < 170");
                        break;
                    case 11:
                        // Steps 11 and 12 read the same signal info; which band it describes
                        // depends on the port set up for that index in onProgressUpdate. A pass
                        // needs a non-empty NIT string and at least one SDT descriptor.
                        String satNit = drhdDevice.getSignalInfo().getNitDescriptor();
                        int satSdtCount = drhdDevice.getSignalInfo().getSdtDescriptors().size();
                        item = new CheckReportNitSdtItem(test_num + 1, satNit, satSdtCount);
                        item.setBtq(drhdDevice.getBtq());
                        item.setTestPassed(!satNit.isEmpty() && satSdtCount > 0);
                        item.setExpectedResults("Sat NIT exist, SDTs > 0");
                        break;
                    case 12:
                        String terNit = drhdDevice.getSignalInfo().getNitDescriptor();
                        int terSdtCount = drhdDevice.getSignalInfo().getSdtDescriptors().size();
                        item = new CheckReportNitSdtItem(test_num + 1, terNit, terSdtCount);
                        item.setBtq(drhdDevice.getBtq());
                        item.setTestPassed(!terNit.isEmpty() && terSdtCount > 0);
                        item.setExpectedResults("Ter NIT exist, SDTs > 0");
                        break;
                }

                // Indexes without a case leave item null, so nothing is added and the message is
                // unchanged.
                if (item != null) {
                    reportSnapshot.addReportItem(item);
                    message += item.toString() + "\r\n";
                }
            }

            @Override
            public void onProgressUpdate(Integer num) {
                progressDialog.setMessage(message);

                switch (num) {
                    case 0:
                        // For steps 0 to 5 the step index is passed straight through as the power
                        // mode.
                        drhdDevice.setPowerMode(0);
                        break;
                    case 1:
                        drhdDevice.setPowerMode(1);
                        break;
                    case 2:
                        drhdDevice.setPowerMode(2);
                        break;
                    case 3:
                        drhdDevice.setPowerMode(3);
                        break;
                    case 4:
                        drhdDevice.setPowerMode(4);
                        break;
                    case 5:
                        drhdDevice.setPowerMode(5);
                        break;
                    case 6:
                        // Prepares the spectrum measurement of step 6: the command is sent twice,
                        // then the reference level and the spectrum info's Mma value are set.
                        drhdDevice.sendDiseqcCommand(diseqc10Helper.makeCommand(2));
                        drhdDevice.sendDiseqcCommand(diseqc10Helper.makeCommand(2));
                        drhdDevice.setRefLevel(80);
                        drhdDevice.getSpectrumInfo().setMma(10);
                        break;
                    case 7:
                        drhdDevice.sendDiseqcCommand(diseqc10Helper.makeCommand(3));
                        drhdDevice.sendDiseqcCommand(diseqc10Helper.makeCommand(3));
                        drhdDevice.setPowerMode(1);
                        break;
                    case 8:
                        drhdDevice.setPowerMode(2);
                        break;
                    case 9:
                        drhdDevice.setPowerMode(4);
                        break;
                    case 10:
                        // Step 10 sends a single command, unlike steps 6, 7 and 11, and returns to
                        // power mode 1.
                        drhdDevice.sendDiseqcCommand(diseqc10Helper.makeCommand(4));
                        drhdDevice.setPowerMode(1);
                        break;
                    case 11:
                        drhdDevice.sendDiseqcCommand(diseqc10Helper.makeCommand(1));
                        drhdDevice.sendDiseqcCommand(diseqc10Helper.makeCommand(1));
                        // Builds a satellite port with fixed converter and transponder parameters
                        // and makes it the device's base port before the NIT/SDT reading of step
                        // 11.
                        SatLnb port = SatLnb.createPort();
                        port.setConverter(Converter.createBandDescriptor(10750, 0, 950, 2150, 0));
                        port.setTransponder(new Transponder(12360, 27500, 3, 1));
                        drhdDevice.setBasePort(port);
                        drhdDevice.setSpan(1200);
                        drhdDevice.setSatId(Constants.PROGRAM_MODE_BLINDSCAN);
                        break;
                    case 12:
                        drhdDevice.setSatId(Constants.PROGRAM_MODE_STARTMENU);
                        // The terrestrial converter and multiplex are stored and the working mode
                        // written before restoreFromPreferences is called, so that call runs after
                        // these writes; the app then switches to measures mode.
                        TerrestrialPort terPort = TerrestrialPort.createPort();
                        Converter converter = Converter.createBandDescriptor(0, 0, 250, 950, 1);
                        terPort.setConverter(converter);
                        Multiplex multiplex = new Multiplex(514, 26, 8, "T2");
                        terPort.setTransponder(multiplex);
                        terPort.storeConverter(converter);
                        terPort.storeTransponder(multiplex);
                        preferenceHelper.setWorkingMode(Constants.WorkMode.WM_TER);
                        drhdDevice.restoreFromPreferences();
                        mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
                        break;
                }
                // Set after the setup, so the bar reaches an index just as that step's wait
                // begins.
                progressDialog.setProgress(num);
            }

            @Override
            public void onPostExecute() {
                // Reached only when the loop was not cancelled, so saving is offered only for a
                // completed run.
                saveReportButton[0].setVisibility(View.VISIBLE);
                // Replaces the handler given through setButton, so after completion the Cancel
                // button no longer cancels the task but closes the dialog and returns to the start
                // menu.
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    progressDialog.dismiss();
                    mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
                });
            }

            @Override
            public void onCancelled() {
                // Called instead of onPostExecute when the task was cancelled; the collected items
                // are discarded without saving.
                mainActivityInterface.showToast(R.string.report_canceled, Toast.LENGTH_SHORT);
                progressDialog.dismiss();
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
            }
        });
        task.execute(drhdDevice);
    }

    /**
     * Callbacks matching the task's stages: saveReportItem is called from the worker thread, the
     * rest on the UI thread.
     */
    interface SimpleReportTaskListener {
        void onPreExecute();

        void onProgressUpdate(Integer num);

        void saveReportItem(int num);

        void onPostExecute();

        void onCancelled();
    }

    /**
     * Static, so it holds no reference to the fragment apart from the listener it is given.
     */
    private static class SimplyReportTask extends AsyncTask<DrhdDevice, Integer, Void> {
        SimpleReportTaskListener listener;

        void setSimpleReportTaskListener(SimpleReportTaskListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(DrhdDevice... device) {
            // Each step has a fixed order: publish the index so the UI thread sets up the device,
            // wait 7 s for readings to settle, then record the item. A cancel ends the loop after
            // the current wait, without recording that step.
            for (int i = 0; i < NUM_TESTS; i++) {
                publishProgress(i);
                try {
                    // An interrupted sleep is only logged; the step still goes on to the cancel
                    // check and the measurement.
                    TimeUnit.SECONDS.sleep(7);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isCancelled()) break;
                listener.saveReportItem(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... num) {
            super.onProgressUpdate(num);
            // Only the first published value is forwarded, as each publishProgress call passes a
            // single index.
            listener.onProgressUpdate(num[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onPostExecute();
        }

        @Override
        protected void onCancelled() {
            // The superclass method is not called here; the listener alone handles cancellation.
            listener.onCancelled();
        }
    }
}
