/*
 * Shows weight tips that depend on the child's age. onCreate sets up the title-less layout and
 * header, reads the child id from the intent and hands it to displayContent. displayContent
 * measures the child's age by comparing today with the child's birth date plus a number of months,
 * then inflates one matching tips layout into the container. Finally it runs
 * Utility.recursiveHTMLize over the container.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.Calendar;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.utility.Utility;

/**
 * This class displays tips about a healthy weight dependent on the child's
 * age.
 * 
 */
public class TNO_ActivityTipsHealthyWeight extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tips_healthy_weight);
		Utility.header(this);
		
		// If the intent carries no CHILD_ID extra, the default 0 is used as the id in the t_child
		// query.
		int childId = getIntent().getIntExtra("CHILD_ID", 0); 
		
		displayContent(childId);
	}

	private void displayContent(int childId) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) findViewById(R.id.tips_healthy_weight);
		// Clearing the container first ensures it ends up holding only the one tips layout chosen
		// below.
		layout.removeAllViews();
			
		SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();

		Cursor cursor_child = database.rawQuery("SELECT * FROM t_child WHERE _id = ?", new String[] {childId + ""});
		cursor_child.moveToFirst();
		
		// Each band below is half-open, from the start month (inclusive) to the end month
		// (exclusive). For example, on the exact day a child turns 12 months, the 0-12 test fails
		// and the 12-48 layout is chosen.
		Calendar currentdate = Utility.getDate(System.currentTimeMillis());
		
		//Months rather then date
		if (Utility.birthPlusMonths(cursor_child, 0).getTimeInMillis() <= currentdate.getTimeInMillis() && currentdate.getTimeInMillis() < Utility.birthPlusMonths(cursor_child, 12).getTimeInMillis()) {
			LinearLayout child = (LinearLayout) inflater.inflate(R.layout.tips_healthy_weight_0_12, null);
			layout.addView(child);
		}
		else if (Utility.birthPlusMonths(cursor_child, 12).getTimeInMillis() <= currentdate.getTimeInMillis() && currentdate.getTimeInMillis() < Utility.birthPlusMonths(cursor_child, 48).getTimeInMillis()) {
			LinearLayout child = (LinearLayout) inflater.inflate(R.layout.tips_healthy_weight_12_48, null);
			layout.addView(child);
		}
		else if (Utility.birthPlusMonths(cursor_child, 48).getTimeInMillis() <= currentdate.getTimeInMillis() && currentdate.getTimeInMillis() < Utility.birthPlusMonths(cursor_child, 108).getTimeInMillis()) {
			LinearLayout child = (LinearLayout) inflater.inflate(R.layout.tips_healthy_weight_48_108, null);
			layout.addView(child);
		}
		else if (Utility.birthPlusMonths(cursor_child, 108).getTimeInMillis() <= currentdate.getTimeInMillis() && currentdate.getTimeInMillis() < Utility.birthPlusMonths(cursor_child, 168).getTimeInMillis()) {
			LinearLayout child = (LinearLayout) inflater.inflate(R.layout.tips_healthy_weight_108_168, null);
			layout.addView(child);
		}
		else if (Utility.birthPlusMonths(cursor_child, 168).getTimeInMillis() <= currentdate.getTimeInMillis() && currentdate.getTimeInMillis() < Utility.birthPlusMonths(cursor_child, 216).getTimeInMillis()) {
			LinearLayout child = (LinearLayout) inflater.inflate(R.layout.tips_healthy_weight_168_216, null);
			layout.addView(child);
		}
		else if (currentdate.getTimeInMillis() >= Utility.birthPlusMonths(cursor_child, 216).getTimeInMillis()) {
			LinearLayout child = (LinearLayout) inflater.inflate(R.layout.tips_healthy_weight_168_216, null);
			layout.addView(child);
		}
		
		cursor_child.close();

		// Runs after all views are added, so it processes whichever tips layout was inflated.
		Utility.recursiveHTMLize(layout);
	}
}
