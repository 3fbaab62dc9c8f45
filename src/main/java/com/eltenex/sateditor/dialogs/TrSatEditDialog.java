/*
 * Dialog for editing one Transponder, which is passed in and returned as Gson JSON. onCreate
 * parses the "transponder" argument and falls back to Transponder.createTransponder when the
 * string is null or parses to null. onCreateView fills the frequency, polarization, symbol rate
 * and DVB system widgets from it. Save validates the numbers, writes them into tp and sends the
 * new JSON to the UpdateListener; invalid input only sets field errors and keeps the dialog open.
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
import android.widget.Spinner;

import com.eltenex.R;
import com.eltenex.base.Transponder;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.util.Locale;

public class TrSatEditDialog extends DialogFragment
{
	/**
	 * Edited in place by Save and then serialized again for the callback.
	 */
	private Transponder tp = null;
	private Gson gson;
	private UpdateListener listener;

	public void setUpdateListener(UpdateListener l)
	{
		listener = l;
	}

	// GUI
	private EditText etFreq;
	private Spinner spPolar;
	private EditText etSymbRate;
	private Spinner spDvb;

	public TrSatEditDialog()
	{
	}

	public static TrSatEditDialog newInstance(String tp)
	{
		TrSatEditDialog fragment = new TrSatEditDialog();
		Bundle bundle = new Bundle();
		bundle.putString("transponder", tp);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		gson = new Gson();

		// Read also after recreation: the arguments are kept, the field is not.
		Bundle args = getArguments();
		if (args != null)
		{
			if (args.containsKey("transponder"))
			{
				String strTp = args.getString("transponder");
				if (strTp != null)
				{
					tp = gson.fromJson(strTp, Transponder.class);
				}
				if (tp == null)
				{
					tp = Transponder.createTransponder();
				}
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.edit);

		View v = inflater.inflate(R.layout.sat_tr_edit_dialog, null);

		Button btn;

		etFreq = v.findViewById(R.id.etFrequency);
		etFreq.setText(String.format(Locale.getDefault(), "%d", tp.getFrequency()));

		spPolar = v.findViewById(R.id.spnPolar);
		// The spinner position equals the enum's value, and Save writes the position back as that
		// value, so the spinner entries must stay in value order.
		spPolar.setSelection(tp.getPolarization().getValue());

		etSymbRate = v.findViewById(R.id.etSymbRate);
		etSymbRate.setText(String.format(Locale.getDefault(), "%d", tp.getSymbolRate()));

		spDvb = v.findViewById(R.id.spnDvb);
		spDvb.setSelection(tp.getSystem().getValue());

		btn = v.findViewById(R.id.btnExit);
		btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// close the dialog window
					dismiss();
				}
			});

		btn = v.findViewById(R.id.btnSave);
		btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// get the variables and validate
					int nFreq = 0;
					// Text that is not an integer, including an empty field, leaves 0, which then
					// fails the range check below.
					try
					{
						nFreq = Integer.parseInt(etFreq.getText().toString());
					}
					catch (NumberFormatException e)
					{
						//swallow the error
					}

					boolean correct = false;
					// The frequency must fall in one of three ranges: 11000 passes, while 9000 or
					// 2700 fails.
					if ((nFreq >= 2000 && nFreq <= 2500) || //S
						(nFreq >= 3000 && nFreq <= 5000) || //C
						(nFreq >= 10000 && nFreq <= 13000)) //Ku
					{
						correct = true;
					}
					else
					{
						etFreq.setError("S:2000-2500\nC:3000-5000\nKu:10k-13k");
					}

					int nSymbRate = 0;
					try
					{
						nSymbRate = Integer.parseInt(etSymbRate.getText().toString());
					}
					catch (NumberFormatException e)
					{
						//swallow the error
					}

					// Checked independently of the frequency, so both fields can show errors at
					// once; 27500 passes.
					if ((nSymbRate < 100) || (nSymbRate > 45000))
					{
						etSymbRate.setError("100..45000");
						correct = false;
					}

					// Nothing in tp changes unless both values pass.
					if (correct)
					{
						// set values
						tp.setFrequency(nFreq);
						tp.setSymbolRate(nSymbRate);
						tp.setPolarization((byte) spPolar.getSelectedItemPosition());
						tp.setSystem((byte) spDvb.getSelectedItemPosition());
						// send transponder back
						listener.onUpdated(gson.toJson(tp));
						// close the dialog window
						dismiss();
					}
				}
			});

		return v;
	}

}
