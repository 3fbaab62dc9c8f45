/*
 * Dialog for renaming a band. newInstance stores the name under "band_name" and the view shows it
 * for editing. OK passes the edited text to the UpdateListener and closes, while Exit closes
 * without a callback. setUpdateListener must be called before OK is pressed.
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
import com.eltenex.sateditor.interfaces.UpdateListener;

public class BandEditDialogFragment extends DialogFragment
{
	// Bundle
	String name;

	// Callback
	private UpdateListener listener;

	public void setUpdateListener(UpdateListener l)
	{
		listener = l;
	}

	// GUI
	EditText etName;

	public static BandEditDialogFragment newInstance(String name)
	{
		BandEditDialogFragment fragment = new BandEditDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString("band_name", name);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
		{
			Bundle lArgs = getArguments();
			if (lArgs != null)
			{
				if (lArgs.containsKey("band_name"))
				{
					// Copied only on first creation; after recreation the field stays null.
					this.name = lArgs.getString("band_name");
				}
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.edit_band_settings);

		View v = inflater.inflate(R.layout.band_edit_dialog, null);

		Bundle bundle = getArguments();
		// Read from the arguments rather than the name field, so the text is filled in after
		// recreation too, when that field is unset.
		String name = bundle.getString("band_name");

		etName = v.findViewById(R.id.etName);
		etName.setText(name);
		etName.setHint(R.string.enter_band_name);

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
				// send the band name back
				listener.onUpdated(etName.getText().toString());
				// close the dialog window
				dismiss();
			}
		});

		return v;
	}
}
