package com.eltenex.sateditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.eltenex.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test-side taps on the editor screens: list rows, long-press menus and dialog fields. */
public final class Screens {
    private Screens() {
    }

    /** Robolectric's TabHost shadow draws no tab strip; a tap on a tab ends in setCurrentTabByTag. */
    public static ExpandableListView tab(Activity editor, String tag) {
        ((TabHost) editor.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        ShadowLooper.idleMainLooper();
        return editor.findViewById(R.id.elvMain);
    }

    private static int row(ExpandableListView list, int group, int child) {
        return list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child));
    }

    /** Taps a band's header (child -1) or a row under it. */
    public static void tap(ExpandableListView list, int group, int child) {
        ShadowLooper.idleMainLooper();
        shadowOf(list).performItemClick(row(list, group, child));
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a band (child -1) or a transponder and picks the menu item. */
    public static void menu(ExpandableListView list, int group, int child, int itemId) {
        ShadowLooper.idleMainLooper();
        list.showContextMenuForChild(list.getChildAt(row(list, group, child) - list.getFirstVisiblePosition()));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(items).performItemClick(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Types into the shown dialog: pairs of field id and text, then presses the button. */
    public static void fill(int button, Object... fields) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
