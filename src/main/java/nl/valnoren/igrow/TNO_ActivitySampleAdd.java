/*
 * Lets the user add a length/weight sample for a child, or edit or delete an existing one, chosen
 * by the CHILD_ID and SAMPLE_ID intent extras. onCreate loads any existing sample, fills the form
 * and then wires every button. The date picker and the breastfed question are linked through
 * setBreastfedVisibility, which runs on load and after each date change. Saving checks the input
 * in a fixed order and may ask for confirmation when no length was given. It then inserts or
 * updates the sample and finishes with RESULT_OK.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.helpers.SampleHelper;
import nl.valnoren.igrow.managers.SampleManager;
import nl.valnoren.igrow.model.Sample;
import nl.valnoren.igrow.utility.InvalidInputException;
import nl.valnoren.igrow.utility.Utility;

public class TNO_ActivitySampleAdd extends Activity {

	/**
	 * Child the sample belongs to, used in every query here; it is 0 when the extra is absent.
	 */
	private int mChildId;
	/**
	 * Id of the sample being edited, 0 when the extra is absent; setBreastfedVisibility also
	 * leaves this id out of its lookup.
	 */
	private long mSampleId;
	/**
	 * Sample being edited; null means add mode, which hides the delete button and makes save
	 * insert rather than update.
	 */
	private Sample mSample;
	/**
	 * Kept as a field because setBreastfedVisibility toggles it and save reads its visibility to
	 * decide whether a breastfed answer is required.
	 */
	private View mBreastfedContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(this).getReadableDatabase();

		if (getIntent() != null) {
			mChildId = getIntent().getIntExtra("CHILD_ID", 0);
			mSampleId = getIntent().getLongExtra("SAMPLE_ID", 0);
			// The sample is looked up before the layout is set so the form below can be filled
			// from it.
			mSample = SampleManager.getSample(database, mSampleId);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sample_add);

		Utility.header(this);

		final EditText sampleAddSampleLength = (EditText) findViewById(R.id.sample_add_sample_length);
		final EditText sampleAddSampleWeight = (EditText) findViewById(R.id.sample_add_sample_weight);
		// Shared by the date picker and save; it starts at today and is moved to the sample's date
		// when editing.
		final Calendar sampleTimestampCalendar = Utility.getDate(System.currentTimeMillis());
		final Button sampleAddTimestampNottodayValue = (Button) findViewById(R.id.sample_add_timestamp_nottoday_value);
		final RadioGroup sampleAddBreastfed = (RadioGroup) findViewById(R.id.sample_add_breastfed);
		final RadioGroup sampleAddSource = (RadioGroup) findViewById(R.id.sample_add_source);
		final Button deleteButton = (Button) findViewById(R.id.sample_add_delete);
		mBreastfedContainer = findViewById(R.id.sample_add_breastfed_container);

		if (mSample != null) {
			if (mSample.length != 0) {
				// The stored length is ten times the shown value, so 523 is shown as 52.3; a
				// stored 0 means no length and leaves the field empty.
				sampleAddSampleLength.setText(String.valueOf(mSample.length / 10.0F));
			}
			sampleAddSampleWeight.setText(String.valueOf(mSample.weight));
			sampleTimestampCalendar.setTime(Utility.getDate(mSample.timestamp).getTime());

			if (mSample.breastfed == 1) {
				sampleAddBreastfed.check(R.id.sample_add_breastfed_true);
			} else {
				sampleAddBreastfed.check(R.id.sample_add_breastfed_false);
			}

			if (mSample.source == 1) {
				sampleAddSource.check(R.id.sample_add_source_official);
			} else {
				sampleAddSource.check(R.id.sample_add_source_parent);
			}
		} else {
			deleteButton.setVisibility(View.GONE);
		}

		// Runs once with the initial date so the breastfed question starts in the right state; the
		// date listener repeats this on every change.
		setBreastfedVisibility(sampleTimestampCalendar);

		// While the child is younger than 24 months from birth, the source choice and the how-to
		// buttons are hidden.
		if (System.currentTimeMillis() < Utility.birthPlusMonths(database, mChildId, 24).getTimeInMillis()) {
			((TextView) findViewById(R.id.sample_add_title_sample)).setText(R.string.sample_add_title_sample_young);
			findViewById(R.id.sample_add_title_source).setVisibility(View.GONE);
			sampleAddSource.setVisibility(View.GONE);
			findViewById(R.id.sample_add_sample_length_button).setVisibility(View.GONE);
			findViewById(R.id.sample_add_sample_weight_button).setVisibility(View.GONE);
			// Source is set to official while it is hidden, so the source check in save passes.
			sampleAddSource.check(R.id.sample_add_source_official);
		} else {
			((TextView) findViewById(R.id.sample_add_title_sample)).setText(R.string.sample_add_title_sample);
		}

		// Save reads the date back from this button text, so the text has to match the calendar
		// before any save.
		sampleAddTimestampNottodayValue.setText(Utility.showDate(sampleTimestampCalendar.getTimeInMillis()));

		final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picked date updates both the calendar and the button text, then the
				// breastfed question is checked again for the new date.
				sampleTimestampCalendar.set(Calendar.YEAR, year);
				sampleTimestampCalendar.set(Calendar.MONTH, monthOfYear);
				sampleTimestampCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				sampleAddTimestampNottodayValue.setText(Utility.showDate(sampleTimestampCalendar.getTimeInMillis()));

				setBreastfedVisibility(sampleTimestampCalendar);
			}
		};

		sampleAddTimestampNottodayValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the calendar's current date; Calendar.MONTH is zero-based,
				// which is what the picker expects.
				new DatePickerDialog(TNO_ActivitySampleAdd.this, dateSetListener, sampleTimestampCalendar.get(Calendar.YEAR),
						sampleTimestampCalendar.get(Calendar.MONTH),
						sampleTimestampCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		Button save = (Button) findViewById(R.id.sample_add_save);
		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(TNO_ActivitySampleAdd.this).getWritableDatabase();
				try {
					final long length;
					final long weight;
					final long timestamp;
					final int breastfed;
					final int source;

					// A length of 0 from the helper counts as a missing length and can trigger the
					// warning further down.
					length = SampleHelper.formatLength(sampleAddSampleLength.getText().toString());

					weight = SampleHelper.formatWeight(sampleAddSampleWeight.getText().toString());

					try {
						// The timestamp is parsed back from the button text rather than read from
						// the calendar, so the saved value is whatever Utility.getDate makes of
						// the shown date.
						timestamp = Utility.getDate(sampleAddTimestampNottodayValue.getText().toString()).getTimeInMillis();
					} catch (ParseException e) {
						throw new InvalidInputException(R.string.sample_add_alert_timestamp_nottoday_message);
					}

					// The duplicate check runs only for a new sample or a changed date, so saving
					// an edit on the same date does not collide with itself.
					if (mSample == null || mSample.timestamp != timestamp) {
						/* Check if timestamp already exists */
						Cursor cursor = database.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND timestamp = ?", new String[] {
								"" + mChildId, "" + timestamp });

						if (cursor.moveToNext()) {
							cursor.close();
							throw new InvalidInputException(R.string.sample_add_alert_timestamp_exists_message);
						}

						cursor.close();
					}

					// An answer is required only while the question is visible.
					if (mBreastfedContainer.getVisibility() == View.VISIBLE && sampleAddBreastfed.getCheckedRadioButtonId() == -1) {
						throw new InvalidInputException(R.string.sample_add_alert_breastfed_message);
					}

					// A hidden question stores 0, even if a radio button is still checked from the
					// loaded sample.
					if (sampleAddBreastfed.getCheckedRadioButtonId() == R.id.sample_add_breastfed_true
							&& mBreastfedContainer.getVisibility() == View.VISIBLE) {
						breastfed = 1;
					} else {
						breastfed = 0;
					}

					// Source is required; parent maps to 0 and any other checked button to 1.
					if (sampleAddSource.getCheckedRadioButtonId() == -1) {
						throw new InvalidInputException(R.string.sample_add_alert_source_message);
					} else if (sampleAddSource.getCheckedRadioButtonId() == R.id.sample_add_source_parent) {
						source = 0;
					} else {
						source = 1;
					}

					boolean showAlert = false;

					/* A missing length is only accepted without warning while the child is
					   at most two weeks old and the sample is breastfed */

					Cursor cursor = database.rawQuery("SELECT * FROM t_child WHERE _id = ?", new String[] { "" + mChildId });

					// If the child row is missing, showAlert stays false and a missing length is
					// saved without a warning.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();

						final Calendar today = Utility.getDate(System.currentTimeMillis());
						Calendar birthPlus14Days = Utility.birthPlusDays(cursor, 14);

						// A child born 10 days ago with breastfed 1 gets no warning; a child 20
						// days old, or breastfed 0 at any age, does.
						if (today.getTimeInMillis() > birthPlus14Days.getTimeInMillis() || breastfed == 0) {
							showAlert = true;
						}
					}
					cursor.close();

					// The dialog's continue button repeats the save in the else branch; cancel
					// only closes the dialog and leaves the form open.
					if (length == 0 && showAlert) {
						AlertDialog.Builder alert = new AlertDialog.Builder(TNO_ActivitySampleAdd.this);
						alert
								.setIcon(R.drawable.ic_dialog_alert_holo_light)
								.setTitle(R.string.sample_add_alert_length_title)
								.setMessage(R.string.sample_add_alert_length_message)
								.setCancelable(true)
								.setPositiveButton(R.string.sample_add_alert_length_continue, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										if (mSample == null) {
											SampleManager.insertSample(database, mChildId, timestamp, length, weight, breastfed, source);
										} else {
											// Editing builds a new Sample with the original id, so
											// every field is rewritten from the form.
											Sample sample = new Sample();
											sample.sampleId = mSampleId;
											sample.childId = mChildId;
											sample.timestamp = timestamp;
											sample.length = length;
											sample.weight = weight;
											sample.breastfed = breastfed;
											sample.source = source;
											SampleManager.updateSample(database, sample);
										}
										// TNO_ActivitySampleDetails waits for RESULT_OK before it
										// finishes itself.
										setResult(Activity.RESULT_OK);
										finish();
									}
								}).setNegativeButton(R.string.sample_add_alert_length_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.cancel();
									}
								});
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					} else {
						if (mSample == null) {
							SampleManager.insertSample(database, mChildId, timestamp, length, weight, breastfed, source);
						} else {
							Sample sample = new Sample();
							sample.sampleId = mSampleId;
							sample.childId = mChildId;
							sample.timestamp = timestamp;
							sample.length = length;
							sample.weight = weight;
							sample.breastfed = breastfed;
							sample.source = source;
							SampleManager.updateSample(database, sample);
						}
						setResult(Activity.RESULT_OK);
						finish();
					}
				} catch (InvalidInputException e) {
					// Each failed check above ends here and shows the message id the exception
					// carries; nothing is saved.
					AlertDialog.Builder alert = new AlertDialog.Builder(TNO_ActivitySampleAdd.this);
					alert
							.setIcon(R.drawable.ic_dialog_alert_holo_light)
							.setTitle(R.string.alert_wrong_input_title)
							.setMessage(e.getStringId())
							.setPositiveButton(R.string.ok, null);
					alert.show();
				}

			}
		});

		// The info buttons only open explanatory screens and return nothing.
		findViewById(R.id.sample_add_breatfed_info).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(TNO_ActivitySampleAdd.this, TNO_ActivityInfoBreastfed.class);
				startActivity(intent);

			}
		});

		findViewById(R.id.sample_add_sample_length_button).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(TNO_ActivitySampleAdd.this, TNO_ActivityInfoHowtoLength.class);
				startActivity(intent);

			}
		});

		findViewById(R.id.sample_add_sample_weight_button).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(TNO_ActivitySampleAdd.this, TNO_ActivityInfoHowtoWeight.class);
				startActivity(intent);

			}
		});

		Button cancel = (Button) findViewById(R.id.sample_add_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(TNO_ActivitySampleAdd.this);
				alert.setIcon(R.drawable.ic_dialog_alert_holo_light).setTitle(R.string.samples_list_alert_remove_title).setMessage(
						R.string.samples_list_alert_remove_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Deletes the sample loaded in onCreate; RESULT_OK makes the details
						// screen close as well.
						SampleManager.deleteSample(database, mSample);
						setResult(Activity.RESULT_OK);

						finish();
					}
				}).setNegativeButton(R.string.no, null).show();
			}
		});

	}

	/**
	 * Decides whether the breastfed question is shown for a sample dated sampleDate, using the
	 * days since birth and the child's newest other breastfed sample.
	 */
	private void setBreastfedVisibility(Calendar sampleDate) {
		SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(this).getReadableDatabase();

        Calendar childBirthday = Utility.getBirthday(database, mChildId);

        // The sample being edited is left out, so that its own answer does not hide the question.
        Cursor cursor = database.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND breastfed = 1 AND _id <> ? ORDER BY timestamp DESC", new String[] { "" + mChildId, "" + mSampleId });
        // Stays 0 when the child has no other breastfed sample, which hides the question from day
        // 15 on.
        int lastBreastfedDays = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Only the newest breastfed sample counts, because rows come in descending timestamp
            // order.
            Calendar savedDate = Utility.getDate(cursor.getLong(cursor.getColumnIndex("timestamp")));
            lastBreastfedDays = Utility.diffInDays(childBirthday.getTime(), savedDate.getTime());
        }
        cursor.close();
        int dayCount = Utility.diffInDays(childBirthday.getTime(), sampleDate.getTime());
        // Days since birth decide the outcome: day 0 or over 45 is hidden, days 1 to 14 are shown,
        // and days 15 to 45 are shown only if the newest other breastfed sample was at day 2 to
        // 13. A sample at day 20 is shown when that sample was at day 10, and hidden when it was
        // at day 14.
        boolean hideBreastfed = dayCount == 0 || dayCount > 45;
        if(!hideBreastfed) {
            hideBreastfed = dayCount >= 15 && dayCount <= 45 && !(lastBreastfedDays >= 2 && lastBreastfedDays <= 13);
        }
        if(hideBreastfed) {
        	mBreastfedContainer.setVisibility(View.GONE);
        } else {
        	mBreastfedContainer.setVisibility(View.VISIBLE);
        }
	}

}
