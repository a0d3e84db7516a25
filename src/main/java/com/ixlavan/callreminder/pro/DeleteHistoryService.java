/*
 * Purges old history entries at most about once a day and then stops itself. The History Length
 * preference turns the purge on and sets a cutoff in days relative to now, and Last History Delete
 * records when the last purge ran.
 */
package com.ixlavan.callreminder.pro;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class DeleteHistoryService extends Service {

	DBAdapter db;
	Cursor historyCursor;
	NotificationManager mNotificationManager;
  
	SharedPreferences _sharedPreferences;
	SharedPreferences.Editor prefEditor;

	Calendar cal, historyCal;
	
	long time;

	@Override
		public void onCreate() {
	    super.onCreate();
		_sharedPreferences = 
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefEditor = _sharedPreferences.edit(); 
		db = new DBAdapter(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    }


	@Override
		public void onDestroy() {

	    super.onDestroy();
	    }
	
	@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A stored value of "1" turns the purge off entirely.
		if(!_sharedPreferences.getString("History Length", "1").equalsIgnoreCase("1")){
			
			historyCal = Calendar.getInstance();
			historyCal.add(Calendar.DAY_OF_MONTH, -1);		
						
			// The purge runs only if the last one was more than a day ago; the default of 0 lets
			// the first run proceed.
			if(historyCal.getTimeInMillis() > 
				_sharedPreferences.getLong("Last History Delete",0)){
				
				cal = Calendar.getInstance();
				// With a History Length of -7, the cutoff is seven days before now, and every
				// history entry whose column 4 is earlier is removed.
				cal.add(Calendar.DAY_OF_MONTH, 
					Integer.valueOf(_sharedPreferences.getString("History Length", "0")));
				time = cal.getTimeInMillis();
		
				db.open();
				historyCursor = db.getHistory();
			
				if(historyCursor.moveToFirst()){
			
					while(!historyCursor.isAfterLast()) {
					
						// Cancels the notification whose id is in column 5, then deletes the row
						// by its id in column 0.
						if(historyCursor.getLong(4) < time){
							// cancel its notification and delete the entry
							mNotificationManager.cancel(historyCursor.getInt(5));
							db.deleteTitle(historyCursor.getLong(0));
						}
						
						historyCursor.moveToNext();
					}
				}
		
				db.close();
				if(historyCursor != null)historyCursor.close();
				
				prefEditor.putLong("Last History Delete", System.currentTimeMillis());
				prefEditor.commit();
			}
		}
				
		// Each start does a single pass and then stops the service; onBind returns null, so the
		// service cannot be bound.
		this.stopSelf();
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
		public IBinder onBind(Intent intent) {
	    return null;
	    }
	}
