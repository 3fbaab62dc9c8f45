/*
 * Shows the DiSEqC mode choices from R.array.diseqcList and reports the chosen position to a
 * listener set by the caller.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.eltenex.finder500.R;

public class DiseqcTypeDialogFragment extends DialogFragment {

    /**
     * A plain field, so a fragment the system recreates has no listener until the caller sets it
     * again, and a click then only closes the dialog.
     */
    private DiseqcTypeDialogListener listener;

    public void setDiseqcTypeDialogListener(DiseqcTypeDialogListener listener) {
        this.listener = listener;
    }

    public interface DiseqcTypeDialogListener {
        void onDiseqcTypeChange(int diseqc);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] array = getResources().getStringArray(R.array.diseqcList);

        builder.setTitle(R.string.diseqc_mode)
                .setItems(array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the index into diseqcList, so choosing the first entry
                            // reports 0.
                            listener.onDiseqcTypeChange(which);
                        }
                    }
                });

        return builder.create();
    }
}
