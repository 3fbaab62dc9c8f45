/*
 * Hosts up to three editor tabs (satellite, terrestrial and wireless) in a FragmentTabHost. Bits
 * of showModes choose which tabs appear, and tab switches are forwarded to a SelectorListener. The
 * work mode and the mask arrive through newInstance arguments, and onResume selects the tab
 * matching the work mode. Other methods reach the child editors through the child fragment
 * manager, using the tab tags.
 */
package com.eltenex.sateditor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.finder500.interfaces.Constants;

import java.util.List;

public class SelectorFragment extends Fragment {

    private Constants.WorkMode workingMode;
    /**
     * Bit mask of the tabs to add: bit 0 for sat, bit 1 for ter, bit 2 for gsm.
     */
    private int showModes;
    private SelectorListener listener;
    private FragmentTabHost mTabHost;
    private TextView tvInfo;
    private final String TAG = getClass().getSimpleName();

    public static final String SAT = "sat";
    public static final String TER = "ter";
    public static final String GSM = "gsm";

    public interface SelectorListener {
        void onSelected(String tabName);
    }

    public void setSelectorListener(SelectorListener listener)
    {
        this.listener = listener;
    }

    /**
     * Arguments go into a Bundle so that they survive the fragment being recreated.
     */
    public static SelectorFragment newInstance(Constants.WorkMode workMode, int showModes) {
        SelectorFragment fragment = new SelectorFragment();
        Bundle args = new Bundle();
        args.putSerializable("working_mode", workMode);
        args.putInt("show_modes", showModes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read also after recreation, which keeps them while the fields are lost.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("working_mode"))
                workingMode = (Constants.WorkMode) getArguments().getSerializable("working_mode");
            if (args.containsKey("show_modes"))
                showModes = getArguments().getInt("show_modes");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_transp_select, container, false);
        tvInfo = view.findViewById(R.id.tvInfo);
        mTabHost = view.findViewById(android.R.id.tabhost);

        mTabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);
        // Tabs are added in bit order, so a tab's index equals the number of lower set bits in the
        // mask.
        if ((showModes & 1) != 0)
            mTabHost.addTab(mTabHost.newTabSpec(SAT).setIndicator(getString(R.string.sat)),
                    SatelliteEditFragment.class, null);
        if ((showModes & (1 << 1)) != 0)
            mTabHost.addTab(mTabHost.newTabSpec(TER).setIndicator(getString(R.string.mux)),
                    TerrestrialEditFragment.class, null);
        if ((showModes & (1 << 2)) != 0)
            mTabHost.addTab(mTabHost.newTabSpec(GSM).setIndicator(getString(R.string.gsm)),
                    WirelessEditFragment.class, null);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tab changes made before a listener is set are not reported.
                if (listener != null) {
                    listener.onSelected(tabId);
                }
            }
        });
        return view;
    }

    public void onResume() {
        super.onResume();
        // The tab index counts only the shown lower-bit tabs. For example, with showModes 6 the ter
        // tab is at index 0 and the gsm tab at index 1.
        mTabHost.setCurrentTab(Integer.bitCount(showModes & ((1 << getNumber(workingMode)) - 1)));
    }

    /**
     * Returns the bit index of the mode in showModes, with WM_SAT and any unlisted mode mapped to
     * 0. If that bit is not set, onResume lands on the next shown tab. For example, with showModes
     * 5 and WM_TER, bitCount(5 & 1) = 1 selects the gsm tab.
     */
    private int getNumber(Constants.WorkMode workingMode) {
        int number = 0;

        switch(workingMode) {
            case WM_TER:
                number = 1;
                break;
            case WM_WRL:
                number = 2;
                break;
            case WM_SAT: default:
                number = 0;
                break;
        }
        return number;
    }

    public void storeToXmlDate() {
        // The cast relies on the tab tagged SAT holding a SatelliteEditFragment.
        SatelliteEditFragment satelliteEditFragment = (SatelliteEditFragment) getEditFragment(SAT);
        satelliteEditFragment.storeToXmlDate();
    }

    /**
     * FragmentTabHost tags each tab's fragment with its tab id, so SAT, TER and GSM find the
     * matching editor.
     */
    private BaseEditFragment getEditFragment(String tag){
        return (BaseEditFragment) getChildFragmentManager().findFragmentByTag(tag);
    }

    public void updateInfo(String info){
        tvInfo.setText(info);
    }

    public void setBaseBands(List<BaseBand> baseBands, String tag){
        BaseEditFragment baseEditFragment = (BaseEditFragment) getChildFragmentManager().findFragmentByTag(tag);
        // Nothing is passed when the fragment for that tag has not been created.
        if (baseEditFragment != null) baseEditFragment.setBaseBands(baseBands);
    }

    public int getCurrentMode(){
        // Returns the tab index, which differs from the work mode's bit number when lower tabs are
        // hidden.
        return mTabHost.getCurrentTab();
    }

    public Constants.WorkMode getWorkingMode() {
        return workingMode;
    }

    public void setWorkingMode(Constants.WorkMode workingMode) {
        this.workingMode = workingMode;
    }

}
