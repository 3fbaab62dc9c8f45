/*
 * Edits one terrestrial multiplex in a dialog. The multiplex arrives as a JSON string in the
 * fragment arguments and is parsed in onCreate. onCreateView shows it in two text fields and two
 * spinners. On Save the multiplex is written back as JSON through the UpdateListener set with
 * setUpdateListener, which must be set before Save is pressed. The system spinner drives the
 * bandwidth spinner: each system selection refills the shared alBandwidth list through
 * prepareBandwidth, so bw has to be loaded before the first call.
 */
package com.eltenex.sateditor.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.eltenex.R;
import com.eltenex.base.Multiplex;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class TrTerrEditDialog extends DialogFragment
{

	private Gson gson;
	EditText etFreq;
	EditText etChannel;
	Spinner spSystem;
	SpinnerAdapter adapterSystem;
	Spinner spBandwidth;
	ArrayAdapter<String> adapterBandwidth;
	Multiplex mpx;

	/**
	 * Backing list of adapterBandwidth; prepareBandwidth clears and refills it in place so the
	 * adapter keeps pointing at the same list object.
	 */
	ArrayList<String> alBandwidth = new ArrayList<>();
	ArrayList<String> alSystem = new ArrayList<>();
	/**
	 * The full bandwidth label array from resources; only a prefix of it is shown, depending on
	 * the system.
	 */
	private String[] bw;

	public void setUpdateListener(UpdateListener listener)
	{
		this.listener = listener;
	}
	private UpdateListener listener;

	/**
	 * A null string here leads onCreate to build a default multiplex instead of parsing.
	 */
	public static TrTerrEditDialog newInstance(String transponder)
	{
		TrTerrEditDialog f = new TrTerrEditDialog();

		Bundle b = new Bundle();
		b.putString("transponder", transponder);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		gson = new Gson();
		// Read also after recreation: the arguments are kept, the field is not.
		if (getArguments() != null)
		{
	// Инициализируем
			if(getArguments().containsKey("transponder"))
			{
				String json = getArguments().getString("transponder");
				if(json != null)
					mpx = gson.fromJson(json, Multiplex.class);

				// Falls back to a new default multiplex when there was no JSON or parsing gave
				// null, so onCreateView can read mpx without a check.
				if(mpx == null)
					mpx = Multiplex.createMultiplex();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.edit_tr_settings);
		View v = inflater.inflate(R.layout.terr_tr_edit_dialog,	null);

		etChannel = v.findViewById(R.id.etChannel);
		etChannel.setText(String.format(Locale.getDefault(), "%d", mpx.getChannel()));
		etFreq = v.findViewById(R.id.etFrequency);
		etFreq.setText(String.format(Locale.getDefault(), "%d", mpx.getFrequency()));
		spSystem = v.findViewById(R.id.spnSystem);

		Collections.addAll(alSystem, getResources().getStringArray(R.array.dvbt_val));
		adapterSystem = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, alSystem);
		spSystem.setAdapter(adapterSystem);
		// Only system values 0 and 1 are kept; any other stored value is shown as 0, which also
		// selects the short bandwidth list below.
		byte system = mpx.getSystem();
		if(system < 0 || system > 1)
			system = 0;
		spSystem.setSelection(system);
		spSystem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				prepareBandwidth(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		byte bandwidth = mpx.getBandwidth();

		spBandwidth = v.findViewById(R.id.spnBandwidth);

		adapterBandwidth = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, alBandwidth);

		// bw must be filled before prepareBandwidth slices it, and the list is filled before the
		// adapter is attached so the spinner starts with the right item count.
		bw = getResources().getStringArray(R.array.ar_bandwidth);
		prepareBandwidth(system);

		spBandwidth.setAdapter(adapterBandwidth);
		// The stored bandwidth byte is used directly as a spinner position, the same mapping Save
		// uses to write it back.
		spBandwidth.setSelection(bandwidth);

	//добавляем слушатель к кнопке
		Button btnExit = v.findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
	// Закрываем диалог
				dismiss();
			}
		});

		Button btnSave = v.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
	// Закрываем диалог
				boolean ok = true;
				int frequency = 0;
				try
				{
					// Unparseable text leaves frequency at 0, which then fails the range check:
					// "abc" gives 0 and the error "40-950", while "474" passes.
					frequency = Integer.parseInt(etFreq.getText().toString());
				} catch (NumberFormatException ignored) {}
				if(frequency < 40 || frequency > 950)
				{
					etFreq.setError("40-950");
					ok = false;
				}

				int channel = 0;
				try
				{
					channel = Integer.parseInt(etChannel.getText().toString());
				} catch (NumberFormatException ignored) {}
				// Only zero is rejected, so an empty or unparseable field, which leaves 0, also
				// fails here.
				if(channel == 0)
				{
					etChannel.setError(getString(R.string.enter_valid_channel));
					ok = false;
				}

				// Both fields are checked first so both errors can show at once; the dialog stays
				// open until both are valid.
				if(ok)
				{
					mpx.setFrequency(frequency);
					mpx.setChannel(channel);
					// Spinner positions are stored as bytes, the inverse of the setSelection calls
					// made when the view was built.
					mpx.setBandwidth((byte) spBandwidth.getSelectedItemPosition());
					mpx.setSystem((byte) spSystem.getSelectedItemPosition());
					listener.onUpdated(gson.toJson(mpx));
					dismiss();
				}
			}
		});


		return v;
	}

	/**
	 * Refills alBandwidth with the first offset+1 entries of bw: system 0 gets offset 2, so 3
	 * entries (0..2), and any other system gets offset 4, so 5 entries, which needs bw to hold at
	 * least 5.
	 */
	void prepareBandwidth(int system)
	{
		alBandwidth.clear();
		int offset = 4;
		if(system == 0)
		{
			offset = 2;
		}
		alBandwidth.addAll(Arrays.asList(bw).subList(0, offset+1));
		adapterBandwidth.notifyDataSetChanged();
		// If the current index is past the shorter list, for example position 4 after switching to
		// system 0 (offset 2), the selection falls back to the first entry.
		if(spBandwidth.getSelectedItemPosition() > offset)
			spBandwidth.setSelection(0);
	}

}
