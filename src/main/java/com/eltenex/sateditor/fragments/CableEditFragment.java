/*
 * Shows cable bands and their transponders in a two-level expandable list, loading them from a
 * cable.xml file in the Download folder of external storage, or from the bundled cable resource
 * when that file is absent. onAttach builds the adapter and requires the host to implement
 * SateditEventListener. onViewCreated binds the list and adds a placeholder band if the list is
 * empty. Each onResume clears the list and reloads it. The adapter reads cablesList directly, so
 * every change to the list is followed by notifyDataSetChanged.
 */
package com.eltenex.sateditor.fragments;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.Cable;
import com.eltenex.base.CableTransponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.parsers.CablesXmlParser;
import com.eltenex.sateditor.interfaces.SateditEventListener;

import java.io.File;
import java.util.ArrayList;

public class CableEditFragment extends Fragment {

    private final String LOG_TAG = "CableEditFragment" ;
	private final String FILENAME_SD = "cable.xml";
	private CablesListAdapter adapter;
    private ExpandableListView elvMain;
	private ArrayList<Cable> cablesList = new ArrayList<>();
	private DrhdDevice drhdDevice;
    private SateditEventListener sateditEventListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Created here, before onViewCreated binds it to the list, because the adapter needs the
		// context to inflate rows.
		adapter = new CablesListAdapter(context);

		try {
			// A host that does not implement the interface fails fast, with the cast error
			// rethrown carrying the host's name.
			sateditEventListener = (SateditEventListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
		}

	}

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       return inflater.inflate(R.layout.fragment_expandable, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        elvMain = view.findViewById(R.id.elvMain);
        elvMain.setAdapter(adapter);

        // Returning true reports the child click as consumed, so the list does no default handling
        // for it.
        elvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
				Cable cable = cablesList.get(groupPosition);
				CableTransponder cableTransponder = cable.getTransponders().get(childPosition);

                return true;
			}
		});

		setEmptyCable();

		registerForContextMenu(elvMain);
    }

    /**
     * Adds a band only when the list has no groups, and always at index 0.
     */
    public void setEmptyCable(){
		if (cablesList.size() == 0) {
			Cable cable = new Cable(getText(R.string.sef_new_band).toString());
			setCables(0, cable, false);
		}
	}

    /**
     * With updating true, only the name is copied onto the band already at groupPosition, which
     * must exist; otherwise the cable is inserted there, shifting later bands, e.g. [A, B] with
     * setCables(1, C, false) becomes [A, C, B].
     */
    public void setCables(int groupPosition, Cable cable, boolean updating) {
        if (updating) {
            Cable oldCable = cablesList.get(groupPosition);
            oldCable.setName(cable.getName());
        } else {
            cablesList.add(groupPosition, cable);
        }
        adapter.notifyDataSetChanged();
    }


	/**
	 * Runs on every resume, so bands held in memory are replaced by what the file or resource
	 * holds, including the placeholder added in onViewCreated.
	 */
	public void onResume() {
		super.onResume();

		loadFromXml("Download", FILENAME_SD);
  	}

	private void loadFromXml(String path, String fileName) {
		XmlResourceParser resourceParser;

		// With path "Download" this resolves to the external storage root, then Download, then
		// cable.xml.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + path + File.separator + fileName);
		// Cleared first so that either parser fills an empty list.
		cablesList.clear();
		// A directory with that name, or no file at all, falls back to the bundled resource.
		if (file.exists() && file.isFile() ) {
            //use the custom file name
            CablesXmlParser cablesXmlParser = new CablesXmlParser(file);
            cablesXmlParser.fetchXML(cablesList);
		} else {
			resourceParser = getResources().getXml(R.xml.cable);
            CablesXmlParser cablesXmlParser = new CablesXmlParser(resourceParser);
            cablesXmlParser.fetchXMLfromResources(cablesList);
		}
		adapter.notifyDataSetChanged();
	}

	private class CablesListAdapter extends BaseExpandableListAdapter {

		class ViewHolder {
			protected CheckBox checkbox;
			protected TextView text;
		}

		public CablesListAdapter(Context context) {
			this.mContext = context;
		}

		private final Context mContext;

		public int getGroupCount() {
			return cablesList.size();
		}

		public int getChildrenCount(int groupPosition) {
			// A band with a null transponder list shows as a group with no children.
			return cablesList.get(groupPosition).getTransponders() != null ? cablesList.get(groupPosition).getTransponders().size() : 0;
		}

		public Object getGroup(int groupPosition) {
			return cablesList.get(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return cablesList.get(groupPosition).getTransponders().get(childPosition);
		}

		/**
		 * Ids are list positions, so an inserted band shifts the ids of those after it.
		 */
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;
		}
		//****display groups
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,ViewGroup parent) {
			// Group rows reuse convertView when the list offers one.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.ext_terrlist_view, null);
			}

			TextView tvInfo = convertView.findViewById(R.id.terrestrial_info);
			String info;
			Cable cable = cablesList.get(groupPosition);
			int transponderCount = cable.getTransponderCount();
			// With 3 transponders, the label is the cable's text followed by " (3)".
			info = String.format("%s (%d)", cable.toString(), transponderCount);
			tvInfo.setText(info);
			return convertView;
		}

		//****display item
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,View convertView, ViewGroup parent) {

			final Cable cable = cablesList.get(groupPosition);
			CableTransponder cableTransponder = cable.getTransponders().get(childPosition);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Child rows are inflated anew on every call and ignore convertView.
			convertView = inflater.inflate(R.layout.transponder_list_view, null);
			((TextView) convertView.findViewById(R.id.TextChild)).setText(cableTransponder.toString());

			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean areAllItemsEnabled() {
			return true;
		}
	}
}
