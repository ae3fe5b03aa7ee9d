/*
 * Shows the gestation info page with the shared header, rendering its body text from an HTML
 * string resource.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import nl.valnoren.igrow.utility.Utility;

/**
 * Info -> Gestation
 */
public class TNO_ActivityInfoGestation extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_gestation);

		Utility.header(this);

		TextView bodyTextView = (TextView) findViewById(R.id.body_text_view);
		// The string resource is parsed as HTML, and LinkMovementMethod on the next line makes any
		// links in it tappable.
		bodyTextView.setText(Html.fromHtml(getString(R.string.info_gestation_body)));
		bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

	}

}
