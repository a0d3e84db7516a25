/*
 * Drives the general-purpose reminder under Robolectric: composing it from the start screen,
 * taking in shared text, firing its alarm, and snoozing or editing it from the popup. setUp
 * registers the phone provider and stores a start screen and a newly added calendar in the default
 * preferences, and compose relies on both. compose fills the form through the date picker
 * activity, the time dialog and the repeat list, then saves. Each test then reads the stored row
 * with row, the scheduled alarm with alarmFor and the calendar event with eventStart, and checks
 * that all three agree on one alarm time. The main looper is paused, so idle must run after any
 * step that posts work, before its effects are checked.
 */
package com.ixlavan.callreminder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlavan.callreminder.stubs.PhoneProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Misc reminders: compose, share into, fire, popup, edit. */
@RunWith(RobolectricTestRunner.class)
public class MiscReminderTest {

	private Application app;
	/**
	 * Shadow of the app's AlarmManager: alarmFor lists what the app scheduled through it, and the
	 * firing test triggers an alarm through it.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		// One application instance serves the whole test, so preferences, the database and the
		// started-activity queue all live on it.
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The phone provider must be registered before addCalendar below, since that insert goes
		// through the content resolver.
		Phone.register();
		// The start screen value makes StartScreenActivity hand on to the composer that compose
		// opens, and the Calendar value is the id of the calendar just added, so a save has a
		// calendar to put its event into.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("start_screen", "2")
				.putString("Calendar", String.valueOf(Phone.addCalendar("Personal"))).commit();
	}

	private static void idle() {
		// Runs every task queued on the paused main looper, so posted starts, dialogs and database
		// writes have happened before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, post-create and resume, and idle then
		// drains whatever those steps posted.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Composes a reminder from the start screen for the 15th of the month before or after, 9:30. */
	private void compose(String note, int monthButton, int repeatItem) {
		// Only launched for its side effect: it starts the next activity, which is picked up from
		// the application's queue on the next line.
		Robolectric.buildActivity(StartScreenActivity.class).setup();
		MiscReminder screen = open(MiscReminder.class, shadowOf(app).getNextStartedActivity());
		screen.findViewById(R.id.save).performClick();
		// Saving the blank form must stop at the required-field dialog and leave the screen open;
		// only after that check are the fields filled in.
		assertEquals("Обязательное поле", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		((EditText) screen.findViewById(R.id.noteEditText)).setText(note);
		// monthButton decides past or future: next_month puts the reminder on the 15th of the
		// coming month, prev_month on the 15th of the last one, which the firing test needs so the
		// alarm is already due.
		pickDate(screen, R.id.date, monthButton);
		pickTime(screen.findViewById(R.id.time), 9, 30);
		screen.findViewById(R.id.repeatText).performClick();
		// repeatItem is a position in the repeat list; the first test shows item 1 stored as the
		// daily repeat text, and the edit test shows item 4 stored as the monthly one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(repeatItem);
		screen.findViewById(R.id.textView4).performClick();
		// These taps toggle the form's check boxes before the real save; the first test then finds
		// column 12 of the row set to 1 and a calendar event written.
		screen.findViewById(R.id.calendarCheckBox).performClick();
		screen.findViewById(R.id.persistent).performClick();
		screen.findViewById(R.id.save).performClick();
		idle();
		// A save that passes validation closes the composer, which is how this helper knows the
		// row was written.
		assertTrue(screen.isFinishing());
	}

	/** Opens the date view, moves a month with monthButton, taps the 15th and hands it back. */
	private void pickDate(Activity screen, int dateButton, int monthButton) {
		screen.findViewById(dateButton).performClick();
		// The date field starts the picker for a result; its request intent is kept so the result
		// can be returned against that same request.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		CalendarView picker = open(CalendarView.class, request);
		picker.findViewById(monthButton).performClick();
		ViewGroup days = picker.findViewById(R.id.calendar_days);
		// Child 0 of the day grid is skipped; each later child is a row whose cells are searched
		// for the text 15, and each match is clicked.
		for (int r = 1; r < days.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) days.getChildAt(r);
			for (int d = 0; d < row.getChildCount(); d++) {
				if ("15".contentEquals(((TextView) row.getChildAt(d)).getText())) {
					row.getChildAt(d).performClick();
				}
			}
		}
		// Robolectric does not route a finished activity's result back to its caller, so the
		// picker's result code and intent are handed to the screen here.
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	private static void pickTime(View button, int hour, int minute) {
		button.performClick();
		// The time field shows a TimePickerDialog, found as the latest dialog; the time is set on
		// it and confirmed with its positive button, as a user would.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
	}

	/** The minute of the 15th, months from now, at hour:minute. */
	private static long on15th(int months, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// The month is moved first and the day set after; 15 exists in every month, so setting it
		// never rolls into another month.
		cal.add(Calendar.MONTH, months);
		cal.set(Calendar.DAY_OF_MONTH, 15);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds still come from the current clock, so the value is cut to whole
		// minutes: any millisecond count is divided by 60000, e.g. 90000 ms gives minute 1, and
		// callers divide the stored alarm the same way before comparing.
		return cal.getTimeInMillis() / 60000;
	}

	private Cursor row(int count) {
		// DBAdapter.getCount looks a reminder up by its count, passed as text; the tests read the
		// returned cursor's columns at once, with column 4 the alarm time and column 9 the
		// calendar event id.
		return new DBAdapter(app).open().getCount(String.valueOf(count));
	}

	private long eventStart(Cursor row) {
		// Column 9 of the reminder row is matched against the event's _id, so this gives the start
		// time of the calendar event saved with that reminder.
		Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.DTSTART },
				"_id = ?", new String[] { row.getString(9) }, null);
		c.moveToFirst();
		return c.getLong(0);
	}

	private ScheduledAlarm alarmFor(int count) {
		// Alarms are matched by the Count extra of the intent saved in their PendingIntent; the
		// default 0 matches nothing here, since the composed reminders carry counts 2 and 3.
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("Count", 0) == count) {
				return a;
			}
		}
		// No scheduled alarm carries this count, so the test fails here instead of on a null.
		throw new AssertionError("no alarm for " + count);
	}

	@Test
	public void composeAndSaveStoresTheRowSetsTheAlarmAndAddsACalendarEvent() {
		// The first reminder composed in a test gets count 2, so its row, alarm and notification
		// are all looked up with 2.
		compose("Buy milk", R.id.next_month, 1);

		Cursor c = row(2);
		assertEquals("Buy milk", c.getString(6));
		// Column 7 holds -2 for a reminder composed on this screen, and column 3 holds the text of
		// the chosen repeat item.
		assertEquals("-2", c.getString(7));
		assertEquals("Ежедневно", c.getString(3));
		assertEquals(1, c.getInt(12));
		// The stored alarm must fall on the 15th of next month at 9:30, compared to the minute;
		// the alarm and the calendar event must then carry exactly the same milliseconds.
		assertEquals(on15th(1, 9, 30), c.getLong(4) / 60000);
		assertEquals(c.getLong(4), alarmFor(2).triggerAtTime);
		Cursor e = app.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.TITLE,
				Events.DTSTART }, "_id = ?", new String[] { c.getString(9) }, null);
		assertTrue(e.moveToFirst());
		assertEquals("Buy milk", e.getString(0));
		assertEquals(c.getLong(4), e.getLong(1));
	}

	@Test
	public void aCalendarThatTakesNoEventStillSavesTheReminder() {
		// Replaces the calendar authority with a provider whose insert returns null, so the event
		// insert gives back no URI while the rest of the provider still answers.
		ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, new PhoneProvider() {
			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}
		});
		compose("Buy milk", R.id.next_month, 1);

		Cursor c = row(2);
		assertEquals("Buy milk", c.getString(6));
		// With no event id to store, column 9 keeps the value extra_2, yet the row and its alarm
		// are still written as usual.
		assertEquals("extra_2", c.getString(9));
		assertEquals(c.getLong(4), alarmFor(2).triggerAtTime);
	}

	@Test
	public void sharedTextArrivesAsTheNote() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Pick up the parcel");
		// Resolving the share intent through the package manager gives the component that declares
		// it takes plain text, so the test fails unless the manifest routes shares to this screen.
		share.setComponent(app.getPackageManager().resolveActivity(share, 0).activityInfo.getComponentName());
		MiscReminder screen = open(MiscReminder.class, share);

		assertEquals("Pick up the parcel",
				((EditText) screen.findViewById(R.id.noteEditText)).getText().toString());
	}

	@Test
	public void theAlarmPostsTheNotificationOpensThePopupAndRearmsTheRepeat() {
		// prev_month makes the reminder already due; repeat item 1 is the daily repeat, so firing
		// must move it to the next 9:30.
		compose("Water plants", R.id.prev_month, 1);
		// Switched on after composing and before firing, so that the service reads it when it
		// posts the notification.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Show Popup", true).commit();

		alarms.fireAlarm(alarmFor(2));
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.class.getName(), service.getComponent().getClassName());
		// The alarm only asks for the service to start; Robolectric does not run it, so it is
		// built and its start command is delivered by hand.
		Robolectric.buildService(NotifyService.class, service).create().startCommand(0, 1);
		idle();

		// The notification is posted under the reminder's count as its id, here 2, and must be
		// insistent and open MiscPopUp when tapped.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
		assertEquals(Notification.FLAG_INSISTENT, n.flags & Notification.FLAG_INSISTENT);
		assertEquals(MiscPopUp.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The expected next time is today at 9:30, or tomorrow if that has already passed: when
		// the test runs at 10:00, 9:30 is past, so a day is added.
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, 9);
		next.set(Calendar.MINUTE, 30);
		if (next.getTimeInMillis() < System.currentTimeMillis()) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		Cursor c = row(2);
		// After firing, the state column reads extra_1 again, and the alarm, the scheduled alarm
		// and the calendar event all move to the same next time.
		assertEquals("extra_1", c.getString(8));
		assertEquals(next.getTimeInMillis() / 60000, c.getLong(4) / 60000);
		assertEquals(c.getLong(4), alarmFor(2).triggerAtTime);
		assertEquals(c.getLong(4), eventStart(c));

		// The popup the service opened: a touch on the panel keeps it, one beside it closes it.
		MiscPopUp popup = open(MiscPopUp.class, shadowOf(app).getNextStartedActivity());
		View panel = popup.findViewById(R.id.container);
		// getLocationInWindow gives the panel's top-left corner in window coordinates; its centre
		// is inside the panel, and 5 pixels above its top edge is just outside it.
		int[] at = new int[2];
		panel.getLocationInWindow(at);
		touch(popup, at[0] + panel.getWidth() / 2, at[1] + panel.getHeight() / 2);
		assertFalse(popup.isFinishing());
		touch(popup, at[0] + panel.getWidth() / 2, at[1] - 5);
		assertTrue(popup.isFinishing());
	}

	private static void touch(Activity activity, int x, int y) {
		// One timestamp serves both events, and a DOWN followed by an UP at the same point is
		// delivered to the activity as one tap at (x, y).
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void snoozeFromThePopupMovesTheReminderByTheChosenLength() {
		// Repeat item 0 is used here, so no repeat rule is involved when the snooze moves the
		// time.
		compose("Call the bank", R.id.next_month, 0);
		Intent open = new Intent(app, MiscPopUp.class).putExtra("Count", 2);
		ActivityController<MiscPopUp> controller = Robolectric.buildActivity(MiscPopUp.class, open).setup();
		// The notification tapped while the popup shows brings the intent again.
		controller.newIntent(open);
		MiscPopUp popup = controller.get();

		popup.findViewById(R.id.note).performClick();
		// Tapping the note starts an activity that carries the note text as EXTRA_TEXT.
		assertEquals("Call the bank", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		popup.findViewById(R.id.spinner1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Повторить через 5 мин.", shadowOf(dialog).getItems()[0]);
		// from and to bracket the clock before and after the snooze tap, five minutes ahead,
		// because the app reads the current time somewhere between them.
		long from = System.currentTimeMillis() + 5 * 60000;
		shadowOf(dialog).clickOnItem(0);
		idle();
		long to = System.currentTimeMillis() + 5 * 60000;

		assertTrue(popup.isFinishing());
		Cursor c = row(2);
		assertTrue(c.getLong(4) >= from && c.getLong(4) <= to);
		// Column 10 is set to the same time as column 4, and the state column reads extra_1, so
		// the snoozed reminder is pending again.
		assertEquals(c.getLong(4), c.getLong(10));
		assertEquals("extra_1", c.getString(8));
		assertEquals(c.getLong(4), alarmFor(2).triggerAtTime);
	}

	@Test
	public void editFromThePopupRearmsRewritesTheRowAndMovesTheEvent() {
		compose("Dentist", R.id.next_month, 1);
		// A second reminder, composed with repeat item 2, gets count 3; the popup is opened for
		// count 2 and then handed count 3.
		compose("Gym", R.id.next_month, 2);
		ActivityController<MiscPopUp> popup = Robolectric.buildActivity(MiscPopUp.class,
				new Intent(app, MiscPopUp.class).putExtra("Count", 2)).setup();
		// A second reminder fires while the first one's popup is open.
		popup.newIntent(new Intent(app, MiscPopUp.class).putExtra("Count", 3));
		// Rescheduling must act on the newest intent: the editor opens on the second reminder,
		// shown by its weekly repeat text.
		popup.get().findViewById(R.id.reschedule).performClick();
		EditMiscReminder edit = open(EditMiscReminder.class, shadowOf(app).getNextStartedActivity());
		TextView repeat = edit.findViewById(R.id.repeatText);
		assertEquals("Повторять еженедельно", repeat.getText().toString());

		// The editor's picker opens on the reminder's own month, next month, so one more tap of
		// next_month lands on the month after, which is why on15th(2, 16, 45) is expected.
		pickDate(edit, R.id.date, R.id.next_month);
		pickTime(edit.findViewById(R.id.time), 16, 45);
		edit.findViewById(R.id.note).performClick();
		AlertDialog noteDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(noteDialog).getView()).setText("Gym at 5");
		noteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		repeat.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		edit.findViewById(R.id.save).performClick();
		idle();

		// Only the edited reminder, count 3, is checked: its note, monthly repeat, alarm,
		// scheduled alarm and calendar event must all carry the new values.
		Cursor c = row(3);
		assertEquals("Gym at 5", c.getString(6));
		assertEquals("Ежемесячно", c.getString(3));
		assertEquals(on15th(2, 16, 45), c.getLong(4) / 60000);
		assertEquals(c.getLong(4), alarmFor(3).triggerAtTime);
		assertEquals(c.getLong(4), eventStart(c));
	}
}
