/*
 * Checks which healthy-weight tips appear for a child's age. The screen's layout holds one block
 * whose first view is the age band's title. title() inserts a child with a given birth time and
 * reads that title, so each call adds a row, and the boundary test probes the band edges with it.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import nl.valnoren.igrow.utility.Utility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Healthy-weight tips for the child's age band. */
public class HealthyWeightTest extends AppTestCase {

    /**
     * Today's date from Utility.getDate moved back whole calendar months; adding DAY to the result
     * gives a birth one day later, making the child just under that many months old.
     */
    private static long monthsAgo(int months) {
        Calendar birth = Utility.getDate(System.currentTimeMillis());
        birth.add(Calendar.MONTH, -months);
        return birth.getTimeInMillis();
    }

    /**
     * The tips layout must hold exactly one child view group; callers read the title and texts
     * from inside that group.
     */
    private static ViewGroup tips(Activity activity) {
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.tips_healthy_weight);
        assertEquals(1, layout.getChildCount());
        return (ViewGroup) layout.getChildAt(0);
    }

    private static String title(long birth) {
        int id = insertChild("Kind", true, birth);
        Activity activity = start(TNO_ActivityTipsHealthyWeight.class, childIntent(TNO_ActivityTipsHealthyWeight.class, id));
        return ((TextView) tips(activity).getChildAt(0)).getText().toString();
    }

    @Test
    public void childMenuShowsBabyTipsWithLinksAsText() throws Exception {
        int id = insertChild("Sam", false, daysAgo(30));
        Activity details = start(TNO_ActivityChildDetails.class, childIntent(TNO_ActivityChildDetails.class, id));
        details.findViewById(R.id.child_details_button_tips_healthy_weight).performClick();
        ViewGroup tips = tips(followNext(details));

        assertEquals(details.getString(R.string.tips_healthy_weight_0_12_title), ((TextView) tips.getChildAt(0)).getText().toString());
        // The third text view ends with a sentence naming the site, and its first URLSpan must
        // carry the site's address, so the HTML link survives as a clickable span.
        CharSequence link = ((TextView) tips.getChildAt(2)).getText();
        assertTrue(link.toString().endsWith("op voedingscentrum.nl."));
        assertEquals("https://www.voedingscentrum.nl", ((Spanned) link).getSpans(0, link.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void bandsStartAtTheirFirstMonthAndAdultsKeepTheLastBand() {
        // Band edges: a child born today, or one day short of 12 months, gets the 0–12 band.
        // Exactly 12 months moves to 12–48, and 48, 108 and 168 months each start their band. At
        // 216 months the child still gets the last band.
        assertEquals(string(R.string.tips_healthy_weight_0_12_title), title(daysAgo(0)));
        assertEquals(string(R.string.tips_healthy_weight_0_12_title), title(monthsAgo(12) + DAY));
        assertEquals(string(R.string.tips_healthy_weight_12_48_title), title(monthsAgo(12)));
        assertEquals(string(R.string.tips_healthy_weight_48_108_title), title(monthsAgo(48)));
        assertEquals(string(R.string.tips_healthy_weight_108_168_title), title(monthsAgo(108)));
        assertEquals(string(R.string.tips_healthy_weight_168_216_title), title(monthsAgo(168)));
        assertEquals(string(R.string.tips_healthy_weight_168_216_title), title(monthsAgo(216)));
    }

    /**
     * Reads a string from the application's resources, so expected titles follow the current
     * qualifiers.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
