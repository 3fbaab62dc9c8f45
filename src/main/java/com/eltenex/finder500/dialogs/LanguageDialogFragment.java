/*
 * Lets the user choose the app language from R.array.ar_languages, where each item carries a
 * language code in brackets. onCreate finds the item for the current LocaleHelper language, and
 * onCreateDialog then builds the list with it. A click extracts the code, applies it through
 * LocaleHelper and notifies the optional listener.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.eltenex.finder500.R;
import com.eltenex.finder500.adapters.OneOrangeArrayAdapter;
import com.eltenex.finder500.helpers.LocaleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageDialogFragment extends DialogFragment {

    ArrayList<String> lngItems;
    String currentLanguage;
    DialogListener listener;

    public interface DialogListener {
        void onSelected();
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    public static LanguageDialogFragment newInstance() {
        return new LanguageDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String lng= LocaleHelper.getLanguage(getContext());
        List<String> items = Arrays.asList(getResources().getStringArray(R.array.ar_languages));
        this.lngItems = new ArrayList<>(items);
        // Matches on the bracketed code, so "English (en)" is the current item when the language
        // is "en". If several items match, the last one wins; if none match, currentLanguage stays
        // null.
        for (String lngItem : lngItems) {
            if (lngItem.contains("(" + lng + ")")) {
                currentLanguage = lngItem;
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        OneOrangeArrayAdapter dataAdapter = new OneOrangeArrayAdapter(getContext(), lngItems, currentLanguage);

        builder.setTitle(R.string.lang_title)
                .setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectLanguage(which);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void selectLanguage(int which) {
        // Splits at the first bracket into at most two parts: "English (en)" gives "English " and
        // "en)", and removing the brackets leaves "en". An item without "(" has no second part and
        // fails here.
        String[] pair = lngItems.get(which).split("[()]", 2);
        String lng =  pair[1].replace("(", "").replace(")", "");
        LocaleHelper.setLocale(getContext(), lng);
        if (listener != null) listener.onSelected();
    }


}
