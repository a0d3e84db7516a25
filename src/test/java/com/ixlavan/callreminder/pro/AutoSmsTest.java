/*
 * Robolectric tests of the SMS reminder flow. AutoSms saves a row through the application's shared
 * DBAdapter and schedules an alarm. fire delivers that alarm through AlarmReceiver to
 * NotifyService, which either sends the text at once or posts a notification. The notification
 * opens ConfirmPopUp, which can send the text or hand the reminder to EditSmsReminder. The helpers
 * read the shadow AlarmManager, NotificationManager and SmsManager, so the order within a test
 * matters: save, then fire, then tap.
 */
package com.ixlavan.callreminder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AutoSmsTest {

	private Application app;
	private AlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Phone.register();
		// The contact list loads in an AsyncTask: run it at once, its result on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The shadow keeps the last sent message, so clearing it makes lastSms return null until
		// this test sends. The confirm test's assertNull relies on this.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	private void idle() {
		// Runs the tasks posted to the main looper, such as AsyncTask results and broadcasts from
		// pending intents.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AutoSms open(Intent intent) {
		// setup runs create, start and resume. The idle that follows lets the contact list finish
		// loading before a test types.
		AutoSms sms = Robolectric.buildActivity(AutoSms.class, intent).setup().get();
		idle();
		return sms;
	}

	/** Types the name, number and message as the user does and saves. */
	private void compose(String name, String number, String text, boolean confirm) {
		// Always opens a fresh composer with no extras. Each call stores one more row.
		AutoSms sms = open(new Intent(app, AutoSms.class));
		sms.nameText.setText(name);
		sms.numberText.setText(number);
		sms.noteText.setText(text);
		sms.confirmCheckBox.setChecked(confirm);
		sms.findViewById(R.id.save).performClick();
	}

	/**
	 * Returns the first row of getAllEntries, whose order is not fixed, so tests that read it
	 * store a single reminder.
	 */
	private Cursor row() {
		Cursor c = ((MyApplication) app).getAdapter().getAllEntries();
		c.moveToFirst();
		return c;
	}

	/** The alarm goes off: AlarmReceiver gets it and starts NotifyService; returns its count. */
	private int fire() throws Exception {
		// A second fire in the same test reaches the second reminder's alarm, as the Dmitri test
		// shows.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		// The service is built with the exact intent AlarmReceiver started, so it sees the
		// reminder's Count extra.
		Robolectric.buildService(NotifyService.class, service).create().startCommand(0, 1);
		return service.getIntExtra("Count", 0);
	}

	/** The intent the reminder's notification opens when tapped. */
	private Intent tap(int count) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Expects NotifyService to post the reminder's notification under its count as the id.
		Notification n = shadowOf(nm).getNotification(count);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void composeFromTheStartScreenStoresTheSmsRowAndSetsItsAlarm() {
		// Anna has two numbers. The test picks the second, 555-0202, as column 1 later shows.
		Phone.addContact("Anna", "555-0101", "555-0202");
		// With start_screen "4", the start screen is expected to start AutoSms. That started
		// intent is then opened as the composer.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("start_screen", "4").commit();
		Robolectric.buildActivity(StartScreenActivity.class).setup();
		AutoSms sms = open(shadowOf(app).getNextStartedActivity());

		// Pick Anna from the suggestions (the phone gives the field focus), then her second number.
		sms.nameText.requestFocus();
		shadowOf(sms).setCurrentFocus(sms.nameText);
		sms.nameText.setText("An");
		// Typing "An" filters the suggestions down to Anna at position 0. Completing her opens the
		// dialog that lists her numbers.
		sms.nameText.showDropDown();
		idle();
		sms.nameText.setListSelection(0);
		sms.nameText.performCompletion();
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		numbers.getListView().performItemClick(null, 1, 1);
		numbers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		sms.noteText.setText("On my way");
		sms.findViewById(R.id.repeatText).performClick();
		// Item 1 of the repeat list is "Ежедневно", as column 3 shows.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		sms.findViewById(R.id.save).performClick();

		Cursor c = row();
		assertEquals("555-0202", c.getString(1));
		assertEquals("Anna", c.getString(2));
		assertEquals("Ежедневно", c.getString(3));
		assertEquals("On my way", c.getString(6));
		assertEquals("-5", c.getString(7));
		assertEquals(1, c.getInt(12)); // "confirm_sms" is on by default
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Ties the alarm to the row. It fires at the row's alarm time, and the receiver gets the
		// row's count as "Count".
		assertEquals(c.getLong(4), alarm.triggerAtTime);
		Intent receiver = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), receiver.getComponent().getClassName());
		assertEquals(c.getInt(5), receiver.getIntExtra("Count", 0));
	}

	@Test
	public void aPickedContactWithoutNumbersLeavesNoEarlierNumber() {
		long anna = Phone.addContact("Anna", "555-0101");
		long boris = Phone.addContact("Boris");
		AutoSms sms = open(new Intent(app, AutoSms.class));
		// Each pass taps the contacts button and answers the picker with that contact's URI. Boris
		// has no numbers, so the number from Anna must be cleared, not kept.
		for (long contact : new long[] { anna, boris }) {
			sms.findViewById(R.id.contacts).performClick();
			shadowOf(sms).receiveResult(shadowOf(sms).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
					new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		}
		assertEquals("Boris", sms.nameText.getText().toString());
		assertEquals("", sms.numberText.getText().toString());
	}

	@Test
	public void withoutConfirmTheTextIsSentStoredAndARepeatReArmed() throws Exception {
		AutoSms sms = open(new Intent(app, AutoSms.class));
		sms.findViewById(R.id.call_log).performClick();
		Intent pick = shadowOf(sms).getNextStartedActivityForResult().intent;
		// The call-log picker answers with the extras "Имя" and "Number".
		shadowOf(sms).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().putExtra("Имя", "Boris").putExtra("Number", "555-0303"));
		sms.noteText.setText("Happy birthday");
		// With confirm off, firing sends the text at once instead of posting a notification.
		sms.confirmCheckBox.setChecked(false);
		sms.findViewById(R.id.repeatText).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		sms.findViewById(R.id.save).performClick();
		long first = row().getLong(4);

		fire();

		assertEquals("555-0303", lastSms().getDestinationAddress());
		assertEquals("Happy birthday", lastSms().getText());
		Cursor sent = app.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, null);
		sent.moveToFirst();
		assertEquals("555-0303", sent.getString(sent.getColumnIndex("address")));
		assertEquals("Happy birthday", sent.getString(sent.getColumnIndex("body")));
		// A daily repeat re-arms one calendar day after the first alarm, computed with
		// Calendar.add. Both the alarm and column 4 must move to that time.
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(first);
		next.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(next.getTimeInMillis(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		assertEquals(next.getTimeInMillis(), row().getLong(4));
	}

	@Test
	public void withConfirmTheNotificationOpensThePopupThatSends() throws Exception {
		compose("Clara", "555-0404", "Call me", true);
		int count = fire();
		// With confirm on, firing only posts the notification. Nothing is sent until the popup's
		// send button is tapped.
		assertNull(lastSms());

		ConfirmPopUp popup = Robolectric.buildActivity(ConfirmPopUp.class, tap(count)).setup().get();
		popup.findViewById(R.id.send).performClick();

		assertEquals("555-0404", lastSms().getDestinationAddress());
		assertEquals("Call me", lastSms().getText());
		assertEquals("SMS to Clara has been sent.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTextThePhoneRefusesIsNeitherStoredNorShownAsSent() {
		long now = System.currentTimeMillis();
		((MyApplication) app).getAdapter().insertTitle("555-0404", "Clara", "Не повторять", now, 9, "", "-5", "extra_1", "extra_2", now, null, 1);
		ConfirmPopUp popup = Robolectric.buildActivity(ConfirmPopUp.class, new Intent(app, ConfirmPopUp.class).putExtra("Count", 9)).setup().get();
		popup.findViewById(R.id.send).performClick(); // an empty message: SmsManager throws

		assertEquals("SMS to Clara has not been sent.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, app.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, null).getCount());
		// The popup stays open after a failed send.
		assertFalse(popup.isFinishing());
	}

	@Test
	public void anOpenPopupTakesTheNextReminderWithItsNameNumberAndSnoozeLabels() throws Exception {
		compose("Clara", "555-0404", "Call me", true);
		// The controller keeps the first popup alive. The second reminder then reaches it through
		// newIntent, as when a notification is tapped while the popup is open.
		ActivityController<ConfirmPopUp> popup = Robolectric.buildActivity(ConfirmPopUp.class, tap(fire())).setup();
		compose("Dmitri", "555-0505", "See you", true);
		popup.newIntent(tap(fire()));

		assertEquals("Dmitri", ((TextView) popup.get().findViewById(R.id.name)).getText().toString());
		popup.get().findViewById(R.id.spinner1).performClick();
		AlertDialog snooze = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Повторить через 5 мин.", snooze.getListView().getItemAtPosition(0));
		snooze.dismiss();
		// Sending uses Dmitri's number and text, so the popup must switch the whole reminder, not
		// just the name on screen.
		popup.get().findViewById(R.id.send).performClick();
		assertEquals("555-0505", lastSms().getDestinationAddress());
		assertEquals("See you", lastSms().getText());
	}

	@Test
	public void rescheduleEditsTheReminderThroughEditSmsReminder() throws Exception {
		compose("Clara", "555-0404", "Call me", true);
		ConfirmPopUp popup = Robolectric.buildActivity(ConfirmPopUp.class, tap(fire())).setup().get();
		popup.findViewById(R.id.reschedule).performClick();
		Intent edit = shadowOf(popup).getNextStartedActivity();
		assertEquals(EditSmsReminder.class.getName(), edit.getComponent().getClassName());
		EditSmsReminder editor = Robolectric.buildActivity(EditSmsReminder.class, edit).setup().get();
		assertEquals("Clara", editor.nameText.getText().toString());
		// The editor shows the number with the prefix "Номер тел.:", but column 1 stores it
		// without the prefix.
		assertEquals("Номер тел.:555-0404", editor.numberText.getText().toString());

		editor.noteText.performClick();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(note).getView()).setText("Call me later");
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		editor.repeatText.performClick();
		// Item 2 of the repeat list is "Еженедельно".
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		editor.timeText.performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the time picker's posted updates land before saving.
		idle();
		editor.save.performClick();

		Cursor c = row();
		assertEquals("Clara", c.getString(2));
		assertEquals("555-0404", c.getString(1));
		assertEquals("Еженедельно", c.getString(3));
		assertEquals("Call me later", c.getString(6));
		assertEquals("-5", c.getString(7));
		// After the edit the row stays in the active state.
		assertEquals("extra_1", c.getString(8));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(c.getLong(4));
		assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));
		// Saving re-arms the alarm at the edited time of 18:45.
		assertEquals(c.getLong(4), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}
}
