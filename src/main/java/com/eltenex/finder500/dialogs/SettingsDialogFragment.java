/*
 * Shows a titled list of the settingsList string array entries and reports the tapped entry's
 * zero-based index to the listener, if one is set.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.eltenex.finder500.R;

public class SettingsDialogFragment extends DialogFragment {

	private SettingsDialogListener listener;

	public void setSettingsDialogListener(SettingsDialogListener mListener) {
		this.listener = mListener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final String[] pref = getResources().getStringArray(R.array.settingsList);

		builder.setTitle(R.string.system_settings)
				.setItems(pref, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (listener != null) {
							// The index is the entry's position in pref, so tapping the third
							// entry passes 2.
							listener.onSelected(item);
						}
					}
				});
		return builder.create();
	}

	public interface SettingsDialogListener {
		void onSelected(int number);
	}
}
