/*
 * Asks for a technician name and a comment for a report, pre-filling the name from
 * PreferenceHelper. On OK it hides the soft keyboard and saves the entered name back to
 * preferences, so the next dialog starts with it. It then passes both strings to the listener, if
 * one is set. Cancel only dismisses, and touching outside the dialog does not close it.
 */
package com.eltenex.finder500.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.eltenex.finder500.R;
import com.eltenex.finder500.helpers.PreferenceHelper;

/**
 * Report parameters
 */
public class TechCommentParamDialogFragment extends DialogFragment {

	/**
	 * A single helper instance, fetched once when the class is initialized and shared by all
	 * instances of this dialog.
	 */
	private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
	private RepParamDialogListener listener;
	private Context mContext;

	public static TechCommentParamDialogFragment newInstance() {
		return new TechCommentParamDialogFragment();
	}

	/**
	 * Sets listener
	 *
	 * @param mListener listener to notify about events
	 */
	public void setRepParamDialogListener(RepParamDialogListener mListener) {
		listener = mListener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Kept so the OK handler can reach the input method service.
		mContext = getContext();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		@SuppressLint("InflateParams") View viewIn = inflater.inflate(R.layout.fragment_dialog_tech_comment, null);

		final EditText etTech = (EditText) viewIn.findViewById(R.id.etTechnician);
		final EditText etComm = (EditText) viewIn.findViewById(R.id.etComment);

		etTech.setText(preferenceHelper.getTechnicianName());

		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setView(viewIn)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etComm.getWindowToken(), 0);
						// The name is saved even when no listener is set, but the comment is never
						// stored, so it starts empty each time.
						preferenceHelper.setTechnicianName(etTech.getText().toString());

						if (listener != null) {
							listener.onParametersChanged(etTech.getText().toString(),
									etComm.getText().toString());
						}
					}
				})
				.setTitle(R.string.report_parameters)
				.create();

		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Listener to notify about events
	 */
	public interface RepParamDialogListener {
		void onParametersChanged(String technician, String comment);
	}
}
