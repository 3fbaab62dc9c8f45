/*
 * Shows the start menu as a grid of tiles and dispatches each click to the host activity through
 * MainActivityInterface. Which tiles are shown, and the icons and labels on the setup, spectrum
 * and signal tiles, depend on three things: the debug preference, the hardware info taken at
 * attach time, and the working mode re-read from preferences on each resume. When a measurement is
 * requested for a mode with no stored transponder, the fragment records a pending attempt and asks
 * the host to pick one. The next onResume then retries the request. Each measurement request also
 * logs an analytics selection event.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.HardwareInfo;
import com.eltenex.finder500.base.ports.SatLnb;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.SquareButton;
import com.google.firebase.analytics.FirebaseAnalytics;

public class StartMenuFragment extends Fragment implements View.OnClickListener{
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private FirebaseAnalytics firebaseAnalytics;
    private MainActivityInterface mainActivityInterface;
    private HardwareInfo hardwareInfo;
    /**
     * This is null until the first onResume reads it from preferences, which is why updateButtons
     * checks it.
     */
    private Constants.WorkMode workingMode;
    private SquareButton sbtSatSetup, sbtSatSpectrum, sbtSatSignal;
    private LinearLayout llSettings, llMapPointer, llReports, llInstruction, llDishPointer,
            llSatSetup, llSatSpectrum, llSatSignal;
    private TextView tvSatSetup;
    private Button btConnect;
    /**
     * A value of -1 means no request is pending. It holds PROGRAM_MODE_MEASURES while a
     * measurement waits for a transponder to be chosen.
     */
    private int attemptMode = -1;

    public static StartMenuFragment newInstance(){
        return new StartMenuFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_startmenu, container, false);
        llSettings = (LinearLayout) view.findViewById(R.id.ll_settings);
        ((SquareButton)view.findViewById(R.id.sqbt_settings)).setOnClickListener(this);
        llMapPointer = (LinearLayout) view.findViewById(R.id.ll_map_pointer);
        ((SquareButton)view.findViewById(R.id.sqbt_map_pointer)).setOnClickListener(this);
        llReports = (LinearLayout) view.findViewById(R.id.ll_reports);
        ((SquareButton)view.findViewById(R.id.sqbt_reports)).setOnClickListener(this);
        llSatSetup = (LinearLayout) view.findViewById(R.id.ll_sat_setup);
        tvSatSetup = (TextView) view.findViewById(R.id.tv_sat_setup);
        sbtSatSetup = (SquareButton)view.findViewById(R.id.sqbt_sat_setup);
        sbtSatSetup.setOnClickListener(this);
        llSatSpectrum = (LinearLayout) view.findViewById(R.id.ll_sat_spectrum);
        sbtSatSpectrum = (SquareButton)view.findViewById(R.id.sqbt_sat_spectrum);
        sbtSatSpectrum.setOnClickListener(this);
        llSatSignal = (LinearLayout) view.findViewById(R.id.ll_sat_signal);
        sbtSatSignal = (SquareButton)view.findViewById(R.id.sqbt_sat_signal);
        sbtSatSignal.setOnClickListener(this);
        llInstruction = (LinearLayout) view.findViewById(R.id.ll_instruction);
        ((SquareButton)view.findViewById(R.id.sqbt_instruction)).setOnClickListener(this);
        llDishPointer = (LinearLayout) view.findViewById(R.id.ll_dish_pointer);
        ((SquareButton)view.findViewById(R.id.sqbt_dish_pointer)).setOnClickListener(this);
        btConnect = (Button) view.findViewById(R.id.btconnect);
        btConnect.setOnClickListener(this);
        // This runs before the first onResume, so workingMode can still be null here, and
        // updateButtons handles that case.
        setMenuMode();
        return view;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            mainActivityInterface = (MainActivityInterface) context;
            // The hardware info is captured once at attach. Later menu updates reuse this
            // reference rather than asking the device again.
            hardwareInfo = mainActivityInterface.getDrhdDevice().getHardwareInfo();
            firebaseAnalytics = mainActivityInterface.getFirebaseAnalytics();
        }
        catch( ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.sqbt_settings:
                mainActivityInterface.showSettingsDialog();
                break;
            case R.id.sqbt_map_pointer:
                mainActivityInterface.showMapPointer();
                break;
            case R.id.sqbt_reports:
                mainActivityInterface.selectReport();
                break;
            case R.id.sqbt_instruction:
                mainActivityInterface.showManual();
                break;
            case R.id.sqbt_sat_setup:
                // Passing -1 tells the host that no follow-up mode is wanted after a transponder
                // is selected.
                mainActivityInterface.selectTransponder(workingMode, -1);
                break;
            case R.id.sqbt_sat_spectrum:
                // The working mode is saved before switching, so the spectrum mode reads the same
                // mode the menu showed.
                preferenceHelper.setWorkingMode(workingMode);
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_SPECTRUM);
                break;
            case R.id.sqbt_sat_signal:
                toMeasuresMode();
                break;
            case R.id.btconnect:
                mainActivityInterface.connectBt();
                break;
            case R.id.sqbt_dish_pointer:
                // The dish pointer tile only shows the "mode not implemented" message.
                mainActivityInterface.showErrorMessage(getString(R.string.mode_not_implemented), 5000L);
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The mode is re-read on every resume, so changes stored in preferences while the fragment
        // was away are picked up.
        workingMode = preferenceHelper.getWorkingMode();
        setMenuMode();
        // This retries a measurement request that sent the user to transponder selection. If a
        // transponder now exists, toMeasuresMode resets attemptMode to -1. Otherwise it sets it
        // again and reopens the selection.
        if(attemptMode == Constants.PROGRAM_MODE_MEASURES){
            toMeasuresMode();
        }
    }

    public void setMenuMode(){
        // Masking keeps only the low 8 bits. With no hardware info the version is 0, which shows
        // the connect button, and any nonzero version hides it.
        final int hardVersion = hardwareInfo != null ? hardwareInfo.getHardVersion() & 0xFF : 0;
        final boolean debugMode = preferenceHelper.getDebugMode();
        // This guard lets setMenuMode be called before onCreateView has bound the views.
        if(btConnect == null) return;
        btConnect.setVisibility( hardVersion == 0 ? View.VISIBLE : View.INVISIBLE);
        if(!debugMode){
            llSettings.setVisibility(View.VISIBLE);
            llMapPointer.setVisibility(View.VISIBLE);
            llInstruction.setVisibility(View.VISIBLE);
            // Outside debug mode, reports appear only when the hardware supports the current mode,
            // either satellite or terrestrial. In wireless mode, or without hardware info, they
            // stay hidden.
            llReports.setVisibility(hardwareInfo != null && (hardwareInfo.isSatEnable() && workingMode == Constants.WorkMode.WM_SAT ||
                    hardwareInfo.isTerEnable() && workingMode == Constants.WorkMode.WM_TER)
                    ? View.VISIBLE : View.INVISIBLE);
            llDishPointer.setVisibility(View.INVISIBLE);
        }
        else{
            // In debug mode every tile is made visible here. updateButtons, called next, may still
            // hide the spectrum or signal tile.
            llReports.setVisibility(View.VISIBLE);
            llSatSetup.setVisibility(View.VISIBLE);
            llSatSpectrum.setVisibility(View.VISIBLE);
            llSatSignal.setVisibility(View.VISIBLE);
            llInstruction.setVisibility(View.VISIBLE);
            llMapPointer.setVisibility(View.VISIBLE);
            llDishPointer.setVisibility(View.VISIBLE);
       }
        updateButtons();
    }

    private void updateButtons(){
        // When the hardware reports satellite, terrestrial or wireless support and a mode is
        // known, the three mode tiles get that mode's label and icons. Otherwise the setup tile
        // becomes the database loader, and spectrum and signal appear only in debug mode.
        final boolean compatibilityMode = hardwareInfo != null && (hardwareInfo.isSatEnable() || hardwareInfo.isTerEnable() || hardwareInfo.isWrlEnable());
        final boolean debugMode = preferenceHelper.getDebugMode();
        if(compatibilityMode && workingMode != null){
            switch(workingMode){
                case WM_SAT:
                    tvSatSetup.setText(R.string.transponders);
                    sbtSatSetup.setBackgroundResource(R.drawable.ic_selector_sat_setup);
                    sbtSatSpectrum.setBackgroundResource(R.drawable.ic_selector_sat_spectrum);
                    sbtSatSignal.setBackgroundResource(R.drawable.ic_selector_sat_signal);
                    llSatSpectrum.setVisibility(View.VISIBLE);
                    llSatSignal.setVisibility(View.VISIBLE);
                    break;
                case WM_TER:
                    tvSatSetup.setText(R.string.multiplexes);
                    sbtSatSetup.setBackgroundResource(R.drawable.ic_selector_ter_setup);
                    sbtSatSpectrum.setBackgroundResource(R.drawable.ic_selector_ter_spectrum);
                    sbtSatSignal.setBackgroundResource(R.drawable.ic_selector_ter_signal);
                    llSatSpectrum.setVisibility(View.VISIBLE);
                    llSatSignal.setVisibility(View.VISIBLE);
                    break;
                case WM_WRL:
                    tvSatSetup.setText(R.string.bands);
                    sbtSatSetup.setBackgroundResource(R.drawable.ic_selector_gsm_setup);
                    sbtSatSpectrum.setBackgroundResource(R.drawable.ic_selector_gsm_spectrum);
                    sbtSatSignal.setBackgroundResource(R.drawable.ic_selector_gsm_signal);
                    llSatSpectrum.setVisibility(View.VISIBLE);
                    // The wireless mode has no signal tile.
                    llSatSignal.setVisibility(View.INVISIBLE);
                    break;
            }
        }
        else{
            tvSatSetup.setText(R.string.database_loader);
            sbtSatSetup.setBackgroundResource(R.drawable.ic_selector_editor);
            llSatSpectrum.setVisibility(debugMode ? View.VISIBLE : View.INVISIBLE);
            // In the fallback, the signal tile needs debug mode and a mode other than wireless. A
            // null mode counts as not wireless.
            llSatSignal.setVisibility(debugMode
                   && workingMode != Constants.WorkMode.WM_WRL
                    ? View.VISIBLE : View.INVISIBLE);
        }
        // Invalidation redraws the tiles whose backgrounds or labels may have changed above.
        llSatSetup.invalidate();
        llSatSpectrum.invalidate();
        llSatSignal.invalidate();
    }

    private void toMeasuresMode(){
        Bundle measureModeRequest = new Bundle();
        // The event records the request source and uses the working mode's name as the variant.
        measureModeRequest.putString(FirebaseAnalytics.Param.CONTENT, "start->Measures");
        measureModeRequest.putString(FirebaseAnalytics.Param.ITEM_VARIANT, workingMode.toString());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, measureModeRequest);

        // Wireless and terrestrial follow the same pattern, each with its own stored transponder
        // type. Satellite adds a compatibility check in goSatMeasures.
        switch(workingMode){
            case WM_SAT:
                goSatMeasures();
                break;
            case WM_WRL:
                WirelessTransponder wrlTransponder = preferenceHelper.getWrlTransponder();
                if(wrlTransponder == null || wrlTransponder.isEmpty()){
                    // attemptMode is set before the call, so the host receives
                    // PROGRAM_MODE_MEASURES as the mode to continue with.
                    setAttemptMode(Constants.PROGRAM_MODE_MEASURES);
                    mainActivityInterface.selectTransponder(workingMode, attemptMode);
                }
                else{
                    setAttemptMode(-1);
                    mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
                }
                break;
            case WM_TER:
                Multiplex terTransponder = preferenceHelper.getTerTransponder();
                if(terTransponder == null || terTransponder.isEmpty()){
                    setAttemptMode(Constants.PROGRAM_MODE_MEASURES);
                    mainActivityInterface.selectTransponder(workingMode, attemptMode);
                }
                else{
                    setAttemptMode(-1);
                    mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
                }
        }
    }

    private void goSatMeasures(){
        Transponder transponder = preferenceHelper.getSatTransponder();
        if(transponder == null || transponder.isEmpty()){
            setAttemptMode(Constants.PROGRAM_MODE_MEASURES);
            mainActivityInterface.selectTransponder(Constants.WorkMode.WM_SAT, attemptMode);
        }
        else{
            setAttemptMode(-1);
            // A new LNB port is created, and its restored converter must be compatible with the
            // stored transponder. If it is not, nothing switches, and attemptMode is already -1,
            // so no retry happens on resume.
            SatLnb port = SatLnb.createPort();
            port.restoreConverter();
            if(port.isCompatible(transponder)){
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
            }
        }
    }

    public void setAttemptMode(int attemptMode){
        this.attemptMode = attemptMode;
    }

    public void setBtButtonVisible(boolean btButtonVisible){
        if(btConnect == null) return;
        // The button is hidden when the argument is true and shown when it is false.
        btConnect.setVisibility(btButtonVisible ? View.INVISIBLE : View.VISIBLE);
    }
}
