package nl.valnoren.igrow.utility;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.valnoren.igrow.R;

public class Utility {
	private static final String DATE_FORMAT = "dd-MM-yyyy";

	/**
	 * The start of the day of the given time, in local time. Birth and sample timestamps are
	 * stored this way.
	 */
	public static Calendar getDate(long timeInMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Reads a "dd-MM-yyyy" text, as showDate writes it.
	 */
	public static Calendar getDate(String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setLenient(false);
		return getDate(format.parse(date).getTime());
	}

	public static String showDate(long timeInMillis) {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(timeInMillis));
	}

	/**
	 * The birth day of the t_child row under the cursor plus the given months.
	 */
	public static Calendar birthPlusMonths(Cursor cursor, int months) {
		Calendar calendar = getDate(cursor.getLong(cursor.getColumnIndex("birth")));
		calendar.add(Calendar.MONTH, months);
		return calendar;
	}

	public static Calendar birthPlusDays(Cursor cursor, int days) {
		Calendar calendar = getDate(cursor.getLong(cursor.getColumnIndex("birth")));
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar;
	}

	public static Calendar birthPlusMonths(SQLiteDatabase database, int childId, int months) {
		Calendar calendar = getBirthday(database, childId);
		calendar.add(Calendar.MONTH, months);
		return calendar;
	}

	/**
	 * The child's birth day; the epoch's day when no child has that id.
	 */
	public static Calendar getBirthday(SQLiteDatabase database, int childId) {
		Cursor cursor = database.rawQuery("SELECT birth FROM t_child WHERE _id = ?", new String[] { "" + childId });
		long birth = cursor.moveToFirst() ? cursor.getLong(0) : 0;
		cursor.close();
		return getDate(birth);
	}

	/**
	 * Whole days from one day start to another; rounding absorbs a daylight saving hour.
	 */
	public static int diffInDays(Date from, Date to) {
		return (int) Math.round((to.getTime() - from.getTime()) / (24 * 60 * 60 * 1000.0));
	}

	/**
	 * The header bar included by the screens: its back button closes the screen.
	 */
	public static void header(final Activity activity) {
		View back = activity.findViewById(R.id.header_back_button);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
	}

	/**
	 * Shows the text of every TextView below the group as HTML, with tappable links.
	 */
	public static void recursiveHTMLize(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				recursiveHTMLize((ViewGroup) child);
			} else if (child instanceof TextView) {
				TextView textView = (TextView) child;
				textView.setText(Html.fromHtml(textView.getText().toString()));
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	/**
	 * Makes a list inside a scroll view as high as all its rows together.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
