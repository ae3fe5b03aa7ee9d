/*
 * Shows one child's growth chart, drawing the child's stored samples as a red line over a
 * background image. The image depends on the age range, the sex, and whether length or weight was
 * asked for. onCreate loads the child row, and initUI reads the sample table to choose the default
 * age range and wire the buttons. initChart then paints the chart and attaches the age listener,
 * and paintChart queries the samples, converts them to data points and hands them to plot. plot
 * places an ImageView whose onDraw maps each point into the image's plot area through transform.
 * The static scale factor used there is set once the view's width is known. A deferral flag lets
 * the missing-birth-weight alert wait until the weight-loss dialog is dismissed.
 */
package nl.valnoren.igrow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import nl.valnoren.igrow.chart.Line2D;
import nl.valnoren.igrow.chart.Point2D;
import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.helpers.LocaleHelper;
import nl.valnoren.igrow.utility.Utility;

public class TNO_ActivityChildChart extends Activity {
	/**
	 * Corners of the plot area in pixels of the unscaled 440x537 background image. The start
	 * corner is bottom-left and the end corner is top-right, so larger data values are drawn
	 * higher up.
	 */
	public static final Point2D PLOT_START_ = new Point2D(40, 500);
	public static final Point2D PLOT_END_ = new Point2D(426, 15);
	public static final int IMAGE_SIZE_WIDTH_ = 440;
	public static final int IMAGE_SIZE_HEIGHT_ = 537;
	public static final float PLOT_LINEWIDTH_ = 4.0f;
	/**
	 * Used both as the circle radius in onDraw and as the point paint's stroke width.
	 */
	public static final float PLOT_POINTRADIUS_ = 6.0f;
	public static final int PLOT_COLOR_ = Color.RED;
	/**
	 * Static, so it is shared by every instance of this screen. It stays 1.0 until plot's posted
	 * task has measured the image view, and transform multiplies both plot corners by it.
	 */
	private static float _scaleFactor = 1.0f;

	public static final int SHOW_LENGTH_ = 0;
	public static final int SHOW_WEIGHT_ = 1;

	/**
	 * Holds the explanatory text for whichever chart was painted last.
	 */
	protected TextView childChartInfo;
	protected ViewGroup childChartImage;
	protected RadioGroup childChartAge = null;
	/**
	 * Holds the child row for the whole life of the activity. paintChart reads sex and birth dates
	 * from it on every repaint, and onDestroy closes it.
	 */
	protected Cursor cursorChild;
	protected int childId;
	/**
	 * Either SHOW_LENGTH_ or SHOW_WEIGHT_, taken from the intent. Each age range draws a different
	 * chart for the two modes.
	 */
	protected int showLengthWeight;

	/**
	 * Non-null while the weight-loss dialog is showing. The birth-weight alert checks it to decide
	 * whether to show at once or wait.
	 */
	private AlertDialog currentAlertDialog = null;
	private boolean showBirthWeightMissingAlert = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.child_chart);

		Utility.header(this);

		// A missing CHILD_ID gives 0, and a missing mode gives the length charts.
		childId = getIntent().getIntExtra("CHILD_ID", 0);
		showLengthWeight = getIntent().getIntExtra("SHOW_LENGTH_WEIGHT", SHOW_LENGTH_);

		if (cursorChild != null && !cursorChild.isClosed()) {
			cursorChild.close();
		}

		// Get child from DB
		SQLiteDatabase db = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();

		// Show the required child
		cursorChild = db.rawQuery("SELECT * FROM t_child WHERE _id = ?", new String[] { "" + childId });

		// Exactly one matching row is required. With none, the activity finishes without building
		// any UI, and initChart is never reached.
		if (cursorChild.getCount() == 1) {
			cursorChild.moveToFirst();
			initUI(cursorChild);
			initChart();
		} else {
			finish(); // Return if did not find the selected child!
		}
	}

	@Override
	protected void onDestroy() {
		cursorChild.close();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Repaint the chart for the selected age range
		if (null != childChartAge) {
			// onResume also runs right after onCreate, and again when returning from the
			// add-sample screen. Repainting here makes newly added samples appear.
			int ageCheckedId = childChartAge.getCheckedRadioButtonId();
			paintChart(ageCheckedId);
		}
	}

	/**
	 * Fills in the header, decides which age range is checked first, and wires the add-sample,
	 * healthy-weight and scroll buttons. The checked button must be set here before initChart
	 * attaches its listener, so the initial check() does not trigger an extra repaint.
	 */
	private void initUI(Cursor c) {
		final String childName = c.getString(c.getColumnIndex("name"));
		final int male = c.getInt(c.getColumnIndex("male"));
		final int gestationWeeks = c.getInt(c.getColumnIndex("gestation_weeks"));
		final int gestationDays = c.getInt(c.getColumnIndex("gestation_days"));

		TextView childNameView = (TextView) findViewById(R.id.child_chart_name);
		childNameView.setText(childName);

		childChartAge = (RadioGroup) findViewById(R.id.child_chart_age);
		childChartImage = (ViewGroup) findViewById(R.id.child_chart_image);
		childChartInfo = (TextView) findViewById(R.id.child_chart_info);

		Calendar now = Utility.getDate(System.currentTimeMillis());
		Calendar birthDay = Utility.birthPlusMonths(c, 0);
		Calendar birthDayPlusDay = Utility.birthPlusDays(c, 1);
		Calendar birthDayPlus14Days = Utility.birthPlusDays(c, 14);
		Calendar monthsPlus24 = Utility.birthPlusMonths(c, 24);
		Calendar monthsPlus120 = Utility.birthPlusMonths(c, 120);

		// Count breastfed and bottle-fed samples in the first 14 days
		// -------------------------------------------------------------------
		SQLiteDatabase db = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();

		Cursor cursorBreastfed;
		// Has no lower time bound, so the birth sample itself counts as a breastfed sample.
		cursorBreastfed = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND timestamp <= ? AND breastfed = 1", new String[] { "" + childId, "" + birthDayPlus14Days.getTimeInMillis() });
		int numBreastFed = cursorBreastfed.getCount();
		cursorBreastfed.close();

		// Add birthdate the +1 because birth is already counted for breasfed
		cursorBreastfed = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND timestamp >= ? AND timestamp <= ? AND breastfed = 0", new String[] { "" + childId, "" + birthDayPlusDay.getTimeInMillis(), "" + birthDayPlus14Days.getTimeInMillis() });
		int numBottleFed = cursorBreastfed.getCount();
		cursorBreastfed.close();

		// Get the birthweight
		Cursor cBirthWeight = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND timestamp = ?", new String[] { "" + childId, "" + birthDay.getTimeInMillis() });
		// Stays 0 when no sample sits exactly at the birth timestamp, which then fails the 2500
		// lower bound below.
		float birthWeight = 0;
		if (cBirthWeight.getCount() > 0) {
			cBirthWeight.moveToFirst();
			birthWeight = cBirthWeight.getFloat(cBirthWeight.getColumnIndex("weight"));
		}
		cBirthWeight.close();

		boolean showWeightLoss = false;

		// The 0-14 day button is hidden by default and shown only when every condition below
		// holds.
		findViewById(R.id.child_chart_age_0_14d).setVisibility(View.GONE);

		// Weightloss normal babies ...
		int gestationDaysTotal = (gestationWeeks * 7) + gestationDays;
		// 259 days is 37 weeks times 7 and 294 is 42 weeks times 7, so for example 40 weeks 3 days
		// gives 283 and passes. The test also needs weight mode, a birth weight from 2500 to 4500,
		// and at least one breastfed sample.
		if ((showLengthWeight == SHOW_WEIGHT_) && gestationDaysTotal >= 259 && gestationDaysTotal <= 294 && birthWeight >= 2500 && birthWeight <= 4500 && numBreastFed > 0) {
			findViewById(R.id.child_chart_age_0_14d).setVisibility(View.VISIBLE);

			// The button may be visible while the chart is not chosen by default. It becomes the
			// default only if no bottle-fed sample exists in days 1 to 14.
			if (numBottleFed == 0) {
				showWeightLoss = true;
			}
		}

		// Picks the default range from today's date. For example, a child of 20 months gets 0-2
		// years, and one of 5 years gets 2-10 years. The weight-loss chart wins only within the
		// first 14 days.
		if (now.getTimeInMillis() <= birthDayPlus14Days.getTimeInMillis() && showWeightLoss) {
			childChartAge.check(R.id.child_chart_age_0_14d);
			showWeightLossPopup();
		} else {
			if (now.getTimeInMillis() < monthsPlus24.getTimeInMillis()) {
				childChartAge.check(R.id.child_chart_age_0_2y);
			} else {
				if (now.getTimeInMillis() < monthsPlus120.getTimeInMillis()) {
					childChartAge.check(R.id.child_chart_age_2_10y);
				} else {
					childChartAge.check(R.id.child_chart_age_10_18y);
				}
			}
		}
		// END - count
		// -------------------------------------------------------------------

		Button childChartAddSample = (Button) findViewById(R.id.child_chart_add_sample);
		childChartAddSample.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After this screen returns, onResume repaints the chart with the new sample.
				Intent intent = new Intent(TNO_ActivityChildChart.this, TNO_ActivitySampleAdd.class);
				intent.putExtra("CHILD_ID", childId);
				startActivity(intent);
			}
		});

		// Healthy weight buttons
		// Init buttons to default age selection
		RadioGroup healthyWeightRadioGroup = (RadioGroup) findViewById(R.id.healthy_weight_age_radio_group);
		// Init default selected buttons
		healthyWeightRadioGroup.check(R.id.pictures_healthy_weight_age_24);

		// Changing the healthy-weight age swaps the picture with aShow forced true. The picture
		// uses the sex read when initUI ran.
		healthyWeightRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				_displayHealthyWeightAgePicture(true, checkedIndex(group), male);
			}
		});

		findViewById(R.id.scrolldown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScrollView scrollView = (ScrollView) findViewById(R.id.child_chart_scrollview);
				LinearLayout llayout = (LinearLayout) findViewById(R.id.child_chart_info_container);
				// Scrolls so the top of the info container reaches the top of the scroll view.
				int y = llayout.getTop();
				scrollView.smoothScrollTo(0, y);
			}
		});
	}

	private void initChart() {
		// Init the chart
		int ageCheckedId = childChartAge.getCheckedRadioButtonId();
		paintChart(ageCheckedId);

		childChartAge.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup aRadioGroup, int aCheckedId) {
				// The popup is tried before painting, so a birth-weight alert raised while
				// painting can be deferred behind it.
				if (aCheckedId == R.id.child_chart_age_0_14d) {
					showWeightLossPopup();
				}
				paintChart(aCheckedId);

			}
		});
	}

	/**
	 * Reloads the child row to read the current popup flag. It shows the weight-loss dialog at
	 * most once per child, and only when a bottle-fed sample exists between birth plus one day and
	 * day 14.
	 */
	private void showWeightLossPopup() {
		SQLiteDatabase db = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM t_child WHERE _id = ?", new String[] { "" + childId });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			Calendar birthDayPlusDay = Utility.birthPlusDays(cursor, 1);
			Calendar birthDayPlus14Days = Utility.birthPlusDays(cursor, 14);

			// Add birthdate the +1 because birth is already counted for
			// breastfed
			Cursor cursorFormula = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND timestamp >= ? AND timestamp <= ? AND breastfed = 0", new String[] { "" + childId, "" + birthDayPlusDay.getTimeInMillis(), "" + birthDayPlus14Days.getTimeInMillis() });
			int numFormula = cursorFormula.getCount();
			cursorFormula.close();

			int popUpDisplayed = cursor.getInt(cursor.getColumnIndex("weightloss_popup_shown"));

			if (popUpDisplayed == 0 && numFormula > 0) {
				currentAlertDialog = new AlertDialog.Builder(TNO_ActivityChildChart.this).setIcon(R.drawable.ic_dialog_alert_holo_light).setTitle(R.string.samples_weight_loss_info_title).setMessage(R.string.samples_weight_loss_info_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (showBirthWeightMissingAlert) {
							// currentAlertDialog is cleared first so the call below shows the
							// alert instead of deferring it again.
							currentAlertDialog = null;
							showBirthWeightMissingAlertDialog();
							showBirthWeightMissingAlert = false;
						}
					}
				}).show();

				// Mark in DB it is seen so we don't need to show it every time!
				ContentValues values = new ContentValues();
				values.put("weightloss_popup_shown", 1);

				// Do update
				db.update("t_child", values, "_id = ?", new String[] { "" + childId });
			}
		}
		cursor.close();
	}

	/**
	 * Shows the alert immediately when no weight-loss dialog is current. Otherwise it sets the
	 * flag, and that dialog's OK handler shows the alert later.
	 */
	private void showBirthWeightMissingAlertDialog() {
		if (currentAlertDialog == null) {
			new AlertDialog.Builder(TNO_ActivityChildChart.this).setIcon(R.drawable.ic_dialog_alert_holo_light).setTitle(R.string.samples_birth_weight_missing_title).setMessage(R.string.samples_birth_weight_missing_message).setPositiveButton(R.string.ok, null).show();
		} else {
			showBirthWeightMissingAlert = true;
		}
	}

	/**
	 * Maps a data point linearly from the data rectangle onto the scaled plot rectangle. With
	 * scale 1 and y data from -15 to 25, a value of 5 lies halfway and maps to 500 + 0.5 * (15 -
	 * 500) = 257.5. The x coordinate is handled the same way between 40 and 426.
	 */
	private static Point2D transform(Point2D point, Point2D dataStart, Point2D dataEnd) {
		Point2D plotStart = new Point2D(PLOT_START_.getX() * TNO_ActivityChildChart._scaleFactor, PLOT_START_.getY() * TNO_ActivityChildChart._scaleFactor);
		Point2D plotEnd = new Point2D(PLOT_END_.getX() * TNO_ActivityChildChart._scaleFactor, PLOT_END_.getY() * TNO_ActivityChildChart._scaleFactor);
		return new Point2D(plotStart.getX() + (float) ((double) (point.getX() - dataStart.getX()) * (plotEnd.getX() - plotStart.getX()) / (dataEnd.getX() - dataStart.getX())), plotStart.getY() + (float) ((double) (point.getY() - dataStart.getY()) * (plotEnd.getY() - plotStart.getY()) / (dataEnd.getY() - dataStart.getY())));
	}

	private void plot(ViewGroup container, int imageResId, final Point2D dataStart, final Point2D dataEnd, final List<Point2D> points) {
		container.removeAllViews();

		// The anonymous subclass draws the samples on top of the background image each time the
		// view is drawn, using the scale factor current at that moment.
		final ImageView imageView = new ImageView(this) {
			@SuppressLint("DrawAllocation")
			@Override
			public void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// Draw line in the image
				Paint paintLine = new Paint();
				paintLine.setColor(PLOT_COLOR_);
				paintLine.setStrokeWidth(PLOT_LINEWIDTH_);
				paintLine.setAntiAlias(true);

				Paint paintPoint = new Paint();
				paintPoint.setColor(PLOT_COLOR_);
				paintPoint.setStrokeWidth(PLOT_POINTRADIUS_);
				paintPoint.setAntiAlias(true);

				// Points are drawn only inside the plot area; lines between
				// consecutive points are clipped to it.
				Point2D lastPoint = null;
				for (int i = 0; i < points.size(); i++) {
					if (points.get(i).clip(dataStart, dataEnd)) {
						Point2D plotPoint = transform(points.get(i), dataStart, dataEnd);
						canvas.drawCircle(plotPoint.getX(), plotPoint.getY(), PLOT_POINTRADIUS_, paintPoint);
					}
					// lastPoint is updated even for points outside the area. This lets a segment
					// running from an outside point into the area still be drawn in its clipped
					// part.
					if (null != lastPoint) {
						Line2D line = new Line2D(points.get(i), lastPoint).clip(dataStart, dataEnd);
						if (null != line) {
							Point2D P0 = transform(line.getStart(), dataStart, dataEnd);
							Point2D P1 = transform(line.getEnd(), dataStart, dataEnd);
							canvas.drawLine(P0.getX(), P0.getY(), P1.getX(), P1.getY(), paintLine);
						}
					}
					lastPoint = points.get(i);
				}
			}
		};

		// Scale the image and the canvas manually

		imageView.post(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// Linearly calculate the needed scalefactor based on
						// the
						// size of the imageview compared to the size of the
						// the original image
						_scaleFactor = (float) imageView.getWidth() / (float) TNO_ActivityChildChart.IMAGE_SIZE_WIDTH_;

						// For example, a view 880 pixels wide gives a scale of 2.0, and the image
						// is then resized to 880 by 1074. The resize causes a new layout and
						// redraw with the updated scale.
						int width = (int) (TNO_ActivityChildChart.IMAGE_SIZE_WIDTH_ * _scaleFactor);
						int height = (int) (TNO_ActivityChildChart.IMAGE_SIZE_HEIGHT_ * _scaleFactor);

						ViewGroup.LayoutParams params = imageView.getLayoutParams();
						params.width = width;
						params.height = height;
						imageView.setLayoutParams(params);
					}
				});
			}
		});

		// Set the image from the xml file as bitmap
		imageView.setImageResource(imageResId);
		// Add the imageview to the container
		container.addView(imageView);
	}

	/**
	 * Builds the point list and data borders for the checked age range and the length or weight
	 * mode, then plots them. Each image pair is indexed by the child's male column, so that value
	 * must be 0 or 1. Every call ends by showing or hiding the healthy-weight picture.
	 */
	private void paintChart(int aCheckedId) {
		SQLiteDatabase db = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();

		final int[] age_length = { R.drawable.background_0_2_age_length_g, R.drawable.background_0_2_age_length_b };
		final int[] length_weight = { R.drawable.background_0_2_length_weight_g, R.drawable.background_0_2_length_weight_b };
		final int[] age_bmi_2_10 = { R.drawable.background_2_10_age_bmi_g, R.drawable.background_2_10_age_bmi_b };
		final int[] age_length_2_10 = { R.drawable.background_2_10_age_length_g, R.drawable.background_2_10_age_length_b };
		final int[] age_bmi_10_18 = { R.drawable.background_10_18_age_bmi_g, R.drawable.background_10_18_age_bmi_b };
		final int[] age_length_10_18 = { R.drawable.background_10_18_age_length_g, R.drawable.background_10_18_age_length_b };

		// Get male or female
		int male = cursorChild.getInt(cursorChild.getColumnIndex("male"));

		// Get chart borders
		Calendar birthDay = Utility.birthPlusMonths(cursorChild, 0);
		Calendar birthDayPlus2Days = Utility.birthPlusDays(cursorChild, 2);
		Calendar birthDayPlus14Days = Utility.birthPlusDays(cursorChild, 14);
		Calendar birthDayPlus45Days = Utility.birthPlusDays(cursorChild, 45);
		Calendar birthDayPlus24Months = Utility.birthPlusMonths(cursorChild, 24);
		Calendar birthDayPlus120Months = Utility.birthPlusMonths(cursorChild, 120);
		Calendar birthDayPlus216Months = Utility.birthPlusMonths(cursorChild, 216);

		Boolean showHealthyWeight = false;

		// This one is needed to check if we show another age chart for Turkish
		// kids
		String langCode = LocaleHelper.getLanguageCode();

		// 0-14 days weightloss
		if (aCheckedId == R.id.child_chart_age_0_14d) {
			// The 0-14 day button is only made visible in weight mode, so the length branch has
			// nothing to draw here.
			if (showLengthWeight == SHOW_WEIGHT_) {
				List<Point2D> points = new Vector<Point2D>();

				// Get the birthweight
				Cursor cBirthWeight = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND timestamp = ?", new String[] { "" + childId, "" + birthDay.getTimeInMillis() });
				if (cBirthWeight.getCount() > 0) {
					cBirthWeight.moveToFirst();
					float birthWeight = cBirthWeight.getFloat(cBirthWeight.getColumnIndex("weight"));

					// If the birthweight is too low or too high, only the
					// first 14 days are used
					if (birthWeight < 2500 || birthWeight > 4500) {
						// Outside the 2500 to 4500 range, samples are read only up to day 14.
						birthDayPlus45Days = birthDayPlus14Days;
					} else {
						// Also determine if there was breastfeeding between
						// day 2 and day 45
						Cursor cSample = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND timestamp >= ? AND timestamp <= ? AND breastfed = 1 ORDER BY timestamp", new String[] { "" + childId, "" + birthDayPlus2Days.getTimeInMillis(), "" + birthDayPlus45Days.getTimeInMillis() });
						// Samples stay limited to day 14 unless some breastfed sample exists
						// between day 2 and day 45.
						if (cSample.getCount() <= 0) {
							birthDayPlus45Days = birthDayPlus14Days;
						}
						cSample.close();
					}

					// Get all samples according to birth until birth +x
					// days
					Cursor cSample = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND timestamp <= ? ORDER BY timestamp", new String[] { "" + childId, "" + birthDayPlus45Days.getTimeInMillis() });
					// Rows arrive in timestamp order, so the break below keeps only the points
					// before the first bottle-fed sample after birth.
					while (cSample.moveToNext()) {
						int breastFed = cSample.getInt(cSample.getColumnIndex("breastfed"));
						// Timestamp of the sample in milliseconds
						float age = cSample.getFloat(cSample.getColumnIndex("timestamp"));
						float weightRatio = cSample.getFloat(cSample.getColumnIndex("weight"));
						// Gives the change from birth weight in percent. For example, 3000 against
						// a birth weight of 3200 gives (3000 - 3200) / 3200 * 100 = -6.25.
						weightRatio = (weightRatio - birthWeight) / birthWeight * 100.0f;

						// The long birth timestamp is converted to float for these comparisons,
						// matching how age was read. A birth sample is plotted only when marked
						// not breastfed, and a later sample only when breastfed. A breastfed birth
						// sample is skipped without stopping the loop.
						if ((age == birthDay.getTimeInMillis() && breastFed == 0) || (age != birthDay.getTimeInMillis() && breastFed == 1)) {
							points.add(new Point2D(age, weightRatio));
						} else if (age != birthDay.getTimeInMillis() && breastFed == 0) {
							break; // break on first bottlefed after breastfeded
									   // only or only bottlefed
						}
					}
					cSample.close();

					// Plot clipped to 0-14
					Point2D dateFrom = new Point2D(birthDay.getTimeInMillis(), -15.0f);
					Point2D dateTo = new Point2D(birthDayPlus14Days.getTimeInMillis(), +25.0f);

					plot(childChartImage, R.drawable.background_0_14_days_weightloss, dateFrom, dateTo, points);
				} else {
					// No birtweight available! Draw a empty graph and show an
					// alert
					plot(childChartImage, R.drawable.background_0_14_days_weightloss, null, null, points);
					showBirthWeightMissingAlertDialog();
				}

				childChartInfo.setText(R.string.child_chart_info_0_14_age_weightloss);

				cBirthWeight.close();
			}
		}
		// Age - length / length - weight (0-2 years)
		else if (aCheckedId == R.id.child_chart_age_0_2y) {
			if (showLengthWeight == SHOW_LENGTH_) {
				List<Point2D> points = new Vector<Point2D>();
				Cursor cSample = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND length > 0 ORDER BY timestamp", new String[] { "" + childId });

				while (cSample.moveToNext()) {
					float age = cSample.getLong(cSample.getColumnIndex("timestamp")); // age
																					  // in
																					  // miliseconds
					float length = cSample.getLong(cSample.getColumnIndex("length"));

					points.add(new Point2D(age, length));
				}

				cSample.close();

				// The y range 450 to 1000 is in the length unit stored in the database. The BMI
				// branches divide that unit by 1000 to get metres.
				Point2D dateFrom = new Point2D(birthDay.getTimeInMillis(), 450.0f);
				Point2D dateTo = new Point2D(birthDayPlus24Months.getTimeInMillis(), 1000.0f);

				plot(childChartImage, age_length[male], dateFrom, dateTo, points);

				childChartInfo.setText(R.string.child_chart_info_0_2_age_length);
			}
			// Before 2 years there is no BMI, only length!
			else {
				List<Point2D> points = new Vector<Point2D>();
				// A sample without weight has no point here: the log of 0 is minus infinity.
				Cursor cSample = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND length > 0 AND weight > 0 ORDER BY timestamp", new String[] { "" + childId });

				while (cSample.moveToNext()) {
					float length = cSample.getLong(cSample.getColumnIndex("length"));
					double weight = cSample.getLong(cSample.getColumnIndex("weight"));

					// Weight in kg on a logarithmic scale
					float logWeight = (float) Math.log10(weight / 1000.0);

					points.add(new Point2D(length, logWeight));
				}

				cSample.close();

				// Borders set different for Turkish language
				Point2D dateFrom = new Point2D(500.0f, (float) Math.log10(2.5f)); // min
																				  // y
																				  // for
																				  // turkish
																				  // =
																				  // 2.0f
				Point2D dateTo = new Point2D(1041.0f, (float) Math.log10(22.0f)); // max
																				  // y
																				  // for
																				  // turkish
																				  // =
																				  // 22.0f

				if (langCode.equalsIgnoreCase("tr")) {
					dateFrom.setX(455.0f);
					dateFrom.setY((float) Math.log10(2.0f));

					dateTo.setX(1035.0f);
				}

				plot(childChartImage, length_weight[male], dateFrom, dateTo, points);

				childChartInfo.setText(R.string.child_chart_info_0_2_length_weight);
			}
		}
		// Age - length / BMI (2-10 years)
		else if (aCheckedId == R.id.child_chart_age_2_10y) {
			if (showLengthWeight == SHOW_LENGTH_) {
				List<Point2D> points = new Vector<Point2D>();
				Cursor cSample = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND length > 0 ORDER BY timestamp", new String[] { "" + childId });

				while (cSample.moveToNext()) {
					float age = cSample.getLong(cSample.getColumnIndex("timestamp")); // age
																					  // in
																					  // miliseconds
					float length = cSample.getLong(cSample.getColumnIndex("length"));

					points.add(new Point2D(age, length));
				}

				cSample.close();

				// The 2-10 year charts span from the 24-month to the 120-month birthday, and
				// length runs from 700 to 1700.
				Point2D dateFrom = new Point2D(birthDayPlus24Months.getTimeInMillis(), 700.0f);
				Point2D dateTo = new Point2D(birthDayPlus120Months.getTimeInMillis(), 1700.0f);

				plot(childChartImage, age_length_2_10[male], dateFrom, dateTo, points);

				childChartInfo.setText(R.string.child_chart_info_2_10_age_length);
			} else { // bmi
				List<Point2D> points = new Vector<Point2D>();
				Cursor cSample = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND length > 0 ORDER BY timestamp", new String[] { "" + childId });

				while (cSample.moveToNext()) {
					float age = cSample.getLong(cSample.getColumnIndex("timestamp")); // age
																					  // in
																					  // miliseconds
					double weight = cSample.getLong(cSample.getColumnIndex("weight")) / 1000.0; // in
																								// Kg
					double length = cSample.getLong(cSample.getColumnIndex("length")) / 1000.0; // Convert
																								// in
																								// M!

					// BMI formula kg/m2
					float bmi = (float) (weight / Math.pow(length, 2));

					points.add(new Point2D(age, bmi));
				}

				cSample.close();

				Point2D dateFrom = new Point2D(birthDayPlus24Months.getTimeInMillis(), 10.0f);
				Point2D dateTo = new Point2D(birthDayPlus120Months.getTimeInMillis(), 30.0f);

				plot(childChartImage, age_bmi_2_10[male], dateFrom, dateTo, points);

				childChartInfo.setText(R.string.child_chart_info_2_10_age_bmi);
				// This 2-10 year BMI chart is the only case that turns on the healthy-weight
				// pictures.
				showHealthyWeight = true;
			}
		}
		// Age - length / BMI (10-18 years)
		else if (aCheckedId == R.id.child_chart_age_10_18y) {
			if (showLengthWeight == SHOW_LENGTH_) {
				List<Point2D> points = new Vector<Point2D>();
				Cursor cSample = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND length > 0 ORDER BY timestamp", new String[] { "" + childId });

				while (cSample.moveToNext()) {
					float age = cSample.getLong(cSample.getColumnIndex("timestamp")); // age
																					  // in
																					  // miliseconds
					float length = cSample.getLong(cSample.getColumnIndex("length"));

					points.add(new Point2D(age, length));
				}

				cSample.close();

				// Borders are set different for Turkish language
				Point2D dateFrom = new Point2D(birthDayPlus120Months.getTimeInMillis(), 1200.0f);
				Point2D dateTo = new Point2D(birthDayPlus216Months.getTimeInMillis(), 2100.0f);

				// For Turkish only the length range moves, down by 100 at both ends.
				if (langCode.equalsIgnoreCase("tr")) {
					dateFrom.setY(1100.0f);
					dateTo.setY(2000.0f);
				}
				plot(childChartImage, age_length_10_18[male], dateFrom, dateTo, points);

				childChartInfo.setText(R.string.child_chart_info_10_18_age_length);
			} else { // bmi
				List<Point2D> points = new Vector<Point2D>();
				Cursor cSample = db.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND length > 0 ORDER BY timestamp", new String[] { "" + childId });

				while (cSample.moveToNext()) {
					float age = cSample.getLong(cSample.getColumnIndex("timestamp")); // age
																					  // in
																					  // miliseconds
					double weight = cSample.getLong(cSample.getColumnIndex("weight")) / 1000.0; // in
																								// Kg
					double length = cSample.getLong(cSample.getColumnIndex("length")) / 1000.0; // Height
																								// in
																								// meter

					// BMI formula kg/m2
					float bmi = (float) (weight / Math.pow(length, 2));

					points.add(new Point2D(age, bmi));
				}

				cSample.close();

				// The 10-18 year BMI axis reaches 35, higher than the 30 used for 2-10 years.
				Point2D dateFrom = new Point2D(birthDayPlus120Months.getTimeInMillis(), 10.0f);
				Point2D dateTo = new Point2D(birthDayPlus216Months.getTimeInMillis(), 35.0f);

				plot(childChartImage, age_bmi_10_18[male], dateFrom, dateTo, points);

				childChartInfo.setText(R.string.child_chart_info_10_18_age_bmi);
			}
		}

		// Ignore extra buttons for Turkish language in the moment
		if (langCode.equalsIgnoreCase("tr")) {
			showHealthyWeight = false;
		}

		// display the pictures of the age chosen in the radio group (24 months at first)
		RadioGroup ageGroup = (RadioGroup) findViewById(R.id.healthy_weight_age_radio_group);
		// The picture is re-evaluated on every repaint, so switching away from the 2-10 year BMI
		// chart hides it again.
		_displayHealthyWeightAgePicture(showHealthyWeight, checkedIndex(ageGroup), male);
	}

	/**
	 * The checked button's position in the group. The button order must match the image arrays:
	 * 24, 36, 48, 72, 120 months.
	 */
	private static int checkedIndex(RadioGroup group) {
		return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
	}

	private void _displayHealthyWeightAgePicture(Boolean aShow, int aCheckedIndex, int aGender) {

		LinearLayout weightContainer = (LinearLayout) findViewById(R.id.child_chart_healty_weigth_container);
		ImageView imageHealthyWeightAge = (ImageView) findViewById(R.id.healthy_weight_age_image_view);

		final int[] age_images_male = { R.drawable.healthy_weight_age_24_b, R.drawable.healthy_weight_age_36_b, R.drawable.healthy_weight_age_48_b, R.drawable.healthy_weight_age_72_b, R.drawable.healthy_weight_age_120_b };
		final int[] age_images_female = { R.drawable.healthy_weight_age_24_g, R.drawable.healthy_weight_age_36_g, R.drawable.healthy_weight_age_48_g, R.drawable.healthy_weight_age_72_g, R.drawable.healthy_weight_age_120_g };

		if (aShow) {
			int[] imageIds;
			// A value of 1 picks the male image set, and any other value the female one.
			if (aGender == 1) {
				imageIds = age_images_male;
			} else {
				imageIds = age_images_female;
			}

			weightContainer.setVisibility(View.VISIBLE);
			// aCheckedIndex must be 0 to 4 to index the five images. initUI checks the 24-month
			// button first, giving index 0.
			imageHealthyWeightAge.setImageResource(imageIds[aCheckedIndex]);
		} else {
			weightContainer.setVisibility(View.GONE);
		}
	}
}
