/*
 * Drives the growth chart screen for children of chosen ages and checks which age range it
 * preselects and which info text comes with that range. It also counts the circles and lines the
 * plot draws, and checks when the healthy-weight pictures and the first-two-weeks range appear.
 * Each chart opens with the child's id and the length-or-weight choice as extras. Drawing goes
 * onto a Robolectric canvas, whose paint history counts the shapes.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/** The growth charts. */
public class ChartTest extends AppTestCase {
    /**
     * Short names for the two values the activity accepts in SHOW_LENGTH_WEIGHT.
     */
    private static final int LENGTH = TNO_ActivityChildChart.SHOW_LENGTH_, WEIGHT = TNO_ActivityChildChart.SHOW_WEIGHT_;

    private static Activity chart(int child, int lengthWeight) {
        return start(TNO_ActivityChildChart.class, childIntent(TNO_ActivityChildChart.class, child).putExtra("SHOW_LENGTH_WEIGHT", lengthWeight));
    }

    /**
     * The plot is the first child of the chart image container.
     */
    private static ImageView plot(Activity chart) {
        return (ImageView) ((ViewGroup) chart.findViewById(R.id.child_chart_image)).getChildAt(0);
    }

    /**
     * Draws the plot onto a 440 by 537 bitmap and asserts how many circles and lines were drawn.
     * The shadow canvas is returned so callers can read a line's coordinates.
     */
    private static ShadowCanvas drawn(Activity chart, int circles, int lines) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(440, 537, Bitmap.Config.ARGB_8888));
        plot(chart).draw(canvas);
        assertEquals(circles, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals(lines, shadowOf(canvas).getLinePaintHistoryCount());
        return shadowOf(canvas);
    }

    /**
     * A range's button must be checked and its info text shown at the same time.
     */
    private static void assertShown(Activity chart, int range, int info) {
        assertEquals(range, ((RadioGroup) chart.findViewById(R.id.child_chart_age)).getCheckedRadioButtonId());
        assertEquals(chart.getString(info), ((TextView) chart.findViewById(R.id.child_chart_info)).getText().toString());
    }

    private static int visibility(Activity chart, int id) {
        return chart.findViewById(id).getVisibility();
    }

    /**
     * Idling runs whatever the click posted, such as a dialog or a redraw, before the next
     * assertion.
     */
    private static void click(Activity chart, int id) {
        chart.findViewById(id).performClick();
        idle();
    }

    @Test
    public void lengthChartPlotsSamplesOfEachRangeClippedAtItsEdges() {
        // Born about three years ago, with samples at birth, at day 800 (about 2.2 years) and at
        // day 1000 (about 2.7 years).
        int child = insertChild("Noor", true, daysAgo(1100));
        insertSample(child, daysAgo(1100), 500, 3500, 0, 1);
        insertSample(child, daysAgo(300), 900, 12000, 0, 1);
        insertSample(child, daysAgo(100), 950, 14000, 0, 1);
        Activity chart = chart(child, LENGTH);
        // Expected x positions are given on a 440-wide scale, and the plot's real width may differ
        // from that.
        float scale = plot(chart).getWidth() / 440f;
        // Over two years old, so the 2–10 year range is preselected. Both later samples become
        // circles, and the first line is cut short at x 40 of 440.
        assertShown(chart, R.id.child_chart_age_2_10y, R.string.child_chart_info_2_10_age_length);
        assertEquals(40 * scale, drawn(chart, 2, 2).getDrawnLine(0).stopX, 0.01);

        click(chart, R.id.child_chart_age_0_2y);
        // Only the birth sample falls within 0–2 years; its single line starts at x 426 of 440.
        assertShown(chart, R.id.child_chart_age_0_2y, R.string.child_chart_info_0_2_age_length);
        assertEquals(426 * scale, drawn(chart, 1, 1).getDrawnLine(0).startX, 0.01);

        click(chart, R.id.child_chart_age_10_18y);
        assertShown(chart, R.id.child_chart_age_10_18y, R.string.child_chart_info_10_18_age_length);
        // No sample is at 10 years or older, so nothing is drawn; the length chart never shows the
        // healthy-weight container.
        drawn(chart, 0, 0);
        assertEquals(View.GONE, visibility(chart, R.id.child_chart_healty_weigth_container));
    }

    /**
     * The resource that the healthy-weight picture was created from.
     */
    private static int picture(Activity chart) {
        return shadowOf(((ImageView) chart.findViewById(R.id.healthy_weight_age_image_view)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void weightChartsPreselectByAgeAndShowHealthyWeightPicturesOnlyOnBmi() {
        // A baby of 100 days opens the weight chart on the 0–2 year length-weight range.
        int baby = insertChild("Mila", false, daysAgo(100));
        insertSample(baby, daysAgo(100), 480, 3000, 0, 1);
        insertSample(baby, daysAgo(40), 600, 5500, 0, 1);
        insertSample(baby, daysAgo(10), 650, 6500, 0, 1);
        Activity chart = chart(baby, WEIGHT);
        assertShown(chart, R.id.child_chart_age_0_2y, R.string.child_chart_info_0_2_length_weight);
        drawn(chart, 2, 2);
        assertEquals(View.GONE, visibility(chart, R.id.child_chart_healty_weigth_container));

        // About 5.2 years old, so the 2–10 year BMI range; its one sample is drawn as a circle
        // with no line.
        int boy = insertChild("Noor", true, daysAgo(1900));
        insertSample(boy, daysAgo(10), 1100, 19000, 0, 1);
        chart = chart(boy, WEIGHT);
        assertShown(chart, R.id.child_chart_age_2_10y, R.string.child_chart_info_2_10_age_bmi);
        drawn(chart, 1, 0);
        assertEquals(View.VISIBLE, visibility(chart, R.id.child_chart_healty_weigth_container));
        // The 24-month boy picture shows first and the 72-month button swaps it; a girl of the
        // same age gets the _g variant.
        assertEquals(R.drawable.healthy_weight_age_24_b, picture(chart));
        click(chart, R.id.pictures_healthy_weight_age_72);
        assertEquals(R.drawable.healthy_weight_age_72_b, picture(chart));
        assertEquals(R.drawable.healthy_weight_age_24_g, picture(chart(insertChild("Eva", false, daysAgo(1900)), WEIGHT)));

        // About 12.3 years old, so the 10–18 year BMI range, without pictures.
        chart = chart(insertChild("Sam", true, daysAgo(4500)), WEIGHT);
        assertShown(chart, R.id.child_chart_age_10_18y, R.string.child_chart_info_10_18_age_bmi);
        assertEquals(View.GONE, visibility(chart, R.id.child_chart_healty_weigth_container));

        // With a Turkish default locale, the same boy gets no pictures.
        Locale.setDefault(new Locale("tr"));
        assertEquals(View.GONE, visibility(chart(boy, WEIGHT), R.id.child_chart_healty_weigth_container));
    }

    /**
     * gestation_weeks is set by SQL because insertChild leaves it out. Day 3 adds a weight 200
     * below the birth weight, with length 0 and the given breastfed flag.
     */
    private static int newborn(int bornDaysAgo, int gestationWeeks, int birthWeight, int breastfed) {
        int child = insertChild("Mila", false, daysAgo(bornDaysAgo));
        database().execSQL("UPDATE t_child SET gestation_weeks = " + gestationWeeks + " WHERE _id = " + child);
        insertSample(child, daysAgo(bornDaysAgo), 500, birthWeight, 0, 1);
        insertSample(child, daysAgo(bornDaysAgo - 3), 0, birthWeight - 200, breastfed, 1);
        return child;
    }

    @Test
    public void firstTwoWeeksOfferedOnlyForHealthyBreastfedNewbornsAndNeedBirthWeight() {
        // Five days old, 40 weeks, 3500 and breastfed: the 0–14 day weight-loss range is
        // preselected and shown without a dialog.
        Activity chart = chart(newborn(5, 40, 3500, 1), WEIGHT);
        assertShown(chart, R.id.child_chart_age_0_14d, R.string.child_chart_info_0_14_age_weightloss);
        drawn(chart, 2, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Both values are stored as day starts, so this matches the birth sample exactly and
        // removes it. Leaving and re-entering the range then shows the missing-birth-weight dialog
        // and draws nothing.
        database().execSQL("DELETE FROM t_sample WHERE timestamp = " + daysAgo(5));
        click(chart, R.id.child_chart_age_0_2y);
        click(chart, R.id.child_chart_age_0_14d);
        assertEquals(chart.getString(R.string.samples_birth_weight_missing_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        drawn(chart, 0, 0);

        // At 20 days the range is still offered, but 0–2 years is preselected.
        chart = chart(newborn(20, 40, 3500, 1), WEIGHT);
        assertEquals(View.VISIBLE, visibility(chart, R.id.child_chart_age_0_14d));
        assertShown(chart, R.id.child_chart_age_0_2y, R.string.child_chart_info_0_2_length_weight);

        // Each row holds gestation weeks, birth weight and breastfed. 36 or 43 weeks, 2400 or
        // 4600, or not breastfed each hide the range, and the length chart never offers it.
        int[][] notOffered = { { 36, 3500, 1 }, { 43, 3500, 1 }, { 40, 2400, 1 }, { 40, 4600, 1 }, { 40, 3500, 0 } };
        for (int[] child : notOffered) {
            assertEquals(View.GONE, visibility(chart(newborn(5, child[0], child[1], child[2]), WEIGHT), R.id.child_chart_age_0_14d));
        }
        assertEquals(View.GONE, visibility(chart(newborn(5, 40, 3500, 1), LENGTH), R.id.child_chart_age_0_14d));
    }

    @Test
    public void weightLossPopupShownOnceAfterBottleFeeding() {
        // Adds a bottle-fed sample yesterday and a breastfed one today; with these samples the
        // chart opens on 0–2 years.
        int child = newborn(5, 40, 3500, 1);
        insertSample(child, daysAgo(1), 0, 3250, 0, 1);
        insertSample(child, daysAgo(0), 0, 3300, 1, 1);
        Activity chart = chart(child, WEIGHT);
        assertShown(chart, R.id.child_chart_age_0_2y, R.string.child_chart_info_0_2_length_weight);

        // Choosing the two-week range shows the weight-loss popup and records that it was shown in
        // t_child.
        click(chart, R.id.child_chart_age_0_14d);
        Dialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chart.getString(R.string.samples_weight_loss_info_title), shadowOf(popup).getTitle().toString());
        assertEquals(1, count("SELECT * FROM t_child WHERE weightloss_popup_shown = 1"));
        drawn(chart, 2, 1);

        // Re-entering the range, or opening a new chart, brings no new dialog: the latest dialog
        // is still the same popup.
        click(chart, R.id.child_chart_age_0_2y);
        click(chart, R.id.child_chart_age_0_14d);
        click(chart(child, WEIGHT), R.id.child_chart_age_0_14d);
        assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
    }
}
