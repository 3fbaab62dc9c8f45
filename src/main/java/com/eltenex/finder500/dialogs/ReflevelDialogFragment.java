/*
 * Lets the user pick a reference level from a list and hands the pick to a listener as an int. In
 * calibration mode the list holds every level from REFL_MAX_CAL down to 0. Otherwise it holds a
 * normalize entry followed by levels from REFL_MAX down to REFL_MIN in REFL_STEP steps.
 * newInstance stores the current level and the mode, onCreate reads them, and onCreateView fills
 * the list, scrolls to the current level and wires clicks to setRefLevel.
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

public class ReflevelDialogFragment extends DialogFragment {

    /**
     * Top of the calibration list, which runs from 255 down to 0 in 256 rows, so a row's position
     * is 255 minus its level.
     */
    public static final int REFL_MAX_CAL = 255;
    public static final String REF_LEVEL = "ref_level";
    public static final String CALIBRATE = "calibrate";

    public interface RefLevelDialogListener {
        void onLevelChange(int level);
    }

    private int lastRefLevel;
    private RefLevelDialogListener listener;
    private ListView lvRefLevels;
    private boolean calibrate;

    public static ReflevelDialogFragment newInstance(int refLevel, boolean calibrate) {
        ReflevelDialogFragment fragment = new ReflevelDialogFragment();
        Bundle args = new Bundle();
        args.putInt(REF_LEVEL, refLevel);
        args.putBoolean(CALIBRATE, calibrate);
        fragment.setArguments(args);
        return fragment;
    }

    public void setReflevelDialogListener(RefLevelDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lastRefLevel = getArguments().getInt(REF_LEVEL);
            calibrate = getArguments().getBoolean(CALIBRATE);
        }
    }

    private void setRefLevel(String s) {// -1 stands for the normalize option
        int i;

        if (s.equals(getString(R.string.ref_normalize))) {
            i = -1;
        } else {
            i = Integer.parseInt(s);
        }

        // Parsed levels and the -1 normalize value pass on; anything below -1 is dropped, and
        // nothing is sent when no listener is set.
        if (i >= -1) {
            if (listener != null) {
                listener.onLevelChange(i);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_listview, container, false);

        lvRefLevels = rootView.findViewById(R.id.listView);

        final ArrayList<String> rlNames = new ArrayList<>();

        // The current level goes to the adapter as text, the same form as the row strings. The
        // rows themselves are added to rlNames after this line.
        ListAdapter adapter = new OneOrangeArrayAdapter(getContext(), rlNames, lastRefLevel + "");

        // fill reference levels table depending of calibration mode
        if (calibrate) {
            for (int i = REFL_MAX_CAL; i >= 0; i--) {
                rlNames.add("" + i);
            }
        } else {
            rlNames.add(getString(R.string.ref_normalize));
            for (int i = Constants.REFL_MAX; i >= Constants.REFL_MIN; i -= Constants.REFL_STEP) {
                rlNames.add("" + i);
            }
        }

        lvRefLevels.setAdapter(adapter);

        lvRefLevels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses first, then turns the row's text back into an int through setRefLevel.
                dismiss();
                setRefLevel(rlNames.get(position));
            }
        });

        if (calibrate) {
            // Level 200 scrolls to position 55, because the list starts at 255.
            lvRefLevels.setSelection(REFL_MAX_CAL - lastRefLevel);
        } else {
            // Normalize (-1) sits at position 0; level L counts 5-steps down from 110 after it:
            // level 100 gives 3. Integer division rounds non-multiples down, so 103 gives 2.
            lvRefLevels.setSelection(lastRefLevel < 0 ? 0 : 1 + (Constants.REFL_MAX - lastRefLevel) / Constants.REFL_STEP);
        }

        getDialog().setTitle(R.string.reflevel_title);

        return rootView;
    }
}
