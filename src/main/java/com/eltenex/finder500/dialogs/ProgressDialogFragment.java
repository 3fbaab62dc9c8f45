/*
 * Shows a non-cancelable, untitled dialog with a label and a 0 to 100 progress bar, with the label
 * text followed by the percent. The caller passes a string resource id to newInstance. onCreate
 * resolves it, onCreateView builds the views from the stored label and progress, and setProgress
 * updates them afterwards.
 */
package com.eltenex.finder500.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltenex.finder500.R;

import java.util.Locale;

public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_VERSION = "version";

    private String versionName, label;
    private TextView tvVersion, tvLabel;
    private ProgressBar pbProgress;
    /**
     * Percent shown, 0 to 100 to match the bar's max; kept so onCreateView can apply a value that
     * was set before the views existed.
     */
    private int progress;

    public static ProgressDialogFragment newInstance(int message) {

        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            label = getString(getArguments().getInt(ARG_MESSAGE));
        }
        this.setCancelable(false);
        progress = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_progress, container);

        tvLabel = rootView.findViewById(R.id.tvLabel);
        tvLabel.setText(label);

        pbProgress = rootView.findViewById(R.id.pbProgress);
        pbProgress.setMax(100);
        pbProgress.setProgress(progress);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // At zero the label is rewritten so it shows the percent from the start, for example the
        // label followed by 0%.
        if (progress == 0) {
            setProgress(progress, true);
        }
    }

    /**
     * Always stores the value, but only touches the views when withLabelChange is true, so that
     * path needs onCreateView to have run. With label Loading and 42 the text becomes Loading:
     * 42%.
     */
    public void setProgress(int progress, boolean withLabelChange) {
        this.progress = progress;
        if (withLabelChange) {
            String templ = String.format(Locale.getDefault(), "%s: %d%%", label, this.progress);
            tvLabel.setText(templ);
            pbProgress.setProgress(progress);
        }
    }
}
