/*
 * List adapter that shows plain strings in the platform's one-line list row and colours the row
 * text. The entry equal to a chosen string is drawn in the app's accent colour and every other
 * entry in white.
 */
package com.eltenex.finder500.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltenex.finder500.R;

import java.util.ArrayList;

/**
 * Raw ArrayAdapter, so getItem returns Object and getView casts each element back to String.
 */
public class OneOrangeArrayAdapter extends ArrayAdapter {

    private int defaultColor;
    private int accentColor;
    private String orangeItem;

    public OneOrangeArrayAdapter(@NonNull Context context, ArrayList<String> alItems, String orangeItem) {
        super(context, android.R.layout.simple_list_item_1, alItems);
        this.orangeItem = orangeItem;
        // The accent colour is resolved from resources once, at construction, rather than on every
        // bind.
        this.accentColor = ContextCompat.getColor(getContext(), R.color.colorSnr);
        this.defaultColor = Color.WHITE;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View sourceView, @NonNull ViewGroup parent) {
        final String item = (String) getItem(position);
        if (sourceView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            sourceView = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }
        TextView tvTitle = sourceView.findViewById(android.R.id.text1);
        tvTitle.setText(item);
        // The colour is set on every bind because a recycled row may still carry the accent colour
        // from an earlier item. Items must be non-null; a null orangeItem never matches, so all
        // rows stay white.
        tvTitle.setTextColor(item.equals(orangeItem) ? accentColor : defaultColor);
        return sourceView;
    }
}
