package nl.valnoren.igrow;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import nl.valnoren.igrow.helpers.DatabaseHelper;

/**
 * This class shows the Terms and conditions screen while starting the application and continues to the TNO_ActivityChildrenList if the terms have been accepted.
 */
public class TNO_ActivityTerms extends Activity
{
	private SQLiteDatabase database_;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        database_ = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();
    	
        // Expects t_configuration to hold at least one row; only the first row's terms_accepted is
        // read.
        Cursor cursor = database_.rawQuery("SELECT * FROM t_configuration", new String[]{});
        cursor.moveToNext();
        int terms_accepted_db = cursor.getInt(cursor.getColumnIndex("terms_accepted"));
	
        // Check if the app has been started before or has not accepted the terms and conditions
        if(terms_accepted_db == 0)
        {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	setContentView(R.layout.terms);
        	
	        // Add the handlers to the buttons
		    Button button_accept = (Button)findViewById(R.id.terms_button_accept);
			button_accept.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// This is the first time the app is being used or started. 
					database_.execSQL("UPDATE t_configuration SET terms_accepted = 1");

					// Accepted terms and conditions continue to children list
					Intent intent = new Intent(TNO_ActivityTerms.this, TNO_ActivityChildrenList.class);
					startActivity(intent);
					// Finishing removes the terms screen from the back stack.
					finish(); 
				}
			});

			Button button_reject = (Button)findViewById(R.id.terms_button_reject);
			button_reject.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Rejecting only closes the screen. The flag stays 0, so the terms appear
					// again on the next start.
					finish();
				}
			});
        }
        else
        {
			// Terms were already accepted, so no layout is set and the activity goes on at once.
			Intent intent = new Intent(this, TNO_ActivityChildrenList.class);
			startActivity(intent);
			finish();
        }
        
        cursor.close();
    }
}
