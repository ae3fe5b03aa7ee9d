/*
 * Shows the how-to-measure-length info page: it sets the layout without a title bar and adds the
 * shared header.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import nl.valnoren.igrow.utility.Utility;

/**
 * Info -> Howto -> Length
 */
public class TNO_ActivityInfoHowtoLength extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_howto_length);

		Utility.header(this);

	}

}
