/*
 * Checks the children list: the grid shows one item per stored child, tapping an item opens its
 * details and a long press offers deletion. It also checks the four-entry add menu and the
 * automatic start of the add screen when the list is empty. nextStarted reads the shadow's queue
 * of started activities, and tests use it to prove that something was or was not launched.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import nl.valnoren.igrow.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The children list. */
public class ChildrenListTest extends AppTestCase {

    private static GridView grid(Activity list) {
        return (GridView) list.findViewById(R.id.children_list_gridview);
    }

    /**
     * The sex icon is checked by the drawable resource it was made from: child_b for a male child
     * and child_g otherwise. The birth text must equal Utility.showDate of the stored timestamp.
     */
    private static void assertItem(View item, String name, int picture, long birth) {
        assertEquals(name, ((TextView) item.findViewById(R.id.name)).getText().toString());
        assertEquals(picture, shadowOf(((ImageView) item.findViewById(R.id.male)).getDrawable()).getCreatedFromResId());
        assertEquals(Utility.showDate(birth), ((TextView) item.findViewById(R.id.birth)).getText().toString());
    }

    /**
     * Returns null when no further activity was started, so assertNull proves nothing was launched
     * since the last read.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Calls the long-click listener directly for position 0, then answers the confirm dialog that
     * it opens with the given button.
     */
    private static void longPressFirst(GridView grid, int answer) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        idle();
    }

    /**
     * The add button opens a list dialog with exactly four entries, and the given entry is clicked
     * by index.
     */
    private static AlertDialog menuItem(Activity list, int item) {
        list.findViewById(R.id.children_list_button_add_child).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(item);
        return menu;
    }

    @Test
    public void gridShowsChildrenAndTapOpensDetails() {
        insertChild("Bram", true, daysAgo(400));
        int eva = insertChild("Eva", false, daysAgo(30));
        Activity list = start(TNO_ActivityChildrenList.class);
        // With children already stored, opening the list must not start the add screen on its own.
        assertNull(nextStarted(list));

        GridView grid = grid(list);
        assertEquals(2, grid.getChildCount());
        assertItem(grid.getChildAt(0), "Bram", R.drawable.child_b, daysAgo(400));
        assertItem(grid.getChildAt(1), "Eva", R.drawable.child_g, daysAgo(30));

        // Tapping the second item must start the details screen for that child's id.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(TNO_ActivityChildDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(eva, details.getIntExtra("CHILD_ID", 0));
    }

    @Test
    public void longPressAsksAndDeletesTheChildWithItsSamplesOnYes() {
        int bram = insertChild("Bram", true, daysAgo(400));
        int eva = insertChild("Eva", false, daysAgo(30));
        insertSample(bram, daysAgo(10), 750, 9000, 0, 1);
        insertSample(eva, daysAgo(10), 550, 4000, 0, 1);
        GridView grid = grid(start(TNO_ActivityChildrenList.class));

        // Answering no keeps both children. Answering yes removes the first child and its samples,
        // leaves the other child's sample, and shrinks the adapter to one item.
        longPressFirst(grid, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, count("SELECT * FROM t_child"));
        longPressFirst(grid, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count("SELECT * FROM t_child WHERE _id = ?", "" + bram));
        assertEquals(0, count("SELECT * FROM t_sample WHERE child_id = ?", "" + bram));
        assertEquals(1, count("SELECT * FROM t_sample WHERE child_id = ?", "" + eva));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void addMenuOffersAddBackupLanguageAndCancel() {
        insertChild("Bram", true, daysAgo(400));
        Activity list = start(TNO_ActivityChildrenList.class);

        // Entry 0 opens the add form, 1 shows the backup explanation alert, 2 opens language
        // selection and 3 cancels. The cancel entry starts nothing and opens no new dialog, so the
        // latest dialog is still the menu.
        menuItem(list, 0);
        assertEquals(TNO_ActivityChildAdd.class.getName(), nextStarted(list));
        menuItem(list, 1);
        assertEquals(list.getString(R.string.backup_explain_alert_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        menuItem(list, 2);
        assertEquals(TNO_ActivityLanguageSelect.class.getName(), nextStarted(list));
        AlertDialog menu = menuItem(list, 3);
        assertNull(nextStarted(list));
        assertEquals(menu, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * An empty database makes the list start the add screen at once. Setting the checkChildTotal
     * extra to false turns that off.
     */
    @Test
    public void noChildrenOpensAddScreenUnlessToldNotTo() {
        Activity list = start(TNO_ActivityChildrenList.class);
        assertEquals(TNO_ActivityChildAdd.class.getName(), nextStarted(list));

        Intent relaunch = new Intent(list, TNO_ActivityChildrenList.class).putExtra("checkChildTotal", false);
        assertNull(nextStarted(start(TNO_ActivityChildrenList.class, relaunch)));
    }
}
