/*
 * Form for adding a new child or editing an existing one, chosen by the CHILD_ID extra: 0 adds,
 * and any other id loads that t_child row and the child's birth sample into the fields. setupUI
 * wires every button. The birth date lives in one shared Calendar, and the gestation lives in two
 * fields set by handleGestation. Saving runs verifyInput, may ask the user to confirm missing
 * optional values, and then saveData inserts or updates the child and inserts, updates or deletes
 * the birth sample before closing. Deleting sets RESULT_OK so that the caller can close as well.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quietlycoding.android.picker.NumberPicker;

import java.util.Calendar;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.helpers.SampleHelper;
import nl.valnoren.igrow.managers.ChildManager;
import nl.valnoren.igrow.managers.SampleManager;
import nl.valnoren.igrow.model.Sample;
import nl.valnoren.igrow.utility.InvalidInputException;
import nl.valnoren.igrow.utility.Utility;

public class TNO_ActivityChildAdd extends Activity {
    /**
     * 0 while adding. After an insert it holds the id returned by ChildManager.insertChild, which
     * saveData compares with -1 before writing a sample.
     */
    private int mChildId;
    /**
     * Birth sample loaded when editing. It is null when adding or when the child has none, and
     * null makes saveData insert a sample instead of updating one.
     */
    private Sample mBirthSample;
    private TextView mGestationButton;
    /**
     * Gestation is kept as whole weeks plus 0–6 days; 0 weeks and 0 days together mean unknown, as
     * set by the dialog's Unknown button.
     */
    private int mGestationWeeks = 0;
    private int mGestationDays = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.child_add);

        Utility.header(this);

        // Without the extra, mChildId stays 0 and the form adds a new child.
        if (getIntent() != null) {
            mChildId = getIntent().getIntExtra("CHILD_ID", 0);
        }

        setupUI();
    }

    private void setupUI() {
        // Shared by the date dialog, its listener and the save handler, so the chosen date is kept
        // until saving; when adding, it starts at today.
        final Calendar calendarBirth = Utility.getDate(System.currentTimeMillis());

        final TextView titleView = (TextView) findViewById(R.id.title_text_view);
        final EditText childAddName = (EditText) findViewById(R.id.child_add_name);
        final RadioGroup childAddMale = (RadioGroup) findViewById(R.id.child_add_male);
        final Button childAddBirth = (Button) findViewById(R.id.child_add_birth);
        final EditText childAddBirthLength = (EditText) findViewById(R.id.child_add_birth_length);
        final EditText childAddBirthWeight = (EditText) findViewById(R.id.child_add_birth_weight);

        mGestationButton = (TextView) findViewById(R.id.gestation_choose_button);

        if (mChildId == 0) {
            titleView.setText(R.string.child_add_header);
        } else {
            titleView.setText(R.string.child_edit_header);
        }

        DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(this);
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The form is prefilled only when exactly one row matches; otherwise the fields stay empty
        // under the edit title.
        if (mChildId != 0) {
            Cursor cursor = database.rawQuery("SELECT * FROM t_child WHERE _id = ?", new String[]{"" + mChildId});
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int male = cursor.getInt(cursor.getColumnIndex("male"));
                Calendar birth = Utility.birthPlusMonths(cursor, 0);
                // Copies the stored birth date into the shared calendar, so the picker opens on it
                // and saving without touching the date keeps it.
                calendarBirth.setTime(birth.getTime());
                int weeks = cursor.getInt(cursor.getColumnIndex("gestation_weeks"));
                int days = cursor.getInt(cursor.getColumnIndex("gestation_days"));

                childAddName.setText(name);
                if (male == 1) {
                    childAddMale.check(R.id.child_add_male_true);
                } else {
                    childAddMale.check(R.id.child_add_male_false);
                }
                // Setting the button text here also lets verifyInput accept the date, because it
                // rejects only the button's placeholder text.
                childAddBirth.setText(Utility.showDate(birth.getTimeInMillis()));
                handleGestation(weeks, days);

                mBirthSample = SampleManager.getBirthSample(database, mChildId);
                if (mBirthSample != null) {
                    // Length is shown divided by 10, e.g. a stored 505 appears as 50.5; weight is
                    // shown as stored, and a zero in either leaves that field empty.
                    if (mBirthSample.length != 0)
                        childAddBirthLength.setText(String.valueOf(mBirthSample.length / 10.0));
                    if (mBirthSample.weight != 0)
                        childAddBirthWeight.setText(String.valueOf(mBirthSample.weight));
                }
            }
            cursor.close();
        }

        // Changes only the year, month and day of the shared calendar; its time of day is left as
        // it was.
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendarBirth.set(Calendar.YEAR, year);
                calendarBirth.set(Calendar.MONTH, monthOfYear);
                calendarBirth.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                childAddBirth.setText(Utility.showDate(calendarBirth.getTimeInMillis()));
            }
        };

        childAddBirth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the picker on the calendar's current value; Calendar.DATE is the same
                // field as DAY_OF_MONTH.
                new DatePickerDialog(TNO_ActivityChildAdd.this, dateSetListener, calendarBirth.get(Calendar.YEAR), calendarBirth.get(Calendar.MONTH), calendarBirth.get(Calendar.DATE)).show();
            }
        });

        mGestationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) TNO_ActivityChildAdd.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.gestation_picker_dialog, null);
                final NumberPicker weekNumberPicker = (NumberPicker) dialogView.findViewById(R.id.week_number_picker);
                final NumberPicker dayNumberPicker = (NumberPicker) dialogView.findViewById(R.id.day_number_picker);

                // Weeks run from 24 to 43 with 40 preselected, and days run from 0 to 6; non-zero
                // stored values replace those defaults.
                weekNumberPicker.setRange(24, 43);
                weekNumberPicker.setCurrent(40);
                dayNumberPicker.setRange(0, 6);

                if (mGestationWeeks != 0) {
                    weekNumberPicker.setCurrent(mGestationWeeks);
                }
                if (mGestationDays != 0) {
                    dayNumberPicker.setCurrent(mGestationDays);
                }

                new AlertDialog.Builder(TNO_ActivityChildAdd.this)
                        .setTitle(R.string.child_add_gestation_length)
                        .setView(dialogView)
                        .setNeutralButton(R.string.unkown, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unknown resets the gestation to 0 weeks and 0 days, which puts
                                // the choose prompt back on the button.
                                handleGestation(0, 0);
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final int weeks = weekNumberPicker.getCurrent();
                                final int days = dayNumberPicker.getCurrent();

                                handleGestation(weeks, days);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // user cancelled the dialog
                            }
                        })
                        .show();
            }
        });

        Button childAddButtonSave = (Button) findViewById(R.id.child_add_button_save);
        childAddButtonSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Opens a handle for verifyInput; saveData and the delete action use the database
                // opened in setupUI.
                SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(TNO_ActivityChildAdd.this).getWritableDatabase();

                String name = childAddName.getText().toString();
                // Only the first character is upper-cased, e.g. "anna" becomes "Anna"; the rest
                // stays as typed.
                if (name.length() > 0) {
                    // make sure name starts with uppercase
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                }
                // verifyInput returns 0 when the input passes, otherwise the string resource of
                // the message shown in the error dialog below.
                int resId = verifyInput(database, view, name);
                if (resId == 0) {
                    int male = childAddMale.getCheckedRadioButtonId() == R.id.child_add_male_true ? 1 : 0;
                    // Computed into finals because the confirmation dialog's listener reads them
                    // after this method has returned.
                    final long birth = Utility.getDate(calendarBirth.getTimeInMillis()).getTimeInMillis();
                    final long birthLength = SampleHelper.formatLength(childAddBirthLength.getText().toString());
                    long birthWeight = 0;
                    // A weight that formatWeight rejects with InvalidInputException is treated as
                    // missing (0), so it leads to the confirmation prompt rather than an error.
                    try {
                        birthWeight = SampleHelper.formatWeight(childAddBirthWeight.getText().toString());
                    } catch (InvalidInputException ignore) {
                    }

                    final String finalName = name;
                    final long finalBirthWeight = birthWeight;
                    // A missing weight or an unknown gestation only asks for confirmation: Save
                    // stores the data anyway, and Cancel returns to the form without saving. A
                    // missing length is not checked here.
                    if (finalBirthWeight == 0 || (mGestationWeeks == 0 && mGestationDays == 0)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TNO_ActivityChildAdd.this)
                                .setIcon(R.drawable.ic_dialog_alert_holo_light)
                                .setTitle(R.string.child_add_optional_input_missing_title)
                                .setMessage(R.string.child_add_optional_input_missing_message);

                        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveData(finalName, male, birth, birthLength, finalBirthWeight);
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();
                    } else {
                        saveData(finalName, male, birth, birthLength, finalBirthWeight);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TNO_ActivityChildAdd.this)
                            .setIcon(R.drawable.ic_dialog_alert_holo_light)
                            .setTitle(R.string.alert_wrong_input_title)
                            .setMessage(resId)
                            .setPositiveButton(R.string.ok, null);
                    builder.show();
                }
            }

            // Writes the child first so that a new child has an id before its birth sample is
            // attached, then closes the screen. No result is set, so a caller receives
            // RESULT_CANCELED.
            private void saveData(String name, int male, long birth, long birthLength, long birthWeight) {
                if (mChildId == 0) {
                    mChildId = ChildManager.insertChild(database, name, male, birth, mGestationWeeks, mGestationDays);
                } else {
                    ChildManager.updateChild(database, mChildId, name, male, birth, mGestationWeeks, mGestationDays);
                }
                // A new birth sample is written only when a length or a weight was entered and the
                // child insert did not return -1.
                if (mBirthSample == null) {
                    if (mChildId != -1 && (birthLength != 0 || birthWeight != 0)) {
                        SampleManager.insertSample(database, mChildId, birth, birthLength, birthWeight, 0, 1);
                    }
                } else {
                    // Clearing both fields removes the existing birth sample; otherwise the sample
                    // is overwritten and moved to the new birth date.
                    if (birthLength == 0 && birthWeight == 0) {
                        SampleManager.deleteSample(database, mBirthSample);
                    } else {
                        mBirthSample.timestamp = birth;
                        mBirthSample.length = (int) birthLength;
                        mBirthSample.weight = (int) birthWeight;
                        mBirthSample.breastfed = 0;
                        mBirthSample.source = 1;
                        SampleManager.updateSample(database, mBirthSample);
                    }
                }

                finish();
            }

            // Runs the checks in order and returns the first failing message: empty name, a name
            // already in use (checked only when adding, so an edit may keep its own name), no
            // gender chosen, and a birth date never picked.
            private int verifyInput(SQLiteDatabase database, View view, String name) {
                if (name.length() == 0) {
                    return R.string.child_add_alert_name_message;
                } else {
                    if (mChildId == 0) {
                        // adding new child, check if name already exists
                        Cursor cursor = database.rawQuery("SELECT * FROM t_child WHERE name = ?", new String[]{name});
                        // Any row with exactly this name counts as a duplicate; the cursor is
                        // closed on both paths.
                        if (cursor.moveToFirst()) {
                            cursor.close();
                            return R.string.child_add_alert_name_exists_message;
                        } else {
                            cursor.close();
                        }
                    }

                    if (childAddMale.getCheckedRadioButtonId() == -1) {
                        return R.string.child_add_alert_male_message;
                    }

                    // The birth button shows its placeholder text until a date is picked or
                    // loaded, so equal text means no date was chosen.
                    if (view.getResources().getString(R.string.child_add_button_birth).equals(childAddBirth.getText())) {
                        return R.string.child_add_alert_birth_message;
                    }

                    return 0;
                }
            }
        });

        Button childAddButtonReject = (Button) findViewById(R.id.child_add_button_reject);
        childAddButtonReject.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                finish();
            }
        });

        Button childAddButtonDelete = (Button) findViewById(R.id.child_add_button_delete);
        // There is nothing to delete while adding, so the button is hidden.
        if (mChildId == 0) {
            childAddButtonDelete.setVisibility(View.GONE);
        } else {
            childAddButtonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    new AlertDialog.Builder(TNO_ActivityChildAdd.this)
                            .setIcon(R.drawable.ic_dialog_alert_holo_light)
                            .setTitle(R.string.children_list_alert_remove_title)
                            .setMessage(R.string.children_list_alert_remove_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // RESULT_OK tells the details screen, which started this one
                                    // for a result, to close too, because its child is gone.
                                    ChildManager.deleteChild(database, mChildId);
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            });
        }

        findViewById(R.id.birth_weight_info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TNO_ActivityChildAdd.this, TNO_ActivityInfoBirthWeight.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.gestation_info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TNO_ActivityChildAdd.this, TNO_ActivityInfoGestation.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Stores the gestation and relabels the button: 0 weeks and 0 days show the prompt, zero days
     * show weeks only, and 1–6 days show both with a plural word for days. For example, 38 weeks
     * and 3 days fills the weeks-and-days text with "38", "3" and the plural form for 3.
     */
    private void handleGestation(int weeks, int days) {
        mGestationWeeks = weeks;
        mGestationDays = days;

        if (weeks == 0 && days == 0) {
            mGestationButton.setText(R.string.child_add_gestation_choose_button);
        } else {
            // Days outside 1–6 are left out of the label.
            if (days == 0 || days > 6) {
                mGestationButton.setText(getString(R.string.child_add_gestation_weeks, weeks));
            } else {
                final String daysString = getResources().getQuantityString(R.plurals.days, days);
                mGestationButton.setText(getString(R.string.child_add_gestation_weeks_days, String.valueOf(weeks), String.valueOf(days), daysString));
            }
        }
    }
}
