/*
 * Shows NIT/SDT data from the device's SignalInfo: a list of SDT service descriptors through
 * SdtAdapter, a summary line with the NIT text and service count, and satellite delivery (SDS)
 * fields. onAttach takes the SignalInfo and the localized services word from the host activity,
 * and onCreateView uses them, so attach must come first, as the fragment lifecycle ensures. The
 * host calls invalidateInterface or the single update methods as new tables arrive, and adapter
 * change notifications refresh the summary line. A row click reports its descriptor to the
 * listener, and a click on the header or summary reports null.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenex.base.Multiplex;
import com.eltenex.finder500.R;
import com.eltenex.finder500.adapters.SdtAdapter;
import com.eltenex.finder500.base.SdsDescriptor;
import com.eltenex.finder500.base.SdtDescriptor;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.interfaces.MainActivityInterface;

import java.util.Locale;

public class NitSdtInfoFragment extends Fragment implements View.OnClickListener
{

    private TextView  nitPosInfo;

    private SdtAdapter adapter;
    private TextView services;
    private String strServices;

    /**
     * Optional; while null, row and header clicks do nothing.
     */
    private NitSdtInfoListener listener;
    private SignalInfo signalInfo;

    private Context context;
    /**
     * Only stored and read here; each onCreateView resets it to false.
     */
    boolean fullScreenMode;
    private TextView nitProvInfo;
    private TextView nitEwInfo;

    public void setNitSdtInfoListener(NitSdtInfoListener listener)
    {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_sdt_list, container, false);
        LinearLayout sdsInfoLayout = v.findViewById(R.id.llNitInfo);
        sdsInfoLayout.setOnClickListener(this);

        ListView sdtList = v.findViewById(R.id.sdt_list_view);
        sdtList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
        {
            if(listener != null)
            {
                SdtDescriptor sdtDescriptor = adapter.getItem(position);
                listener.onSdtSelected(sdtDescriptor);
            }
        });
        // The adapter wraps the descriptor collection from signalInfo; the observer makes every
        // notifyDataSetChanged refresh the summary line too, so its count follows the list.
        adapter = new SdtAdapter(context, signalInfo.getSdtDescriptors());
        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                updateNitDescriptor();
            }
        });
        sdtList.setAdapter(adapter);

        nitProvInfo = v.findViewById(R.id.nit_info);
        nitProvInfo.setText(signalInfo.getSdsDescriptor().toString());
        nitEwInfo = v.findViewById(R.id.ew_info);
        nitEwInfo.setText(signalInfo.getSdsDescriptor().getWestEast());
        nitPosInfo = v.findViewById(R.id.pos_info);
        nitPosInfo.setText(signalInfo.getSdsDescriptor().getOrbitalPosition());

        services  = v.findViewById(R.id.services);
        // Called only after services is assigned, because updateNitDescriptor writes into it.
        updateNitDescriptor();
        services.setOnClickListener(this);
        fullScreenMode = false;
        return v;
    }

    public void updateNitDescriptor()
    {
        // E.g. with NIT text "Provider", services word "Services" and 3 descriptors this gives
        // "Provider (Services: 3)"; an empty list gives "". Any exception, such as services still
        // null before onCreateView, is caught and printed.
        try
        {String nitText = signalInfo.getSdtDescriptors().size() > 0 ?
                String.format(Locale.getDefault(),
                        "%s (%s: %d)",
                        signalInfo.getNitDescriptor(),
                        strServices,
                        signalInfo.getSdtDescriptors().size()) :
                "";
        services.setText(nitText);}
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null argument is ignored; calls made before the text views exist throw inside the try and
     * are only printed.
     */
    public void updateSdsDescriptor(SignalInfo signalInfo)
    {
        if(signalInfo != null )
        {
            SdsDescriptor sdsDescriptor = signalInfo.getSdsDescriptor();
            try
            {
                nitEwInfo.setText(sdsDescriptor.getWestEast());
                nitPosInfo.setText(sdsDescriptor.getOrbitalPosition());
                nitProvInfo.setText(sdsDescriptor.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * This overload replaces only the position text, with the multiplex's network info.
     */
    public void updateSdsDescriptor(Multiplex multiplex)
    {
            try
            {
                nitPosInfo.setText(multiplex.getNetInfo());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        try
        {
            MainActivityInterface mainActivityListener = (MainActivityInterface) context;
            signalInfo = mainActivityListener.getDrhdDevice().getSignalInfo();
            strServices = getResources().getString(R.string.services);
        } catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    public boolean isFullScreenMode()
    {
        return fullScreenMode;
    }

    public void setFullScreenMode(boolean fullScreenMode)
    {
        this.fullScreenMode = fullScreenMode;
    }

    public void updateSdtDescriptors()
    {
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the summary, the list (which refreshes the summary again through the observer) and
     * the SDS fields.
     */
    public void invalidateInterface()
    {
        updateNitDescriptor();
        updateSdtDescriptors();
        updateSdsDescriptor(signalInfo);
    }

    /**
     * onSdtSelected receives null when the header or summary was clicked rather than a list row.
     */
    public interface NitSdtInfoListener
    {
        void onSdtSelected(SdtDescriptor sdtDescriptor);
    }

    @Override
    public void onClick(View view)
    {
        if(listener != null)
        {
            listener.onSdtSelected(null);
        }
    }
}
