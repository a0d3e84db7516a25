package com.ixlavan.callreminder.pro;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Call log rows: the cached name and the number of each call. A call without a cached name shows
 * "(Отсутствует)", which the reminder screens replace with the number when the call is picked.
 */
public class CallLogCursor extends SimpleCursorAdapter {

	public CallLogCursor(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void setViewText(TextView v, String text) {
		// SimpleCursorAdapter passes a null column value as "".
		if (v.getId() == R.id.name && (text == null || text.length() == 0)) {
			text = "(Отсутствует)";
		}
		super.setViewText(v, text);
	}
}
