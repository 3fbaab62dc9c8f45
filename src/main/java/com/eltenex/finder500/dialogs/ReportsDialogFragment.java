/*
 * Shows the reports list from the reportsList string array as a plain item dialog, and passes the
 * clicked row's index to the listener set by setReportsDialogListener.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.eltenex.finder500.R;

public class ReportsDialogFragment extends DialogFragment {

    public interface ReportsDialogListener {
        void onSelected(int select);
    }

    private ReportsDialogListener listener;

    public void setReportsDialogListener(ReportsDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Rows follow the array's order, so which is an index into this array.
        final String[] strReports = getResources().getStringArray(R.array.reportsList);
        builder.setTitle(R.string.select_report).
                setItems(strReports, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set the click is ignored; the item dialog closes on any
                        // click either way.
                        if (listener != null) {
                            listener.onSelected(which);
                        }
                    }
                });

        return builder.create();
    }
}
