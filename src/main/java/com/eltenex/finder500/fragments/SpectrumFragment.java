/*
 * Android fragment that shows the meter's live frequency spectrum and connects its gestures and
 * buttons to the shared DrhdDevice and the hosting activity. onAttach takes the device, the
 * device's SpectrumInfo and the analytics instance from an activity that must implement
 * MainActivityInterface. onCreateView wires SpectrumView callbacks and buttons to device calls.
 * onResume restores preferences and switches the activity into spectrum mode, and onPause saves
 * the settings back. The remaining public methods let the activity push data into the view, such
 * as sample points, reference level, transponder markers, lock state and orbital position; several
 * of them do nothing until the view has been inflated.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.base.SpectrumInfo;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.base.ports.TerrestrialPort;
import com.eltenex.finder500.dialogs.ReflevelDialogFragment;
import com.eltenex.finder500.dialogs.SpanDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.SpectrumView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;

public class SpectrumFragment extends Fragment {

    private final static String TAG = "SpectrumFragment";

    // work variables
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    /**
     * Host activity cast in onAttach. It supplies the device and analytics, and receives span,
     * mode and sound changes.
     */
    private MainActivityInterface mainActivityInterface;

    /**
     * Both references are set in onAttach, which runs before onCreateView. spectrumInfo belongs to
     * the device and is later handed to the view.
     */
    private DrhdDevice drhdDevice;
    private SpectrumInfo spectrumInfo;
    private FirebaseAnalytics firebaseAnalytics;

    // UI variables, Views
    private SpectrumView mSpectrumView;

    /**
     * Overlay for the detected orbital position. showPosition shows it and clearPosition hides it.
     */
    private RelativeLayout mRlPosition;

    private TextView tvPosition;
    private TextView tvEW;

    private Button btnSatID;
    private Button btnBScan;
    private Button btnSpan;
    private Button btnSpanDb;
    private Button btnRefl;

    public static SpectrumFragment newInstance() {
        return new SpectrumFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spectrum, container, false);

        mSpectrumView = view.findViewById(R.id.SpectrumArea);

        // Turns user actions on the spectrum view into device commands.
        mSpectrumView.setSpectrumViewListener(new SpectrumView.SpectrumViewListener() {
            // Remembers the last cursor frequency sent, so repeated callbacks with the same value
            // do not retune the device again. It starts at 0, so a first cursor position of 0 is
            // ignored.
            int lastFreqChange = 0;

            @Override
            public void onRefLevelChanged(int newRefLevel) {
                drhdDevice.setRefLevel(newRefLevel);
            }

            @Override
            public void onCursorPositionChanged(int newCursorPosition) {
                if (newCursorPosition == lastFreqChange) {
                    return;
                }
                lastFreqChange = newCursorPosition;
                drhdDevice.updateFrequency(newCursorPosition);
                // After each retune, the spectrum program mode is passed to setSatId.
                drhdDevice.setSatId(Constants.PROGRAM_MODE_SPECTRUM);
            }

            @Override
            public void onSpanChange(boolean increase) {
                final int currentSpan = drhdDevice.getSpan();
                final String[] spanItems = getResources().getStringArray(R.array.span_items);
                final int maxSpan = drhdDevice.getMaxSpan();
                // Span stepping is limited only in the satellite working mode.
                final boolean spanLimited = drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT;
                // Builds the current span label so Util can find it among span_items. In RDA mode
                // a span of 200 becomes "SD: 200" and 50 becomes "HD: 50"; outside RDA mode it is
                // just "200".
                final StringBuilder span = new StringBuilder()
                        .append(drhdDevice.isRdaMode() ? (currentSpan > 100 ? "SD: " : "HD: ") : "")
                        .append(currentSpan);

                int newSpan = increase ?
                        Util.getNextSpan(spanItems, maxSpan, spanLimited, span.toString()) :
                        Util.getPreviousSpan(spanItems, maxSpan, spanLimited, span.toString());

                // The sign of the Util result carries the scan direction. For example, -300
                // becomes setSpan(300, false), while 300 becomes setSpan(300, true).
                mainActivityInterface.setSpan(Math.abs(newSpan), newSpan > 0);
            }

            @Override
            public void onRefLevelNormalize() {
                // Normalizing writes a ref level of -1 into the shared SpectrumInfo rather than
                // calling the device.
                spectrumInfo.setRefLevel(-1);
            }
        });

        // The view draws from the same SpectrumInfo instance the device fills, so the reference
        // from onAttach must already be set.
        mSpectrumView.setSpectrumInfo(spectrumInfo);

        mRlPosition = view.findViewById(R.id.rlPosition);
        // Tapping the position overlay passes spectrum mode to setSatId.
        mRlPosition.setOnClickListener(v -> drhdDevice.setSatId(Constants.PROGRAM_MODE_SPECTRUM));

        tvPosition = view.findViewById(R.id.tvPosition);
        // A black drop shadow keeps the text readable over the spectrum trace.
        tvPosition.setShadowLayer(5, 5, 5, 0xff000000);

        tvEW = view.findViewById(R.id.tvEW);
        tvEW.setShadowLayer(5, 5, 5, 0xff000000);

        btnSatID = view.findViewById(R.id.btnSatID);
        btnSatID.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT, "satID");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // jump to the strongest signal and start satellite identification
            mSpectrumView.gotoMaxSignal();
            drhdDevice.setSatId(Constants.PROGRAM_MODE_BLINDSCAN);
        });

        btnBScan = view.findViewById(R.id.btnBScan);
        btnBScan.setOnClickListener(v -> {
            // Only starting a blind scan is logged; stopping one is not.
            if (!drhdDevice.isSatId()) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT, "blScan");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }

            // Acts as a toggle. While satellite ID is running it returns to spectrum mode,
            // otherwise it starts blind-scan mode. The button label follows in
            // toggleFragmentControls.
            drhdDevice.setSatId(drhdDevice.isSatId() ? Constants.PROGRAM_MODE_SPECTRUM : Constants.PROGRAM_MODE_BLINDSCAN);
        });

        btnSpan = view.findViewById(R.id.btnSpan);
        btnSpan.setOnClickListener(v -> showSpanSelectDialog());

        btnSpanDb = view.findViewById(R.id.btnSpanDb);
        btnSpanDb.setOnClickListener(v -> {
            int currentSpanDb = drhdDevice.getRefLevelSpan();
            // Relies on the value being 0 or 1: 0 becomes 1 and 1 becomes 0.
            int newSpanDb = 1 - currentSpanDb;    // will toggle 1 or 0
            drhdDevice.setRefLevelSpan(newSpanDb);
        });

        btnRefl = view.findViewById(R.id.btnRefl);
        btnRefl.setOnClickListener(v -> showRefSelectDialog());

        return view;
    }

    // Span selection dialog
    private void showSpanSelectDialog() {
        // The span and direction chosen in the dialog go to the activity, just like span changes
        // made by gesture.
        SpanDialogFragment spanDialogFragment = SpanDialogFragment.newInstance(drhdDevice);
        spanDialogFragment.setSpanDialogListener((span, scanAscending) -> mainActivityInterface.setSpan(span, scanAscending));
        // Device settings are saved before the dialog opens.
        drhdDevice.storeToPreferences();
        spanDialogFragment.show(getActivity().getSupportFragmentManager(), "showSpan");
    }

    // Ref. Level選擇
    private void showRefSelectDialog() {
        // The dialog opens at the current ref level and calibration flag. The chosen level is sent
        // to the device, not written into SpectrumInfo.
        ReflevelDialogFragment reflevelDialogFragment = ReflevelDialogFragment.newInstance(spectrumInfo.getRefLevel(), spectrumInfo.isRefLevelCal());
        reflevelDialogFragment.setReflevelDialogListener(reflevel -> drhdDevice.setRefLevel(reflevel));
        reflevelDialogFragment.show(getActivity().getSupportFragmentManager(), "showRef");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bounds, pointer and controls can only be set once the view exists.
        setSpectrumViewMode(drhdDevice);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails with a ClassCastException if the host activity does not implement
            // MainActivityInterface.
            mainActivityInterface = (MainActivityInterface) context;
            drhdDevice = mainActivityInterface.getDrhdDevice();
            spectrumInfo = drhdDevice.getSpectrumInfo();
            firebaseAnalytics = mainActivityInterface.getFirebaseAnalytics();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the background drawable's callback so the drawable stops referring to the
        // destroyed view.
        if (mSpectrumView.getBackground() != null) {
            mSpectrumView.getBackground().setCallback(null);
        }
        System.gc();
    }

    public int getFrequency() {
        return mSpectrumView.getFrequency();
    }

    @Override
    public void onPause() {
        // if the carrier is locked in satellite ID mode
        if (drhdDevice.isCarrierLock() & drhdDevice.isSatId()) {
            // In satellite ID with the carrier locked, the port frequency is corrected by the
            // rounded offset before settings are saved. For example, a frequency of 1200 with an
            // offset of 2.4 becomes 1198. The single & evaluates both conditions.
            BasePort basePort = drhdDevice.getBasePort();
            int freq = basePort.getFrequency();
            freq -= Math.round(drhdDevice.getFrequencyOffset());
            basePort.setFrequency(freq);
        }

        // Sound is turned off whenever the fragment leaves the foreground.
        mainActivityInterface.setSound(false);

        // Store settings
        drhdDevice.storeToPreferences();

        // The superclass call comes last, after the state has been saved.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the device restores its preferences, so any replaced converter is already
        // stored when the settings load.
        rejectVhf3();

        // Old spectrum data is cleared before the saved settings are applied.
        drhdDevice.resetSpectrumInfo();
        drhdDevice.restoreFromPreferences();

        // get show transponders
        boolean showTransponders = preferenceHelper.getShowTransponders();
        mSpectrumView.setShowTransponders(showTransponders);
        if (showTransponders) {
            // Transponders are loaded only when their display is enabled.
            drhdDevice.loadTransponders();
        }

        mSpectrumView.setCalibrate(preferenceHelper.getRefLevelCal());

        mSpectrumView.setSpectrumNumPackets(preferenceHelper.getSpectrumNumPackets());

        // finally set the device to spectrum mode
        mainActivityInterface.setMode(Constants.PROGRAM_MODE_SPECTRUM);

        // Pointer and saved spectrum state are restored after spectrum mode has been set.
        mainActivityInterface.setSpectrumPointer();
        mainActivityInterface.restoreSpectrumInfo();

        // Button state is refreshed last, once mode and settings are current.
        toggleFragmentControls();
    }

    // A terrestrial converter starting at 40 MHz is replaced by a 250-950 MHz band
    private void rejectVhf3() {
        // Acts only when the stored working mode is terrestrial. It works on a fresh port filled
        // from preferences rather than on the device's port.
        if (preferenceHelper.getWorkingMode() == Constants.WorkMode.WM_TER) {
            BasePort terrestrialPort = TerrestrialPort.createPort();
            terrestrialPort.restoreFromPreferences();
            int minFreq = terrestrialPort.getConverter().getMinFreq();
            if (minFreq == 40) {
                // The new band covers 250 to 950. The span of 700 equals 950 minus 250, and the
                // intermediate frequency of 600 is the band's midpoint.
                Converter terrestrial = Converter.createBandDescriptor(0, 0, 250, 950, 1);
                terrestrialPort.setConverter(terrestrial);
                terrestrialPort.setSpan(700);
                terrestrialPort.setIntermediateFreq(600);
                terrestrialPort.storeToPreferences();
            }
        }
    }

    // Rebuilds the transponder markers from the device's transponder list
    private void refreshTranspondersView() {
        // May be called before the view has been inflated.
        if (mSpectrumView == null) {
            return;
        }

        // Markers are cleared first so a refresh does not duplicate them.
        mSpectrumView.clearTranspondersList();

        for (BaseTransponder baseTransponder : drhdDevice.getTransponders()) {
            mSpectrumView.addTransponder(baseTransponder);
        }
    }

    public void setRefLevel(int refLevel, boolean isAgc) {
        // A ref level of -30 shows as "Ref.L:-30". The call needs btnRefl, so the view must
        // already exist.
        btnRefl.setText(String.format(Locale.getDefault(), "Ref.L:%d", refLevel));
        // The view also receives the device's ref-level span setting.
        mSpectrumView.setRefLevel(refLevel, drhdDevice.getRefLevelSpan());
        if (isAgc) {
            mainActivityInterface.showShortToast(getString(R.string.agc_is_working));
        }
    }

    public void updateView() {
        if (mSpectrumView != null) {
            // Invalidating the view makes it redraw with the latest data.
            mSpectrumView.invalidate();
        }
    }

    // This method set the location of the declared frequency in the device.
    public void setPointerFrequency(int freq) {
        if (mSpectrumView != null) {
            mSpectrumView.setPointerFrequency(freq);
        }
    }

    public void setTransponderFreqs(ArrayList<Integer> transponderFreqs) {
        if (mSpectrumView != null) {
            mSpectrumView.setTransponderFreqs(transponderFreqs);
        }
    }

    /*
        Shows or hides the controls according to the working mode
        and the satellite ID state.
     */
    public void toggleFragmentControls() {
        // Reads the device from the activity into a local variable that shadows the field.
        DrhdDevice drhdDevice = mainActivityInterface.getDrhdDevice();
        boolean satMode = drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT;

        // The satellite ID button is shown only in satellite mode while identification is not
        // running. The single & evaluates both operands.
        btnSatID.setVisibility((!drhdDevice.isSatId() & satMode) ? View.VISIBLE : View.INVISIBLE);

        // Button Scan is available only in satellite mode.
        btnBScan.setVisibility(satMode ? View.VISIBLE : View.INVISIBLE);
        // During satellite ID the scan button's label changes to stop.
        btnBScan.setText(drhdDevice.isSatId() ? R.string.stop : R.string.b_scan);

        // The span button is hidden during satellite ID.
        btnSpan.setVisibility(drhdDevice.isSatId() ? View.INVISIBLE : View.VISIBLE);

        // A span of 500 shows as "SP:500MHz".
        btnSpan.setText(String.format(Locale.getDefault(), "SP:%dMHz", drhdDevice.getSpan()));

        btnRefl.setVisibility(drhdDevice.isSatId() ? View.INVISIBLE : View.VISIBLE);
    }

    public void showPosition(SignalInfo signalInfo) {
        // When no signal is detected the overlay is left as it was.
        if (signalInfo.isDetected()) {
            mRlPosition.setVisibility(View.VISIBLE);
            tvPosition.setText(signalInfo.getOrbitalPosition());
            tvEW.setText(signalInfo.getWestEast());
            // Semi-transparent black, alpha 0x88, behind the position text.
            mRlPosition.setBackgroundColor(Color.parseColor("#88000000"));
        }
    }

    public void clearPosition() {
        mRlPosition.setVisibility(View.GONE);
        mRlPosition.setBackgroundColor(Color.parseColor("#00000000"));
        tvPosition.setText("");
        tvEW.setText("");
        // Clearing the position also resets the view's FEC-detected indicator.
        mSpectrumView.setFecDetected(false);
    }

    /*
        Sets the visible area of the device for the view
        and the initial pointer of the frequency spectrum.
    */
    public void setSpectrumViewMode(DrhdDevice drhdDevice) {
        if (mSpectrumView == null || drhdDevice == null) {
            return;
        }
        // The visible range comes from the device. Markers are cleared and the pointer is placed
        // at the port's intermediate frequency.
        mSpectrumView.setBounds(drhdDevice);
        mSpectrumView.clearTranspondersList();

        int ifFreq = drhdDevice.getBasePort().getIntermediateFreq();
        setPointerFrequency(ifFreq);

        toggleFragmentControls();
    }

    public void setSatIdLock(boolean lock) {
        if (mSpectrumView != null) {
            mSpectrumView.setFecDetected(lock);
        }
    }

    public void refresh() {
        // Unlike the guarded methods, this one needs an inflated view, because it calls
        // mSpectrumView directly after rebuilding the markers.
        refreshTranspondersView();
        mSpectrumView.setBounds(drhdDevice);
        mSpectrumView.setPointerFrequency(drhdDevice.getBasePort().getIntermediateFreq());
        mSpectrumView.invalidate();
    }

    public void addFrequency(int frequency, int strength) {
        // Drops the sample if the view does not exist yet.
        if (mSpectrumView != null) {
            mSpectrumView.addFrequency(frequency, strength);
        }
    }

    // Updates the frequency and lock info shown in satellite ID mode.
    public void updateFreqInfo() {
        // If this fragment was inflated, we can continue running this method
        if (mSpectrumView == null) {
            return;
        }

        // Only in satellite ID mode
        if (!drhdDevice.isSatId()) {
            return;
        }

        // Queries signal info before the lock flags are read.
        mainActivityInterface.getDrhdDevice().getSignalInfo();

        int freq = drhdDevice.getBasePort().getIntermediateFreq();
        boolean carrierLock = drhdDevice.isCarrierLock();
        boolean demodLock = drhdDevice.isDemodLock();

        // The view receives the current intermediate frequency together with the carrier and
        // demodulator lock states, and the pointer then moves to that frequency.
        mSpectrumView.updateFreqInfo(freq, carrierLock, demodLock);
        setPointerFrequency(drhdDevice.getBasePort().getIntermediateFreq());
    }

    public void clearFrequencyList() {
        if (mSpectrumView != null) {
            mSpectrumView.clearFrequencyList();
        }
    }

    public void satIdNext() {
        mainActivityInterface.setMode(4);
    }
}
