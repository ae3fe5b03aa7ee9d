package nl.valnoren.igrow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import nl.valnoren.igrow.utility.CurrentLocation;

/**
 * This class shows the Splash screen while starting the application.
 * 
 */
public class TNO_ActivitySplash extends Activity
{
	private final static long	TIME = 2000; // in ms
	private final static int	STOP = 0;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		CurrentLocation.initializeCurrentLocation();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		Message msg = new Message();
		msg.what = STOP;
		// After TIME (2000 ms) the handler opens the terms screen and finishes this one, so Back
		// never returns to the splash.
		handlerSplash_.sendMessageDelayed(msg, TIME);
	}
	
	@Override
	protected void onResume()
	{
		// Location updates start here and stop in onPause, so they run only while this screen is
		// in front.
		CurrentLocation.initializeCurrentLocation();
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		CurrentLocation.stopUpdates();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Leaving before the time is up (Back) drops the pending message, so the terms do not open.
		handlerSplash_.removeMessages(STOP);
		super.onDestroy();
	}
	
	
	/**
	 * Message handler which continues to the next activity when the splash has
	 * been timed out.
	 */
	private Handler handlerSplash_ = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == STOP)
			{
				startActivity(new Intent(TNO_ActivitySplash.this, TNO_ActivityTerms.class));
				finish();
			}
			super.handleMessage(msg);
		}
	};
}
