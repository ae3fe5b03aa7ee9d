/*
 * Shows the birth-weight info page: it sets the layout without a title bar and adds the shared
 * header.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import nl.valnoren.igrow.utility.Utility;

/**
 * Info -> Birth weight
 */
public class TNO_ActivityInfoBirthWeight extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_birth_weight);

		Utility.header(this);

	}

}
