/*
 * Shared base for editor screens that show bands as groups and their transponders as children in
 * an ExpandableListView. Subclasses supply the parser, XML storing, band and transponder editing,
 * and the info text. The base handles the list, the context menu actions and picking a
 * transponder. onResume reloads from XML and re-expands the last selection; onPause saves the list
 * state and writes back to XML. Selections are packed as group*1000+child, and the host activity,
 * which must implement SateditEventListener, receives the counts after every change.
 */
package com.eltenex.sateditor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.bandeditor.ConvertersActivity;
import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.sateditor.interfaces.SateditEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseEditFragment extends Fragment
{
	final String TAG = getClass().getSimpleName();

	/**
	 * Last selected group and child, decoded in onResume; getChildView highlights the row that
	 * matches both.
	 */
	private int storedGroupPosition;
	private int storedChildPosition;

	/**
	 * Static, so every instance of every subclass shares the same helper objects.
	 */
	static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
	static XmlResourcesHelper xmlResHelper = XmlResourcesHelper.getInstance();

	private ExpandableListView elvMain;
	private BaseListAdapter adapter;
	/**
	 * List view state saved in onPause and reapplied in onViewCreated when the view is rebuilt,
	 * keeping scroll and expansion.
	 */
	private Parcelable state;

	/**
	 * Replaced as a whole by setBaseBands; the adapter reads this field on every call, so it
	 * always shows the current list.
	 */
	ArrayList<BaseBand> bands = new ArrayList<>();

	private SateditEventListener sateditEventListener;

	private Constants.WorkMode workMode;

	abstract String makeInfoString(int bandsCount, int transpondersCount);
	abstract void setEmptyBaseBand();
	abstract BaseXmlParser initParser();
	abstract void editBand(int groupPosition, boolean isNew);

	protected abstract int getGroupContextMenu();
	abstract void editTransponder(int groupPosition, int childPosition, boolean isNew);

	abstract void storeToXml();
	/**
	 * Receives group and child separately, while the port's storeSelectionInfo gets the packed
	 * group*1000+child form.
	 */
	abstract void storeSelectionInfo(int groupSelection, int child);
	// -1001 decodes to group -1 and child -1, i.e. nothing selected
	int restoreFromPreferences() { return -1001; }

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_expandable, container, false);
	}

	/**
	 * Builds the long-press menu: a band gets the subclass menu from getGroupContextMenu, and a
	 * transponder gets the shared transponder menu. The header shows the band, with the
	 * transponder text in front for a child.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		Boolean isGroup = ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
		String headerTitle;
		int gp = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		headerTitle = bands.get(gp).toString();

		if (!isGroup)
		{
			inflater.inflate(R.menu.se_transp_context_menu, menu);
			int cp = ExpandableListView.getPackedPositionChild(info.packedPosition);
			headerTitle = bands.get(gp).getTransponders().get(cp).toString() + " - " + headerTitle;
		}
		else
			inflater.inflate(getGroupContextMenu(), menu);

		menu.setHeaderTitle(headerTitle);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Created here rather than in onViewCreated because it needs the context; onViewCreated
		// then attaches it to the list.
		adapter = new BaseListAdapter(context);

		try
		{
			// The host must implement SateditEventListener; otherwise attaching fails with a
			// ClassCastException.
			sateditEventListener = (SateditEventListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
		}
	}

	@Override
	public void onPause()
	{
		// Saved before super.onPause and before the view can be torn down, so onViewCreated can
		// restore it later.
		state = elvMain.onSaveInstanceState();
		super.onPause();
		storeToXml();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		loadFromXml();
		// Unpacks group*1000+child: 2005 gives group 2, child 5; the default -1001 gives
		// -1001/1000 = -1 and -1001%1000 = -1, meaning nothing selected.
		int pos = restoreFromPreferences();
		storedGroupPosition = pos / 1000;
		storedChildPosition = pos % 1000;
		// Restores only when both parts are set, and only if the freshly loaded list still has
		// that group and that child.
		if(storedGroupPosition != -1 & storedChildPosition != -1)
		{
			ExpandableListAdapter listAdapter = elvMain.getExpandableListAdapter();
			if(listAdapter.getGroupCount() > storedGroupPosition)
			{
				elvMain.expandGroup(storedGroupPosition);
				if(listAdapter.getChildrenCount(storedGroupPosition) > storedChildPosition)
					elvMain.setSelectedChild(storedGroupPosition, storedChildPosition, true);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		Boolean isGroup = ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP;

		int transponderPosition;
		int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);

		// Group menu items are shifted by 1000 so group and transponder actions keep separate case
		// labels in one switch, for example the band edit item is matched as sescm_edit + 1000.
		switch (isGroup ? item.getItemId()+1000 : item.getItemId())
		{
			case R.id.sescm_delete + 1000:
				removeBand(groupPosition);
				return true;
			case R.id.secm_delete:
				transponderPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
				removeTransponder(groupPosition, transponderPosition);
				return true;
			case R.id.sescm_edit + 1000:
				editBand(groupPosition, false);
				return true;
			case R.id.secm_edit:
				transponderPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
				editTransponder(groupPosition, transponderPosition, false);
				return true;
			case R.id.sescm_top + 1000:
				moveBandToTop(groupPosition);
				return true;
			case R.id.secm_top:
				transponderPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
				setTransponderToTop(groupPosition, transponderPosition);
				return true;
			case R.id.sescm_add_transponder + 1000:
				// Adding to a band opens the transponder editor as new at position 0 of that band.
				editTransponder(groupPosition, 0, true);
				return true;
			case R.id.secm_insert:
				transponderPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
				editTransponder(groupPosition, transponderPosition, true);
				return true;
			case R.id.sescm_add_satellite + 1000:
				editBand(groupPosition, true);
				break;
		}


		// Items no case handled, and the add-satellite item after its break, are passed on to
		// onOptionsItemSelected.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		elvMain = view.findViewById(R.id.elvMain);
		elvMain.setAdapter(adapter);

		elvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// A tap picks the transponder and closes the activity with RESULT_OK, also when
				// makeTransponderSelection has started the converter list instead.
				makeTransponderSelection(groupPosition, childPosition);
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				return true;
			}
		});

		// Lets the subclass set its empty band before any saved list state is applied.
		setEmptyBaseBand();
		registerForContextMenu(elvMain);

		if(state != null)
			elvMain.onRestoreInstanceState(state);
	}

	/**
	 * Checks the transponder against the converter restored for the port of the current work mode.
	 * If it fits, the selection is stored both unpacked and packed (group 1, child 3 gives 1003),
	 * along with the work mode and the transponder. Otherwise ConvertersActivity is started with
	 * the transponder, its packed position and the work mode.
	 */
	void makeTransponderSelection(int groupPosition, int childPosition)
	{
		BaseTransponder transponder = bands.get(groupPosition).getTransponders().get(childPosition);
		BasePort port = DrhdDevice.createBasePort(getWorkMode());
		port.restoreConverter();
		if(port.isCompatible(transponder))
		{
			storeSelectionInfo(groupPosition, childPosition);
			port.storeSelectionInfo(groupPosition * 1000 + childPosition);
			preferenceHelper.setWorkingMode(workMode);
			port.storeTransponder(transponder);
		}
		else
		{
			// Current converter doesn't fit the transponder: open the converter list
			Intent intent = new Intent(getActivity(), ConvertersActivity.class);
			intent.putExtra("transponder", transponder.serialize());
			intent.putExtra("transponder_selector", groupPosition * 1000 + childPosition);
			intent.putExtra("working_mode", getWorkMode());
			intent.putExtra("restricted", true);
			startActivity(intent);
		}
	}

	/**
	 * Emptiness is judged by transponder count; if the configured XML yields none, a second fresh
	 * parser with its file name set to null is fetched instead.
	 */
	void loadFromXml()
	{
		BaseXmlParser parser = initParser();
		parser.fetchXml();
		if(isBandsEmpty())
		{
			parser = initParser();
			parser.setXmlFilename(null);
			parser.fetchXml();
		}
	}

	/**
	 * The cast requires the caller to pass an ArrayList; the list is used as given, and counts and
	 * rows refresh at once.
	 */
	public void setBaseBands(List<BaseBand> bands)
	{
		this.bands = (ArrayList<BaseBand>) bands;
		updateInfo();
	}

	/**
	 * Returns null when either index is out of range, after printing the stack trace, so callers
	 * must check for null.
	 */
	BaseTransponder getTransponder(int groupPosition, int childPosition)
	{
		BaseTransponder transponder = null;
		try
		{
			transponder = bands.get(groupPosition).getTransponders().get(childPosition);
		} catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		return transponder;
	}

	/**
	 * bandsCount counts bands and transpondersCount counts transponders across all bands.
	 */
	void updateInfo()
	{
		String infoStr;
		int bandsCount=0, transpondersCount=0;
		for(BaseBand b : bands)
		{
			bandsCount++;
			transpondersCount += b.getSize();
		}

		infoStr = makeInfoString(bandsCount, transpondersCount);

		// Runs after every change to bands: the activity gets the new info text first, then the
		// list is redrawn.
		sateditEventListener.updateInfo(infoStr);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The adapter's group at this position is the same element of bands, so the removal shows up
	 * directly.
	 */
	private void removeTransponder(int groupPosition, int childPosition)
	{
		((BaseBand) adapter.getGroup(groupPosition)).getTransponders().remove(childPosition);
		updateInfo();
	}

	private void setTransponderToTop(int groupPosition, int childPosition)
	{
		ArrayList transponders = ((BaseBand) adapter.getGroup(groupPosition)).getTransponders();
		// remove returns the element it took out, which is reinserted at 0: transponders [A,B,C]
		// with child 2 become [C,A,B].
		transponders.add(0, transponders.remove(childPosition));
		updateInfo();
	}

	private void removeBand(int groupPosition)
	{
		bands.remove(groupPosition);
		updateInfo();
	}

	private void moveBandToTop(int groupPosition)
	{
		// Same move for bands: bands [A,B,C] with group 1 become [B,A,C].
		bands.add(0, bands.remove(groupPosition));
		updateInfo();
	}

	/**
	 * Counts transponders, not bands, so a list whose bands all have size 0 is treated as empty.
	 */
	boolean isBandsEmpty()
	{
		int size = 0;
		for(BaseBand b : bands)
			size += b.getSize();
		return size == 0;
	}

	public Constants.WorkMode getWorkMode()
	{
		return workMode;
	}

	public void setWorkMode(Constants.WorkMode workMode)
	{
		this.workMode = workMode;
	}

	/**
	 * Reads the fragment's bands on every call, so notifyDataSetChanged after replacing or editing
	 * bands is enough to refresh it.
	 */
	class BaseListAdapter extends BaseExpandableListAdapter
	{
		private final Context mContext;

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		BaseListAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		public int getGroupCount()
		{
			return bands.size();
		}

		public int getChildrenCount(int groupPosition)
		{
			// A band with a null transponder list is shown with no children.
			if(bands.get(groupPosition).getTransponders() != null)
				return bands.get(groupPosition).getTransponders().size();
			else
				return 0;
		}

		public Object getGroup(int groupPosition)
		{
			return bands.get(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition)
		{
			return bands.get(groupPosition).getTransponders().get(childPosition);
		}

		/**
		 * IDs are plain positions, so they change whenever a band or transponder is moved or
		 * removed.
		 */
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater;
			if (convertView == null)
			{
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.ext_list_groupview, null);
			}
			TextView tvTitle = convertView.findViewById(R.id.group_title);

			BaseBand band = bands.get(groupPosition);
			// The group row shows the band text with its transponder count, for example "Band
			// (12)".
			tvTitle.setText(String.format(Locale.getDefault(), "%s (%d)", band.toString(), band.getSize()));

			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			BaseTransponder transponder = bands.get(groupPosition).getTransponders().get(childPosition);

			// Child rows are always inflated fresh, ignoring convertView, so the colour and
			// enabled state set below apply to a new view.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.transponder_list_view, null);
			TextView textView = convertView.findViewById(R.id.TextChild);
			textView.setText(transponder.toString());

			// The selection restored in onResume gets the highlight colour; every other row is
			// white.
			if(groupPosition == storedGroupPosition & childPosition == storedChildPosition)
				textView.setTextColor(ContextCompat.getColor(mContext, R.color.colorSnr));
			else
				textView.setTextColor(Color.WHITE);

			// The row for the first transponder of the first band is disabled.
			if(groupPosition == 0 && childPosition == 0)
			{
				convertView.setEnabled(false);
			}

			return convertView;
		}
	}
}
