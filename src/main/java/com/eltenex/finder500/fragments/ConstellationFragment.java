/*
 * Shows the device's constellation diagram beside seven measurement tiles. onAttach takes the
 * DrhdDevice from the host activity. onCreateView binds the views, sets their titles and applies a
 * saved text size. onResume reloads the device's preferences and binds each tile and the diagram
 * to the current SignalInfo items. Tapping the diagram switches the activity to measures mode, and
 * invalidateConstellationView lets the caller redraw it.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltenex.finder500.R;
import com.eltenex.finder500.base.Constellation;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.FloatMeasureItem;
import com.eltenex.finder500.base.FractionalMeasureItem;
import com.eltenex.finder500.base.NoiseMeasureItem;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.ConstellationView;
import com.eltenex.finder500.views.MeasureItemView;

public class ConstellationFragment extends Fragment {
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    String TAG = "ConstellationFragment";
    private DrhdDevice drhdDevice;
    private MainActivityInterface mainActivityListener;
    private ConstellationView mConstellationView = null;
    private MeasureItemView mivCN;
    private MeasureItemView mivMER;
    private MeasureItemView mivLMcn;
    private MeasureItemView mivLMmer;
    private MeasureItemView mivPwr;
    private MeasureItemView mivPreBer;
    private MeasureItemView mivPE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_constellation, container, false);

        // Constellation
        mConstellationView = (ConstellationView) v.findViewById(R.id.measures);
        // Requires mainActivityListener, which onAttach sets before the view is created.
        mConstellationView.setOnClickListener((view) -> mainActivityListener.setMode(Constants.PROGRAM_MODE_MEASURES));

        // Signal Noise
        mivCN = (MeasureItemView) v.findViewById(R.id.miv1);
        mivCN.setTitle(getResources().getString(R.string.mf_snr_title));

        // Modulation Error Rate
        mivMER = (MeasureItemView) v.findViewById(R.id.miv2);
        mivMER.setTitle(getResources().getString(R.string.mf_mer_title));

        // LM C/N
        mivLMcn = (MeasureItemView) v.findViewById(R.id.miv3);
        mivLMcn.setTitle("LM c/n, dB");

        // LM MER
        mivLMmer = (MeasureItemView) v.findViewById(R.id.miv4);
        mivLMmer.setTitle("LM mer, dB");

        // Power
        mivPwr = (MeasureItemView) v.findViewById(R.id.miv5);
        mivPwr.setTitle(getResources().getString(R.string.mf_pwr_title));

        // pre-BER
        mivPreBer = (MeasureItemView) v.findViewById(R.id.miv6);
        mivPreBer.setTitle(getResources().getString(R.string.mf_cber_title));

        // PE
        mivPE = (MeasureItemView) v.findViewById(R.id.miv7);
        mivPE.setTitle("PE");

        // Resize text size of all views
        float measuresMivSize = preferenceHelper.getMeasuresMivSize();
        // -1 means no saved size, so the layout's own text size is kept.
        if (measuresMivSize != -1) {
            mivPwr.setTextSize(measuresMivSize);
            mivCN.setTextSize(measuresMivSize);
            mivMER.setTextSize(measuresMivSize);
            mivLMcn.setTextSize(measuresMivSize);
            mivPreBer.setTextSize(measuresMivSize);
            mivLMmer.setTextSize(measuresMivSize);
            mivPE.setTextSize(measuresMivSize);
        }

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Instantiate the MainActivityInterface so we can send events to the activity
            mainActivityListener = (MainActivityInterface) context;
            // The device is fetched once here; onResume relies on it being set.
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
        // Preferences are restored before the signal items are read so the tiles reflect saved
        // settings.
        drhdDevice.restoreFromPreferences();

        SignalInfo drhdSignal = drhdDevice.getSignalInfo();

        NoiseMeasureItem miMER = drhdSignal.getMiMER();
        mivMER.setItem(miMER);

        FloatMeasureItem miPWR = drhdSignal.getMiPWR();
        mivPwr.setItem(miPWR);

        NoiseMeasureItem miSNR = drhdSignal.getMiSNR();
        mivCN.setItem(miSNR);

        FractionalMeasureItem miCBER = drhdSignal.getMiCBER();
        mivPreBer.setItem(miCBER);
        // Overrides the title set in onCreateView on every resume: WM_SAT shows "CBER", any other
        // working mode shows "VBER".
        String parameterName = drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT ? "CBER" : "VBER";
        mivPreBer.setTitle(parameterName);

        FloatMeasureItem miLMcn = drhdSignal.getMiLMcn();
        mivLMcn.setItem(miLMcn);

        FloatMeasureItem miLMmer = drhdSignal.getMiLMmer();
        mivLMmer.setItem(miLMmer);

        FloatMeasureItem miPE = drhdSignal.getMiPE();
        mivPE.setItem(miPE);

        Constellation constellationData = drhdSignal.getConstellation();
        mConstellationView.setConstellation(constellationData);
    }

    public void invalidateConstellationView() {
        // Safe to call before onCreateView; the view is null then and the call does nothing.
        if (mConstellationView != null)
            mConstellationView.invalidate();
    }
}
