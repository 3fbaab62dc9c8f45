/*
 * Expandable list of unicable manufacturers and their products, from which the user picks one
 * product. The adapter is created on attach and bound in onViewCreated. onResume reparses the XML
 * into the manufacturers field and highlights the stored selection; onPause saves the list view
 * state and rewrites unicable.xml from the list. Tapping a product stores its group and child in
 * preferences, returns RESULT_OK and finishes the activity. The adapter reads the field directly,
 * so every reassignment must be followed by notifyDataSetChanged.
 */
package com.eltenex.unicableeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenex.R;
import com.eltenex.base.UnicableManufacturer;
import com.eltenex.base.UnicableProduct;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.parsers.UnicableXmlParser;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class UnicableEditFragment extends Fragment {
    final String TAG = getClass().getSimpleName();
    private BaseListAdapter adapter;
    private ArrayList<UnicableManufacturer> manufacturers = new ArrayList<>();
    private ExpandableListView elvMain;
    /**
     * List view state taken in onPause and reapplied when the view is recreated, so expansion and
     * scroll position are kept.
     */
    private Parcelable state;
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private static final XmlResourcesHelper xmlResHelper = XmlResourcesHelper.getInstance();
    /**
     * Selection decoded from preferences in onResume; the adapter colours the matching child.
     */
    private int storedGroupPosition;
    private int storedChildPosition;

    public static Fragment newInstance() {
        return new UnicableEditFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expandable, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter needs a context, so it is built here, before onViewCreated binds it to the
        // list.
        adapter = new BaseListAdapter(context);
    }

    @Override
    public void onPause() {
        // Captured before the base call; the list is written to XML on every pause.
        state = elvMain.onSaveInstanceState();
        super.onPause();
        storeToXml();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading replaces the list object built in onViewCreated.
        loadFromXml();
        int selected = preferenceHelper.getEditorSelectedUnicable();
        // The stored int packs group and child: 2005 gives group 2, child 5, while a stored -1
        // gives group 0, child -1, so nothing is selected.
        storedGroupPosition = selected / 1000;
        storedChildPosition = selected % 1000;
        boolean selectedNotEmpty = (storedGroupPosition != -1) & (storedChildPosition != -1);
        if (selectedNotEmpty) {
            ExpandableListAdapter elAdapter = elvMain.getExpandableListAdapter();
            // The bounds checks keep a stale selection from pointing past the freshly loaded list.
            if (elAdapter.getGroupCount() > storedGroupPosition) {
                elvMain.expandGroup(storedGroupPosition);
                if (elAdapter.getChildrenCount(storedGroupPosition) > storedChildPosition)
                    elvMain.setSelectedChild(storedGroupPosition, storedChildPosition, true);
            }
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        elvMain = view.findViewById(R.id.elvMain);
        elvMain.setAdapter(adapter);
        elvMain.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // The selection is saved before finishing, so the caller can read it along with
            // RESULT_OK.
            preferenceHelper.setEditorSelectedUnicable(groupPosition, childPosition);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return true;
        });
        // Gives the list one placeholder manufacturer until onResume loads the real data.
        setEmptyManufacturer();
        registerForContextMenu(elvMain);
        // Non-null only after a pause, because the state is captured in onPause.
        if (state != null) {
            elvMain.onRestoreInstanceState(state);
        }
    }

    /**
     * Create a new manufacturer in empty list
     */
    private void setEmptyManufacturer() {
        // Adds the placeholder only to an empty list, so data that is already loaded is left
        // alone.
        if (manufacturers.size() == 0) {
            UnicableManufacturer unicableManufacturer = new UnicableManufacturer(getText(R.string.sef_new_manufacturer).toString());
            manufacturers.add(unicableManufacturer);
            updateInfo();
        }
    }

    /**
     * Loads manufacturers from xml; if no products were loaded, loads again without an xml filename set.
     */
    private void loadFromXml() {
        UnicableXmlParser parser = initParser();

        // The parse result arrives through the listener set in initParser.
        parser.fetchXml();
        // hasNoProducts checks the list that the parser listener just assigned. The retry clears
        // the xml filename.
        if (hasNoProducts()) {
            parser = initParser();
            parser.setXmlFilename(null);
            parser.fetchXml();
        }
    }

    /**
     * Inits parser with necessary listeners
     */
    private UnicableXmlParser initParser() {
        UnicableXmlParser parser = new UnicableXmlParser(getContext());
        parser.setParserListener(unicableManufacturers -> {
            // Replaces the list object rather than its contents; the adapter reads the field, so
            // it sees the new data after notifyDataSetChanged.
            manufacturers = unicableManufacturers;
            updateInfo();
        });
        return parser;
    }

    /**
     * Sums getSize over all manufacturers; it is true for an empty list and for manufacturers that
     * all report 0.
     */
    private boolean hasNoProducts() {
        int size = 0;
        for (UnicableManufacturer manufacturer : manufacturers) {
            size += manufacturer.getSize();
        }

        return size == 0;
    }

    /**
     * Writes TPL to unicable.xml file
     */
    private void storeToXml() {
        // Rewrites unicable.xml from scratch, with every manufacturer inside the unicable and lnb
        // roots; try-with-resources closes the writer even on IOException, which is reported with
        // a toast.
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(xmlResHelper.getXmlFilename("unicable.xml")))) {
            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?> \n<unicable><lnb>\n");
            for (UnicableManufacturer manufacturer : manufacturers) {
                bufferedWriter.write(manufacturer.toXmlString());
            }
            bufferedWriter.write("</lnb></unicable>");
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.list_save_error, Toast.LENGTH_LONG).show();
        }
    }

    private void updateInfo() {
        // Every change to manufacturers must end here so the list redraws.
        adapter.notifyDataSetChanged();
    }

    /**
     * An inner class, so it reads the fragment's current manufacturers list and stored selection
     * directly.
     */
    class BaseListAdapter extends BaseExpandableListAdapter {

        private final Context mContext;

        BaseListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getGroupCount() {
            return manufacturers.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A manufacturer with null products counts as having no children.
            return manufacturers.get(groupPosition).getProducts() != null ? manufacturers.get(groupPosition).getProducts().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return manufacturers.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return manufacturers.get(groupPosition).getProducts().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows reuse convertView; only the title text is refreshed.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.ext_list_groupview, null);
            }

            TextView tvTitle = convertView.findViewById(R.id.group_title);
            UnicableManufacturer manufacturer = manufacturers.get(groupPosition);
            // The title is the manufacturer's text followed by its size in brackets, e.g. "name
            // (3)".
            tvTitle.setText(String.format(Locale.getDefault(), "%s (%d)", manufacturer.toString(), manufacturer.getSize()));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            UnicableProduct product = manufacturers.get(groupPosition).getProducts().get(childPosition);
            // Child rows are inflated anew on every call instead of reusing convertView.
            View rootView = LayoutInflater.from(mContext).inflate(R.layout.transponder_list_view, null);
            TextView tvChild = rootView.findViewById(R.id.TextChild);
            tvChild.setText(product.toString());
            // Highlights the product that matches the selection loaded in onResume; all other
            // products are white.
            boolean selected = (groupPosition == storedGroupPosition) & (childPosition == storedChildPosition);
            if (selected)
                tvChild.setTextColor(ContextCompat.getColor(mContext, R.color.colorSnr));
            else
                tvChild.setTextColor(Color.WHITE);
            // The first product of the first manufacturer gets a disabled row view.
            if ((groupPosition == 0) && (childPosition == 0))
                rootView.setEnabled(false);
            return rootView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so taps reach the child click listener set in
            // onViewCreated.
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    }
}
