/*
 * Shows live signal measurements from the device: three selectable items (C/N under the SNR title,
 * power and MER) drive a large main scale indicator, and LM C/N, LM MER, PE and a constellation
 * view are shown beside them. onAttach gets the device from the host activity. onResume binds the
 * SignalInfo items to their views and restores the selected indicator mode, and onPause saves that
 * mode. setIndicatorsMode rebuilds the scale divisions for the working mode, and each item's
 * change listener pushes its value into the main indicator only while that item is selected. After
 * layout, a global layout listener shrinks text step by step and stores the final sizes, which
 * onCreateView applies on later creations.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.eltenex.base.DvbSystem;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.FloatMeasureItem;
import com.eltenex.finder500.base.NoiseMeasureItem;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.ConstellationView;
import com.eltenex.finder500.views.MeasureItemView;
import com.eltenex.finder500.views.ScaleView;

public class MeasuresFragment extends Fragment implements View.OnClickListener
{
    String TAG = "MeasuresFragment";
    /**
     * Static singleton, so the text sizes it stores outlive this fragment and are read back by the
     * next instance.
     */
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private MainActivityInterface mainActivityListener;

    private DrhdDevice drhdDevice;
    private SignalInfo signalInfo;

    /**
     * Each measure item holds data and is paired with the MeasureItemView that shows it; views
     * come from the layout in onCreateView, items from SignalInfo in onResume, so the item fields
     * are null until the first resume.
     */
    private NoiseMeasureItem miMER;
    private MeasureItemView mivMER;

    private FloatMeasureItem miPWR;
    private MeasureItemView mivPwr;

    private NoiseMeasureItem miSNR;
    private MeasureItemView mivCN;

    private FloatMeasureItem miLmCn;
    private MeasureItemView mivLMcn;

    private FloatMeasureItem miLmMer;
    private MeasureItemView mivLmMer;

    private FloatMeasureItem miPE;
    private MeasureItemView mivPE;

    private TextView tvIndicatorTitle, tvIndicatorSubtitle, tvIndicatorValue;

    private ConstellationView constellationView;
    private ScaleView svIndicator;

    /**
     * Stays 1 until onAttach reads the display metrics; checkMainIndicatorSize divides pixel text
     * sizes by it to get sp.
     */
    private float scaledDensity = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_measures_2, container, false);
        constellationView = rootView.findViewById(R.id.constellationView3);
        constellationView.setOnClickListener(this);

        mivCN = rootView.findViewById(R.id.miv1);
        mivCN.setOnClickListener(this);
        mivCN.setTitle(getResources().getString(R.string.mf_snr_title));
        // svIndicator is assigned only at the end of this method, which works because these
        // listeners fire later, on value changes; the mode check keeps a C/N change from
        // overwriting the main indicator while PWR or MER is shown.
        mivCN.setBaseMeasureItemViewListener(new MeasureItemView.BaseMeasureItemViewListener()
        {
            @Override
            public void onItemViewChanged(MeasureItemView measureItemView)
            {
                if (svIndicator.getMode() == ScaleView.ScaleViewMode.SNR)
                {
                    svIndicator.setNoiseOk(miSNR.isNoiseOk());
                    svIndicator.invalidateView();
                    tvIndicatorValue.setText(measureItemView.valueToString());
                }
            }
        });

        mivPwr = rootView.findViewById(R.id.miv2);
        mivPwr.setOnClickListener(this);
        mivPwr.setTitle(getResources().getString(R.string.mf_pwr_title));
        mivPwr.setBaseMeasureItemViewListener(new MeasureItemView.BaseMeasureItemViewListener()
        {
            @Override
            public void onItemViewChanged(MeasureItemView measureItemView)
            {
                if (svIndicator.getMode() == ScaleView.ScaleViewMode.PWR)
                {
                    svIndicator.invalidateView();
                    tvIndicatorValue.setText(measureItemView.valueToString());
                }
            }
        });

        mivMER = rootView.findViewById(R.id.miv3);
        mivMER.setOnClickListener(this);
        mivMER.setTitle(getResources().getString(R.string.mf_mer_title));
        mivMER.setBaseMeasureItemViewListener(new MeasureItemView.BaseMeasureItemViewListener()
        {
            @Override
            public void onItemViewChanged(MeasureItemView measureItemView)
            {
                if (svIndicator.getMode() == ScaleView.ScaleViewMode.MER)
                {
                    svIndicator.setNoiseOk(miMER.isNoiseOk());
                    svIndicator.invalidateView();
                    tvIndicatorValue.setText(measureItemView.valueToString());
                }
            }
        });

        // The LM and PE views get no click listener, so only C/N, power and MER can become the
        // main indicator.
        mivLMcn = rootView.findViewById(R.id.miv4);
        mivLMcn.setTitle("LM c/n, dB");
        mivLmMer = rootView.findViewById(R.id.miv5);
        mivLmMer.setTitle("LM mer, dB");
        mivPE = rootView.findViewById(R.id.miv6);
        mivPE.setTitle("PE");
        // This listener runs in every mode, because the PER flag is shown whatever the indicator
        // mode; -Float.MAX_VALUE is the no-signal marker that onResume writes when the carrier is
        // not locked.
        mivPE.setBaseMeasureItemViewListener(new MeasureItemView.BaseMeasureItemViewListener()
        {
            @Override
            public void onItemViewChanged(MeasureItemView measureItemView)
            {
                float value = miPE.getValue();
                if(value == -Float.MAX_VALUE)
                {
                    svIndicator.setPerOk(false);
                    miPE.setValid(false);
                }
                else {
                    // Any PE value other than exactly 0, even a tiny positive one, counts as not
                    // OK.
                    svIndicator.setPerOk(miPE.getValue() == 0);
                }
            }
        });


        tvIndicatorTitle = rootView.findViewById(R.id.tvMainTitle);
        tvIndicatorTitle.setOnClickListener(this);
        // -1 means no size has been stored yet; otherwise the size found by an earlier layout pass
        // is applied at once, and the main title follows the item size.
        float measuresMivSize = preferenceHelper.getMeasuresMivSize();
        if (measuresMivSize != -1)
        {
            mivPwr.setTextSize(measuresMivSize);
            mivCN.setTextSize(measuresMivSize);
            mivMER.setTextSize(measuresMivSize);
            mivLMcn.setTextSize(measuresMivSize);
            mivLmMer.setTextSize(measuresMivSize);
            mivPE.setTextSize(measuresMivSize);
            tvIndicatorTitle.setTextSize(measuresMivSize);
        }

        tvIndicatorSubtitle = rootView.findViewById(R.id.tvMainSmallTitle);
        tvIndicatorSubtitle.setOnClickListener(this);
        tvIndicatorValue = rootView.findViewById(R.id.tvMainValue);
        tvIndicatorValue.setOnClickListener(this);
        // Same -1 convention as above, for the large value text only.
        float measuresIndicatorSize = preferenceHelper.getMeasuresIndicatorSize();
        if (measuresIndicatorSize != -1)
        {
            tvIndicatorValue.setTextSize(measuresIndicatorSize);
        }

        svIndicator = rootView.findViewById(R.id.mainIndicator);
        svIndicator.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The host must implement MainActivityInterface; a failed cast is rethrown with a
            // message naming the context.
            mainActivityListener = (MainActivityInterface) context;
            drhdDevice = mainActivityListener.getDrhdDevice();

            scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        } catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        /*  Проверяем размеры пока не вступим в алгоритм уменьшения или не
            станут отображаться корректно
        */
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // A width of 0 means layout has not happened yet, so sizes cannot be judged.
                if (view.getWidth() > 0)
                {
                    // Both checks are called on every pass rather than short-circuited, so both
                    // can shrink in the same pass; the listener is removed only once neither needs
                    // to shrink.
                    boolean checkMeasuresSize = checkMeasuresSize();
                    boolean checkMainIndicatorSize = checkMainIndicatorSize();
                    if (checkMainIndicatorSize && checkMeasuresSize)
                    {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }

            private boolean checkMeasuresSize()
            {
                MeasureItemView cnMiv = view.findViewById(R.id.miv1);
                MeasureItemView peMiv = view.findViewById(R.id.miv6);
                TextView indicatorTitle = view.findViewById(R.id.tvMainTitle);
                // Equal heights of the first (C/N) and last (PE) item views are taken as the sign
                // that sizes fit; otherwise every item shrinks one step, the title follows cnMiv's
                // new size, and false makes the next layout pass check again.
                if (cnMiv.getHeight() != peMiv.getHeight())
                {
                    int[] ids =
                            {
                                    R.id.miv1, R.id.miv2, R.id.miv3, R.id.miv4, R.id.miv5, R.id.miv6
                            };
                    for (int id : ids)
                    {
                        MeasureItemView miv = view.findViewById(id);
                        miv.decreaseTextSize();
                    }
                    indicatorTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, cnMiv.getSizeSp());
                    return false;
                } else
                {
                    // Stored so that onCreateView applies the final size directly next time and
                    // the loop ends after one pass.
                    preferenceHelper.setMeasuresMivSize(cnMiv.getSizeSp());
                    return true;
                }
            }

            private boolean checkMainIndicatorSize()
            {
                TextView valueTextView = view.findViewById(R.id.tvMainValue);
                float top = valueTextView.getTop();
                float bottom = valueTextView.getBottom();
                // getTop is relative to the parent, so a negative top means the value text starts
                // above the parent's top edge; e.g. top -40 and bottom 100 give -0.4, below
                // -0.355, so the text shrinks.
                float ratio = top / bottom;
                // getTextSize returns pixels; e.g. 96 px at scaledDensity 2 is 48 sp, and a shrink
                // step sets 47 sp.
                float measuresIndicatorSize = valueTextView.getTextSize() / scaledDensity;
                if (ratio < -0.355)
                {
                    valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, measuresIndicatorSize - 1);
                    return false;
                } else
                {
                    preferenceHelper.setMeasuresIndicatorSize(measuresIndicatorSize);
                    return true;
                }
            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();

        drhdDevice.restoreFromPreferences();
        mainActivityListener.setMode(Constants.PROGRAM_MODE_MEASURES);

        signalInfo = mainActivityListener.getDrhdDevice().getSignalInfo();
        miMER = signalInfo.getMiMER();
        // Without carrier lock, C/N, power, MER and PE are forced to the -Float.MAX_VALUE
        // no-signal marker before binding; the LM items keep their values.
        if (!drhdDevice.isCarrierLock()) miMER.setValue(-Float.MAX_VALUE);
        mivMER.setItem(miMER);

        miPWR = signalInfo.getMiPWR();
        if (!drhdDevice.isCarrierLock()) miPWR.setValue(-Float.MAX_VALUE);
        mivPwr.setItem(miPWR);

        miSNR = signalInfo.getMiSNR();
        if (!drhdDevice.isCarrierLock()) miSNR.setValue(-Float.MAX_VALUE);
        mivCN.setItem(miSNR);

        miLmCn = signalInfo.getMiLMcn();
        mivLMcn.setItem(miLmCn);

        miLmMer = signalInfo.getMiLMmer();
        mivLmMer.setItem(miLmMer);

        miPE = signalInfo.getMiPE();
        if (!drhdDevice.isCarrierLock()) miPE.setValue(-Float.MAX_VALUE);
        mivPE.setItem(miPE);

        constellationView.setConstellation(signalInfo.getConstellation());

        svIndicator.setContainer(ScaleView.Container.MEASURES);
        drhdDevice.setLastFecModel(-1);
        // Must come after the items are fetched, because setIndicatorsMode returns early while
        // miSNR or miMER is null.
        setIndicatorsMode();
        // Restores the mode that onPause saved through the activity.
        setMainIndicatorMode(mainActivityListener.getLastScaleMode());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mainActivityListener.setSound(false);
        mainActivityListener.setLastScaleMode(svIndicator.getMode());
        drhdDevice.storeToPreferences();
    }

    /**
     * getCurrentMiv depends on the current mode, so the old view is deselected before the mode
     * changes and the new one is selected after.
     */
    private void setMainIndicatorMode(ScaleView.ScaleViewMode mode)
    {
        getCurrentMiv().setSelected(false);
        svIndicator.setMode(mode);
        MeasureItemView currentMiv = getCurrentMiv();
        currentMiv.setSelected(true);
        svIndicator.setItem(currentMiv);
        tvIndicatorTitle.setText(currentMiv.getTitle());
        tvIndicatorValue.setText(currentMiv.valueToString());
        tvIndicatorSubtitle.setText("");

        if (svIndicator != null) svIndicator.invalidateView();
    }

    /**
     * MER and any mode not listed map to the MER view.
     */
    private MeasureItemView getCurrentMiv()
    {
        ScaleView.ScaleViewMode mode = svIndicator.getMode();
        switch (mode)
        {
            case SNR:
                return this.mivCN;
            case PWR:
                return this.mivPwr;
            case MER:
            default:
                return this.mivMER;
        }
    }

    /**
     * Forward order is SNR→MER→PWR→SNR, and previousOnly reverses it to SNR→PWR→MER→SNR; every
     * caller in this file passes false.
     */
    private void selectNextIndicator(boolean previousOnly)
    {
        ScaleView.ScaleViewMode mode = svIndicator.getMode();
        switch (mode)
        {
            case SNR:
                setMainIndicatorMode(previousOnly ?
                        ScaleView.ScaleViewMode.PWR : ScaleView.ScaleViewMode.MER);
                break;
            case PWR:
                setMainIndicatorMode(previousOnly ?
                        ScaleView.ScaleViewMode.MER : ScaleView.ScaleViewMode.SNR);
                break;
            case MER:
                setMainIndicatorMode(previousOnly ?
                        ScaleView.ScaleViewMode.SNR : ScaleView.ScaleViewMode.PWR);
                break;
        }
    }

    /**
     * Rebuilds the C/N, MER and power scale divisions from scratch after each clear(), choosing
     * the set by working mode and, for satellite, by DVB system.
     */
    private void setIndicatorsMode()
    {
        if(miSNR == null || miMER == null) return;

        miSNR.clear();
        boolean isSatMode = drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT;
        if (isSatMode)
        {
            // In satellite mode the device's transponder is cast to Transponder to read its DVB
            // system.
            Transponder transponder = (Transponder) drhdDevice.getTransponder();
            if (transponder.getSystem().equals(new DvbSystem("S2")))
            {
                // Each division is a scale value plus a label placement; for S2 the range -5 to 30
                // has a label on every multiple of 10 and 'none' on the steps of 5 in between.
                miSNR.addDivision(-5f, "none");
                miSNR.addDivision(0f, "left");
                miSNR.addDivision(5f, "none");
                miSNR.addDivision(10f, "left");
                miSNR.addDivision(15f, "none");
                miSNR.addDivision(20f, "left");
                miSNR.addDivision(25f, "none");
                miSNR.addDivision(30f, "left");
            } else
            {
                miSNR.addDivision(0f,"right");
                miSNR.addDivision(5f,"left");
                miSNR.addDivision(10f,"left");
                miSNR.addDivision(15f,"left");
            }
        } else
        {
            miSNR.addDivision(0f,"right");
            miSNR.addDivision(5f,"none");
            miSNR.addDivision(15f,"none");
            miSNR.addDivision(25f,"none");
            miSNR.addDivision(35f,"none");
            miSNR.addDivision(10f,"left");
            miSNR.addDivision(20f,"left");
            miSNR.addDivision(30f,"left");
            miSNR.addDivision(40f,"left");
        }

        miMER.clear();
        if (isSatMode)
        {
            miMER.addDivision(0f,"right");
            miMER.addDivision(5f,"none");
            miMER.addDivision(15f,"none");
            miMER.addDivision(25f,"none");
            miMER.addDivision(10f,"left");
            miMER.addDivision(20f,"left");
            miMER.addDivision(30f,"left");
        } else
        {
            miMER.addDivision(0f,"right");
            miMER.addDivision(5f,"none");
            miMER.addDivision(15f,"none");
            miMER.addDivision(25f,"none");
            miMER.addDivision(35f,"none");
            miMER.addDivision(10f,"left");
            miMER.addDivision(20f,"left");
            miMER.addDivision(30f,"left");
            miMER.addDivision(40f,"left");
        }

        // Power scale: satellite spans 30 to 110 in steps of 20, other modes span 10 to 130 in
        // steps of 40.
        miPWR.clear();
        if (isSatMode) {
            miPWR.addDivision(30f,"right");
            miPWR.addDivision(50f,"left");
            miPWR.addDivision(70f,"left");
            miPWR.addDivision(90f,"left");
            miPWR.addDivision(110f,"left");
        } else
        {
            miPWR.addDivision(10f,"right");
            miPWR.addDivision(50f,"left");
            miPWR.addDivision(90f,"left");
            miPWR.addDivision(130f,"left");
        }

        if (tvIndicatorSubtitle != null) tvIndicatorSubtitle.setText("");

        if (svIndicator != null) svIndicator.invalidate();
    }

    /**
     * Public hook for the host; it only rebuilds the scale divisions.
     */
    public void invalidateInterface()
    {
        setIndicatorsMode();
    }

    /**
     * Only SNR and MER modes carry a noise level, so in PWR mode the level stays as it was, while
     * the FEC flag is updated in every mode.
     */
    public void updateNoiseLevels()
    {
        switch (svIndicator.getMode())
        {
            case SNR:
                svIndicator.setNoiseLevel(signalInfo.getNoiseLevelCN());
                break;
            case MER:
                svIndicator.setNoiseLevel(signalInfo.getNoiseLevelMER());
                break;
        }
        svIndicator.setFecDetected(drhdDevice.isFecDetected());
    }

    /**
     * The null check covers calls that arrive before onCreateView.
     */
    public void invalidateConstellationView()
    {
        if (constellationView != null) constellationView.invalidate();
    }

    @Override
    public void onClick(View v)
    {
        // Clicking the title, value, subtitle or scale cycles forward; clicking an item view
        // selects that measure directly.
        switch (v.getId())
        {
            case R.id.constellationView3:
                mainActivityListener.showConstellation();
                break;
            case R.id.tvMainTitle:
            case R.id.tvMainValue:
            case R.id.tvMainSmallTitle:
                selectNextIndicator(false);
                break;
            case R.id.mainIndicator:
                selectNextIndicator(false);
                break;
            case R.id.miv1:
                setMainIndicatorMode(ScaleView.ScaleViewMode.SNR);
                break;
            case R.id.miv2:
                setMainIndicatorMode(ScaleView.ScaleViewMode.PWR);
                break;
            case R.id.miv3:
                setMainIndicatorMode(ScaleView.ScaleViewMode.MER);
                break;
        }
    }
}
