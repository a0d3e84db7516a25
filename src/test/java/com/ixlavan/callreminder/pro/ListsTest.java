/*
 * Exercises AlarmList, ExpiredList and CallNotes through their UI: tab order, the quick-action
 * popup bar, the long-press menu, the expired tab's select-and-delete bar and the row's note
 * button. find, click and quickAction locate views by shown text or content description, so the
 * labels are part of what is tested. shown idles first and requires every adapter row to be laid
 * out as a child view. AsyncTasks run inline as they are started, unless a test replaces the
 * executor.
 */
package com.ixlavan.callreminder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	private Application app;
	private DBAdapter db;

	@Before
	public void setUp() {
		// The lists load and build their quick actions in AsyncTasks; run them as they are started.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Phone.register();
		app = RuntimeEnvironment.getApplication();
		db = ((MyApplication) app).getAdapter();
	}

	/**
	 * The number and note derive from the count and name; count 2 and Anna give "5552" and "note
	 * Anna". "expired" is inserted as "extra_1" and then passed to markExpired; any other state is
	 * stored as given.
	 */
	private long row(String name, long alarm, int count, String contactId, String state) {
		long id = db.insertTitle("555" + count, name, "Ежедневно", alarm, count, "note " + name,
				contactId, state.equals("expired") ? "extra_1" : state, "extra_2", alarm, null, 0);
		if (state.equals("expired")) {
			db.markExpired(id);
		}
		return id;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The names the list shows, top to bottom. */
	private static List<String> shown(ListActivity list) {
		// Idling first lets the list's pending loads finish.
		idle();
		ListView view = list.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getChildCount(); i++) {
			names.add(((TextView) view.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		// Fails if any adapter row has no child view, so the names cover the whole list.
		assertEquals(view.getCount(), names.size());
		return names;
	}

	/** The view showing the text, or described by it. */
	private static View find(View v, String text) {
		// Depth-first: a view whose full text or content description equals the text wins before
		// its children. The match is exact and case-sensitive. The result is null when nothing
		// matches, and click then throws NullPointerException.
		if (text.contentEquals(v instanceof TextView ? ((TextView) v).getText() : "")
				|| text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void click(View root, String text) {
		find(root, text).performClick();
		idle();
	}

	/** Taps the row, then the item of the quick-action bar that opens. */
	private static void quickAction(ListActivity list, int position, String item) {
		ListView view = list.getListView();
		// The row tap opens the quick-action popup window.
		view.performItemClick(view.getChildAt(position), position, view.getItemIdAtPosition(position));
		idle();
		View bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((View) find(bar, item).getParent()).performClick();
		idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private PendingIntent alarm(int count) {
		// The request code is the row's count and the target is AlarmReceiver. Tests schedule this
		// alarm and expect deleting that row to leave none, so the app must cancel a matching
		// PendingIntent.
		return PendingIntent.getBroadcast(app, count, new Intent(app, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Test
	public void eachTabListsItsRowsInTheSavedOrder() {
		// Sort order 2 lists later alarms first in both the active and the expired tab.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Sort Order Active", 2)
				.putInt("Sort Order Expired", 2).commit();
		row("Anna", 1000, 2, "7", "extra_1");
		row("Boris", 3000, 3, "-2", "extra_1");
		row("Dan", 1000, 4, "7", "expired");
		row("Eve", 3000, 5, "-5", "expired");
		// Fay and Ann are call notes, state "1", with no alarm time.
		row("Fay", 0, 6, "-3", "1");
		row("Ann", 0, 7, "9", "1");

		ReminderTabs tabs = (ReminderTabs) StartApp.launch();
		// Tab 1 is the active list, tab 2 the expired list and tab 3 the call notes.
		tabs.getTabHost().setCurrentTab(1);
		AlarmList active = (AlarmList) tabs.getCurrentActivity();
		// Boris, at 3000, is listed before Anna, at 1000.
		assertEquals(List.of("Boris", "Anna"), shown(active));
		tabs.getTabHost().setCurrentTab(2);
		assertEquals(List.of("Eve", "Dan"), shown((ExpiredList) tabs.getCurrentActivity()));
		tabs.getTabHost().setCurrentTab(3);
		// Ann is listed before Fay.
		assertEquals(List.of("Ann", "Fay"), shown((CallNotes) tabs.getCurrentActivity()));

		// Each tab keeps its own activity when the user switches back to it.
		tabs.getTabHost().setCurrentTab(1);
		assertSame(active, tabs.getCurrentActivity());
	}

	@Test
	public void activeQuickActionsEditInTheEditorAndDeleteCancelTheAlarm() {
		long anna = row("Anna", 1000, 2, "7", "extra_1");
		row("Boris", 3000, 3, "-2", "extra_1");
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// An alarm is scheduled for Boris's count, 3.
		am.set(AlarmManager.RTC_WAKEUP, 3000, alarm(3));
		AlarmList list = Robolectric.buildActivity(AlarmList.class).setup().get();
		// With no sort order stored, Anna (1000) comes before Boris (3000).
		assertEquals(List.of("Anna", "Boris"), shown(list));

		quickAction(list, 0, "Изменить");
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(EditSmsReminder.class.getName(), edit.getComponent().getClassName());
		assertEquals("Anna", edit.getStringExtra("Имя"));
		// The number is "5552" because Anna's count is 2.
		assertEquals("5552", edit.getStringExtra("Number"));
		assertEquals(anna, edit.getLongExtra("RowId", 0));
		assertEquals(2, edit.getIntExtra("Count", 0));

		quickAction(list, 1, "Удалить");
		confirm();
		assertEquals(List.of("Anna"), shown(list));
		// Deleting Boris also cancels his count-3 alarm, so no alarms remain.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

		// A long press offers the delete at once.
		list.getListView().getChildAt(0).performLongClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		View item = find(menu.getWindow().getDecorView(), "Отменить напоминание");
		while (!(item.getParent() instanceof ListView)) {
			item = (View) item.getParent();
		}
		((ListView) item.getParent()).performItemClick(item, 0, 0);
		assertEquals(List.of(), shown(list));
	}

	@Test
	public void expiredQuickActionReschedulesAMiscReminderInItsEditor() {
		long boris = row("Boris", 3000, 3, "-2", "expired");
		ExpiredList list = Robolectric.buildActivity(ExpiredList.class).setup().get();

		quickAction(list, 0, "Перенести");
		Intent edit = shadowOf(app).getNextStartedActivity();
		// Boris has contact id "-2" and opens EditMiscReminder. Anna, with contact 7, opened
		// EditSmsReminder in the test above.
		assertEquals(EditMiscReminder.class.getName(), edit.getComponent().getClassName());
		assertEquals("note Boris", edit.getStringExtra("Заметка"));
		assertEquals(boris, edit.getLongExtra("RowId", 0));
	}

	@Test
	public void aRowTappedAsSoonAsItShowsOpensItsQuickActions() {
		row("Boris", 3000, 3, "-2", "extra_1");
		row("Dan", 1000, 4, "7", "expired");
		// The lists' tasks wait here and run one at a time, in the order started.
		List<Runnable> tasks = new ArrayList<Runnable>();
		// From here on, tasks are queued instead of run, so each list is tapped while later tasks
		// may still be waiting.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		for (ListActivity list : List.of(Robolectric.buildActivity(AlarmList.class).setup().get(),
				Robolectric.buildActivity(ExpiredList.class).setup().get())) {
			// The loop stops as soon as rows appear. If the queue empties first, remove(0) throws.
			while (list.getListView().getCount() == 0) {
				tasks.remove(0).run();
				idle();
			}
			quickAction(list, 0, "Удалить");
			// The delete confirmation must show even though the remaining tasks have not run.
			assertTrue(dialog().isShowing());
		}
	}

	@Test
	public void callNoteQuickActionDeletesTheNote() {
		row("Fay", 0, 6, "-3", "1");
		row("Gus", 0, 7, "-2", "1");
		CallNotes list = Robolectric.buildActivity(CallNotes.class).setup().get();
		assertEquals(List.of("Fay", "Gus"), shown(list));

		// The lower row, Gus, is deleted first, then Fay, now at position 0; each delete is
		// confirmed.
		quickAction(list, 1, "Удалить");
		confirm();
		quickAction(list, 0, "Удалить");
		confirm();
		assertEquals(List.of(), shown(list));
		assertEquals(0, db.getAllCallNotes().getCount());
	}

	@Test
	public void expiredRowsAreMarkedAllSelectedAndDeleted() {
		long anna = row("Anna", 1000, 2, "7", "expired");
		row("Boris", 3000, 3, "-2", "expired");
		row("Clara", 5000, 4, "7", "extra_1");
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, 3000, alarm(3));
		ExpiredList list = Robolectric.buildActivity(ExpiredList.class).setup().get();
		View bar = list.findViewById(R.id.deleteLayout);

		// With nothing selected, deleting shows a message instead of a confirmation.
		click(bar, "Удалить");
		assertTrue(find(dialog().getWindow().getDecorView(), "You have not selected any reminders for deletion.") != null);

		// The first row is Anna, due at 1000. Ticking her checkbox sets column 8 to "3" and shows
		// the delete bar.
		list.getListView().getChildAt(0).findViewById(R.id.checkBox1).performClick();
		idle();
		assertEquals("3", db.getTitle(anna).getString(8));
		assertEquals(View.VISIBLE, bar.getVisibility());

		click(bar, "Выбрать все");
		// Select all covers both expired rows but not the active Clara.
		assertEquals(2, db.getSelectedForDelete().getCount());
		click(bar, "Удалить");
		confirm();
		assertEquals(List.of(), shown(list));
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		// Boris's alarm is cancelled, and only the active Clara remains in the table.
		assertEquals(1, db.getAllTitles().getCount());
	}

	@Test
	public void theRowsNoteButtonEditsTheNoteAndTheCalendarEvent() {
		ContentValues event = new ContentValues();
		event.put(Events.TITLE, "Вызов Anna");
		event.put(Events.DESCRIPTION, "old");
		Uri uri = app.getContentResolver().insert(Events.CONTENT_URI, event);
		// The event id is taken from the inserted URI's last segment and stored, so the note edit
		// can reach the event.
		long anna = db.insertTitle("555", "Anna", "Ежедневно", 1000, 2, "old", "7", "extra_1",
				uri.getLastPathSegment(), 1000, null, 0);
		AlarmList list = Robolectric.buildActivity(AlarmList.class).setup().get();
		shown(list);

		// The button labelled "Заметка" inside the row opens a dialog whose EditText holds the
		// current note.
		click(list.getListView().getChildAt(0), "Заметка");
		((EditText) find(dialog().getWindow().getDecorView(), "old")).setText("new");
		confirm();

		assertEquals("new", db.getTitle(anna).getString(6));
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		c.moveToFirst();
		// The calendar event's description gets the same new note as the row.
		assertEquals("new", c.getString(c.getColumnIndex(Events.DESCRIPTION)));
		c.close();
	}
}
