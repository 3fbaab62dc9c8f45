/*
 * Shows a list of LNB power modes for the user to pick from, filtering the full power_mode string
 * array by work mode and reporting the pick as an index into that full array. newInstance stores
 * the work mode and the last power mode in the arguments, and onCreate reads them and builds the
 * shown list before onCreateView binds it to the list view. A click maps the chosen text back to
 * its full-array index through setPower, passes that index to the listener set by
 * setPowerDialogListener, then dismisses.
 */
package com.eltenex.finder500.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eltenex.finder500.R;
import com.eltenex.finder500.adapters.OneOrangeArrayAdapter;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;

public class PowerDialogFragment extends DialogFragment {
    public interface PowerDialogListener {
        void onSelected(int select);
    }

    private PowerDialogListener listener;
    private String lastVariant;
    /**
     * Full array of mode names; every index passed into or out of this dialog refers to this
     * array, not to the shown list.
     */
    String[] strVariants;
    ArrayList<String> variants = null;
    private Constants.WorkMode workMode;

    public void setPowerDialogListener(PowerDialogListener listener) {
        this.listener = listener;
    }

    public static PowerDialogFragment newInstance(Constants.WorkMode workMode, int lastPowerMode) {
        PowerDialogFragment fragment = new PowerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("working_mode", workMode);
        args.putInt("lastPowerMode", lastPowerMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        strVariants = getResources().getStringArray(R.array.power_mode);

        // Satellite mode shows entries 0, 2, 3, 4 and 5 of the full array; every other work mode,
        // including a missing one, shows entries 0, 1 and 2.
        int[] satIndexes = {0, 2, 3, 4, 5};
        int[] otherIndexes = {0, 1, 2};
        int[] indexes;

        variants = new ArrayList<>();

        int lastPowerMode = 0;
        if (getArguments() != null) {
            workMode = (Constants.WorkMode) getArguments().getSerializable("working_mode");
            lastPowerMode = getArguments().getInt("lastPowerMode");
        }

        if (workMode == Constants.WorkMode.WM_SAT) {
            indexes = satIndexes;
        } else {
            indexes = otherIndexes;
        }

        for (int i : indexes) {
            variants.add(strVariants[i]);
        }
        // lastPowerMode indexes the full array, so the text to highlight is found even when the
        // shown list skips entries.
        lastVariant = strVariants[lastPowerMode];
    }

    /**
     * Recovers the full-array index of the first entry equal to s, so in satellite mode picking
     * the second shown row (entry 2) reports 2, not its row position 1.
     */
    private void setPower(String s) {
        int i = 0;
        while (!strVariants[i].equals(s) || i == strVariants.length) {
            i++;
        }
        listener.onSelected(i);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_listview, container, false);

        ListView lvPowerMode = rootView.findViewById(R.id.listView);
        ListAdapter adapter = new OneOrangeArrayAdapter(getContext(), variants, lastVariant);
        lvPowerMode.setAdapter(adapter);

        lvPowerMode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is told the index before the dialog is dismissed.
                setPower(variants.get(position));
                dismiss();
            }
        });

        getDialog().setTitle(R.string.lnb_power_mode);

        return rootView;
    }
}
