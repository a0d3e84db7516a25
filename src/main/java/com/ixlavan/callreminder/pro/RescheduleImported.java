package com.ixlavan.callreminder.pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * Re-arms AlarmManager alarms for every database entry in one pass, then stops itself.
 */
public class RescheduleImported extends Service {

	MyApplication myApp;
	DBAdapter db;
	int rowId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();

		myApp = (MyApplication) getApplication();

		db = myApp.getAdapter();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onStart(Intent intent, int startId) {

		// This is the largest count seen across rows. It is saved as "Count" only when the table
		// has at least one row.
		int highestCount = 0;
		// get all entries from database
		// reschedule based on repeat interval and original time

		Cursor d = db.getAllEntries();

		// iterate through database
		if (d.moveToFirst()) {

			SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefEditor = _sharedPreferences.edit();

			// One Intent is reused for every row. Each getBroadcast call snapshots the "Count"
			// extra set just before it.
			Intent receiverIntent = new Intent(this, AlarmReceiver.class);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			do {
				// The count is also the PendingIntent request code. Rows with equal counts share
				// one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
				int count = d.getInt(5);

				if (count > highestCount)
					highestCount = count;

				// get repeat value, original time, alarm time and expired flag
				String repeat = d.getString(3);
				// Column 10 holds the first scheduled time and column 4 the currently armed time.
				// Repeats are stepped from the first time so they keep its time of day.
				long originalTime = d.getLong(10);
				long alarmTime = d.getLong(4);
				String expired = d.getString(8);

				rowId = d.getInt(0);

				long currentTime = System.currentTimeMillis();

				// Only overdue rows still flagged "extra_1" are rolled forward. Overdue rows with
				// any other flag are left untouched.
				if (alarmTime < currentTime && expired.equalsIgnoreCase("extra_1")) {

					// create calendar instance
					Calendar cal = Calendar.getInstance();

					receiverIntent.putExtra("Count", count);

					PendingIntent sender = PendingIntent.getBroadcast(this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					// decide whether to add to current time or keep original
					// time
					if (repeat.equalsIgnoreCase("Ежедневно")) {
						boolean expire = true;
						// If the first time is still ahead, that time is re-armed. Otherwise the
						// loop below steps it forward. Example: first at 09:00 three days ago, now
						// 10:00 daily, so the steps run until tomorrow 09:00.
						if (originalTime <= System.currentTimeMillis()) {
							cal.setTimeInMillis(originalTime);
							cal.add(Calendar.DATE, 1);

							expire = false;
						} else {
							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");

							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
						}

						// keep cycling until we find a new time that is ahead
						// of current time
						while (!expire) {
							// The clock is read again on each pass. The loop ends at the first
							// step that is not before now.
							if (cal.getTimeInMillis() < System.currentTimeMillis()) {

								cal.add(Calendar.DATE, 1);

							} else {
								db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
								// set alarm

								am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
								expire = true;

							}
						}

					} else if (repeat.equalsIgnoreCase("Еженедельно")) {
						boolean expire = true;
						if (originalTime <= System.currentTimeMillis()) {
							cal.setTimeInMillis(originalTime);
							cal.add(Calendar.DATE, 7);

							expire = false;
						} else {
							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");

							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
						}

						// keep cycling until we find a new time that is ahead
						// of current time
						while (!expire) {
							if (cal.getTimeInMillis() < System.currentTimeMillis()) {

								cal.add(Calendar.DATE, 7);

							} else {
								db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
								// set alarm

								am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
								expire = true;

							}
						}
					} else if (repeat.equalsIgnoreCase("Две недели")) {
						boolean expire = true;

						if (originalTime <= System.currentTimeMillis()) {
							cal.setTimeInMillis(originalTime);
							cal.add(Calendar.DATE, 14);

							expire = false;
						} else {
							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");

							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
						}

						// keep cycling until we find a new time that is ahead
						// of current time
						while (!expire) {
							if (cal.getTimeInMillis() < System.currentTimeMillis()) {

								cal.add(Calendar.DATE, 14);

							} else {
								db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
								// set alarm

								am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
								expire = true;

							}
						}
					} else if (repeat.equalsIgnoreCase("Ежемесячно")) {
						boolean expire = true;

						if (originalTime <= System.currentTimeMillis()) {
							cal.setTimeInMillis(originalTime);
							// Adding a month clamps the day, and later steps start from the
							// clamped date. For example, 31 Jan becomes 28 or 29 Feb, then 28 Mar.
							cal.add(Calendar.MONTH, 1);

							expire = false;
						} else {
							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");

							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
						}

						// keep cycling until we find a new time that is ahead
						// of current time
						while (!expire) {
							if (cal.getTimeInMillis() < System.currentTimeMillis()) {

								cal.add(Calendar.MONTH, 1);

							} else {
								db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
								// set alarm

								am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
								expire = true;

							}
						}
					} else if (repeat.equalsIgnoreCase("Ежегодно")) {
						boolean expire = true;
						if (originalTime <= System.currentTimeMillis()) {
							cal.setTimeInMillis(originalTime);
							// A 29 Feb time becomes 28 Feb in a non-leap year.
							cal.add(Calendar.YEAR, 1);

							expire = false;
						} else {
							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");

							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
						}

						// keep cycling until we find a new time that is ahead
						// of current time
						while (!expire) {
							if (cal.getTimeInMillis() < System.currentTimeMillis()) {

								cal.add(Calendar.YEAR, 1);

							} else {
								db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
								// set alarm

								am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
								expire = true;

							}
						}
					} else {

						// Any repeat value not matched above, including a non-repeating one, marks
						// the overdue row expired.
						db.markExpired(rowId);

					}

				} else if (alarmTime > currentTime) {

					receiverIntent.putExtra("Count", count);
					// create pending intent
					PendingIntent sender = PendingIntent.getBroadcast(this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
				}

			} while (d.moveToNext());

			prefEditor.putInt("Count", highestCount);
			prefEditor.commit();

		}

		if (d != null)
			d.close();

		// Stopping with the starting intent ends the service after this single pass.
		stopService(intent);
	}

}
