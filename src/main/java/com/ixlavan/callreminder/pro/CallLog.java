/*
 * Lists the device's most recent call-log entries and returns the tapped row's name and number to
 * the calling activity as a result. Each row is bound through a CallLogCursor adapter over
 * callLogCursor. A row button dials that row's number, and a long-press menu opens a calendar
 * insert screen prefilled from that call. Both handlers move callLogCursor to the row's list
 * position, so the cursor's order must stay the list's order. onDestroy closes both call-log
 * cursors that onCreate and populateContactList open.
 */
package com.ixlavan.callreminder.pro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class CallLog extends ListActivity {

	SimpleCursorAdapter adapter;
	/**
	 * Holds the 30 newest calls from onCreate; CallLogTask binds it and onDestroy closes it.
	 */
	Cursor c;
	/**
	 * Backs the visible list, so a list position is also a row index into this cursor.
	 */
	Cursor callLogCursor;
	ContentResolver cr;
	String[] fields;
	/**
	 * Item id added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private final int ADD_CALENDAR = 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.log_list);
		setTitle("Журнал вызовов");
		
		// With readAgain false, defaults from R.xml.preference are written only if they were never
		// set before.
		PreferenceManager.setDefaultValues(this, R.xml.preference, false);

		cr = getContentResolver();
		// Column names paired by index with R.id.name and R.id.number wherever the adapter is
		// built.
		fields = new String[] {android.provider.CallLog.Calls.CACHED_NAME, android.provider.CallLog.Calls.NUMBER};
		// The LIMIT rides in the sort-order string, so the provider returns only the 30 newest
		// calls, newest first.
		c = getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, null, null, null, android.provider.CallLog.Calls.DATE + " DESC LIMIT 30");
		
		populateContactList();
	}

	private void populateContactList() {

		// Build adapter with call log entries

		String[] fields = new String[] {android.provider.CallLog.Calls.CACHED_NAME, android.provider.CallLog.Calls.NUMBER};
		
		// Fetches the 50 newest calls, newest first; clickit and onContextItemSelected rely on
		// this order.
		callLogCursor = getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, null, null, null, android.provider.CallLog.Calls.DATE + " DESC LIMIT 50");

		// fields[i] is bound to the i-th view id: CACHED_NAME to R.id.name, NUMBER to R.id.number.
		SimpleCursorAdapter adapter = new CallLogCursor(this,
                R.layout.log_list_row, callLogCursor, fields, new int[] {R.id.name, R.id.number});
		
		setListAdapter(adapter);

		// Without this, a long press on a row would not reach onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	 /**
	  * Queries visible contacts for id, display name and photo id, sorted by localized name;
	  * managedQuery ties the cursor to the activity's lifecycle.
	  */
	 private Cursor getContacts()
	    {
	        // Run query
	        Uri uri = ContactsContract.Contacts.CONTENT_URI;
	        String[] projection = new String[] {
	            ContactsContract.Contacts._ID,
	            ContactsContract.Contacts.DISPLAY_NAME,
	            ContactsContract.Contacts.PHOTO_ID
	        };
	        boolean mShowInvisible = false;
	        // With mShowInvisible false the selection reads IN_VISIBLE_GROUP = '1'.
	        String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" +
	                (mShowInvisible ? "0" : "1") + "'";
	        String[] selectionArgs = null;
	        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME +
	                " COLLATE LOCALIZED ASC";

	        return managedQuery(uri, projection, selection, selectionArgs, sortOrder);
	    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		getListAdapter().getItem(position);
		// Name and number come from the row's displayed TextViews, not from the cursor.
		String name = (String)((TextView) v.findViewById(R.id.name)).getText();
		String number = (String)((TextView) v.findViewById(R.id.number)).getText();
		
		Intent returnIntent = new Intent();
        returnIntent.putExtra("Имя", name);
        returnIntent.putExtra("Number", number);
        // The extras "Имя" and "Number" go back to the activity that started this one; finish then
        // closes the list.
        setResult(RESULT_OK, returnIntent);
        finish();
		
	}

	/**
	 * Calls back the number of the clicked call-log row.
	 */
	public void clickit(View view) {

		// getPositionForView maps the clicked child view to its row position, which is also the
		// cursor row.
		ListView lv = getListView();
		int position = lv.getPositionForView(view);
		callLogCursor.moveToPosition(position);
		String number = callLogCursor.getString(callLogCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));

		// A null number places no call; any exception from starting ACTION_CALL, such as a missing
		// CALL_PHONE permission, is only printed.
		if (number != null) {
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + number));
				startActivity(callIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Опции журнала вызовов");
		menu.add(0, ADD_CALENDAR, 0, "Добавить в календарь");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ADD_CALENDAR:{
			//Add call to the calendar if the OS is ICS or higher			
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Formats a call time as, for example, "Mar 5, 3:07 PM".
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, h:mm a");
			
			callLogCursor.moveToPosition(acmi.position);
			
			// ICE_CREAM_SANDWICH is API level 14; older devices get an explanatory dialog instead
			// of the intent.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				try {
					Intent intent = new Intent(Intent.ACTION_INSERT);
					// beginTime and endTime both take the call's DATE in milliseconds, so the
					// event starts and ends at the call time.
					intent.setType("vnd.android.cursor.item/event");					

					intent.putExtra("beginTime", callLogCursor.getLong(callLogCursor.getColumnIndex(android.provider.CallLog.Calls.DATE)));
					intent.putExtra("endTime", callLogCursor.getLong(callLogCursor.getColumnIndex(android.provider.CallLog.Calls.DATE)));
					// The cached name is the title only when it is non-null and non-empty;
					// otherwise a fixed placeholder title is used.
					if ((callLogCursor.getString(callLogCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME)) != null) && (!callLogCursor.getString(callLogCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME)).equals(""))){
						intent.putExtra("title", callLogCursor.getString(callLogCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME)));
					} else {						
							intent.putExtra("title", "Без имени ");
					}
					// The description is a label, the formatted call time, a second label and the
					// number, joined with no separator.
					intent.putExtra("description", "Время разговора:" + 
							dateFormat.format(callLogCursor.getLong(callLogCursor.getColumnIndex(android.provider.CallLog.Calls.DATE))) +											
							"Номер тел:" + callLogCursor.getString(callLogCursor
									.getColumnIndex(android.provider.CallLog.Calls.NUMBER)));

					startActivity(intent);
				} catch (Exception e){
					e.printStackTrace();
				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Android 4.0 or Higher");
				alert.setMessage(
					"Calendar integration is only supported on devices running Android 4.0 or higher.");
				// The empty listener only gives the button a label; pressing it dismisses the
				// dialog.
				alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener(){							
					public void onClick(DialogInterface dialog, int whichButton) {}
				});
				
				AlertDialog alert1 = alert.create();
				alert1.show();
			}
			break;}
		
}
		// The ADD_CALENDAR case also ends here and returns the superclass result.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Neither call-log cursor is managed by the activity, so both are closed here.
		if (c != null) {
			c.close();
		}
		if (callLogCursor != null) {
			callLogCursor.close();
		}
	}
      
	/**
	 * Builds a CallLogCursor adapter over c with the fields mapping in doInBackground, between a
	 * progress dialog shown in onPreExecute and dismissed in onPostExecute.
	 */
	private class CallLogTask extends
			AsyncTask<Void, Integer, SimpleCursorAdapter> {

		/**
		 * Created with the task and tied to the activity's window.
		 */
		private ProgressDialog Dialog = new ProgressDialog(CallLog.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.Dialog.setMessage("Loading Call Log...");
			this.Dialog.show();
		}

		@Override
		protected void onPostExecute(SimpleCursorAdapter result) {
			super.onPostExecute(result);			
				
			this.Dialog.dismiss();
		}

		@Override
		protected SimpleCursorAdapter doInBackground(Void... params) {
					SimpleCursorAdapter adapter = new CallLogCursor(getApplicationContext(), R.layout.log_list_row, c,
							fields,new int[] {R.id.name, R.id.number});
				
			return adapter;
		}

	}
}
