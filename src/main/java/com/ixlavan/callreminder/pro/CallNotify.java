/*
 * Turns an incoming number into a contact name and contact id through the contacts phone lookup,
 * then posts a notification and stops. A failed lookup leaves the placeholder name, and a number
 * that cannot be parsed as digits is shown as "Private Caller".
 */
package com.ixlavan.callreminder.pro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Started with a "Number" extra. It looks up the caller's contact name, posts a notification that
 * opens Main, then stops itself.
 */
public class CallNotify extends Service {

	String number;
	long userId;
	/**
	 * Placeholder name, reset at the start of each lookup.
	 */
	String name = "Без имени ";
	String id;
	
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
	public void onStart(Intent intent, int startId) {

		number = intent.getStringExtra("Number");
		
		SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Stored count, defaulting to 1, used as the PendingIntent request code. It is not changed
		// here, so repeated notifications reuse one PendingIntent, and FLAG_UPDATE_CURRENT swaps
		// in the newest extras.
		int count = _sharedPreferences.getInt("Count",1);

		try{
			Uri contactUri;
			contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			name = "Без имени ";
			Cursor c =
					getContentResolver().query(contactUri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			ContentResolver cr = getContentResolver();
			Cursor contact = cr.query(contactUri, new String[]{PhoneLookup._ID}, null, null, null);
			// With no match, userId keeps its earlier value (0 on a new instance), so id becomes
			// "0".
			if (contact.moveToFirst()) {
				userId = contact.getLong(contact.getColumnIndex(PhoneLookup._ID));
			}
			id = String.valueOf(userId);
			// If several rows match, the last row's name is kept.
			while (c.moveToNext()) {
						
				name = c.getString(0);
				
				System.out.println("name="+name);

			}
			if (c != null)
				c.close();

			if (contact != null) 
				contact.close();
		}catch(Exception e){
			name = "Без имени ";
		}
		
		try {
			// Keeps only digits and dots, so "+1 (555) 010-9999" becomes "15550109999". A dot, no
			// digits at all, or more than 19 digits makes Long.valueOf throw, and the caller is
			// shown as Private Caller.
			String nStr = number.replaceAll("[^\\d.]", "");
			final Long longValue = Long.valueOf(nStr);
			if (longValue < 0) {
				name = "Private Caller";
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			name = "Private Caller";
		}
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.phone_small;
		CharSequence tickerText = name;
		long when = System.currentTimeMillis();

		Notification notifyDetails = new Notification(icon, tickerText, when);

		Intent notifyIntent = new Intent(this, Main.class);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		notifyIntent.putExtra("Number", number);
		notifyIntent.putExtra("Имя", name);
		notifyIntent.putExtra("Contact Id", id);
		PendingIntent mIntent = PendingIntent.getActivity(this, count, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notifyDetails.setLatestEventInfo(this, name + " (" + number + ")", "Нажмите, чтобы установить напоминание!",
				mIntent);

		notifyDetails.flags = Notification.FLAG_AUTO_CANCEL;

		// Fixed id 1, so each new call replaces the previous notification instead of adding
		// another.
		mNotificationManager.notify(1, notifyDetails);
		
		// Stops the service once the notification has been posted.
		stopService(intent);
	}

}
