/*
 * Creates an automatic reminder for the phone number in the "Number" extra. It resolves the
 * caller's contact name and id and can scan stored reminders for an existing auto-reminder for the
 * same caller. If nothing counts as a duplicate, it schedules an alarm "AutoTime" minutes ahead
 * and stores a matching row. The alarm and the row share a counter kept in preferences under
 * "Count", which also serves as the alarm's request code. Fields carry state between onStart,
 * setTime and calculateMatch.
 */
package com.ixlavan.callreminder.pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.util.Calendar;

public class AutoReminderService extends Service {
int mYear;
int mMonth;
int mDay;
final Calendar c = Calendar.getInstance();
String name;
String number;
String time;
int mHour;
int mMinute;

private String id = null;
long userId;

final DBAdapter db = new DBAdapter(this);
int count;
long alarmTime;
Cursor checkForDups;
int autoTime;
int duplicateTime;
long myTime;
long matchAlarmTime = 0;
/**
 * Set by the duplicate scan; while true, no alarm or row is created.
 */
boolean match = false;

	    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    

    @Override
    public void onCreate() {

        super.onCreate();
    }
    

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }   
    
    @Override
    public void onStart(Intent intent, int startid) {
         
         SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
         SharedPreferences.Editor prefEditor = _sharedPreferences.edit();
         
           intent.getExtras(); 

          time = _sharedPreferences.getString("AutoTime", "30");
          // AutoTime is a number of minutes stored as text; non-numeric text makes Integer.valueOf
          // throw, and nothing here catches it.
          autoTime = Integer.valueOf(time);

          duplicateTime = Integer.valueOf(_sharedPreferences.getString("AutoTimeDuplicates", "0"));
          
          mHour = c.get(Calendar.HOUR_OF_DAY);
   		  mMinute = c.get(Calendar.MINUTE);
   		  mYear = c.get(Calendar.YEAR);
   		  mMonth = c.get(Calendar.MONTH);
   		  mDay = c.get(Calendar.DAY_OF_MONTH);
   		  
   		  number = intent.getStringExtra("Number");
          
          // look up the contact name and id for the number
          try {
              
              Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
              name = "Без имени ";

              Cursor c = getContentResolver().query(personUri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null );
              
              ContentResolver cr = getContentResolver();
              
              Cursor contact = cr.query(personUri, new String[] {ContactsContract.PhoneLookup._ID}, null, null, null);

              
              if (contact.moveToFirst()) {  
                  userId = contact.getLong (contact.getColumnIndex (ContactsContract.PhoneLookup._ID)); 
                 
              }
              
              // With no matching contact, userId keeps its earlier value, 0 on a fresh instance.
              // An unknown caller therefore gets id "0", which the duplicate test ignores.
              id = String.valueOf(userId);
              
              while(c.moveToNext()) {
                  name = c.getString(0);
                  System.out.println("name="+name);

              }
              
              if (c != null) {
           	   c.close();
              }
              if(contact != null) {
           	   contact.close();
              }
	        } catch (Exception e) {
		              name = "Без имени ";
         
		    }
          
          db.open();
          
          if(_sharedPreferences.getBoolean("AutoDuplicate", true)) {
  	  		checkForDups = db.getAllTitles();
  	  		checkForDups.moveToPosition(-1);
  	  		
  	  		while (checkForDups.moveToNext()) {
  	  			
  	  			if (checkForDups.getString(7) != null && checkForDups.getString(6) != null) { 
  	  				if ((checkForDups.getString(1).equals(number) || (!"0".equals(id) && checkForDups.getString(7).equals(id))) && checkForDups.getString(6).equals("Авто-напоминание")) {
  	  					//NOTE: Duplicate is determined based on 1) same phone number and same note, 2) same contact id, other than the "0" of a caller with no contact, and same note.
  	  					// AutoTimeDuplicates "0" counts it at any time; other values only when its alarm is due within that many minutes.
  	  					if (duplicateTime == 0) {
  	  						match = true;
  	  					} else {
  	  						calculateMatch(checkForDups.getLong(4));
  	  					}
  	  	  			}
  	  			}
  	  		}
  	  		checkForDups.close();
  		 }
          
			if (!match) {
          
          Intent intent2 = new Intent(this, AlarmReceiver.class);

        
		// Unknown callers are stored with their number as the name.
		if (name.equalsIgnoreCase("Без имени ")) name = number;
		
	        count = _sharedPreferences.getInt("Count", 1);
	        	// Incremented before use, so the first auto-reminder gets 2 when "Count" is unset.
	        	// Committing at once stops the next reminder from reusing the value.
	        	count++;
	        	
	        prefEditor.putInt("Count", count);
	        prefEditor.commit();
	  
	        intent2.putExtra("Count", count);
	        
	        // Using the count as request code gives each reminder its own PendingIntent rather
	        // than overwriting a shared one.
	        PendingIntent sender = PendingIntent
	                .getBroadcast(this, count, intent2,
	                		PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        setTime(autoTime);
	        
	        // Set alarm
	        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	        am.set(AlarmManager.RTC_WAKEUP, myTime, sender);
			   
	        // Stored with repeat "snooze", note "Авто-напоминание", markers "extra_1" and
	        // "extra_2", and myTime as both alarm and original time. The note is what the
	        // duplicate scan matches on later calls.
	        db.insertTitle(number, name, "snooze", myTime , 
	     		   count, "Авто-напоминание", id, "extra_1", "extra_2", myTime, null, 0);
		}
	        	   
       
	      db.close();
       
        stopService(intent);
   }  
    
   /**
    * Sets myTime to now plus time minutes; for example, 30 from 23:50 gives 00:20 the next day,
    * because Calendar rolls the date.
    */
   private void setTime(int time) {

    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.MINUTE, time);
    	
   			myTime = cal.getTimeInMillis();
    	
    }
   /**
    * Marks a duplicate when the existing alarm falls before now plus duplicateTime. With 60 at
    * 14:00, an alarm at 14:45 or one already past matches, and one at 15:30 does not.
    */
   private void calculateMatch(long alarm) {
	   
	   Calendar now = Calendar.getInstance();
	   Calendar alarmCal = Calendar.getInstance();
	   alarmCal.setTimeInMillis(alarm);
	   
	   now.add(Calendar.MINUTE, duplicateTime);
	   
	   if (alarmCal.before(now)) {
		   match = true;
	   }
   }
}
