/*
 * Checks the child menu screen. Each menu button must start the expected screen with the same
 * CHILD_ID, the tip-of-the-day dialog must take its message from the tip array for the child's age
 * band, and the menu must close once its child is gone. details() inserts a new child born a whole
 * number of calendar months ago and opens the menu for it, so each call adds a row.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.valnoren.igrow.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The child's menu. */
public class ChildDetailsTest extends AppTestCase {

    /**
     * Birth is today's date from Utility.getDate moved back by Calendar.add; for example, 6 gives
     * a birth date six calendar months back, which falls at the start of the 6–12 band.
     */
    private static Activity details(int months) {
        Calendar birth = Utility.getDate(System.currentTimeMillis());
        birth.add(Calendar.MONTH, -months);
        int child = insertChild("Kid" + months, true, birth.getTimeInMillis());
        return start(TNO_ActivityChildDetails.class, childIntent(TNO_ActivityChildDetails.class, child));
    }

    /**
     * The defaults 0 and -1 differ, so a started intent without CHILD_ID fails the comparison
     * instead of matching by chance.
     */
    private static Intent opens(Activity menu, int button, Class<?> screen) {
        menu.findViewById(button).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(menu.getIntent().getIntExtra("CHILD_ID", 0), intent.getIntExtra("CHILD_ID", -1));
        return intent;
    }

    @Test
    public void menuShowsNameAndOpensEachScreenForTheChild() throws Exception {
        insertChild("Other", false, daysAgo(30));
        int kid = insertChild("Kid", true, daysAgo(400));
        Activity menu = start(TNO_ActivityChildDetails.class, childIntent(TNO_ActivityChildDetails.class, kid));
        assertEquals("Kid", ((TextView) menu.findViewById(R.id.child_details_name)).getText().toString());

        opens(menu, R.id.child_details_button_samples, TNO_ActivitySamplesList.class);
        // SHOW_LENGTH_WEIGHT selects the chart: 0 for the length button and 1 for the weight
        // button.
        assertEquals(0, opens(menu, R.id.child_details_button_chart_length, TNO_ActivityChildChart.class).getIntExtra("SHOW_LENGTH_WEIGHT", -1));
        assertEquals(1, opens(menu, R.id.child_details_button_chart_weight, TNO_ActivityChildChart.class).getIntExtra("SHOW_LENGTH_WEIGHT", -1));
        opens(menu, R.id.child_details_button_tips_prediction, TNO_ActivityTipsPrediction.class);
        opens(menu, R.id.child_details_button_tips_healthy_weight, TNO_ActivityTipsHealthyWeight.class);
        opens(menu, R.id.edit_child_button, TNO_ActivityChildAdd.class);

        // The movement-tips screen is actually started and must stay open rather than finish
        // straight away.
        menu.findViewById(R.id.child_details_button_tips_movement).performClick();
        Activity map = followNext(menu);
        assertTrue(map instanceof TNO_ActivityTipsMovement);
        assertFalse(map.isFinishing());
    }

    @Test
    public void tipOfTheDayComesFromTheChildsAgeBand() {
        // Each pair tests both edges of a band: 5 and 6 months must draw from different arrays, as
        // must 11 and 12, and 47 and 48. Tips are stored as HTML, so the dialog message is
        // compared with each tip rendered to plain text.
        int[][] bandAges = {{0, 5}, {6, 11}, {12, 47}, {48, 120}};
        int[] bands = {R.array.child_details_motd_0_6, R.array.child_details_motd_6_12,
                R.array.child_details_motd_12_48, R.array.child_details_motd_48_120};
        for (int band = 0; band < bands.length; band++) {
            for (int age : bandAges[band]) {
                Activity menu = details(age);
                menu.findViewById(R.id.child_details_button_tips_motd).performClick();
                List<String> tips = new ArrayList<>();
                for (String tip : menu.getResources().getStringArray(bands[band])) {
                    tips.add(Html.fromHtml(tip).toString());
                }
                AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(age + " months", tip.isShowing() && tips.contains(shadowOf(tip).getMessage().toString()));
                tip.dismiss();
            }
        }
        // The tip button is still shown at 131 months and hidden from 132 months on.
        assertEquals(View.VISIBLE, details(131).findViewById(R.id.child_details_button_tips_motd).getVisibility());
        assertEquals(View.GONE, details(132).findViewById(R.id.child_details_button_tips_motd).getVisibility());
    }

    /**
     * The menu ignores a cancelled result from the edit screen and finishes on RESULT_OK, which
     * the edit form returns after a delete. An unknown child id (99) makes the menu finish as soon
     * as it starts.
     */
    @Test
    public void menuClosesWhenTheChildIsDeletedOrUnknown() {
        Activity menu = details(10);
        menu.findViewById(R.id.edit_child_button).performClick();
        Intent edit = shadowOf(menu).getNextStartedActivityForResult().intent;
        shadowOf(menu).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertFalse(menu.isFinishing());
        shadowOf(menu).receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(menu.isFinishing());

        assertTrue(start(TNO_ActivityChildDetails.class, childIntent(TNO_ActivityChildDetails.class, 99)).isFinishing());
    }
}
