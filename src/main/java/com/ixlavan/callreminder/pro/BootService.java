/*
 * Walks every stored reminder and restores its alarm. Future alarms are set again as stored. Past
 * alarms still marked "extra_1" get a notification at once. Repeating ones also get a new time
 * written to the database, the alarm manager and any linked calendar event, while non-repeating
 * ones are marked expired. Each row's count from column 5 serves as PendingIntent request code and
 * notification id, and getCount uses it to fetch the full row again. The database is opened once
 * for the loop, closed at the end, and the service then stops itself.
 */
package com.ixlavan.callreminder.pro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.provider.CalendarContract;

import java.util.Calendar;

public class BootService extends Service {

	int contactId;
 
	NotificationManager mNotificationManager;
	PendingIntent mIntent;
	Intent notifyIntent;
	Notification notifyDetails;  
	int rowId;
	Calendar cal;
	String sender;
	long originalTime;
	String calId;
    String note;

	final DBAdapter db = new DBAdapter(this);
    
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

         mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
         
         DBAdapter db = new DBAdapter(this);
         
         int myNotificationId = 0;
         Cursor c = null;
         
 		db.open();
 		
 		Cursor d = db.getAllEntries();
 		// With no rows, nothing is scheduled, but the cleanup after the loop still runs.
 		if (d.moveToFirst()) {
 			
 			do {
 				
 				myNotificationId = d.getInt(5);
 				String myCount = String.valueOf(myNotificationId);
 				
 				// Each earlier row's cursor is closed before the next fetch, leaving only the last
 				// one for the close after the loop.
 				if (c != null) {
 					c.close();
 				}
 				// Fetches the full reminder by its count. The reads below take columns by
 				// position: 1 number, 2 name, 3 repeat, 4 alarm time, 6 note, 7 contact id, 8
 				// expiry marker, 9 calendar event id and 10 original time.
 				c = db.getCount(myCount);
 				
 				String name = c.getString(2);
 				String number = c.getString(1);
 				long alarmTime = c.getLong(4);
 				String expired = c.getString(8);
 				String repeat = c.getString(3);
 				rowId = c.getInt(0);
 				note = c.getString(6);
 				calId = c.getString(9);
 				contactId = c.getInt(7);
 				originalTime = c.getLong(10);
 				 
 		       long nowTime = System.currentTimeMillis();
 				
 				// The same AlarmReceiver target, request code and "Count" extra that
 				// AutoReminderService uses. That makes this PendingIntent match the existing one,
 				// so setting it replaces the alarm rather than adding another.
 				Intent intent2 = new Intent(this, AlarmReceiver.class);
 		        intent2.putExtra("Count", myNotificationId);
 		        
 		        PendingIntent sender = PendingIntent
 		                .getBroadcast(this, myNotificationId, intent2,
 		                	PendingIntent.FLAG_UPDATE_CURRENT);
 		     
 		        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
 		       
 		        cal = Calendar.getInstance();
 		        
 				// Only overdue rows still marked "extra_1" are handled here. Overdue rows with
 				// another marker are left alone, and future rows get their alarm back in the
 				// else-if below.
 				if ((alarmTime < nowTime) && (expired.equalsIgnoreCase("extra_1"))) {
 					
 					// Each repeat branch advances from the original time by one period, then steps
 					// in 5-minute increments while still in the past. Example for daily: an
 					// original of 09:00 two days ago moves to 09:00 yesterday, still past, then
 					// steps forward until it lands within five minutes after now, not at the next
 					// 09:00.
 					if (repeat.equalsIgnoreCase("Ежедневно")) {
 						
 						// If originalTime is still ahead, only the alarm time lags, so the row and
 						// the alarm are reset to originalTime.
 						if (originalTime <= System.currentTimeMillis()) {
 							
 							cal.setTimeInMillis(originalTime);
 			  		  		cal.add(Calendar.DATE, 1);
 			  		  		while (cal.getTimeInMillis() < System.currentTimeMillis()) {
 			  		  			cal.add(Calendar.MINUTE, 5);
 			  		  		}
 			  	  		  
 							// Database, alarm and calendar get the same new time so they stay in
 							// step.
 							db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
 							
 							am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
 		 					
 		 					updateCalendar(calId, cal.getTimeInMillis(), note);
 		 					       
 			  	  		  
 						} else {
 							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
 							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
 		 					
 		 					updateCalendar(calId, originalTime, note);
 						}
 						
 					} else if (repeat.equalsIgnoreCase("Еженедельно")){
 						
 						if (originalTime <= System.currentTimeMillis()) {
 							
 							cal.setTimeInMillis(originalTime);
 			  		  		cal.add(Calendar.DATE, 7);
 			  		  		while (cal.getTimeInMillis() < System.currentTimeMillis()) {
 			  		  			cal.add(Calendar.MINUTE, 5);
 			  		  		}
 			  	  		  
 							db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
 							
 							am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
 		 					
 		 					updateCalendar(calId, cal.getTimeInMillis(), note);
 		 					
 						} else {
 							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
 							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
 		 					
 		 					updateCalendar(calId, originalTime, note);
 						}
 						
 					} else if (repeat.equalsIgnoreCase("Две недели")) {
 						
 						if (originalTime <= System.currentTimeMillis()) {
 							
 							cal.setTimeInMillis(originalTime);
 			  		  		cal.add(Calendar.DATE, 14);
 			  		  		while (cal.getTimeInMillis() < System.currentTimeMillis()) {
 			  		  			cal.add(Calendar.MINUTE, 5);
 			  		  		}
 			  	  		  
 							db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
 							
 							am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
 		 					
 		 					updateCalendar(calId, cal.getTimeInMillis(), note);
 		 					
 						} else {
 							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
 							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);

 		 					updateCalendar(calId, originalTime, note);
 						}
 						
 					} else if (repeat.equalsIgnoreCase("Ежемесячно")){
 						
 						if (originalTime <= System.currentTimeMillis()) {
 							
 							cal.setTimeInMillis(originalTime);
 			  		  		cal.add(Calendar.MONTH, 1);
 			  		  		while (cal.getTimeInMillis() < System.currentTimeMillis()) {
 			  		  			cal.add(Calendar.MINUTE, 5);
 			  		  		}
 			  	  		  
 							db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
 							
 							am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
 		 					
 		 					updateCalendar(calId, cal.getTimeInMillis(), note);
 		 					
 						} else {
 							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
 							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);

 		 					updateCalendar(calId, originalTime, note);
 						}
 						
 					} else if (repeat.equalsIgnoreCase("Ежегодно")){
 						
 						if (originalTime <= System.currentTimeMillis()) {
		
 							cal.setTimeInMillis(originalTime);
 			  		  		cal.add(Calendar.YEAR, 1);
 			  		  		while (cal.getTimeInMillis() < System.currentTimeMillis()) {
 			  		  			cal.add(Calendar.MINUTE, 5);
 			  		  		}
 			  	  		  
 							db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
 							
 							am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
 							
 		 					updateCalendar(calId, cal.getTimeInMillis(), note);
 		 					
 						} else {
 							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
 							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);

 		 					updateCalendar(calId, originalTime, note);
 						}
 						
 					} else {
 						// Any other repeat value, such as "snooze", is not rescheduled and the row
 						// is marked expired.
 						db.markExpired(rowId);
 					}
 					
 					// -5 marks an SMS reminder, -2 a memo
 					switch (contactId) {
 						
 						// The row's count is both notification id and request code, so each
 						// reminder keeps one notification that a later notify replaces.
 						// FLAG_AUTO_CANCEL clears it when tapped.
 						case -5:  notifyDetails = new Notification(R.drawable.message_small, name, alarmTime);
									 
									 // SMS reminders open ConfirmPopUp, memos MiscPopUp and calls
									 // PopUp, each receiving the count under "Count".
									 notifyIntent = new Intent(this,ConfirmPopUp.class);
									 notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									 notifyIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									 notifyIntent.putExtra("Count", myNotificationId);

									 mIntent = PendingIntent.getActivity(this, myNotificationId, notifyIntent, 0);

									 notifyDetails.setLatestEventInfo(this, "СМС для "+name, note, mIntent);
									 notifyDetails.flags = Notification.FLAG_AUTO_CANCEL;

									 mNotificationManager.notify(myNotificationId, notifyDetails);
									 
					 						 break;
					 						 
 						case -2:  notifyDetails = new Notification(R.drawable.memo, name, alarmTime);
									 
								             notifyIntent = new Intent(this, MiscPopUp.class);
								             notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								             notifyIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								             notifyIntent.putExtra("Count", myNotificationId);
								 
								             mIntent = PendingIntent.getActivity(this, myNotificationId, notifyIntent, 0);
								        
								             notifyDetails.setLatestEventInfo(this, "Reminder", note, mIntent);
								             notifyDetails.flags = Notification.FLAG_AUTO_CANCEL;
								             
								             mNotificationManager.notify(myNotificationId, notifyDetails);
					 
					 						break;
					 					
 						default: notifyDetails = new Notification(R.drawable.call, name, alarmTime);
						 
							 	 notifyIntent = new Intent(this, PopUp.class);
						 	 	 notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						 	 	 notifyIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						 	 	 notifyIntent.putExtra("Count", myNotificationId);
						 	 	 
						 	 	 mIntent = PendingIntent.getActivity(this, myNotificationId, notifyIntent, 0);

						 	 	 notifyDetails.setLatestEventInfo(this, "Вызов " + name, name+" ("+number+")", mIntent);
						 	 	 notifyDetails.flags = Notification.FLAG_AUTO_CANCEL;
						 	 	 
						 	 	 mNotificationManager.notify(myNotificationId, notifyDetails);
					 }
 					
 				} else if (alarmTime > nowTime){
 				
 				// Future alarms are set again at their stored time. An alarm exactly at nowTime,
 				// or an overdue one without the "extra_1" marker, gets nothing.
 				am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
 				}
 				
 			} while (d.moveToNext());
 		 
 		}
 		
 		if (db != null) {
        	   db.close();
 		}
		
		if (d != null) {
    	   d.close();
		}
        
		// Closes the last row's cursor left open by the loop.
		if (c != null) {
    	   c.close();
		}
    	   
    	   // The whole pass runs synchronously in onStart, so the service stops as soon as every
    	   // row is handled.
    	   stopService(intent);
    	  
    	   
    }     
    
    
    @SuppressLint("NewApi")
	public void updateCalendar (String calId, long alarmTime, String note) {

		// CalendarContract needs API 14, so older devices skip the calendar update entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			// Rows without a real event id, either null or the "extra_2" marker, leave the
			// calendar untouched.
			if ((calId != null ) && (!calId.equalsIgnoreCase("extra_2"))) {

				try {

					ContentValues edit = new ContentValues();
					edit.put(CalendarContract.Events.DTSTART, alarmTime);
					edit.put(CalendarContract.Events.DTEND, alarmTime);
					edit.put(CalendarContract.Events.DESCRIPTION, note);

					String[] selArgs = {calId};

					// Sets start and end to the same instant, making the event zero-length, and
					// replaces its description with the note. Failures are only printed.
					getContentResolver().update(CalendarContract.Events.CONTENT_URI, edit, "_id =? ", selArgs);

				} catch (Exception e) { e.printStackTrace(); }

			}
		}
	}
}
