/*
 * Shows one power indicator for the device's PWR measure: a scale view, a title and a value text.
 * It also holds buttons for the LNB power dialog, the band dialog and the DiSEqC type dialog, plus
 * DiSEqC views that pass selected command bytes straight to the device. onAttach takes the device
 * and the label arrays from the host activity, so it must run before any click handler or onResume
 * uses them. onCreateView wires the views, and onViewCreated fits the text sizes once layout is
 * known and saves them. onResume binds the measure item, rebuilds the scale divisions and restores
 * the stored DiSEqC type.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.eltenex.finder500.R;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.FloatMeasureItem;
import com.eltenex.finder500.dialogs.DiseqcTypeDialogFragment;
import com.eltenex.finder500.dialogs.PowerDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.Diseqc10View;
import com.eltenex.finder500.views.Diseqc11View;
import com.eltenex.finder500.views.DiseqcBaseView;
import com.eltenex.finder500.views.MeasureItemView;
import com.eltenex.finder500.views.ScaleView;

import java.util.Locale;

public class SpectrumIndicatorFragment extends Fragment{
    public static final String TAG = "SpeIndFrag";
    /**
     * One preference store is shared by every instance. It holds the fitted text sizes and the
     * chosen DiSEqC type between sessions.
     */
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    /**
     * This is written by the layout listener. It is only used to wait for a nonzero width before
     * checking the text sizes.
     */
    private int fragmentWidth;
    private DrhdDevice drhdDevice;
    private FloatMeasureItem miPWR;
    private MeasureItemView mivPwr;
    private MainActivityInterface mainActivityListener;
    private ScaleView svIndicator;
    private TextView tvIndicatorTitle, tvIndicatorValue;
    private Diseqc10View diseqc10;
    private Button btnPower, btnDiseqc;
    private ViewAnimator diseqcViewAnimator;
    private String[] powerModes;
    private String[] diseqcVariants;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view =  inflater.inflate(R.layout.fragment_spectrum_indicator, container, false);
        btnPower = (Button) view.findViewById(R.id.btnPower);
        btnPower.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The dialog opens with the device's current working mode and port power mode. Its
                // listener applies the chosen mode to the device and then dismisses the dialog
                // itself.
                final PowerDialogFragment powerDialogFragment = PowerDialogFragment.newInstance(
                        drhdDevice.getWorkingMode(),
                        drhdDevice.getBasePort().getPowerMode());
                powerDialogFragment.setPowerDialogListener(powerMode -> {
                    drhdDevice.setPowerMode(powerMode);
                    powerDialogFragment.dismiss();
                });
                powerDialogFragment.show(fragmentManager, "power_dialog");
            }
        });

        Button btnLnb = (Button) view.findViewById(R.id.btnLnb);
        btnLnb.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The band dialog belongs to the host activity, which receives the device's
                // current transponder.
                mainActivityListener.showBandDialog(drhdDevice.getTransponder());
            }
        });

        btnDiseqc = (Button) view.findViewById(R.id.btnDiseqc);
        btnDiseqc.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                DiseqcTypeDialogFragment diseqcTypeDialogFragment = new DiseqcTypeDialogFragment();
                // The chosen type goes through setDiseqc, which updates the button label, the
                // stored preference and the displayed DiSEqC view together.
                diseqcTypeDialogFragment.setDiseqcTypeDialogListener(diseqcType -> setDiseqc(diseqcType));
                diseqcTypeDialogFragment.show(fragmentManager, "diseqc");
            }
        });
        diseqcViewAnimator = (ViewAnimator) view.findViewById(R.id.vaDiseqc);
        diseqc10 = (Diseqc10View) view.findViewById(R.id.flDiseqc10);
        // The DiSEqC views only produce bytes. The fragment forwards them to the device unchanged,
        // and the same listener is used for diseqc11 below.
        diseqc10.setDiseqcListener(new DiseqcBaseView.DiseqcListener(){
            @Override
            public void onCommandSelected(byte[] bytes){
                drhdDevice.sendDiseqcCommand(bytes);
            }
        });

        Diseqc11View diseqc11 = (Diseqc11View) view.findViewById(R.id.flDiseqc11);
        diseqc11.setDiseqcListener(new DiseqcBaseView.DiseqcListener(){
            @Override
            public void onCommandSelected(byte[] bytes){
                drhdDevice.sendDiseqcCommand(bytes);
            }
        });


        tvIndicatorTitle = (TextView) view.findViewById(R.id.tvMainTitle);
        tvIndicatorValue = (TextView) view.findViewById(R.id.tvMainValue);
        svIndicator = (ScaleView) view.findViewById(R.id.mainIndicator);
        // This item view is created in code and never added to the layout here. It exists so the
        // scale view and the value text can read one shared item.
        mivPwr = new MeasureItemView(getContext());
        mivPwr.setTitle(getResources().getString(R.string.mf_pwr_title));
        // Each change of the measure redraws the scale and rewrites the value text from the same
        // item, which keeps the two in step.
        mivPwr.setBaseMeasureItemViewListener(new MeasureItemView.BaseMeasureItemViewListener(){
            @Override
            public void onItemViewChanged(MeasureItemView item){
                svIndicator.invalidateView();
                tvIndicatorValue.setText(item.valueToString());
            }
        });
        // A stored size of -1 means no fitted size has been saved yet, so the layout defaults stay
        // until the layout listener below saves sizes. The stored indicator size goes to the value
        // text and the stored miv size goes to the title, matching how they are saved.
        float textSize = preferenceHelper.getSpectrumIndicatorSize();
        if(textSize != -1f){
            tvIndicatorValue.setTextSize(textSize );
        }
        textSize = preferenceHelper.getSpectrumMivSize();
        if(textSize != -1f){
            tvIndicatorTitle.setTextSize(textSize );
        }

        svIndicator.invalidateView();
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        final RelativeLayout rlIndicator = (RelativeLayout) view.findViewById(R.id.rlMainIndicator);
        ViewTreeObserver vto = view.getViewTreeObserver();
        // Global layout can fire many times. The listener removes itself only after the width is
        // known and the title fits, so each pass before that shrinks the text by one sp and waits
        // for the next layout.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                fragmentWidth = getView().getWidth();
                if(fragmentWidth > 0 && checkMeasuresSize()){
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }

            // Shrinks the texts step by step until the title takes no more than about a third of the indicator
            private boolean checkMeasuresSize(){
                TextView tvTitle = (TextView) view.findViewById(R.id.tvMainTitle);
                TextView tvValue = (TextView) view.findViewById(R.id.tvMainValue);
                // Worked example: with an indicator 300 px wide and a title 120 px wide, the ratio
                // is 0.4, which is above 0.342, so the title shrinks. A 102 px title gives 0.34
                // and passes.
                if((float) tvTitle.getWidth()/(float) rlIndicator.getWidth() > 0.342){
                    // getTextSize returns pixels. Dividing by scaledDensity gives sp, so the value
                    // set back in SP units stays consistent. For example, 48 px at a scaledDensity
                    // of 3 is 16 sp, so the title becomes 15 sp and the value becomes 27 sp.
                    float titleSize = tvTitle.getTextSize()/getResources().getDisplayMetrics().scaledDensity;
                    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize - 1f);
                    tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1.8f*(titleSize - 1f));
                    return false;
                }
                float textSize = tvTitle.getTextSize()/getResources().getDisplayMetrics().scaledDensity;
                // Saving the fitted sizes lets the next onCreateView start at them, so the check
                // passes on the first layout instead of shrinking again.
                preferenceHelper.setSpectrumMivSize(textSize);
                preferenceHelper.setSpectrumIndicatorSize(1.8f*textSize);
                return true;
            }
        });
    }

    private void setDiseqc(int diseqcType){
        // Types at or above the array length show the last label.
        btnDiseqc.setText(diseqcVariants[diseqcType < diseqcVariants.length ? diseqcType : diseqcVariants.length-1]);
        // The type is stored so that onResume can restore the same selection next time.
        preferenceHelper.setDiseqcType(diseqcType);
        // Children are addressed in reverse: type 0 shows child 2 and type 2 shows child 0.
        // This assumes the animator holds three children.
        diseqcViewAnimator.setDisplayedChild(2 - diseqcType);
        ((DiseqcBaseView) diseqcViewAnimator.getCurrentView()).setDiseqcHelper();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The cast fails unless the host activity implements MainActivityInterface, and it is
        // rethrown with the context's description. The device and both string arrays are loaded
        // here so they exist before onCreateView's listeners and onResume run.
        try{
            mainActivityListener = (MainActivityInterface) context;
            drhdDevice = mainActivityListener.getDrhdDevice();
            powerModes = getResources().getStringArray(R.array.power_mode);
            diseqcVariants = getResources().getStringArray(R.array.diseqcList);
        }
        catch( ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        toggleFragmentControls();
        miPWR = mainActivityListener.getDrhdDevice().getSignalInfo().getMiPWR();
        // The value is set to the lowest possible float so that no reading from a previous session
        // remains on the scale.
        miPWR.setValue(-Float.MAX_VALUE);
        mivPwr.setItem(miPWR);
        svIndicator.setContainer(ScaleView.Container.SPECTRUM);
        setMainIndicatorMode(ScaleView.ScaleViewMode.PWR);
        setIndicatorMode();
        setDiseqc(preferenceHelper.getDiseqcType());
    }

    private void setMainIndicatorMode(ScaleView.ScaleViewMode mode){
        svIndicator.setMode(mode);
        svIndicator.setItem(mivPwr);
        tvIndicatorTitle.setText(mivPwr.getTitle());
        tvIndicatorValue.setText(mivPwr.valueToString());
        svIndicator.invalidateView();
    }

    private void setIndicatorMode(){
        // Old divisions are cleared first, so repeated onResume calls don't stack duplicate marks.
        miPWR.clear();
        if(isSatMode()){
            miPWR.addDivision(-50f, "right");
            miPWR.addDivision(10f, "left");
            miPWR.addDivision(50f, "left");
            miPWR.addDivision(90f, "left");
            miPWR.addDivision(140f, "left");
        }
        else{
            miPWR.addDivision(-50f, "right");
            miPWR.addDivision(10f, "left");
            miPWR.addDivision(50f, "left");
            miPWR.addDivision(90f, "left");
            miPWR.addDivision(140f, "left");
        }
        if(svIndicator != null) svIndicator.invalidateView();
    }

    private boolean isSatMode(){
        return drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT;
    }

    public void reset(){
        try{
            // If this is called before onResume has set miPWR, the failure is caught and only
            // logged.
            miPWR.setValue(-Float.MAX_VALUE);
            svIndicator.reset();
        }
        catch( Exception e){
            e.printStackTrace();
        }
    }

    public void resetToDefaults(){
        // This holds the child count, so setDiseqc receives count minus one. With three children
        // that is type 2, which the reverse mapping shows as child 0.
        int lastChild = diseqcViewAnimator.getChildCount();
        for(int i = 0; i < lastChild; i++){
            ((DiseqcBaseView) diseqcViewAnimator.getChildAt(i)).resetSelector();
        }
        setDiseqc(lastChild - 1);
    }

    public void toggleFragmentControls(){
        try{
            // The power button is shown only when the device is not a sat id. Its label is "LNB: "
            // followed by the power-mode name, indexed by the port's power mode.
            btnPower.setVisibility(!drhdDevice.isSatId() ? View.VISIBLE : View.INVISIBLE);
            String lnb = String.format(Locale.getDefault(), "LNB: %s", powerModes[drhdDevice.getBasePort().getPowerMode()]);
            btnPower.setText(lnb);
            final boolean isSatMode = isSatMode();
            // The DiSEqC controls apply only in satellite mode.
            btnDiseqc.setVisibility(isSatMode ? View.VISIBLE : View.INVISIBLE);
            diseqcViewAnimator.setVisibility(isSatMode ? View.VISIBLE : View.INVISIBLE);
        }
        catch( Exception e){
            e.printStackTrace();
        }
    }
}
