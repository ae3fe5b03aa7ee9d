/*
 * Shows two predictions of a child's adult length: one from the parents' lengths entered on two
 * number pickers, and one from the child's own measured samples. loadData reads the child row and
 * samples before any view exists, and the activity finishes at once if the child row is missing.
 * Every picker change recomputes the parent-based prediction. When paused or destroyed, saveData
 * appends a t_prediction row only if any value differs from the newest stored row. A successful
 * save triggers sendData, which uploads on a background thread.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quietlycoding.android.picker.NumberPicker;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.helpers.LocaleHelper;
import nl.valnoren.igrow.helpers.ServerHelper;
import nl.valnoren.igrow.utility.PredictionData;
import nl.valnoren.igrow.utility.Utility;

import org.json.JSONException;

/**
 * This class displays information about predicting a child's adult length
 * dependent on the child's age and sex.
 * 
 */
public class TNO_ActivityTipsPrediction extends Activity {

	/**
	 * A cleared picker is read as 0, which predictByParents treats as an unknown length. The
	 * listener reads the mother and father fields when it is called, so they must be assigned
	 * before it first runs at the end of onCreate.
	 */
	private NumberPicker.OnChangedListener recomputeOnChange = new NumberPicker.OnChangedListener() {
		@Override
		public void onChanged(NumberPicker picker, int oldVal, int newVal) {
			motherLengthCm = mother.isCleared() ? 0 : mother.getCurrent();
			fatherLengthCm = father.isCleared() ? 0 : father.getCurrent();
			parentPredictionCm = predictByParents(childIsMale, motherLengthCm, fatherLengthCm);

			outcomeParents.setText(parentPredictionCm + "");
		}
	};

	public static final int SAMPLE_MIN_AGE_MONTHS = 6;

	TextView outcomeParents, outcomeChild;
	NumberPicker mother, father;

	boolean childIsMale;
	String childName;
	long childId; 
	
	int motherLengthCm, fatherLengthCm;
	float sampleLengthCm;
	int sampleAgeDays;
	int samplePredictionCm;
	int parentPredictionCm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!loadData()) {
			this.finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tips_prediction);
		Utility.header(this);

		// A sample prediction of 0 means no sample gave a usable prediction, so the child-based
		// result row is removed from the layout.
		if (samplePredictionCm == 0) {
			View child = findViewById(R.id.prediction_outcome_child_layout);
			LinearLayout parent = (LinearLayout) child.getParent();
			parent.removeViewInLayout(child);
		} else {
			TextView outcomeChild = (TextView) findViewById(R.id.prediction_outcome_child);
			outcomeChild.setText(samplePredictionCm + "");
		}

		outcomeParents = (TextView) findViewById(R.id.prediction_outcome_parents);
		outcomeChild = (TextView) findViewById(R.id.prediction_outcome_child);

		mother = (NumberPicker) findViewById(R.id.prediction_lengthMother);
		father = (NumberPicker) findViewById(R.id.prediction_lengthFather);

		// A stored length of 0 means unknown: the picker shows 175 but is cleared, so the listener
		// still reads it as 0.
		if (fatherLengthCm > 0) {
			father.setCurrent(fatherLengthCm);
		} else {
			father.setCurrent(175);
			father.clear();
		}
		if (motherLengthCm > 0) {
			mother.setCurrent(motherLengthCm);
		} else {
			mother.setCurrent(175);
			mother.clear();
		}

		mother.setOnChangeListener(recomputeOnChange);
		father.setOnChangeListener(recomputeOnChange);

		mother.setSpeed(200);
		father.setSpeed(200);

		// Runs the listener once by hand so the parent prediction is computed and shown from the
		// loaded lengths. The picker and value arguments are ignored by the listener.
		recomputeOnChange.onChanged(father, 0, 0);

		TextView childname = (TextView) findViewById(R.id.header_child_name);
		childname.setText(childName);
		
		findViewById(R.id.button_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TNO_ActivityTipsPrediction.this, TNO_ActivityInfoPrediction.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override	
	protected void onPause() {
		// The upload runs only when saveData actually inserted a new prediction row.
		if (saveData())	{
			sendData();
		}
		super.onPause();		
	}
	
	/**
	 * onPause has already saved by the time onDestroy runs, so saveData here normally finds
	 * nothing changed and returns false.
	 */
	@Override
	public void onDestroy() {
		// childName stays null when onCreate found no child and finished, so nothing is saved.
		if (childName != null && saveData()) {
			sendData();
		}

		super.onDestroy();
	}

	/**
	 * Predicts the adult length of a child, by analyzing the length of the
	 * parents.
	 */
	private static int predictByParents(boolean childIsMale, int mother, int father) {
		// The prediction stays 0 when no formula applies: father only or both unknown, and in the
		// tr branch whenever either parent is unknown.
		float prediction = 0.0f;

		String locale = LocaleHelper.getLanguageCode();
		if (!locale.equalsIgnoreCase("tr")) {
			if (childIsMale) {
				if (mother > 0 && father > 0) {
					// For example, a boy with father 180 and mother 168 gives 44.5 + 67.68 +
					// 69.048 = 181.228, which the rounding below turns into 181.
					prediction = 44.5f + 0.376f * father + 0.411f * mother;
				} else if (mother > 0) {
					prediction = 99.9f + 0.492f * mother;
				}
			} else {
				if (mother > 0 && father > 0) {
					prediction = 47.1f + 0.334f * father + 0.364f * mother;
				} else if (mother > 0) {
					prediction = 96.3f + 0.436f * mother;
				}
			}
		} else {
			if (childIsMale) {
				if (mother > 0 && father > 0) {
					// Each parent's difference from its constant is divided by its own divisor;
					// the two results are averaged and rescaled by the child's sex constant. For
					// example, a boy with father 184 and mother 163.2 gives 176.5 + (7.5/7.3 +
					// 0)/2 * 7.3 = 180.25, which rounds to 180.
					prediction = 176.5f + (((father - 176.5f) / 7.3f) + ((mother - 163.2f) / 6.54f)) / 2 * 7.3f;
				}
			} else {
				if (mother > 0 && father > 0) {
					prediction = 163.2f + (((father - 176.5f) / 7.3f) + ((mother - 163.2f) / 6.54f)) / 2 * 6.54f;
				}
			}
		}

		// Adding 0.5 before truncating rounds positive values to the nearest whole cm: 181.228
		// becomes 181 and 180.5 becomes 181.
		return (int) (prediction + .5f);
	}

	/**
	 * Predicts the adult length of a child, by analyzing the length of the
	 * child versus the adult length of children at the same age.
	 */
	private static int predictByChildLength(boolean childIsMale, int days, float childLength) {
		// Only ages from 729 to 3653 days with a non-zero length give a result. A return value of
		// 0 signals "no prediction" to loadData and onCreate.
		if (days < 729 || days > 3653 || childLength == 0) {
			return 0;
		}

		String locale = LocaleHelper.getLanguageCode();

		PredictionData data = PredictionData.getData(locale, childIsMale, days);

		Log.i("prediction", "male:" + childIsMale + " days:" + days + " length:" + childLength);
		Log.i("prediction", "M:" + data.M + " SD:" + data.SD + " correlation:" + data.correlation);

		float prediction;
		if (!locale.equalsIgnoreCase("tr")) {
			// Default to Dutch method.
			if (childIsMale) {
				// The base length is shifted by correlation * spread * z-score of the child's
				// length. For example, with M 100, SD 4, correlation 0.7 and a child of 104 cm: z
				// = 1, so 183.8 + 4.97 = 188.77, which rounds to 189.
				prediction = 183.8f + (data.correlation * 7.1f) * ((childLength - data.M) / data.SD);
			} else {
				prediction = 170.7f + (data.correlation * 6.3f) * ((childLength - data.M) / data.SD);
			}
		} else {
			// Calculation using local parameters.
			if (childIsMale) {
				prediction = 176.5f + (data.correlation * 7.3f) * ((childLength - data.M) / data.SD);
			} else {
				prediction = 163.2f + (data.correlation * 6.54f) * ((childLength - data.M) / data.SD);
			}
		}
		return (int) (prediction + .5f);
	}

	private boolean loadData() {
		SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();

		childId = getIntent().getIntExtra("CHILD_ID", 0); 
		
		Cursor cursor_child = database.rawQuery("SELECT * FROM t_child WHERE _id = ?", new String[] {childId + ""});
		
		// This does not exists: should normally not happen
		if(cursor_child.getCount() != 1)
		{
			cursor_child.close();
			return false;
		}
		
		cursor_child.moveToFirst();
		childName = cursor_child.getString(cursor_child.getColumnIndex("name"));
		long birthDate = cursor_child.getLong(cursor_child.getColumnIndex("birth"));
		childIsMale = cursor_child.getInt(cursor_child.getColumnIndex("male")) == 1;
		
		motherLengthCm = cursor_child.getInt(cursor_child.getColumnIndex("mother_length"));
		fatherLengthCm = cursor_child.getInt(cursor_child.getColumnIndex("father_length"));
		cursor_child.close();

		// Samples are read newest first. The loop steps to older samples until one of them gives a
		// non-zero prediction.
		Cursor cursor_sample = database.rawQuery("SELECT _id, length, timestamp FROM t_sample WHERE child_id = ? ORDER BY timestamp DESC", new String[] {childId + ""});
        if (cursor_sample.moveToFirst()) {
        	do {
		    	long sampleDate = cursor_sample.getLong(2); //Timestamp
	        		
	    		sampleAgeDays = Utility.diffInDays(new Date(birthDate), new Date(sampleDate));
	    		// The stored length is divided by 10, so a stored 1045 becomes 104.5.
	    		sampleLengthCm = cursor_sample.getFloat(1) / 10;
	    		samplePredictionCm = predictByChildLength(childIsMale, sampleAgeDays, sampleLengthCm);
        	} while (samplePredictionCm == 0 && cursor_sample.moveToNext());
        	
    		//Only in the situation where no sample gives a prediction, set length and age to the defaults. Otherwise show the prediction based on the last - valid - sample.
    		if (samplePredictionCm == 0) {
    			// Without this reset, the fields would keep the age and length of the oldest
    			// sample that was tried. With no samples at all, they simply stay at their default
    			// of 0.
    			sampleLengthCm = 0;
    			sampleAgeDays = 0;
    		}
        }
        
        cursor_sample.close();
        
		return true;
	}
	
	/**
	 * Checks if the current prediction results are new or have been changed. If so, it saves the new results.
	 * 
	 * Saves the parent lengths to the child table.
	 * 
	 * @return boolean value denoting if new predictions were saved.
	 */
	private boolean saveData() {
		SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();
		
		// Check if the predictions have been changed (by checking the last added prediction).
		boolean prediction_changed = false;
		// Only the first row, which is the newest by timestamp, is compared with the current
		// values.
		Cursor cursor = database.rawQuery("SELECT _id, sample_length, sample_age, sample_prediction, mother_length, father_length, parent_prediction " +
												"FROM t_prediction WHERE child_id = ? ORDER BY timestamp DESC", new String[] { childId + "" });
		if (cursor.moveToFirst()) 
		{	
			float old_sample_length = cursor.getFloat(1);
			int old_sample_age = cursor.getInt(2);
			int old_sample_prediction = cursor.getInt(3);
			int old_mother_length = cursor.getInt(4);
			int old_father_length = cursor.getInt(5);
			int old_parent_prediction = cursor.getInt(6);
			
			// The float length is compared exactly, so it counts as unchanged only when the stored
			// value equals sampleLengthCm.
			if(!	(old_sample_age == sampleAgeDays
				&&	old_sample_length == sampleLengthCm
				&&	old_sample_prediction == samplePredictionCm
				&&	old_mother_length == motherLengthCm
				&&	old_father_length == fatherLengthCm
				&&	old_parent_prediction == parentPredictionCm ))
			{
				// Prediction has been changed
				prediction_changed = true;
			}
		}
		else
		{
			// First prediction
			prediction_changed = true;
		}
		cursor.close();
	
		// Save the new predictions if anything has changed
		if(prediction_changed)
		{
			// Save new prediction
			ContentValues values = new ContentValues();

			values.put("child_id", childId);
	        values.put("timestamp", System.currentTimeMillis());
	        
	        values.put("sample_length", sampleLengthCm);
	        values.put("sample_age", sampleAgeDays);
	        values.put("sample_prediction", samplePredictionCm);
	        
	        values.put("mother_length", motherLengthCm);
	        values.put("father_length", fatherLengthCm);
	        values.put("parent_prediction", parentPredictionCm);
	
	        // The t_child update below runs only together with this insert, so edited parent
	        // lengths reach t_child (and the next loadData) only when a new prediction row is
	        // written.
	        database.insert("t_prediction", null, values);
	        
	        // Store parents's lengths in the child table
	        ContentValues childValues = new ContentValues();
	        childValues.put("mother_length", motherLengthCm);
	        childValues.put("father_length", fatherLengthCm);

	        // Where _id is this child
	        database.update("t_child", childValues, "_id = ?", new String[] { Long.toString(childId) });
		}
		
		return prediction_changed;
	}
	
	private void sendData() {
		final SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();

		// The upload runs off the calling UI thread. Any UnknownHostException, IOException or
		// JSONException is only printed and is not reported back to the activity.
		Thread send_thread = new Thread()
		{
			public void run()
			{
				try {
					ServerHelper.sendAllData(database);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		send_thread.start();
	}
}
