/*
 * Drives the app's call-event paths under Robolectric: saving a call note and seeing it listed,
 * the outgoing-call overlay and its follow-up notification, the services run when a call ends, and
 * the auto-reminder's duplicate check. Each test seeds contacts and calls through Phone and
 * preferences through set, then sends the broadcast or click the phone would. The main looper is
 * idled so receivers and posted work run. runNext then runs each service the app queued, in queue
 * order, and fails if the next one is of another class. Rows are read back through MyApplication's
 * DBAdapter: column 1 is the number, 2 the name, 6 the note and 7 the contact id, as the
 * assertions use them.
 */
package com.ixlavan.callreminder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallEventsTest {

	/**
	 * The Robolectric application; it is cast to MyApplication wherever the DBAdapter is needed.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs before every test, after the application is taken, so the contacts and calls each
		// test adds are in place for the code under test.
		Phone.register();
	}

	/**
	 * Writes a default shared preference with commit, so it is stored before the code under test
	 * reads it. A Boolean is stored as a boolean, and any other value is cast to String, so
	 * passing another type throws ClassCastException.
	 */
	private void set(String key, Object value) {
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
	}

	/** Runs the next service the app started, as the phone would, and returns it. */
	private <T extends Service> ServiceController<T> runNext(Class<T> type) {
		// Each call consumes one entry from the shadow's queue of started services. If nothing was
		// started, the intent is null and the next line throws NullPointerException.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// create() comes before startCommand(0, 1), which delivers the queued intent with no flags
		// and start id 1. The controller is returned so a test can reach the instance or destroy
		// it.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/**
	 * The cursor comes back already on its first row; the tests read columns from it without
	 * calling moveToFirst.
	 */
	private Cursor rows() {
		return ((MyApplication) app).getAdapter().getAllEntries();
	}

	@Test
	public void callNoteIsSavedAndListed() {
		long anna = Phone.addContact("Anna", "5551234");
		set("start_screen", "3");
		Robolectric.buildActivity(StartScreenActivity.class).setup();
		CallNote screen = Robolectric.buildActivity(CallNote.class, shadowOf(app).getNextStartedActivity()).setup().get();

		screen.findViewById(R.id.contacts).performClick();
		// The contacts button starts a pick for a result; the test answers it with the contact's
		// URI, as a contact picker would.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna)));
		((EditText) screen.findViewById(R.id.noteEditText)).setText("bring the keys");
		// speakText must start speech recognition for a result, asking for the free-form language
		// model.
		screen.speakText(null);
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, shadowOf(screen).getNextStartedActivityForResult().intent
				.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		screen.findViewById(R.id.save).performClick();
		assertTrue(screen.isFinishing());

		CallNotes list = Robolectric.buildActivity(CallNotes.class).setup().get();
		// Idling lets the list's queued loading fill the adapter before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getListAdapter().getCount());
		Cursor row = (Cursor) list.getListAdapter().getItem(0);
		assertEquals("5551234", row.getString(1));
		assertEquals("Anna", row.getString(2));
		assertEquals("bring the keys", row.getString(6));
		assertEquals(String.valueOf(anna), row.getString(7));
	}

	@Test
	public void contactPickWithNoContactsProviderLeavesTheNumberEmpty() {
		long anna = Phone.addContact("Anna", "5551234");
		CallNote screen = Robolectric.buildActivity(CallNote.class).setup().get();
		// The contacts provider is unregistered after the screen is up and before the pick result
		// arrives, so the lookup of the picked URI finds no provider. The screen must still handle
		// the result and leave the number field empty.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
		screen.findViewById(R.id.contacts).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna)));
		assertEquals("", ((TextView) screen.findViewById(R.id.number)).getText().toString());
	}

	@Test
	public void outgoingCallShowsTheNoteAndOffersAReminder() {
		// A stored reminder for Boris's number carries the note the overlay must show. The Length
		// of 5000 is what the six-second idle below is measured against.
		long boris = Phone.addContact("Boris", "5559876");
		((MyApplication) app).getAdapter().insertTitle("5559876", "Boris", "Не повторять", 0, 2, "ask about rent",
				String.valueOf(boris), "1", "extra_2", 0, null, 0);
		set("Length", "5000");

		// The outgoing-call broadcast carries only the dialled number; the name and note are found
		// through it.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
		shadowOf(Looper.getMainLooper()).idle();

		// ShowNoteService must be the first service queued, and CallNotifyOutgoing the one after
		// it.
		ServiceController<ShowNoteService> overlay = runNext(ShowNoteService.class);
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		List<View> views = wm.getViews();
		// Exactly one overlay view is added to the window manager, with the contact's name in
		// textView1.
		assertEquals(1, views.size());
		assertEquals("Boris", ((TextView) views.get(0).findViewById(R.id.textView1)).getText().toString());
		TextView note = views.get(0).findViewById(R.id.textView2);
		// The note is shown with a trailing newline.
		assertEquals("ask about rent\n", note.getText().toString());
		assertEquals(View.VISIBLE, note.getVisibility());
		// Six seconds is past the 5000 set under Length, so by now the overlay service has stopped
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
		overlay.destroy();
		// Destroying the service removes its overlay, so no views remain in the window manager.
		assertTrue(wm.getViews().isEmpty());

		runNext(CallNotifyOutgoing.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1's content intent opens Main with the number and the contact id, the same
		// extras Main gets after a call ends.
		Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertEquals("5559876", open.getStringExtra("Number"));
		assertEquals(String.valueOf(boris), open.getStringExtra("Contact Id"));
	}

	/**
	 * Logs a call with the given type, no name and the current time, then broadcasts the idle
	 * phone state. Idling runs the receiver, so the services it starts are queued for runNext.
	 */
	private void callEnds(String number, int type) {
		Phone.addCall(number, null, type, System.currentTimeMillis());
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void callEndOpensMainForTheCaller() {
		long clara = Phone.addContact("Clara", "5554321");
		callEnds("5554321", 1);

		// AfterCallService runs first and starts Main for the caller. The name and contact id come
		// from the contact added above, not from the call log entry, which has no name.
		runNext(AfterCallService.class);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals("5554321", main.getStringExtra("Number"));
		assertEquals("Clara", main.getStringExtra("Имя"));
		assertEquals(String.valueOf(clara), main.getStringExtra("Contact Id"));
		// Main, built from that intent, fills its name and number fields from the extras.
		Main screen = Robolectric.buildActivity(Main.class, main).setup().get();
		assertEquals("Clara", ((TextView) screen.findViewById(R.id.name)).getText().toString());
		assertEquals("5554321", ((TextView) screen.findViewById(R.id.number)).getText().toString());
		// The same call end also queued MissedCallService after AfterCallService, so runNext must
		// find it next.
		runNext(MissedCallService.class);
	}

	@Test
	public void missedCallPostsTheNotificationAndStoresTheAutoReminder() throws Exception {
		set("Auto", true);
		set("Dismiss", "5");
		callEnds("5550000", 3);
		// The first service queued after a call ends is AfterCallService, as the test above shows.
		// It is taken off the queue without running, so runNext finds MissedCallService.
		shadowOf(app).getNextStartedService();
		runNext(MissedCallService.class);
		// Advancing the looper three seconds lets any delayed work from MissedCallService run
		// before CallNotify is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		runNext(CallNotify.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertEquals("5550000", open.getStringExtra("Number"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Sending the next scheduled alarm's PendingIntent, with Dismiss set, clears notification
		// 1 and leaves AutoReminderService queued.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(nm).getNotification(1));

		runNext(AutoReminderService.class);
		Cursor row = rows();
		assertEquals("5550000", row.getString(1));
		// The auto reminder is stored with the missed number, the fixed note and "extra_1" in
		// column 8.
		assertEquals("Авто-напоминание", row.getString(6));
		assertEquals("extra_1", row.getString(8));
		Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		// The reminder's alarm carries the row's count, from column 5, as its Count extra.
		assertEquals(row.getInt(5), alarm.getIntExtra("Count", 0));
	}

	@Test
	public void autoReminderSkipsTheSameCaller() {
		// The service is started twice for the same number, which has no contact, and only one row
		// may result.
		for (int i = 0; i < 2; i++)
			Robolectric.buildService(AutoReminderService.class, new Intent().putExtra("Number", "5550000")).create()
					.startCommand(0, 1);
		Cursor row = rows();
		assertEquals(1, row.getCount());
		assertEquals("5550000", row.getString(1));

		// another caller with no contact is no duplicate
		Robolectric.buildService(AutoReminderService.class, new Intent().putExtra("Number", "5551111")).create()
				.startCommand(0, 1);
		// A different number is not a duplicate, so a second row is stored.
		assertEquals(2, rows().getCount());
	}

	@Test
	public void autoReminderDueOutsideTheDuplicateWindowIsNoDuplicate() {
		set("AutoTimeDuplicates", "30");
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day from now; the L keeps the product in long
		// arithmetic.
		long tomorrow = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
		((MyApplication) app).getAdapter().insertTitle("5550000", "5550000", "snooze", tomorrow, 2, "Авто-напоминание",
				"0", "extra_1", "extra_2", tomorrow, null, 0);
		// With AutoTimeDuplicates at "30", an existing auto reminder for the same number due a day
		// ahead does not block the new one, so the service adds a second row.
		Robolectric.buildService(AutoReminderService.class, new Intent().putExtra("Number", "5550000")).create()
				.startCommand(0, 1);
		assertEquals(2, rows().getCount());
	}
}
