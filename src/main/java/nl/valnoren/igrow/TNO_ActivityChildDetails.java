/*
 * Shows one child's name and starts the screens for that child: samples list, length or weight
 * chart, prediction, healthy-weight tips, movement tips and the edit form. Every launch except
 * movement tips passes CHILD_ID. A tip-of-the-day button shows a random message from a string
 * array chosen by the child's age, and the button is hidden from 132 months after birth onward.
 * The screen closes when the child row is not found or when the edit form reports a deletion.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.utility.Utility;

public class TNO_ActivityChildDetails extends Activity {
    /**
     * Read once from the CHILD_ID extra, or 0 when it is missing, and passed on to the
     * child-specific screens.
     */
    protected int childId;

    /**
     * Identifies the edit form's result in onActivityResult.
     */
    private static int CHILD_ADD_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.child_details);

        Utility.header(this);

        childId = getIntent().getIntExtra("CHILD_ID", 0);

        DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(this);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The cursor is final and stays open because the tip listener reads the birth date from it
        // again later; the activity manages it, so it is closed when the screen is destroyed.
        final Cursor cursor = database.rawQuery("SELECT * FROM t_child WHERE _id = ?", new String[]{"" + childId});
        startManagingCursor(cursor);

        // All setup below needs exactly one matching row; with any other count the screen finishes
        // at once.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            ((TextView) findViewById(R.id.child_details_name)).setText(name);

            findViewById(R.id.child_details_button_samples).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(TNO_ActivityChildDetails.this, TNO_ActivitySamplesList.class);
                    intent.putExtra("CHILD_ID", childId);
                    startActivity(intent);
                }
            });

            findViewById(R.id.child_details_button_chart_length).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(TNO_ActivityChildDetails.this, TNO_ActivityChildChart.class);
                    intent.putExtra("CHILD_ID", childId);
                    // SHOW_LENGTH_WEIGHT selects the chart: length or weight.
                    intent.putExtra("SHOW_LENGTH_WEIGHT", TNO_ActivityChildChart.SHOW_LENGTH_);
                    startActivity(intent);
                }
            });
            findViewById(R.id.child_details_button_chart_weight).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(TNO_ActivityChildDetails.this, TNO_ActivityChildChart.class);
                    intent.putExtra("CHILD_ID", childId);
                    intent.putExtra("SHOW_LENGTH_WEIGHT", TNO_ActivityChildChart.SHOW_WEIGHT_);
                    startActivity(intent);
                }
            });
            findViewById(R.id.child_details_button_tips_prediction).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(TNO_ActivityChildDetails.this, TNO_ActivityTipsPrediction.class);
                    intent.putExtra("CHILD_ID", childId);
                    startActivity(intent);
                }
            });

            long today = Utility.getDate(System.currentTimeMillis()).getTimeInMillis();
            TextView motdView = (TextView) findViewById(R.id.child_details_button_tips_motd);
            // From 132 months (11 years) after birth the tip button is hidden; before that, it
            // opens a tip dialog.
            if (today >= Utility.birthPlusMonths(cursor, 132).getTimeInMillis()) {
                motdView.setVisibility(View.GONE);
            } else {
                motdView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Moves back to the only row before reading, because the managed cursor
                        // may have been requeried since onCreate.
                        cursor.moveToFirst();

                        long today = Utility.getDate(System.currentTimeMillis()).getTimeInMillis();
                        List<String> messages = new Vector<String>();
                        // The first three age bands are half-open, [0,6), [6,12) and [12,48)
                        // months, and the last, [48,120], includes its end. For example, a child
                        // aged 30 months gets the 12–48 messages. Before birth or between 120 and
                        // 132 months the list stays empty, and a click shows nothing.
                        if (Utility.birthPlusMonths(cursor, 0).getTimeInMillis() <= today && today < Utility.birthPlusMonths(cursor, 6).getTimeInMillis()) {
                            Collections.addAll(messages, getResources().getStringArray(R.array.child_details_motd_0_6));
                        } else if (Utility.birthPlusMonths(cursor, 6).getTimeInMillis() <= today && today < Utility.birthPlusMonths(cursor, 12).getTimeInMillis()) {
                            Collections.addAll(messages, getResources().getStringArray(R.array.child_details_motd_6_12));
                        } else if (Utility.birthPlusMonths(cursor, 12).getTimeInMillis() <= today && today < Utility.birthPlusMonths(cursor, 48).getTimeInMillis()) {
                            Collections.addAll(messages, getResources().getStringArray(R.array.child_details_motd_12_48));
                        } else if (Utility.birthPlusMonths(cursor, 48).getTimeInMillis() <= today && today <= Utility.birthPlusMonths(cursor, 120).getTimeInMillis()) {
                            Collections.addAll(messages, getResources().getStringArray(R.array.child_details_motd_48_120));
                        }

                        long now = System.currentTimeMillis();
                        if (messages.size() > 0) {
                            // Random is seeded with the current milliseconds to pick an index. The
                            // message is parsed as HTML, so it can carry links.
                            Spanned message = Html.fromHtml(messages.get(new Random(now).nextInt(messages.size())));
                            AlertDialog dialog = new AlertDialog.Builder(TNO_ActivityChildDetails.this)
                                    .setIcon(R.drawable.ic_dialog_alert_holo_light)
                                    .setTitle(R.string.child_details_motd)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.ok, null)
                                    .create();

                            // The message view is looked up after show(), once the dialog has
                            // built its views, and gets LinkMovementMethod so that its links can
                            // be tapped.
                            dialog.show();
                            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }
                });
            }

            findViewById(R.id.edit_child_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TNO_ActivityChildDetails.this, TNO_ActivityChildAdd.class);
                    intent.putExtra("CHILD_ID", childId);
                    // Started for a result so that a deletion in the edit form can close this
                    // screen too.
                    startActivityForResult(intent, CHILD_ADD_REQUEST_CODE);
                }
            });

            findViewById(R.id.child_details_button_tips_healthy_weight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TNO_ActivityChildDetails.this, TNO_ActivityTipsHealthyWeight.class);
                    intent.putExtra("CHILD_ID", childId);
                    startActivity(intent);
                }
            });

            findViewById(R.id.child_details_button_tips_movement).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(TNO_ActivityChildDetails.this, TNO_ActivityTipsMovement.class));
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edit form sets RESULT_OK only on delete, and a save finishes with RESULT_CANCELED,
        // so this screen stays open after an edit.
        super.onActivityResult(requestCode, resultCode, data);

        // when child is deleted, return to children list
        if (requestCode == CHILD_ADD_REQUEST_CODE && resultCode == RESULT_OK)
            finish();
    }
}
