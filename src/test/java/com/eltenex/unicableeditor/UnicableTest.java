/*
 * A Robolectric test of the unicable product list: tapping a group header and then one of its
 * products picks it and finishes the screen, the choice lands in PreferenceHelper, and destroying
 * the screen leaves a user copy of unicable.xml. A second start must show the same group expanded
 * with the picked row in the highlight colour.
 */
package com.eltenex.unicableeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.sateditor.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 22: the unicable product list. */
@RunWith(RobolectricTestRunner.class)
public class UnicableTest {

    @Test
    public void pickedProductIsSavedToTheUserCopyAndMarkedOnTheNextStart() {
        PreferenceHelper.getInstance().resetToDefaults();
        ActivityController<UnicableActivity> screen = Robolectric.buildActivity(UnicableActivity.class).setup();
        ExpandableListView list = screen.get().findViewById(R.id.elvMain);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // The header tap expands group 1, so its child rows exist before (1, 1) is tapped.
        Screens.tap(list, 1, -1);
        Screens.tap(list, 1, 1);
        assertTrue(screen.get().isFinishing());
        assertEquals(1001, PreferenceHelper.getInstance().getEditorSelectedUnicable());
        screen.pause().stop().destroy();
        // The user copy exists only after the screen has gone through stop and destroy.
        assertNotNull(XmlResourcesHelper.getInstance().getXmlFile("unicable.xml"));

        Activity again = Robolectric.buildActivity(UnicableActivity.class).setup().get();
        list = again.findViewById(R.id.elvMain);
        // The idle lets the group expansion run before rows are read.
        ShadowLooper.idleMainLooper();
        assertTrue(list.isGroupExpanded(1));
        // getChildAt indexes visible rows, so the flat position is offset by the first visible
        // one.
        TextView picked = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1))
                - list.getFirstVisiblePosition()).findViewById(R.id.TextChild);
        assertEquals("EXU 908", picked.getText().toString());
        assertEquals(again.getColor(R.color.colorSnr), picked.getCurrentTextColor());
    }
}
