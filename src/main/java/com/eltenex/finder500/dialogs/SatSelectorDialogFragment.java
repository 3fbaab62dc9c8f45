/*
 * Shows a dialog listing satellites with checkboxes, where ticking one sets that satellite's
 * selected flag and retitles the dialog with how many are selected. The caller passes the list
 * through setSatellites and a listener through setSatSelectorListener. The same list object is
 * held by this fragment, by the adapter and by the parser, so selection state lives in the list
 * elements themselves. The next button dismisses the dialog and runs a LyngsatTpParser on the
 * list, showing a progress dialog meanwhile and handing the parser's result to the listener. The
 * stop button clears the list and dismisses.
 */
package com.eltenex.finder500.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenex.base.BaseBand;
import com.eltenex.base.SatelliteLyng;
import com.eltenex.finder500.R;
import com.eltenex.parsers.LyngsatTpParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SatSelectorDialogFragment extends DialogFragment {

	private SatSelectorListener listener;
	/**
	 * Replaced by setSatellites, which must be called before onCreateView so the adapter wraps the
	 * caller's list rather than this empty one.
	 */
	List<BaseBand> satelliteArrayList = new ArrayList<>();
	ArrayAdapter<BaseBand> adapter;
	Context context;
	ProgressDialog pd;

	public void setSatSelectorListener(SatSelectorListener mListener) {
		listener = mListener;
	}

	public static SatSelectorDialogFragment newInstance() {
		return new SatSelectorDialogFragment();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_satellite_select, container, false);
		getDialog().setTitle(R.string.select_satellites);

		// navigate forward
		Button nextArrow = (Button) view.findViewById(R.id.buttonNext);
		nextArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is gone before parsing starts, so the callbacks below use the context
				// captured in onAttach rather than this fragment's view.
				dismiss();

				LyngsatTpParser tp = new LyngsatTpParser();
				tp.setTranspLyngParserListener(new LyngsatTpParser.TranspLyngParserListener() {
					@Override
					public void onPreExecute() {
						// Indeterminate and cancelable progress dialog; pd must exist before
						// onProgressUpdate or onPostExecute touch it.
						pd = ProgressDialog.show(context, context.getString(R.string.phtt_loading_from_web), context.getString(R.string.phtt_wait), true, true);
					}

					@Override
					public void onProgressUpdate(int totalSize) {
						// A total of 12 shows as "12 " followed by the transponder-added text.
						pd.setMessage(totalSize + " " + context.getText(R.string.phtt_transp_added));
					}

					@Override
					public void onPostExecute(List<BaseBand> lyngsats) {
						// There is no null check here, so a listener must be set before the next
						// button is pressed.
						listener.onSelected(lyngsats);
						pd.dismiss();
					}
				});
				tp.execute(satelliteArrayList);
			}
		});

		// navigate stop
		Button btnStop = (Button) view.findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setSatellites keeps the reference rather than a copy, so this also empties the
				// caller's list.
				satelliteArrayList.clear();
				dismiss();
			}
		});

		ListView list = (ListView) view.findViewById(R.id.listView);
		// The adapter wraps the same list object, so element flag changes and clears show through
		// it.
		adapter = new SatelliteAdapter(context, android.R.layout.simple_list_item_1, satelliteArrayList);
		list.setAdapter(adapter);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	/**
	 * Sets available satellites
	 *
	 * @param satelliteArrayList list of satellites available
	 */
	public void setSatellites(List<BaseBand> satelliteArrayList) {
		this.satelliteArrayList = satelliteArrayList;
	}

	/**
	 * Inner class for handling list view
	 */
	private class SatelliteAdapter extends ArrayAdapter<BaseBand> {

		private final Context context;
		private final List<BaseBand> list;

		SatelliteAdapter(Context context, int textViewResourceId, List<BaseBand> lyngSatList) {
			super(context, textViewResourceId, lyngSatList);
			this.context = context;
			this.list = lyngSatList;
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.satellite_list_view, null);

				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.text = (TextView) view.findViewById(R.id.group_title);
				viewHolder.checkbox = (CheckBox) view.findViewById(R.id.selected);
				// One listener per inflated row; it reads its satellite from the checkbox tag, so
				// a recycled row acts on whichever element it currently shows.
				viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						@SuppressWarnings("rawtypes")
						SatelliteLyng element = (SatelliteLyng) viewHolder.checkbox.getTag();
						// Each list element must be a SatelliteLyng or these casts fail. With 3 of
						// 5 selected, the title becomes the satellites-selected text followed by
						// ": 3".
						element.setSelected(buttonView.isChecked());

						int selectedCount = 0;
						for (BaseBand o : list) {
							SatelliteLyng satellite = (SatelliteLyng) o;
							if (satellite.isSelected()) {
								selectedCount++;
							}
						}

						String count = String.format(Locale.getDefault(), "%s: %d", getString(R.string.satellites_selected), selectedCount);
						getDialog().setTitle(count);
					}
				});
				view.setTag(viewHolder);
				// The tag is set before setChecked below, so any change event it fires updates the
				// element this row now shows.
				viewHolder.checkbox.setTag(list.get(position));
			} else {
				ViewHolder recycledHolder = (ViewHolder) view.getTag();
				recycledHolder.checkbox.setTag(list.get(position));
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.text.setText(list.get(position).toString());

			SatelliteLyng element = (SatelliteLyng) list.get(position);
			// If the checkbox state differs, this fires onCheckedChanged, which writes the
			// element's own value back and refreshes the title count.
			holder.checkbox.setChecked(element.isSelected());

			return view;
		}

		class ViewHolder {
			protected TextView text;
			CheckBox checkbox;
		}
	}

	public interface SatSelectorListener {
		void onSelected(List<BaseBand> transpLyngArrayList);
	}
}
