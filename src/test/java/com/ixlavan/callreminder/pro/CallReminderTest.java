/*
 * Each test builds the screens by hand from the intents the app started; next asserts the class of
 * each one. The main looper is idled after clicks so dialogs, loaders and inline AsyncTasks can
 * finish. Reminders are checked in three places. The first is the DBAdapter row. The second is the
 * AlarmManager alarm, whose PendingIntent request code and Count extra equal the row's count. The
 * third is the calendar event, whose id the row keeps in column 9. fire delivers the alarm's
 * broadcast directly to AlarmReceiver and runs the NotifyService it starts.
 */
package com.ixlavan.callreminder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

/** Call reminders: compose and save, the alarm firing, and the popup's snooze and reschedule. */
@RunWith(RobolectricTestRunner.class)
public class CallReminderTest {

	private Application app;
	/**
	 * AlarmManager from the application; its shadow lists the alarms the app set.
	 */
	private AlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Runs before each test's contacts, calls and calendars are added.
		Phone.register();
		// Main's contact loading runs at once; its result waits for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void composeAndSaveStoresTheRowSetsTheAlarmAndAddsTheEvent() {
		// StartApp.launch returns the tab host; the current tab's call_reminder_text view starts
		// Main.
		ReminderTabs tabs = (ReminderTabs) StartApp.launch();
		long anna = Phone.addContact("Анна", "555 0100", "555 0199");
		Phone.addEmail(anna, "anna@example.com");
		long calendar = Phone.addCalendar("Личный");
		// With the stored Count at 4, the new reminder gets count 5. That is why the row is
		// fetched by "5" and its alarm has request code 5 and a Count extra of 5.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("Calendar", String.valueOf(calendar)).putInt("Count", 4).commit();
		tabs.getCurrentActivity().findViewById(R.id.call_reminder_text).performClick();
		Main main = next(Main.class);

		AutoCompleteTextView name = main.findViewById(R.id.name);
		// Completing the name field from the first suggestion picks Анна. Because she has two
		// numbers, a dialog asks which one, and item 1 chooses 555 0199, as the saved row
		// confirms.
		name.showDropDown();
		// Idling lets the suggestions load before one is selected.
		idle();
		shadowOf(main).setCurrentFocus(name);
		name.setListSelection(0);
		name.performCompletion();
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(numbers).clickOnItem(1);
		click(numbers.getButton(DialogInterface.BUTTON_POSITIVE));
		main.findViewById(R.id.time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is set to 9:30 and confirmed with the dialog's positive button.
		time.updateTime(9, 30);
		click(time.getButton(DialogInterface.BUTTON_POSITIVE));
		main.findViewById(R.id.date).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The date button starts CalendarView for a result. It is built from that intent and moved
		// one month ahead before the 15th is tapped.
		CalendarView days = Robolectric.buildActivity(CalendarView.class, pick.intent).setup().get();
		days.findViewById(R.id.next_month).performClick();
		ArrayList<View> day = new ArrayList<View>();
		// Collects the views whose text matches "15"; the first one found is tapped.
		days.getWindow().getDecorView().findViewsWithText(day, "15", View.FIND_VIEWS_WITH_TEXT);
		day.get(0).performClick();
		// The picker's result intent is handed back to Main as the result of its pick.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(days).getResultIntent());
		main.findViewById(R.id.repeatText).performClick();
		// Repeat item 1 is stored as "Ежедневно" in column 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		main.findViewById(R.id.textView4).performClick();
		// Ticking the calendar box makes the save also insert an event into the calendar whose id
		// is stored under "Calendar".
		main.findViewById(R.id.calendarCheckBox).performClick();
		((EditText) main.findViewById(R.id.noteEditText)).setText("Про отпуск");
		main.speakText(null);
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, shadowOf(main).getNextStartedActivityForResult().intent
				.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		main.findViewById(R.id.save).performClick();

		Cursor row = db().getCount("5");
		assertEquals("555 0199", row.getString(1));
		assertEquals("Анна", row.getString(2));
		assertEquals("Ежедневно", row.getString(3));
		assertEquals("Про отпуск", row.getString(6));
		assertEquals(String.valueOf(anna), row.getString(7));
		// The alarm fires at the row's column 4 time. Read back in local time, that is the 15th at
		// 9:30.
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(row.getLong(4), alarm.triggerAtTime);
		assertEquals(5, shadowOf(alarm.operation).getRequestCode());
		assertEquals(5, shadowOf(alarm.operation).getSavedIntent().getIntExtra("Count", 0));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(15, at.get(Calendar.DAY_OF_MONTH));
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		Cursor event = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
				"_id = ?", new String[] { row.getString(9) }, null);
		event.moveToFirst();
		assertEquals("Телефон: 555 0199\nanna@example.com\nПро отпуск",
				event.getString(event.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
	}

	@Test
	public void pickersFillTheContactsNumberOrNoneAndTheCallLogCallsTheRowsNumber() {
		long vera = Phone.addContact("Вера", "555 0300");
		long boris = Phone.addContact("Борис");
		// Вера's call is 60 s old and the unnamed 555 0777 call is 30 s old. The call log shows
		// the newer call first, so row 0 is 555 0777 and row 1 is 555 0300.
		Phone.addCall("555 0300", "Вера", 1, System.currentTimeMillis() - 60000);
		Phone.addCall("555 0777", null, 3, System.currentTimeMillis() - 30000);
		// A start_screen of "1" makes StartScreenActivity start Main.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("start_screen", "1").commit();
		Robolectric.buildActivity(StartScreenActivity.class).setup();
		Main main = next(Main.class);
		TextView number = main.findViewById(R.id.number);
		pickContact(main, vera);
		assertEquals("555 0300", number.getText().toString());
		// Борис has no number, so picking him clears the number the previous pick filled in.
		pickContact(main, boris);
		assertEquals("", number.getText().toString());

		main.findViewById(R.id.call_log).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		CallLog log = Robolectric.buildActivity(CallLog.class, pick.intent).setup().get();
		ListView calls = log.getListView();
		((ViewGroup) calls.getChildAt(1)).getChildAt(1).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555 0300", call.getDataString());
		// Tapping row 0 sets CallLog's result, which is passed back to Main's pick.
		calls.performItemClick(calls.getChildAt(0), 0, calls.getItemIdAtPosition(0));
		shadowOf(main).receiveResult(pick.intent, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
		assertEquals("555 0777", number.getText().toString());
		main.findViewById(R.id.save).performClick();
		// The row looked up by count "2" holds 555 0777 in its name column, since that call had no
		// name.
		assertEquals("555 0777", db().getCount("2").getString(2));
	}

	@Test
	public void theAlarmExpiresTheRowPostsTheNotificationAndOpensThePopUp() {
		// With Show Popup on, the expiry also starts PopUp, which next picks up at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Show Popup", true).commit();
		long now = System.currentTimeMillis();
		// A one-shot reminder is due now, with count 7.
		db().insertTitle("555 0100", "Анна", "Не повторять", now, 7, "", "1", "extra_1", "extra_2", now, null, 0);

		fire(7);

		// Once fired, the row is no longer active, so the active list is empty.
		assertEquals(0, db().getAllTitles().getCount());
		// The notification id equals the count, 7, and the title puts "Вызов" before the name.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Вызов Анна", shadowOf(shown).getContentTitle());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(PopUp.class.getName(), open.getComponent().getClassName());
		assertEquals(7, open.getIntExtra("Count", 0));
		PopUp popUp = next(PopUp.class);
		assertEquals("Анна", ((TextView) popUp.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void aPastDailyReminderIsRearmedForItsNextDayAndItsEventMoved() {
		long calendar = Phone.addCalendar("Личный");
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendar);
		long event = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
		// Worked example: past is now minus 3 days and 2 hours. Adding one day at a time gives now
		// −2d−2h, now −1d−2h and now −2h, all still past. Plus 4 days gives now +1d−2h, the first
		// future daily slot and the expected new time.
		Calendar next = Calendar.getInstance();
		next.add(Calendar.HOUR_OF_DAY, -2);
		next.add(Calendar.DAY_OF_MONTH, -3);
		long past = next.getTimeInMillis();
		next.add(Calendar.DAY_OF_MONTH, 4);
		// The event id goes into the column 9 argument, so firing can find the event and move it.
		db().insertTitle("555 0100", "Анна", "Ежедневно", past, 7, "", "1", "extra_1", String.valueOf(event), past, null, 0);

		fire(7);

		// The alarm, the row's time in column 4 and the event's DTSTART all move to that same next
		// slot.
		assertEquals(next.getTimeInMillis(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		Cursor row = db().getAllTitles();
		assertEquals(1, row.getCount());
		assertEquals(next.getTimeInMillis(), row.getLong(4));
		Cursor moved = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
		moved.moveToFirst();
		assertEquals(next.getTimeInMillis(), moved.getLong(moved.getColumnIndex(CalendarContract.Events.DTSTART)));
	}

	@Test
	public void snoozeMovesTheReminderAndSetsTheAlarmAgain() {
		long now = System.currentTimeMillis();
		// The row is created in state "3"; the PopUp is started directly with its count, 7.
		db().insertTitle("555 0100", "Анна", "Не повторять", now, 7, "", "1", "3", "extra_2", now, null, 0);
		PopUp popUp = Robolectric.buildActivity(PopUp.class, new Intent(app, PopUp.class).putExtra("Count", 7)).setup().get();

		popUp.findViewById(R.id.spinner1).performClick();
		// Spinner item 2 snoozes 30 minutes from the moment of the click. The bounds allow for the
		// time the test took, plus one second.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		long snoozed = db().getAllTitles().getLong(4);
		assertTrue(snoozed >= now + 30 * 60000 && snoozed < System.currentTimeMillis() + 30 * 60000 + 1000);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(snoozed, alarm.triggerAtTime);
		// The request code stays at the count, 7, so the new alarm replaces the reminder's own.
		assertEquals(7, shadowOf(alarm.operation).getRequestCode());
	}

	@Test
	public void rescheduleOfAReusedPopUpEditsItsOwnReminder() {
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_MONTH, 2);
		// Two reminders, counts 7 and 8, are both due in two days; only the second is monthly and
		// has a note.
		db().insertTitle("555 0100", "Анна", "Не повторять", due.getTimeInMillis(), 7, "", "1", "3", "extra_2", 0, null, 0);
		db().insertTitle("555 0200", "Борис", "Ежемесячно", due.getTimeInMillis(), 8, "старая", "2", "3", "extra_2", 0, null, 0);
		ActivityController<PopUp> popUp = Robolectric.buildActivity(PopUp.class,
				new Intent(app, PopUp.class).putExtra("Count", 7)).setup();
		// newIntent hands the running PopUp count 8. Rescheduling must then edit row 8, not row 7,
		// which the PopUp was created for.
		popUp.newIntent(new Intent(app, PopUp.class).putExtra("Count", 8));

		popUp.get().findViewById(R.id.reschedule).performClick();
		EditSmsReminder editor = next(EditSmsReminder.class);
		editor.findViewById(R.id.time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 45);
		click(time.getButton(DialogInterface.BUTTON_POSITIVE));
		editor.findViewById(R.id.note).performClick();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(note).getView()).setText("новая");
		click(note.getButton(DialogInterface.BUTTON_POSITIVE));
		editor.findViewById(R.id.save).performClick();

		Cursor row = db().getCount("8");
		due.set(Calendar.HOUR_OF_DAY, 18);
		due.set(Calendar.MINUTE, 45);
		// Whole minutes are compared, so the seconds and milliseconds that due took from the clock
		// do not matter. For example, 18:45:00 and 18:45:37 both give the same quotient.
		assertEquals(due.getTimeInMillis() / 60000, row.getLong(4) / 60000);
		assertEquals("новая", row.getString(6));
		// Rescheduling keeps the repeat setting.
		assertEquals("Ежемесячно", row.getString(3));
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(row.getLong(4), alarm.triggerAtTime);
		assertEquals(8, shadowOf(alarm.operation).getRequestCode());
	}

	/** Delivers the alarm's broadcast and runs the service the receiver starts. */
	private void fire(int count) {
		// An explicit broadcast to AlarmReceiver carries only the Count extra; idling runs
		// onReceive, which must queue NotifyService.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("Count", count));
		idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
	}

	private void pickContact(Main main, long contact) {
		main.findViewById(R.id.contacts).performClick();
		// The contacts button must start a pick; the test answers it with the contact's URI as the
		// result.
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		Intent picked = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact));
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);
	}

	/** Starts the activity the app asked for next. */
	private <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The activity is built from the app's own intent, so it sees the extras the app put
		// there.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Idling lets loaders and dialogs posted during setup finish before the test reads views.
		idle();
		return activity;
	}

	private void click(View button) {
		button.performClick();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DBAdapter db() {
		return ((MyApplication) app).getAdapter();
	}
}
