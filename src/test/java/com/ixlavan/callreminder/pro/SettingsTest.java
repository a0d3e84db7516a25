/*
 * Checks the settings screen and the app's start-up chores: the start-screen and calendar lists,
 * CSV export, database backup, restore and import, the first-run import of a free-version export,
 * re-arming after boot, history pruning, the changelog and the rating prompt. setUp makes
 * AsyncTasks run inline and points external storage at a freshly emptied folder, so every export,
 * backup and import lands where the test can read it. Tests seed rows straight through the app's
 * DBAdapter with row, open the settings from the start menu and click preferences through the list
 * as a tap would. After each click or start the main looper is drained, and results are read from
 * the database, the alarm and notification shadows and the latest dialog.
 */
package com.ixlavan.callreminder.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Hour and day lengths in milliseconds, used to put alarms and history rows in the past or the
	 * future.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	private MyApplication app;
	private DBAdapter db;

	@Before
	public void setUp() {
		Phone.register();
		// Every AsyncTask runs at once on the calling thread, so an export or import has finished
		// by the time click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// DbExportImport keeps the storage folder of the first test; the phone has one folder
		File storage = DbExportImport.DATABASE_DIRECTORY.getParentFile();
		// Removing the folder left by an earlier test means each test sees only the files it
		// writes, which lets the CSV test take the first file it finds.
		delete(storage);
		// External storage is set to the folder that holds the storage folder, so files written
		// under DbExportImport's directory and files looked up from
		// Environment.getExternalStorageDirectory meet in one place.
		ShadowEnvironment.setExternalStorageDirectory(storage.getParentFile().toPath());
		app = (MyApplication) RuntimeEnvironment.getApplication();
		db = app.getAdapter();
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a path that does not exist, so the recursion
		// stops there and only the delete runs.
		File[] inside = file.listFiles();
		if (inside != null)
			for (File f : inside)
				delete(f);
		file.delete();
	}

	private long row(String name, String repeat, long alarm, int count, String state) {
		// Number 555, note text, contact 7 and calendar extra_2 are fixed, and the alarm is
		// written twice; it returns the new row's id for later deletes and lookups.
		return db.insertTitle("555", name, repeat, alarm, count, "note", "7", state, "extra_2", alarm, null, 0);
	}

	private int rows() {
		Cursor c = db.getAllEntries();
		int n = c.getCount();
		c.close();
		return n;
	}

	private Intent nextActivity() {
		// Started activities are recorded only once the posted work has run, so the looper is
		// drained before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private String dialogText() {
		// The message dialogs used here show a TextView as their whole view, and its text is what
		// the tests compare.
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	/** Opens the settings from the start menu's settings entry. */
	private Preferences openSettings() {
		// settingsMenu is called with no menu item, and the Preferences intent it starts is then
		// built into the activity the tests use.
		Robolectric.buildActivity(ChooseReminderType.class).setup().get().settingsMenu(null);
		Preferences settings = Robolectric.buildActivity(Preferences.class, nextActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** Clicks the settings row with this key, as a tap on the list does. */
	private void click(Preferences settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// List rows that are not preferences, such as headers, are passed over; only a
			// preference with this key is clicked.
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// performItemClick goes through the list's click listener, as a tap does, so the
				// preference's own click handling runs; the looper is then drained so the dialogs
				// and tasks it posts have run.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** First run with a fresh free-version export: "Да" in HandleFreeVersion, then the re-arming it starts. */
	private void importFreeVersionOnFirstRun() {
		Robolectric.buildActivity(ChooseReminderType.class).setup();
		// On first run the start menu starts HandleFreeVersion, and its yes button starts the
		// import.
		HandleFreeVersion handle = Robolectric.buildActivity(HandleFreeVersion.class, nextActivity()).setup().get();
		handle.findViewById(R.id.import_yes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The import then starts RescheduleImported, which Robolectric does not run, so it is
		// built and started here to arm the imported alarms.
		Robolectric.buildService(RescheduleImported.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void startScreenOpensEachScreenAndCalendarListHoldsThePhoneCalendars() {
		long work = Phone.addCalendar("Work");
		Preferences settings = openSettings();
		ListPreference calendar = (ListPreference) settings.findPreference("Calendar");
		// No calendar is added in setUp here, so the list must hold exactly the one calendar added
		// above, by its id.
		assertArrayEquals(new CharSequence[] { String.valueOf(work) }, calendar.getEntryValues());

		ListPreference start = (ListPreference) settings.findPreference("start_screen");
		Class<?>[] screens = { ReminderTabs.class, Main.class, MiscReminder.class, CallNote.class, AutoSms.class };
		assertEquals(screens.length, start.getEntryValues().length);
		// Each entry value, stored as the start screen, must make StartScreenActivity start the
		// screen at the same index in screens; the length check first ensures no entry goes
		// untested.
		for (int i = 0; i < screens.length; i++) {
			start.setValue(start.getEntryValues()[i].toString());
			Robolectric.buildActivity(StartScreenActivity.class).setup();
			assertEquals(screens[i].getName(), nextActivity().getComponent().getClassName());
		}
	}

	@Test
	public void calendarListOpensWithNoPhoneCalendar() {
		Preferences settings = openSettings();
		click(settings, "calendar_preferencescreen");
		ListView inner = ((PreferenceScreen) settings.findPreference("calendar_preferencescreen"))
				.getDialog().findViewById(android.R.id.list);
		// The first row of the nested calendar screen is tapped while the phone has no calendar,
		// and a dialog must still open.
		inner.performItemClick(inner.getAdapter().getView(0, null, inner), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void csvExportWritesTheRowsAndSaysWhere() throws Exception {
		row("Anna", "Не повторять", 1000, 1, "extra_1");
		click(openSettings(), "export_all_csv");

		File[] files = new File(Environment.getExternalStorageDirectory(), "CallReminder/CSV").listFiles();
		// setUp emptied the storage folder, so the one CSV file written by this export is
		// files[0].
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals("\"Name\",\"Number\",\"Time\",\"Note\"", lines.get(0));
		// The data line begins with the quoted name and number, and the dialog text ends with the
		// file's full path.
		assertTrue(lines.get(1).startsWith("\"Anna\",\"555\","));
		assertTrue(dialogText().endsWith(files[0].getPath()));
	}

	@Test
	public void csvExportSaysWhenNothingToExportOrNoStorage() {
		Preferences settings = openSettings();
		click(settings, "export_notes_csv");
		// With no rows in the database the export only reports that nothing is there; after the
		// storage is marked removed, a second export reports the missing card instead.
		assertEquals("У Вас нет напоминаний для экспорта.", dialogText());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(settings, "export_all_csv");
		assertEquals("SD card not present.", dialogText());
	}

	@Test
	public void backupThenRestoreBringsBackADeletedRowAndReArmsIt() {
		long id = row("Anna", "Не повторять", System.currentTimeMillis() + HOUR, 1, "extra_1");
		Preferences settings = openSettings();
		click(settings, "backup_db");
		// The row is deleted after the backup, so only the restore can bring it back.
		db.deleteTitle(id);
		click(settings, "restore_db");

		assertEquals("Operation completed successfully!", dialogText());
		assertEquals(1, rows());
		// A restore also starts RescheduleImported, so the restored row's alarm is armed again.
		assertEquals(RescheduleImported.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void importAddsTheBackupRowsButSkipsADouble() {
		row("Anna", "Не повторять", System.currentTimeMillis() + HOUR, 1, "extra_1");
		long boris = row("Boris", "Не повторять", System.currentTimeMillis() + 2 * HOUR, 2, "extra_1");
		Preferences settings = openSettings();
		click(settings, "backup_db");
		// The backup holds both rows but the database now holds only Anna; the import adds Boris
		// and skips the Anna already present, leaving 2 rows, not 3.
		db.deleteTitle(boris);
		click(settings, "import_db");

		assertEquals("Operation completed successfully!", dialogText());
		assertEquals(2, rows());
	}

	@Test
	public void freeVersionExportIsImportedOnFirstRunAndReArmed() throws Exception {
		long id = row("Anna", "Не повторять", System.currentTimeMillis() + HOUR, 4, "extra_1");
		DbExportImport.DATABASE_DIRECTORY.mkdirs();
		// The app's own database file is copied under the name a free-version export uses, so the
		// first-run import finds a file in the current layout.
		Files.copy(app.getDatabasePath(DbExportImport.DATABASE_NAME).toPath(),
				new File(DbExportImport.DATABASE_DIRECTORY, "ExportForProVersion5.db").toPath());
		db.deleteTitle(id);

		importFreeVersionOnFirstRun();
		assertEquals(1, rows());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The row was given count 4, and the armed alarm's PendingIntent carries 4 as its request
		// code.
		assertEquals(4, shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getRequestCode());
	}

	@Test
	public void versionOneImportKeepsADailyReminderTimeOfDay() {
		Calendar first = Calendar.getInstance();
		first.add(Calendar.DATE, -3);
		first.set(Calendar.HOUR_OF_DAY, 8);
		first.set(Calendar.MINUTE, 15);
		DbExportImport.DATABASE_DIRECTORY.mkdirs();
		// A database with only the ten columns of the older layout, holding one daily reminder
		// first due three days ago at 8:15, stands in for the older free-version export file.
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(
				new File(DbExportImport.DATABASE_DIRECTORY, "ExportForPro.db"), null);
		v1.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, repeat TEXT,"
				+ " alarm INTEGER, count INTEGER, note TEXT, contact_id TEXT, state TEXT, calendar_id TEXT)");
		ContentValues values = new ContentValues();
		values.put("name", "Anna");
		values.put("repeat", "Ежедневно");
		values.put("alarm", first.getTimeInMillis());
		values.put("count", 4);
		values.put("state", "extra_1");
		v1.insert("alarms", null, values);
		v1.close();

		importFreeVersionOnFirstRun();

		Cursor c = db.getAllEntries();
		c.moveToFirst();
		Calendar armed = Calendar.getInstance();
		armed.setTimeInMillis(c.getLong(4));
		c.close();
		// The stale time must be moved into the future while keeping 8:15, which is 8 * 60 + 15 =
		// 495 minutes into the day.
		assertTrue(armed.getTimeInMillis() > System.currentTimeMillis());
		assertEquals(8 * 60 + 15, armed.get(Calendar.HOUR_OF_DAY) * 60 + armed.get(Calendar.MINUTE));
	}

	@Test
	public void bootServiceReArmsAFutureAlarmAndExpiresAPastOneOff() {
		long future = System.currentTimeMillis() + HOUR;
		row("Anna", "Не повторять", future, 1, "extra_1");
		long past = row("Boris", "Не повторять", System.currentTimeMillis() - HOUR, 2, "extra_1");
		// The tabs screen starts BootService on launch; it is run by hand, as the service is not
		// started by Robolectric.
		Robolectric.buildActivity(ReminderTabs.class).setup();
		Robolectric.buildService(BootService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Only the future reminder is armed; the past one-off is not armed but marked with state 2
		// and announced by a notification under its count, 2, whose content intent opens PopUp for
		// that count.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertEquals(future, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
		assertEquals("2", db.getTitle(past).getString(8));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(2);
		assertEquals("Вызов Boris", shadowOf(shown).getContentTitle());
		Intent popup = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(PopUp.class.getName(), popup.getComponent().getClassName());
		assertEquals(2, popup.getIntExtra("Count", 0));
	}

	@Test
	public void tabsPruneOldHistoryWithItsNotificationAndShowTheChangelogOnce() {
		// History length -7 keeps seven days: a row in state 2 that is 10 days old is deleted
		// along with its notification, id 3 from its count, while one that is 2 days old stays.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("History Length", "-7").commit();
		long old = row("Old", "Не повторять", System.currentTimeMillis() - 10 * DAY, 3, "2");
		long recent = row("New", "Не повторять", System.currentTimeMillis() - 2 * DAY, 4, "2");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(3, new Notification());

		Robolectric.buildActivity(ReminderTabs.class).setup();
		assertEquals(0, db.getTitle(old).getCount());
		assertEquals(1, db.getTitle(recent).getCount());
		assertNull(shadowOf(nm).getNotification(3));
		// The changelog opens on the first launch of the tabs only; the second launch starts no
		// activity at all.
		assertEquals(CustomChangelogActivity.class.getName(), nextActivity().getComponent().getClassName());

		Robolectric.buildActivity(ReminderTabs.class).setup();
		assertNull(nextActivity());
	}

	@Test
	public void ratingPromptAtTwentyUsesAndProTipOnTheThird() {
		// With Uses at 19, the next launch of the start menu shows the rating prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Uses", 19).commit();
		Robolectric.buildActivity(ChooseReminderType.class).setup();
		assertEquals("Оцените меня", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// No app store on the phone: the tap opens nothing, and the prompt is off for good.
		shadowOf(app).checkActivities(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Even though nothing opened, the positive tap sets Uses to -1, and at that value the next
		// launch shows no prompt.
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("Uses", 0));

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(ChooseReminderType.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// At Uses 2 the next launch shows the Pro tip dialog in place of the rating prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Uses", 2).commit();
		Robolectric.buildActivity(ChooseReminderType.class).setup();
		assertEquals("Подсказка Pro весии!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
