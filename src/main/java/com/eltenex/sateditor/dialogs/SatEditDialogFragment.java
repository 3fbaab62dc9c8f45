/*
 * Dialog for editing a satellite's name and orbital position. The position is an int in tenths of
 * a degree whose sign picks the side: positive checks East, and zero or negative checks West. OK
 * rebuilds the position from the text and the radio group, passes name and position to
 * UpdateListener.onUpdated, and closes; Exit closes without a callback.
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
import android.widget.RadioGroup;

import com.eltenex.R;

import java.util.Locale;

public class SatEditDialogFragment extends DialogFragment
{

	private UpdateListener listener;

	public void setUpdateListener(UpdateListener l)
	{
		listener = l;
	}

	public interface UpdateListener
	{
		void onUpdated(String text, int position);
	}

	String name;
	/**
	 * Tenths of a degree, e.g. 192 for 19.2 East and -50 for 5.0 West.
	 */
	int position;

	EditText etName;
	EditText etPosition;
	RadioGroup rgEW;

	public static SatEditDialogFragment newInstance(String name, int position)
	{
		SatEditDialogFragment fragment = new SatEditDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString("band_name", name);
		bundle.putInt("position", position);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read also after recreation: the arguments are kept, the fields are not.
		Bundle lArgs = getArguments();
		if (lArgs != null)
		{
			if (lArgs.containsKey("band_name"))
			{
				this.name = lArgs.getString("band_name");
			}
			if (lArgs.containsKey("position"))
			{
				this.position = lArgs.getInt("position");
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.edit_sat_settings);

		View v = inflater.inflate(R.layout.satellite_edit_dialog, null);

		etName = v.findViewById(R.id.etName);
		etName.setText(name);
		etName.setHint(R.string.edit_sat_name);

		etPosition = v.findViewById(R.id.etPosition);
		// Both parts are taken as absolute values, so -195 shows as "19.5" and the side comes only
		// from the radio group.
		String text = String.format(Locale.getDefault(), "%d.%d",
				Math.abs(position/10),
				Math.abs(position%10));
		etPosition.setText(text);
		etPosition.setHint("000.0");

		rgEW = v.findViewById(R.id.rgEW);
		// Zero is not greater than 0, so position 0 shows West.
		if (position > 0)
		{
			rgEW.check(R.id.rbE);
		}
		else
		{
			rgEW.check(R.id.rbW);
		}

		Button btn = v.findViewById(R.id.btnExit);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// close the dialog window
				dismiss();
			}
		});

		btn = v.findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// new position; an empty field keeps the stored position's size
				position = Math.abs(position);
				if (etPosition.getText().length() > 0)
				{
					float posF;
					try
					{
						posF = Float.parseFloat(etPosition.getText().toString());
					}
					catch (NumberFormatException e)
					{
						// Text such as a lone "." is no number; the dialog stays open.
						etPosition.setError("000.0");
						return;
					}
					// Scaled to tenths and truncated: "13.0" gives 130 and "19.25" gives 192.
					position = (int) (posF*10);
				}
				// check west or east
				if (rgEW.getCheckedRadioButtonId() == R.id.rbW)
				{
					// A West choice negates the result, e.g. 130 becomes -130.
					position *= -1;
				}
				String newName = etName.getText().toString();
				// send name and position back
				listener.onUpdated(newName, position);
				// close the dialog window
				dismiss();
			}
		});

		return v;
	}
}
