/*
 * Adapter that binds each service-description entry to an sdt_item row, filling in four text
 * fields: provider, service name, bracketed service type with a paid marker, and service id. Rows
 * are inflated only when no view is handed in for reuse, and otherwise refilled in place.
 */
package com.eltenex.finder500.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltenex.finder500.R;
import com.eltenex.finder500.base.SdtDescriptor;
import com.eltenex.finder500.base.SignalInfo;

import java.util.Locale;

public class SdtAdapter extends ArrayAdapter<SdtDescriptor> {
    private Context context;

    /**
     * The SignalInfo.SdtList is handed straight to ArrayAdapter as its backing list, so later
     * changes to that list show up after notifyDataSetChanged.
     */
    public SdtAdapter(Context context, SignalInfo.SdtList alSdt) {
        super(context, R.layout.sdt_item, alSdt);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View sourceView, @NonNull ViewGroup parent) {
        SdtDescriptor sdt = getItem(position);
        if (sourceView == null) {
            // The row is inflated with no parent, so it is not attached here; the ListView
            // attaches the returned view itself.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sourceView = inflater.inflate(R.layout.sdt_item, null);
        }

        ((TextView) sourceView.findViewById(R.id.provider)).setText(sdt.getService_provider_name());
        ((TextView) sourceView.findViewById(R.id.service_name)).setText(sdt.getService_name());
        ((TextView) sourceView.findViewById(R.id.service_type)).setText(String.format(Locale.getDefault(), "[%s%s]", sdt.getService_type(), sdt.getPaided() ? ":$" : ""));
        ((TextView) sourceView.findViewById(R.id.sid)).setText(String.format(Locale.getDefault(), "sid:%s", sdt.getSID()));

        return sourceView;
    }
}
