package com.ixlavan.callreminder.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Opens the screen chosen in "start_screen" and then finishes, so it is never shown itself.
 */
public class StartScreenActivity extends Activity {

	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//get values
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// value to check which screen we want to go to
		switch (Integer.valueOf(sharedPreferences.getString("start_screen", "0")))
		{
		// The default "0" opens the tabs. Values outside 0 to 4 open nothing, and a non-numeric
		// value throws.
		case 0:
			//launch tab screen
			Intent intent1 = new Intent(this, ReminderTabs.class);
			// Every target receives the same "start" extra set to "1".
			intent1.putExtra("start", "1");
			startActivity(intent1);
			
			break;
		case 1:
			//launch default timed screen
			Intent intent2 = new Intent(this, Main.class);
			intent2.putExtra("start", "1");
			startActivity(intent2);
			
			break;
		case 2:
			//launch misc reminder screen
			Intent intent3 = new Intent(this, MiscReminder.class);
			intent3.putExtra("start", "1");
			startActivity(intent3);
			
			break;
		case 3:
			//launch call note screen
			Intent intent4 = new Intent(this, CallNote.class);
			intent4.putExtra("start", "1");
			startActivity(intent4);
			
			break;
		case 4:
			//launch auto-sms screen
			Intent intent5 = new Intent(this, AutoSms.class);
			intent5.putExtra("start", "1");
			startActivity(intent5);
			
			break;
		}
		
		//finish this activity
		finish();

	}

}
