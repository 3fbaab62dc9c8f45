/*
 * Edits one wireless transponder in a dialog. The transponder arrives as JSON in the fragment
 * arguments and is parsed in onCreate, or replaced by a default one. It is shown as name,
 * frequency and bandwidth text fields. On Save it is sent back as JSON through the UpdateListener
 * set with setUpdateListener.
 */
package com.eltenex.sateditor.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.eltenex.R;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.util.Locale;

public class TrWrlEditDialog extends DialogFragment
{
	private Gson gson;
	private EditText etFreq;
	private EditText etBandwidth;
	private EditText etName;

	private WirelessTransponder wtp = null;

	public void setUpdateListener(UpdateListener listener)
	{
		this.listener = listener;
	}
	private UpdateListener listener;

	/**
	 * A null string makes onCreate create a default transponder instead of parsing.
	 */
	public static TrWrlEditDialog newInstance(String transponder)
	{
		TrWrlEditDialog f = new TrWrlEditDialog();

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
					wtp = gson.fromJson(json, WirelessTransponder.class);

				if(wtp == null)
					wtp = WirelessTransponder.createWirelessTransponder();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.edit_tr_settings);
		View v = inflater.inflate(R.layout.wrls_tr_edit_dialog,	null);

		etName = v.findViewById(R.id.etName);
		// With %s a null name is shown as the text "null".
		etName.setText(String.format(Locale.getDefault(), "%s", wtp.getName()));

		etFreq = v.findViewById(R.id.etFrequency);
		etFreq.setText(String.format(Locale.getDefault(), "%d", wtp.getFrequency()));

		etBandwidth = v.findViewById(R.id.etBandwidth);
		etBandwidth.setText(String.format(Locale.getDefault(), "%d", wtp.getBandwidth()));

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
				boolean ok = false;
				int frequency = 0;
				try
				{
					frequency = Integer.parseInt(etFreq.getText().toString());
					ok = true;
				} catch (NumberFormatException ignored) {}

				int bandwidth = 0;
				try
				{
					bandwidth = Integer.parseInt(etBandwidth.getText().toString());
				} catch (NumberFormatException ignored) { ok = false; }


				if(ok)
				{
					wtp.setFrequency(frequency);
					// The name is taken exactly as typed, even when empty.
					wtp.setName(etName.getText().toString());
					wtp.setBandwidth(bandwidth);

					listener.onUpdated(gson.toJson(wtp));
				}
				// The dialog closes whether or not the input parsed; when either number is
				// unparseable nothing reaches the listener and the edits are dropped.
				dismiss();
			}
		});

		return v;
	}
}
