/*
 * Looks up a calling number in the phone's contacts and posts a notification that offers to set a
 * reminder for that call. The service is started with a "Number" extra, and onStart does all of
 * the work. It reads the contact's display name and photo row id through PhoneLookup, then marks
 * numbers whose digits cannot be parsed as "Private Caller". Tapping the notification opens Main
 * with the number, name and id. The service then stops itself.
 */
package com.ixlavan.callreminder.pro;

import android.app.Notification;
import android.app.NotificationManager;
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

public class CallNotifyOutgoing extends Service
{
	String name = "Без имени ";
	String number;
	String id;
	long userId;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startid) 
	{
		// Every later step derives from this extra: the lookup URI, the private-caller test and
		// the notification text.
		number = intent.getStringExtra("Number");
        SharedPreferences _sharedPreferences = PreferenceManager
		.getDefaultSharedPreferences(getBaseContext());
        // "Count" is read here but never written in this class. It defaults to 1 and becomes the
        // PendingIntent request code.
        int count = _sharedPreferences.getInt("Count", 1);
        
		try{
		      Uri uri2 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		       
		      String[] projection = new String[]{
		          ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
		      String[] projection2= new String[]{ContactsContract.Contacts.Photo._ID};
		      name = "Без имени ";
		      // The name query leaves the default name when it returns no rows. With several
		      // matching rows, the loop below keeps the last row's name.
		      Cursor c = this.getContentResolver().query(uri2, projection, null, null, null);           
		       
		      ContentResolver cr = getContentResolver();
			  Cursor cursor = cr.query(uri2, projection2 , null, null, null);
              if (cursor.moveToFirst()) {
                  // When no row matches, userId keeps its previous value, which starts at 0, so id
                  // becomes "0".
                  userId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.Photo._ID));
              }
              id = String.valueOf(userId);
		      while(c.moveToNext())
		      {
		      String colFirstName = projection[0];
		      int indexFirstName = c.getColumnIndex(colFirstName);
		      name = c.getString(indexFirstName);
		      System.out.println("name="+name);
		      }
		      if (c != null)
		      c.close();
		      if (cursor != null)
			  cursor.close();
		} catch (Exception e) {
      	  name = "Без имени ";
        }
        try{
            // Keeps only digits and dots, so "+7 (912) 345" becomes "7912345". An empty result
            // such as "" or a result with a dot such as "1.2" makes Long.valueOf throw, and the
            // name becomes "Private Caller".
            String formatNumber = number.replaceAll("[^\\d.]", "");
            long numLong = Long.valueOf(formatNumber);
            if(numLong < 0) name = "Private Caller";
        } catch (NumberFormatException err) { //catches blocked calls
            err.printStackTrace();
            name = "Private Caller";
        }
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notifyDetails = new Notification(R.drawable.phone_small,
				name, System.currentTimeMillis());
		Intent notifyIntent = new Intent(this, Main.class);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        notifyIntent.putExtra("Number", number);
        notifyIntent.putExtra("Имя", name);
        notifyIntent.putExtra("Contact Id", id);

		// FLAG_UPDATE_CURRENT makes a PendingIntent with the same request code carry this intent's
		// new extras.
		PendingIntent mIntent = PendingIntent.getActivity(this, count,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifyDetails.setLatestEventInfo(this, name + " (" + number + ")",
				"Нажмите, чтобы установить напоминание!", mIntent);
		notifyDetails.flags = Notification.FLAG_AUTO_CANCEL;

		// Uses the fixed id 1, so each new notification replaces the previous one rather than
		// stacking.
		mNotificationManager.notify(1, notifyDetails);
		stopService(intent);
	}
}
