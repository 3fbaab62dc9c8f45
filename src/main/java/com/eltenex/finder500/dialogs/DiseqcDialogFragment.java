/*
 * Shows DiSEqC versions and their ports in an expandable list and, when a port is clicked, sends
 * that port's decoded command to the device. onCreateDialog parses diseqc.xml from the external
 * Download folder when that file exists, and otherwise the bundled R.xml.diseqc resource, into
 * alDiseQc. It then builds the adapter, which onCreateView binds to the list. Groups are versions
 * and children are their ports, both looked up by position in alDiseQc. The host must implement
 * MainActivityInterface, and cancelling returns it to spectrum mode.
 */
package com.eltenex.finder500.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenex.finder500.R;
import com.eltenex.finder500.base.Diseqc;
import com.eltenex.finder500.helpers.DiseqcBaseHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DiseqcDialogFragment extends DialogFragment {

    private Dialog dialog;
    private MainActivityInterface mainActivityListener;
    private ArrayList<Diseqc> alDiseQc;
    private DiseqcListAdapter adapter;

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = super.onCreateDialog(savedInstanceState);

        // The external copy takes precedence, so a diseqc.xml placed in Download replaces the
        // built-in list as a whole.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "Download"  + File.separator + "diseqc.xml");

        // If opening or setting up the external file throws, xpp stays null. The getEventType call
        // below then throws, the catch shows the toast, and the list stays empty.
        XmlPullParser xpp = null;
        FileInputStream fis = null;
        if (file.exists() && file.isFile()) {
            try {
                // load data from external xml-file
                fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                xpp = XmlPullParserFactory.newInstance().newPullParser();
                // A null encoding lets the parser work the encoding out from the document.
                xpp.setInput(bis, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        } else {
            //fetch data from internal xml-file
            xpp = getResources().getXml(R.xml.diseqc);
        }

        this.alDiseQc = new ArrayList<>();

        try {
            Diseqc diseqc = null;
            int eventType = xpp.getEventType();
            // Only start tags matter: a version tag opens a new Diseqc, and each following port
            // tag is added to the most recent one. A version "1.0" followed by ports "A" and "B"
            // gives one group with two children.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xpp.getName();

                String name;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (tagName.equals("version")) {
                            name = xpp.getAttributeValue(null, "name");
                            diseqc = new Diseqc(name);
                            alDiseQc.add(diseqc);
                        }
                        if (tagName.equals("port")) {
                            String port = xpp.getAttributeValue(null, "name");
                            String command = xpp.getAttributeValue(null, "command");
                            // A port tag before any version tag finds diseqc null. The exception
                            // ends parsing in the catch, and versions already added are kept.
                            diseqc.addPort(port, command);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Throwable t) {
            Toast.makeText(getActivity(),
                    "Ошибка при загрузке XML-документа: " + t.toString(), Toast.LENGTH_SHORT)
                    .show();
        } finally {
            // Closing fis releases the external file. With the bundled resource, fis stays null
            // and nothing is closed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Built after parsing because its counts and views read alDiseQc directly.
        adapter = new DiseqcListAdapter(getActivity());
        dialog.setTitle(R.string.diseqc_select);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_diseqc, container, false);
        ExpandableListView lv = view.findViewById(R.id.elvDiseqc);
        lv.setAdapter(adapter);
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {


                // Group and child positions map straight onto alDiseQc and the version's port
                // list, the same way the adapter builds its rows.
                Diseqc diseqc = alDiseQc.get(groupPosition);
                String ds = diseqc.getVersion() + " ";

                Diseqc.DiseqcPortCommand dpc = diseqc.getAlDiseQcPorts().get(childPosition);
                ds += dpc.getPort();

                // The port's bracketed hex groups become the device's DiSEqC frame, as for the
                // built-in ports.
                mainActivityListener.getDrhdDevice().sendDiseqcCommand(DiseqcBaseHelper.decodeDiseqcCommand(dpc.getCommand()));
                // After sending, the host refreshes its device info and the dialog closes; unlike
                // onCancel, this path leaves the program mode unchanged.
                mainActivityListener.updateDevInfo();
                dialog.dismiss();
                return true;
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivityListener = (MainActivityInterface) context;
        } catch (ClassCastException ignored) {
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mainActivityListener.setMode(Constants.PROGRAM_MODE_SPECTRUM);
    }

    /**
     * Reads alDiseQc live rather than keeping a copy. IDs are plain positions, which hasStableIds
     * can declare stable because the list is not changed after onCreateDialog.
     */
    private class DiseqcListAdapter extends BaseExpandableListAdapter {

        private final Context mContext;


        DiseqcListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            String childText = (alDiseQc.get(groupPosition).getAlDiseQcPorts().get(childPosition)).getPort();
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a fresh row on every call; convertView is not reused here, unlike in
            // getGroupView.
            convertView = infalInflater.inflate(R.layout.transponder_list_view, null);

            TextView textChild = (TextView) convertView
                    .findViewById(R.id.TextChild);

            textChild.setText(childText);

            return convertView;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return alDiseQc.get(groupPosition).getAlDiseQcPorts().get(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A version with no port list shows no children.
            return alDiseQc.get(groupPosition).getAlDiseQcPorts() != null ?
                    alDiseQc.get(groupPosition).getAlDiseQcPorts().size() : 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View groupView = convertView;
            if (groupView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                groupView = inflater.inflate(R.layout.ext_list_groupview, null);
            }
            TextView tvGroupHeader = groupView.findViewById(R.id.group_title);
            tvGroupHeader.setText((alDiseQc.get(groupPosition)).toString());
            return groupView;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return alDiseQc.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return alDiseQc.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
