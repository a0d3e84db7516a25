/*
 * Builds the settings screen from R.xml.preference and wires its actions: two CSV exports,
 * database backup, restore and import, and a calendar chooser. Backup, restore and import all run
 * through DbOperations, an AsyncTask. It cancels notifications and alarms, runs the chosen
 * DbExportImport call off the main thread, then starts RescheduleImported and reports the result
 * in a dialog. The calendar list is filled from the calendar provider on Android 4.0 and later,
 * and that screen is disabled on older versions. Analytics sessions open in onStart and close in
 * onStop.
 */
package com.ixlavan.callreminder.pro;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class Preferences extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {
	MyApplication myApp;
	CharSequence[] entries;
	CharSequence[] entryValues;
	
	/**
	 * The session opened here is paired with onEndSession in onStop.
	 */
	protected void onStart() {
	   	super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    FlurryAgent.onPageView();
	    FlurryAgent.logEvent("Preferences Loaded");
	}

	protected void onStop() {
	   	super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preference);
	    
	    // With readAgain false, the XML defaults are written only if default values have never
	    // been set before, so user choices are not overwritten.
	    PreferenceManager.setDefaultValues(this, R.xml.preference, false);
	    
	    final ListPreference lp = (ListPreference)findPreference("Calendar");
	    final PreferenceScreen ps = (PreferenceScreen)findPreference("calendar_preferencescreen");
	    final Preference allCSV = findPreference("export_all_csv");
	    final Preference notesCSV = findPreference("export_notes_csv");

	    // allCSV preference
	    allCSV.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	DbExportImport.exportAllCSV(Preferences.this);
                // Returning false leaves the click unconsumed, so the preference's default
                // handling still runs.
                return false;
            }
        });
        
	    // notesCSV preference
	    notesCSV.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	DbExportImport.exportNotesCSV(Preferences.this);
                return false;
            }
        });
	    
	    // backup, restore and import run DbOperations with their index as its parameter
	    String[] dbKeys = {"backup_db", "restore_db", "import_db"};
	    for (int i = 0; i < dbKeys.length; i++) {
	    	// Each key gets its array index as a string: backup_db is "0", restore_db is "1",
	    	// import_db is "2". These match the branches in doInBackground. The value is copied
	    	// into a final local so each listener keeps its own index.
	    	final String operation = String.valueOf(i);
	    	findPreference(dbKeys[i]).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    		@Override
	    		public boolean onPreferenceClick(Preference preference) {
	    			// A new task is created on every click because an AsyncTask instance can be
	    			// executed only once.
	    			new DbOperations().execute(operation);
	    			return false;
	    		}
	    	});
	    }
	    
	    // let's fill the Calendar ListPreference only on compatible Android builds
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    // Column order matters here: index 1, the display name, becomes the list label, and
		    // index 4, the _id, becomes the stored value.
		    String[] FIELDS   = {"name", "calendar_displayName", "calendar_color", "visible", "_id"};
	
			Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/calendars");
	
			Cursor cursor = getContentResolver().query(CALENDAR_URI, FIELDS, null, null, null);
			
			// Both arrays are sized to the row count, and getPosition fills them from 0. For
			// example, three calendars fill slots 0, 1 and 2.
			entries = new CharSequence[cursor.getCount()];
			entryValues = new CharSequence[cursor.getCount()];
			
			// Any exception while reading is swallowed, which leaves the remaining slots null.
			try {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						String calendarName = cursor.getString(0);
						String calendarDisplayName = cursor.getString(1);
						String calendarColor = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));
						Boolean calendarVisibility = !cursor.getString(3).equals("0") ? true : false;
						
						entries[cursor.getPosition()] = cursor.getString(1);
						entryValues[cursor.getPosition()] = cursor.getString(4);					
					}
				}
			} catch (Exception ex) {}
			cursor.close();
			
			// The first calendar's id becomes the default. With no calendars, the list keeps
			// whatever the XML defines.
			if (entries.length != 0 && entryValues.length != 0) {
		    	lp.setEntries(entries);
		    	lp.setEntryValues(entryValues);
		    	lp.setDefaultValue(entryValues[0]);
		    }
	    } else {
	    	ps.setEnabled(false);
	    }
	}
	
	@Override
    protected void onResume() {
        super.onResume();

        // Registration is paired with the unregister in onPause, so the listener is active only
        // while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
	
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}
	
	/**
	 * Takes "0" (backup), "1" (restore) or "2" (import). Returns "0" on success, "1" on failure,
	 * and "2" when no SD card is present. An import failure also returns "2".
	 */
	private class DbOperations extends AsyncTask<String, Integer, String>{
		private ProgressDialog Dialog = new ProgressDialog(Preferences.this);
		DBAdapter dba = new DBAdapter(Preferences.this);

		protected void onPreExecute() {
			super.onPreExecute();

			// Cancel all notifications and running alarms.
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();

			dba.open();
			// Column 5 of each row is used as the PendingIntent request code. cancel only matches
			// an alarm created with the same request code and an equal intent aimed at
			// AlarmReceiver.
			Cursor d = dba.getAllTitles();
			if (d.moveToFirst()){
				do{
					int count = d.getInt(5);

					AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					Intent receiverIntent = new Intent(Preferences.this, AlarmReceiver.class);
					PendingIntent sender = PendingIntent.getBroadcast(Preferences.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(sender);
				}while(d.moveToNext());
			}


			dba.close();
			if (d!= null) 
				d.close();

			Dialog.setMessage("Пожалуйста, подождите ...");
			Dialog.show();

			// Fetched here on the main thread so the restore branch can close and reopen the app's
			// database.
			myApp = (MyApplication)getApplication();
		}

		protected String doInBackground(String... params){
			String param = params[0];
			String returnString = "0";

			// The SD card check comes before every operation, so none of them runs without a card.
			if (!DbExportImport.SdIsPresent())
				returnString = "2";
			else{
				if (param.equalsIgnoreCase("0")){ // backup
					if (!DbExportImport.exportDb(Preferences.this))
						returnString = "1";
				}
				else if (param.equalsIgnoreCase("1")){ // restore
					// The app's database is closed for the restore and reopened afterwards,
					// whether or not the restore succeeded.
					myApp.closeDatabase();
					if (!DbExportImport.restoreDb(Preferences.this))
						returnString = "1";
					myApp.openDatabase();
				}
				else if (param.equalsIgnoreCase("2")){ // import
					if (!DbExportImport.importIntoDb(Preferences.this))
						returnString = "2";
				}
			}
			return returnString;
		}

		protected void onPostExecute(String result) {
	        super.onPostExecute(result);

	        AlertDialog.Builder alert = new AlertDialog.Builder(Preferences.this);
	        TextView input = new TextView(Preferences.this);
	         
	        // restore notifications
	 		Intent rescheduleIntent = new Intent(Preferences.this, RescheduleImported.class);
			// Started after every outcome, failures included, once the background work has
			// finished.
			startService(rescheduleIntent);
	        
			Dialog.dismiss();

			// The result string is parsed back to an int. The three cases build the same styled
			// dialog and differ only in the message text.
			switch(Integer.valueOf(result)){
				case 0:
					input.setText("Operation completed successfully!");
					input.setTextSize(18);
					input.setPadding(20, 15, 20, 15);
					input.setTextColor(Color.WHITE);
					alert.setView(input);
					alert.setTitle("Database Operation");
					alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
			        	}
			    	});
					alert.show();
					break;

				case 1:
					input.setText("Database operation failed!");
					input.setTextSize(18);
					input.setPadding(20, 15, 20, 15);
					input.setTextColor(Color.WHITE);
					alert.setView(input);
					alert.setTitle("Database Operation");
					alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
			        	}
			    	});
					alert.show();
					break;

				case 2:
					input.setText("SD card not present. Operation aborted!");
					input.setTextSize(18);
					input.setPadding(20, 15, 20, 15);
					input.setTextColor(Color.WHITE);
					alert.setView(input);
					alert.setTitle("Database Operation");
					alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
			        	}
			    	});
					alert.show();
					break;
			}
		}
	}
}
