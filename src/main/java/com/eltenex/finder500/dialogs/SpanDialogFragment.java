/*
 * Lets the user pick a span from a list built from the span_items resource, with the device's
 * current span drawn in the accent color. newInstance packs the device's mode, span, RDA flag and
 * IF range width into arguments. onCreate turns these into a highlight label and a list prepared
 * by Util.prepareSpanList, which onCreateDialog shows. Picking an item decodes it with
 * Util.decodeSpan and passes its magnitude and sign to the listener.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltenex.finder500.R;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;

/**
 * Manual span selection
 */
public class SpanDialogFragment extends DialogFragment {

	public static final String CURRENT_SPAN = "current_span";
	public static final String IS_SATELLITE = "is_satellite";
	private static final String IS_RDA = "is_rda";
	private static final String MAX_SPAN = "max_span";

	private SpanDialogListener listener;
	// default value
	private boolean satMode = true;

	String currentSpan;
	ArrayList<String> spanItems;
	private int maxSpan;

	/**
	 * Creates a new instance for the given device
	 */
	public static SpanDialogFragment newInstance(DrhdDevice deviceStatus) {
		SpanDialogFragment fragment = new SpanDialogFragment();
		Bundle bundle = new Bundle();

		bundle.putBoolean(IS_SATELLITE, deviceStatus.getWorkingMode() == Constants.WorkMode.WM_SAT);
		bundle.putInt(CURRENT_SPAN, deviceStatus.getSpan());
		bundle.putBoolean(IS_RDA, deviceStatus.isRdaMode());
		// The maximum span is the width of the port's IF range, so maxIf 2150 and minIf 950 give
		// 1200.
		bundle.putInt(MAX_SPAN, (deviceStatus.getBasePort().getMaxIf() - deviceStatus.getBasePort().getMinIf()));

		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Sets listener
	 *
	 * @param mListener listener to notify about actions
	 */
	public void setSpanDialogListener(SpanDialogListener mListener) {
		listener = mListener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			satMode = getArguments().getBoolean(IS_SATELLITE);
			boolean isRDA = getArguments().getBoolean(IS_RDA);
			int span = getArguments().getInt(CURRENT_SPAN);

			// In RDA mode the label gets "SD: " for spans above 100 and "HD: " otherwise, so 250
			// gives "SD: 250" and 50 gives "HD: 50". Without RDA it is just "250". An item is
			// highlighted only if its text equals this label exactly.
			currentSpan = (isRDA) ? (span > 100) ? "SD: " : "HD: " : "";
			currentSpan += span;

			maxSpan = getArguments().getInt(MAX_SPAN);
		}

		// Without arguments, maxSpan stays 0 and satMode keeps its default of true.
		spanItems = Util.prepareSpanList(getResources().getStringArray(R.array.span_items), maxSpan, satMode);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		final SpanArrayAdapter adapter = new SpanArrayAdapter(getContext(), spanItems, currentSpan);
		dialogBuilder.setTitle(R.string.span_title)
				.setAdapter(adapter, (dialog, which) -> selectSpan(spanItems.get(which)));

		return dialogBuilder.create();
	}

	/**
	 * Sets chosen span, call listener
	 *
	 * @param item chosen value
	 */
	private void selectSpan(String item) {
		int selectedSpan = Util.decodeSpan(item);
		if (listener != null) {
			// The magnitude and the sign go separately: -20 gives (20, false), 20 gives (20,
			// true), and 0 gives (0, false).
			listener.onSpanUpdated(Math.abs(selectedSpan), selectedSpan > 0);
		}
	}

	class SpanArrayAdapter extends ArrayAdapter {

		private String orangeItem;
		private int accentColor;
		private int defaultColor;

		SpanArrayAdapter(@NonNull Context context, ArrayList<String> objects, String orangeItem) {
			super(context, android.R.layout.simple_list_item_1, objects);
			this.orangeItem = orangeItem;
			accentColor = ContextCompat.getColor(getContext(), R.color.colorSnr);
			defaultColor = Color.WHITE;
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			String item = (String) getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext())
						.inflate(android.R.layout.simple_list_item_1, null);
			}

			TextView textView = convertView.findViewById(android.R.id.text1);
			textView.setText(item);
			// The color is set on every bind because rows are reused, and a recycled highlighted
			// row would otherwise keep the accent.
			textView.setTextColor(item.equals(orangeItem) ? accentColor : defaultColor);

			return convertView;
		}
	}

	public interface SpanDialogListener {
		void onSpanUpdated(int value, boolean isPositive);
	}
}
