/*
 * Shows converters loaded from XML in an expandable list, with one group per Converters set and
 * one child per Converter. When a child is tapped, it stores the choice through a BasePort and
 * closes the activity with RESULT_OK. onCreate rebuilds the incoming transponder from JSON. Each
 * onResume reloads the list through ConverterXmlParser, whose listener replaces the shared
 * converters list, marks the previously selected converter and refreshes the adapter. In
 * restricted mode the parser is filtered by working mode and transponder; if that yields no
 * converters, the list is loaded again without the filter. The adapter reads the converters list
 * and the activeBand and activeLnbId indices directly.
 */
package com.eltenex.bandeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.Converters;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.ConverterXmlParser;
import com.google.gson.Gson;

import java.util.ArrayList;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ConvertersEditFragment extends Fragment{
    private final String TAG=getClass().getSimpleName();

    private ExpandableListView elvMain;
    private BandsListAdapter adapter;

    /**
     * Static, so every instance of this fragment shares the same helper.
     */
    private static PreferenceHelper preferenceHelper=PreferenceHelper.getInstance();

    /**
     * Null when no transponder JSON was passed; otherwise its concrete class depends on the
     * working mode.
     */
    private BaseTransponder transponder;
    private int tpSelector;
    private Constants.WorkMode workingMode;
    private boolean restricted;
    /**
     * activeBand and activeLnbId hold the group and child positions of the previously selected
     * converter, or -1 when none matched; setActive sets them only in non-restricted mode.
     */
    private int activeBand=-1;
    private int activeLnbId=-1;

    /**
     * Replaced wholesale by each parser callback rather than filled in place.
     */
    private ArrayList<Converters> converters=new ArrayList<>();

    /**
     * These argument keys must match the ones onCreate reads back.
     */
    public static ConvertersEditFragment newInstance(String transponder, int tpSelector, Constants.WorkMode wm, boolean isRestricted){
        ConvertersEditFragment fragment=new ConvertersEditFragment();
        Bundle args=new Bundle();
        args.putString("transponder",transponder);
        args.putInt("transponder_selector",tpSelector);
        args.putSerializable("working_mode",wm);
        args.putBoolean("restricted",isRestricted);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle=getArguments();
        if (bundle!=null){
            restricted =bundle.getBoolean("restricted");
            workingMode =(Constants.WorkMode)bundle.get("working_mode");
            String tp =bundle.getString("transponder");
            if (tp!=null){
                Gson gson=new Gson();
                // Gson needs a concrete class to build, so the abstract BaseTransponder is
                // resolved by working mode: terrestrial gives Multiplex, wireless gives
                // WirelessTransponder, and any other mode gives Transponder.
                switch (workingMode){
                    case WM_TER:
                        transponder =gson.fromJson(tp, Multiplex.class);
                        break;
                    case WM_WRL:
                        transponder=gson.fromJson(tp, WirelessTransponder.class);
                        break;
                    default:
                        transponder =gson.fromJson(tp, Transponder.class);
                        break;
                }
            }
            tpSelector =bundle.getInt("transponder_selector");
        }
        // Created here so that onViewCreated can attach it before any data arrives.
        adapter=new BandsListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expandable,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        elvMain=view.findViewById(R.id.elvMain);
        elvMain.setAdapter(adapter);
        // Returning true tells the list view that the click was handled.
        elvMain.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            selectConverter(groupPosition, childPosition);
            return true;
        });
    }

    /**
     * Persists the tapped converter and its working mode, decides which transponder to keep, then
     * finishes the activity. The converter is stored last in every branch.
     */
    private void selectConverter(int groupPosition, int childPosition){
        Converter converter=converters.get(groupPosition).get(childPosition);
        // The converter's working mode is read as an ordinal into WorkMode; for example, 1 selects
        // the second constant.
        Constants.WorkMode wm=Constants.WorkMode.values()[converter.getWorkingMode()];
        preferenceHelper.setWorkingMode(wm);
        BasePort port=DrhdDevice.createBasePort(wm);
        port.setConverter(converter);
        // The hashCode serves as the saved selection id, and setActive later compares it with the
        // hashCodes of freshly loaded converters.
        preferenceHelper.setBandsSelected(converter.hashCode());
        // In restricted mode the selector and the incoming transponder are stored whatever
        // converter is chosen.
        if (restricted){
            port.storeSelectionInfo(tpSelector);
            port.storeTransponder(transponder);
        }
        else {
            if (port.isCompatible(transponder)) //keep current transponder only if the new converter is compatible with it
                port.storeTransponder(transponder);
            else if (workingMode==wm){   //same working mode as before: restore its stored intermediate frequency
                // This reads the intermediate frequency from a separately restored port for the
                // previous mode and applies it to the new port before its transponder is stored.
                port.setIntermediateFreq(getStoredIntermediateFreq(workingMode));
                port.storeTransponder(port.getTransponder());
            }
        }

        port.storeConverter(converter);
        // The launching screen receives RESULT_OK, with no data intent.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    //intermediate frequency of the stored converter and transponder for the given working mode
    private int getStoredIntermediateFreq(Constants.WorkMode wm){
        // A fresh port is built for each call. The converter is restored before the transponder,
        // and the intermediate frequency is read only after both.
        BasePort port=DrhdDevice.createBasePort(wm);
        port.restoreConverter();
        port.restoreTransponder();
        return port.getIntermediateFreq();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads on every resume, filtered only when restricted.
        loadFromXml(restricted);

        // Expands the group that holds the previously selected converter when setActive found one.
        if (activeBand!=-1) elvMain.expandGroup(activeBand);
    }

    /**
     * With needFilter, the parser is limited to the current working mode and transponder. An empty
     * result triggers a second, unfiltered parser whose XML filename is cleared.
     */
    void loadFromXml(boolean needFilter){
        ConverterXmlParser parser=initParser();
        if (needFilter) parser.setRestrictions(workingMode, transponder);
        parser.fetchXml();

        if (isBandsEmpty()){    //nothing found: load again without restrictions
            parser=initParser();
            parser.setXmlFilename(null);
            parser.fetchXml();
        }
    }

    /**
     * Each parser's listener swaps in the new list, marks the saved selection when not restricted,
     * redraws the list and opens the first group when there is at least one.
     */
    ConverterXmlParser initParser(){
        ConverterXmlParser parser=new ConverterXmlParser(getContext());
        parser.setParserListener(converters -> {
            this.converters =converters;
            if (!restricted) setActive(preferenceHelper.getBandsSelected());    //in non-restricted mode mark the converter selected earlier
            adapter.notifyDataSetChanged();
            if (this.converters.size()>0) elvMain.expandGroup(0);    //expand first group
        });
        return parser;
    }

    /**
     * Both indices are reset first so that no stale highlight survives a reload. If several
     * converters share the saved hashCode, the last match wins. The loop variable shadows the
     * field, which is why the field is reached through this.converters.
     */
    private void setActive(int id){
        activeLnbId=-1;
        activeBand=-1;
        for (Converters converters: converters)
            for (Converter converter: converters)
                if (converter.hashCode()==id){
                    // indexOf uses equals, so when two entries are equal it returns the position
                    // of the first.
                    activeLnbId=converters.indexOf(converter);
                    activeBand=this.converters.indexOf(converters);
                }
    }

    /**
     * True when there are no groups, or when every group is empty; for example, two groups of
     * sizes 0 and 0 give 0, which is true.
     */
    boolean isBandsEmpty(){
        int bands=0;
        for (Converters converters: converters) bands+=converters.size();
        return bands==0;
    }

    /**
     * An inner class so it can read the fragment's converters list and active indices directly;
     * group and child ids are their positions.
     */
    private class BandsListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return converters.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return converters.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return converters.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return converters.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows reuse convertView when one is given and only inflate a new row otherwise.
            View v=convertView;
            if (v==null){
                LayoutInflater vi=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v=vi.inflate(R.layout.ext_list_groupview,null);
            }
            TextView tvGroupTitle=v.findViewById(R.id.group_title);
            tvGroupTitle.setText(converters.get(groupPosition).toString());
            // Only the group at activeBand is tinted; every other group is reset to white, because
            // reused rows keep their previous color.
            if (groupPosition==activeBand) tvGroupTitle.setTextColor(getContext().getResources().getColor(R.color.colorSnr));
            else tvGroupTitle.setTextColor(Color.WHITE);
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Converter converter=converters.get(groupPosition).get(childPosition);

            //using android standard layout
            View v=LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2,null);
            TextView tvTitle=v.findViewById(android.R.id.text1);
            tvTitle.setText(converter.getTitle());
            TextView tvSub=v.findViewById(android.R.id.text2);
            tvSub.setText(converter.getSubtitle());

            // Both positions must match, because activeLnbId is only a child index and is the same
            // number in every group. The non-short-circuit & gives the same result as && here.
            boolean isActive=(groupPosition==activeBand)&(childPosition==activeLnbId);
            if (isActive){
                tvTitle.setTextColor(getContext().getResources().getColor(R.color.colorSnr));
                tvSub.setTextColor(getContext().getResources().getColor(R.color.colorSnr));
            }
            else {
                tvTitle.setTextColor(Color.WHITE);
                tvSub.setTextColor(Color.WHITE);
            }
            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    }
}
