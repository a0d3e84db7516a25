/*
 * Handles a reminder that has come due: it loads the reminder's row from DBAdapter using the
 * "Count" extra, marks the row expired, then acts on it by kind. SMS reminders either send the
 * text and record it in the sent-SMS provider or, when persistent, post a notification that opens
 * ConfirmPopUp. Miscellaneous reminders go through loadMiscMethod and MiscPopUp, and every other
 * row posts a call notification that opens PopUp. For a recognised repeat value each path computes
 * the next due time, stores it through DBAdapter and re-arms an AlarmManager broadcast to
 * AlarmReceiver, and the non-SMS paths also move the linked calendar event with updateCalendar.
 * Row values are copied into instance fields in onStart and read by the helpers, so the helpers
 * must run after that load and before db.close.
 */
package com.ixlavan.callreminder.pro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.telephony.SmsManager;

import com.crittercism.app.Crittercism;

import java.util.Calendar;

public class NotifyService extends Service {
	/**
	 * Overwritten in onStart by column 11 of the row, or by the "Ringtone" preference when that
	 * column is null; this initial URI is also the preference's fallback.
	 */
	private String ringtone = "content://settings/system/ringtone";
	/**
	 * count is the reminder key taken from the intent and is reused as notification id and
	 * PendingIntent request code, so each reminder keeps one notification and one alarm;
	 * persistent equal to 1 switches the SMS path to a notification and makes the other
	 * notifications insistent.
	 */
	int rowId, contactId, count, persistent;
	long alarm, originalTime;
	/**
	 * Set from the current reminder row in onStart and read by loadMiscMethod and updateCalendar;
	 * myCount is count as a string for the DBAdapter lookup.
	 */
	String name = "", number, repeat, id, myCount, myId = "25", calId, note;
	boolean showPopup;
	DBAdapter db;
	SharedPreferences _sharedPreferences;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A missing "Count" extra falls back to 1, which is then looked up like any other key.
		count = intent.getIntExtra("Count", 1);
		myCount = String.valueOf(count);

		_sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		db = new DBAdapter(this);

		// The adapter stays open through the whole switch, because the rescheduling code and
		// loadMiscMethod write to it; it is closed only after the switch.
		db.open();
		// give a cursor for the Id passed in
		Cursor c = db.getCount(myCount);

			// Values are read by fixed column index, so these positions must match the cursor from
			// db.getCount: 0 row id, 1 number, 2 name, 3 repeat, 4 alarm, 6 note, 7 contactId, 9
			// calendar id, 10 original time, 11 ringtone, 12 persistent.
			name = c.getString(2);
			number = c.getString(1);
			alarm = c.getLong(4);

			repeat = c.getString(3);
			calId = c.getString(9);
			note = c.getString(6);
			contactId = c.getInt(7);
			originalTime = c.getLong(10);
			ringtone = c.getString(11);
			persistent = c.getInt(12);
		// A row without its own ringtone uses the user's preferred one.
		if(ringtone == null){
			ringtone = _sharedPreferences.getString("Ringtone", "content://settings/system/ringtone");
		}
		// rowId keys every later DBAdapter update for this reminder, so it is read before the
		// cursor is closed.
		rowId = c.getInt(0);
		c.close();
		// MARKS ENTRY TO EXPIRED
		db.markExpired(rowId);

			// -5: SMS reminder, -2: miscellaneous reminder, otherwise: call reminder
			switch (contactId) {

			case -5:
				// A persistent SMS reminder does not send anything here; it posts a notification
				// and leaves sending to ConfirmPopUp, which receives the same count.
				if (persistent == 1) {
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Set the icon, scrolling text and timestamp
					Notification notifyDetails = new Notification(
							R.drawable.message_small, name,
							System.currentTimeMillis());

					Intent notifyIntent = new Intent(this,
							ConfirmPopUp.class);
					notifyIntent
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notifyIntent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notifyIntent.putExtra("Count", count);

					// The PendingIntent to launch our activity if the user
					// selects this notification
					PendingIntent mIntent = PendingIntent.getActivity(
							this, count, notifyIntent, 0);

					// Sets the info for the views that show in the
					// notification panel.
					notifyDetails.setLatestEventInfo(this, "СМС для " + name,
							note, mIntent);

					notifyDetails.sound = Uri.parse(ringtone);
					// The first value is a 300 ms delay, then values alternate on and off, giving
					// four 200 ms vibrations separated by 200 ms pauses.
					notifyDetails.vibrate = new long[] { 300, 200, 200, 200,
							200, 200, 200, 200 };
					notifyDetails.sound = Uri.parse(ringtone);
					notifyDetails.flags |= Notification.FLAG_SHOW_LIGHTS;
					notifyDetails.ledARGB = Color.GREEN;
					notifyDetails.ledOnMS = 300; // Set led blink rate
					notifyDetails.ledOffMS = 300;
					// Only auto-cancel is set, so the notification disappears when tapped; unlike
					// the other two paths, the SMS notification never gets FLAG_INSISTENT.
					notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
					// Posting under id count replaces any earlier notification for the same
					// reminder.
					mNotificationManager.notify(count, notifyDetails);

				} else {
					boolean sent = true;
					try {
						// Null sent and delivery intents mean no delivery result comes back, so
						// sent only records that this call did not throw.
						SmsManager smsManager = SmsManager.getDefault();
						smsManager.sendTextMessage(number, null, note, null,
								null);
					} catch (Exception e) {
						e.printStackTrace();
						sent = false;
					}
					// The message is written to the sent SMS provider only when sendTextMessage
					// did not throw, and a failed insert is only logged.
					ContentValues values = new ContentValues();
					values.put("address", number); // phone number to send
					values.put("body", note);
					try {
						if (sent) {
							getContentResolver().insert(
									Uri.parse("content://sms/sent"), values);
						}
					} catch (Exception e) {

						e.printStackTrace();
					}

				}
				// Create a new PendingIntent and add it to the AlarmManager
				Intent intentAlarm = new Intent(this, AlarmReceiver.class);
				// With request code count and FLAG_UPDATE_CURRENT, a matching PendingIntent is
				// reused with fresh extras, so setting it on AlarmManager replaces the reminder's
				// earlier alarm instead of adding another.
				intentAlarm.putExtra("Count", count);
				PendingIntent sender = PendingIntent.getBroadcast(this,
						count, intentAlarm,
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				// The calendar starts at the current time but is reset to originalTime before it
				// is stepped.
				Calendar cal = Calendar.getInstance();

				// The repeat value is matched case-insensitively against five strings, stepping 1
				// day, 7 days, 14 days, 1 month or 1 year; any other value arms no alarm and
				// leaves the row expired.
				if (repeat.equalsIgnoreCase("Ежедневно")) {
					// While originalTime is still ahead of now, the alarm is re-armed at that same
					// time rather than advanced.
					if (originalTime > System.currentTimeMillis()) {
						db.updateAlarmAndMarkActive(rowId, originalTime,
								"extra_1");
						am.set(AlarmManager.RTC_WAKEUP, originalTime,
								sender);

					} else {
						// At least one step is always taken and the loop stops at the first time
						// at or after now, e.g. base yesterday 09:00 with now today 10:00 gives
						// today 09:00, still past, then tomorrow 09:00.
						cal.setTimeInMillis(originalTime);
						cal.add(Calendar.DAY_OF_MONTH, 1);
						while (!(cal.getTimeInMillis() >= System
								.currentTimeMillis())) {
							cal.add(Calendar.DAY_OF_MONTH, 1);
						}
						// The stepped time is stored through DBAdapter before the same time is
						// armed, so the row and the alarm agree.
						db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
						am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
								sender);
					}
				} else {
					if (repeat.equalsIgnoreCase("Еженедельно")) {
						if (originalTime > System.currentTimeMillis()) {
							db.updateAlarmAndMarkActive(rowId, originalTime,
									"extra_1");
							am.set(AlarmManager.RTC_WAKEUP, originalTime,
									sender);

						} else {
							cal.setTimeInMillis(originalTime);
							cal.add(Calendar.DAY_OF_MONTH, 7);
							while (!(cal.getTimeInMillis() >= System
									.currentTimeMillis())) {
								cal.add(Calendar.DAY_OF_MONTH, 7);

							}
							db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
							am.set(AlarmManager.RTC_WAKEUP,
									cal.getTimeInMillis(), sender);

						}
					} else {
						if (repeat.equalsIgnoreCase("Две недели")) {
							if (originalTime > System.currentTimeMillis()) {
								db.updateAlarmAndMarkActive(rowId,
										originalTime, "extra_1");
								am.set(AlarmManager.RTC_WAKEUP, originalTime,
										sender);

							} else {
								cal.setTimeInMillis(originalTime);
								cal.add(Calendar.DAY_OF_MONTH, 14);
								while (!(cal.getTimeInMillis() >= System
										.currentTimeMillis())) {
									cal.add(Calendar.DAY_OF_MONTH, 14);

								}
								db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(),
										"extra_1");
								am.set(AlarmManager.RTC_WAKEUP,
										cal.getTimeInMillis(), sender);

							}
						} else {
							if (repeat.equalsIgnoreCase("Ежемесячно")) {
								if (originalTime > System.currentTimeMillis()) {
									db.updateAlarmAndMarkActive(rowId,
											originalTime, "extra_1");
									am.set(AlarmManager.RTC_WAKEUP,
											originalTime, sender);

								} else {
									cal.setTimeInMillis(originalTime);
									// Calendar clamps the day when adding months, e.g. January 31
									// plus one month gives February 28 or 29, and later steps
									// continue from the clamped day.
									cal.add(Calendar.MONTH, 1);
									while (!(cal.getTimeInMillis() >= System
											.currentTimeMillis())) {
										cal.add(Calendar.MONTH, 1);

									}
									db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(),
											"extra_1");
									am.set(AlarmManager.RTC_WAKEUP,
											cal.getTimeInMillis(), sender);
								}
							} else {
								if (repeat.equalsIgnoreCase("Ежегодно")) {
									if (originalTime > System
											.currentTimeMillis()) {
										db.updateAlarmAndMarkActive(rowId,
												originalTime, "extra_1");
										am.set(AlarmManager.RTC_WAKEUP,
												originalTime, sender);

									} else {
										cal.setTimeInMillis(originalTime);
										// A February 29 base plus one year becomes February 28.
										cal.add(Calendar.YEAR, 1);
										while (!(cal.getTimeInMillis() >= System
												.currentTimeMillis())) {
											cal.add(Calendar.YEAR, 1);

										}
										db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(),
												"extra_1");
										am.set(AlarmManager.RTC_WAKEUP,
												cal.getTimeInMillis(), sender);
									}
								}

							}
						}
					}
				}
				// The SMS path ends here without calling updateCalendar or reading "Show Popup";
				// only the other two paths do those.
				break;

			case -2:

				// loadMiscMethod relies on the fields loaded above and on db still being open.
				loadMiscMethod();

				break;

			default:

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Set the icon, scrolling text and timestamp
				Notification notifyDetails = new Notification(R.drawable.call_36,
						name, System.currentTimeMillis());

				Intent notifyIntent;
				notifyIntent = new Intent(this, PopUp.class);

				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// PopUp gets the same count, letting it open the same row when the notification is
				// tapped.
				notifyIntent.putExtra("Count", count);

				// The PendingIntent to launch our activity if the user selects
				// this notification
				PendingIntent mIntent = PendingIntent.getActivity(this, count,
						notifyIntent, 0);

				// Sets the info for the views that show in the notification
				// panel.
				notifyDetails.setLatestEventInfo(this, "Вызов " + name, number,
						mIntent);
				notifyDetails.sound = Uri.parse(ringtone);
				notifyDetails.vibrate = new long[] { 300, 200, 200, 200, 200,
						200, 200, 200 };
				notifyDetails.sound = Uri.parse(ringtone);
				notifyDetails.flags |= Notification.FLAG_SHOW_LIGHTS;
				notifyDetails.ledARGB = Color.GREEN;
				notifyDetails.ledOnMS = 300; // Set led blink rate
				notifyDetails.ledOffMS = 300;
				// FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
				// notification shade is opened; both cases also auto-cancel on tap.
				if (persistent == 1)
					notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL
							| Notification.FLAG_INSISTENT;
				else
					notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(count, notifyDetails);

				// Create a new PendingIntent and add it to the AlarmManager
				Intent intentAlarm2 = new Intent(this, AlarmReceiver.class);
				intentAlarm2.putExtra("Count", count);
				// Same request code and flag as in the SMS path, so this broadcast replaces the
				// reminder's previous alarm.
				PendingIntent sender2 = PendingIntent.getBroadcast(this,
						count, intentAlarm2,
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am2 = (AlarmManager) getSystemService(ALARM_SERVICE);
				Calendar cal2 = Calendar.getInstance();

				// Same schedule chain as the SMS path, but each re-arm is followed by
				// updateCalendar so the linked event moves to the new alarm time.
				if (repeat.equalsIgnoreCase("Ежедневно")) {
					if (originalTime > System.currentTimeMillis()) {
						db.updateAlarmAndMarkActive(rowId, originalTime,
								"extra_1");
						am2.set(AlarmManager.RTC_WAKEUP, originalTime,
								sender2);
						// The calendar event gets exactly the time just armed; updateCalendar
						// itself skips null ids and the "extra_2" value.
						updateCalendar(calId, originalTime,
								note);

					} else {
						cal2.setTimeInMillis(originalTime);
						cal2.add(Calendar.DAY_OF_MONTH, 1);
						while (!(cal2.getTimeInMillis() >= System
								.currentTimeMillis())) {
							cal2.add(Calendar.DAY_OF_MONTH, 1);

						}
						db.updateAlarmAndOriginalTime(rowId, cal2.getTimeInMillis(), "extra_1");
						am2.set(AlarmManager.RTC_WAKEUP,
								cal2.getTimeInMillis(), sender2);
						updateCalendar(calId, cal2.getTimeInMillis(),
								note);

					}
				} else {
					if (repeat.equalsIgnoreCase("Еженедельно")) {
						if (originalTime > System.currentTimeMillis()) {
							db.updateAlarmAndMarkActive(rowId, originalTime,
									"extra_1");
							am2.set(AlarmManager.RTC_WAKEUP, originalTime,
									sender2);
							updateCalendar(calId, originalTime,
									note);

						} else {
							cal2.setTimeInMillis(originalTime);
							cal2.add(Calendar.DAY_OF_MONTH, 7);
							while (!(cal2.getTimeInMillis() >= System
									.currentTimeMillis())) {
								cal2.add(Calendar.DAY_OF_MONTH, 7);

							}
							db.updateAlarmAndOriginalTime(rowId, cal2.getTimeInMillis(),
									"extra_1");
							am2.set(AlarmManager.RTC_WAKEUP,
									cal2.getTimeInMillis(), sender2);
							updateCalendar(calId, cal2.getTimeInMillis(),
									note);

						}
					} else {
						if (repeat.equalsIgnoreCase("Две недели")) {
							if (originalTime > System.currentTimeMillis()) {
								db.updateAlarmAndMarkActive(rowId,
										originalTime, "extra_1");
								am2.set(AlarmManager.RTC_WAKEUP, originalTime,
										sender2);
								updateCalendar(calId, originalTime,
										note);

							} else {
								cal2.setTimeInMillis(originalTime);
								cal2.add(Calendar.DAY_OF_MONTH, 14);
								while (!(cal2.getTimeInMillis() >= System
										.currentTimeMillis())) {
									cal2.add(Calendar.DAY_OF_MONTH, 14);

								}
								db.updateAlarmAndOriginalTime(rowId, cal2.getTimeInMillis(),
										"extra_1");
								am2.set(AlarmManager.RTC_WAKEUP,
										cal2.getTimeInMillis(), sender2);
								updateCalendar(calId, cal2.getTimeInMillis(),
										note);

							}
						} else {
							if (repeat.equalsIgnoreCase("Ежемесячно")) {
								if (originalTime > System.currentTimeMillis()) {
									db.updateAlarmAndMarkActive(rowId,
											originalTime, "extra_1");
									am2.set(AlarmManager.RTC_WAKEUP,
											originalTime, sender2);
									updateCalendar(calId, originalTime,
											note);

								} else {

									cal2.setTimeInMillis(originalTime);
									cal2.add(Calendar.MONTH, 1);
									while (!(cal2.getTimeInMillis() >= System
											.currentTimeMillis())) {
										cal2.add(Calendar.MONTH, 1);

									}
									db.updateAlarmAndOriginalTime(rowId, cal2.getTimeInMillis(),
											"extra_1");
									am2.set(AlarmManager.RTC_WAKEUP,
											cal2.getTimeInMillis(), sender2);
									updateCalendar(calId, cal2.getTimeInMillis(),
											note);

								}
							} else {
								if (repeat.equalsIgnoreCase("Ежегодно")) {
									if (originalTime > System
											.currentTimeMillis()) {
										db.updateAlarmAndMarkActive(rowId,
												originalTime, "extra_1");
										am2.set(AlarmManager.RTC_WAKEUP,
												originalTime, sender2);
										updateCalendar(calId, originalTime,
												note);

									} else {

										cal2.setTimeInMillis(originalTime);
										cal2.add(Calendar.YEAR, 1);
										while (!(cal2.getTimeInMillis() >= System
												.currentTimeMillis())) {
											cal2.add(Calendar.YEAR, 1);

										}
										db.updateAlarmAndOriginalTime(rowId, cal2
												.getTimeInMillis(), "extra_1");
										am2.set(AlarmManager.RTC_WAKEUP,
												cal2.getTimeInMillis(), sender2);
										updateCalendar(calId, cal2
												.getTimeInMillis(), note);

									}
								}

							}
						}
					}
				}

				// "Show Popup" defaults to false; when true, PopUp opens at once as well as
				// through the notification.
				showPopup = _sharedPreferences
						.getBoolean("Show Popup", false);
				if (showPopup) {

						Intent myIntent2 = new Intent(this, PopUp.class);
						myIntent2.putExtra("Count", count);
						myIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						myIntent2
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent2);

				}

				break;

			}
		// All three paths, including loadMiscMethod, have finished their DBAdapter writes by this
		// point.
		db.close();
		// Stopping with the start intent ends this service after the single reminder is handled.
		stopService(intent);
	}
	/**
	 * Moves a calendar event to the given time on API 14 or later, where CalendarContract is
	 * available; null ids and the "extra_2" value are skipped. Start and end are both set to
	 * alarm, giving a zero-length event, and the description is replaced by note. The update
	 * matches the event by _id, and any exception is printed and dropped so the reminder flow
	 * continues.
	 */
	@SuppressLint("NewApi")
	public void updateCalendar(String id, long alarm, String note) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (id != null) {
				if (!(id.equalsIgnoreCase("extra_2"))) {
					try {

						ContentValues cv = new ContentValues();
						cv.put(CalendarContract.Events.DTSTART, alarm);
						cv.put(CalendarContract.Events.DTEND, alarm);
						cv.put(CalendarContract.Events.DESCRIPTION, note);
						// The id is passed as a selection argument, not joined into the selection
						// string.
						String selection = "_id =? ";
						String[] selectionArgs = { id };
						getContentResolver().update(
								CalendarContract.Events.CONTENT_URI, cv,
								selection, selectionArgs);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Posts the miscellaneous-reminder notification that opens MiscPopUp, with a fixed "Reminder"
	 * title and the note as text, then reschedules like the call path and may show the popup. It
	 * reads count, note, ringtone, persistent, repeat, originalTime, rowId and calId set by
	 * onStart and writes through db, so it must run before onStart closes the adapter.
	 */
	private void loadMiscMethod() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Set the icon, scrolling text and timestamp
		Notification notifyDetails = new Notification(R.drawable.memo,
				"Reminder", System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this
		// notification
		Intent notifyIntent = new Intent(this, MiscPopUp.class);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notifyIntent.putExtra("Count", count);
		PendingIntent mIntent = PendingIntent
				.getActivity(this, count, notifyIntent, 0);

		// Sets the info for the views that show in the notification panel.
		notifyDetails.setLatestEventInfo(this, "Reminder", note, mIntent);
		notifyDetails.sound = Uri.parse(ringtone);
		notifyDetails.vibrate = new long[] { 300, 200, 200, 200, 200, 200, 200,
				200 };
		notifyDetails.sound = Uri.parse(ringtone);
		notifyDetails.flags |= Notification.FLAG_SHOW_LIGHTS;
		notifyDetails.ledARGB = Color.GREEN;
		notifyDetails.ledOnMS = 300; // Set led blink rate
		notifyDetails.ledOffMS = 300;

		// As in the call path, a persistent reminder keeps sounding through FLAG_INSISTENT, and
		// both cases auto-cancel on tap.
		if (persistent == 1)
			notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_INSISTENT;
		else
			notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;

		// Uses count as id, so a later run for the same reminder replaces this notification.
		mNotificationManager.notify(count, notifyDetails);

		// Read here but only used after rescheduling, so the popup opens once the next alarm is
		// armed.
		showPopup = _sharedPreferences.getBoolean("Show Popup", false);

		// Create a new PendingIntent and add it to the AlarmManager
		Intent intentAlarm = new Intent(this, AlarmReceiver.class);
		intentAlarm.putExtra("Count", count);
		// Same request code scheme as in onStart, so this replaces the reminder's earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, count,
				intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();

		// Same five-way repeat chain and stepping rules as in onStart, each branch ending with
		// updateCalendar for the armed time.
		if (repeat.equalsIgnoreCase("Ежедневно")) {
			if (originalTime > System.currentTimeMillis()) {
				db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
				am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
				updateCalendar(calId, originalTime, note);

			} else {
				// Stepping starts from originalTime, not from now, so the time of day is kept,
				// e.g. a 09:00 base always lands on a later 09:00.
				cal.setTimeInMillis(originalTime);
				cal.add(Calendar.DAY_OF_MONTH, 1);
				while (!(cal.getTimeInMillis() >= System.currentTimeMillis())) {
					cal.add(Calendar.DAY_OF_MONTH, 1);

				}
				db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
				updateCalendar(calId, cal.getTimeInMillis(), note);

			}
		} else {
			if (repeat.equalsIgnoreCase("Еженедельно")) {
				if (originalTime > System.currentTimeMillis()) {
					db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
					am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
					updateCalendar(calId, originalTime, note);

				} else {
					cal.setTimeInMillis(originalTime);
					cal.add(Calendar.DAY_OF_MONTH, 7);
					while (!(cal.getTimeInMillis() >= System
							.currentTimeMillis())) {
						cal.add(Calendar.DAY_OF_MONTH, 7);

					}
					db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
							sender);
					updateCalendar(calId, cal.getTimeInMillis(), note);

				}
			} else {
				if (repeat.equalsIgnoreCase("Две недели")) {
					if (originalTime > System.currentTimeMillis()) {
						db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
						am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
						updateCalendar(calId, originalTime, note);

					} else {
						cal.setTimeInMillis(originalTime);
						cal.add(Calendar.DAY_OF_MONTH, 14);
						while (!(cal.getTimeInMillis() >= System
								.currentTimeMillis())) {
							cal.add(Calendar.DAY_OF_MONTH, 14);

						}
						db.updateAlarmAndOriginalTime(rowId, cal
								.getTimeInMillis(), "extra_1");
						am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
								sender);
						updateCalendar(calId, cal.getTimeInMillis(), note);

					}
				} else {
					if (repeat.equalsIgnoreCase("Ежемесячно")) {
						if (originalTime > System.currentTimeMillis()) {
							db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
							am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
							updateCalendar(calId, originalTime, note);

						} else {
							// Month steps clamp short months as in onStart, e.g. a 31st base moves
							// to the 30th in a 30-day month.
							cal.setTimeInMillis(originalTime);
							cal.add(Calendar.MONTH, 1);
							while (!(cal.getTimeInMillis() >= System
									.currentTimeMillis())) {
								cal.add(Calendar.MONTH, 1);

							}
							db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(), "extra_1");
							am.set(AlarmManager.RTC_WAKEUP, cal
									.getTimeInMillis(), sender);
							updateCalendar(calId, cal.getTimeInMillis(), note);

						}
					} else {
						if (repeat.equalsIgnoreCase("Ежегодно")) {
							if (originalTime > System.currentTimeMillis()) {
								db.updateAlarmAndMarkActive(rowId, originalTime, "extra_1");
								am.set(AlarmManager.RTC_WAKEUP, originalTime, sender);
								updateCalendar(calId, originalTime, note);

							} else {
								cal.setTimeInMillis(originalTime);
								cal.add(Calendar.YEAR, 1);
								while (!(cal.getTimeInMillis() >= System
										.currentTimeMillis())) {
									cal.add(Calendar.YEAR, 1);

								}
								db.updateAlarmAndOriginalTime(rowId, cal.getTimeInMillis(),
										"extra_1");
								am.set(AlarmManager.RTC_WAKEUP, cal
										.getTimeInMillis(), sender);
								updateCalendar(calId, cal.getTimeInMillis(), note);

							}
						}

					}
				}
			}
		}

		// The popup receives the same count as the notification, so both open the same reminder
		// row.
		if (showPopup) {
				Intent myIntent = new Intent(this, MiscPopUp.class);
				myIntent.putExtra("Count", count);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);

		}

	}

}
