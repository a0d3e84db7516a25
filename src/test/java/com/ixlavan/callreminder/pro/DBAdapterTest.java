/*
 * Checks DBAdapter's queries against rows inserted through row, which fixes the number, repeat and
 * original time. Each test sets the name, alarm time, count, note, contact id and state. Expired
 * rows are made with markExpired after the insert. Results are compared by the names in column 2,
 * read by names, which also closes each cursor.
 */
package com.ixlavan.callreminder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	private DBAdapter db;

	@Before
	public void setUp() {
		db = ((MyApplication) RuntimeEnvironment.getApplication()).getAdapter();
	}

	/**
	 * The alarm time is also passed as the original time; the returned value is the new row's id.
	 */
	private long row(String name, long alarm, int count, String note, String contactId, String state) {
		return db.insertTitle("555", name, "Не повторять", alarm, count, note, contactId, state,
				"extra_2", alarm, null, 0);
	}

	private static List<String> names(Cursor c) {
		List<String> names = new ArrayList<String>();
		// Starting at moveToFirst works whether or not the cursor came positioned; an empty cursor
		// gives an empty list.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			names.add(c.getString(2));
		}
		c.close();
		return names;
	}

	@Test
	public void activeListsTakeOnlyActiveRowsInTheirOrder() {
		row("Boris", 3000, 1, "", "7", "extra_1");
		row("Anna", 2000, 2, "call back", "-2", "extra_1");
		row("Clara", 1000, 3, "note", "8", "1");
		long expired = row("Dmitri", 500, 4, "x", "9", "extra_1");
		// Dmitri is inserted active and then expired; Clara's state "1" makes her a call note
		// rather than a reminder.
		db.markExpired(expired);

		// Only Anna and Boris are active reminders, listed by alarm time: 2000 before 3000.
		assertEquals(List.of("Anna", "Boris"), names(db.getAllTitles()));
		assertEquals(List.of("Anna", "Boris"), names(db.getAllTitlesByTimeAsc()));
		assertEquals(List.of("Boris", "Anna"), names(db.getAllTitlesByTimeDsc()));
		// Boris's note is empty, so only Anna has a note among the active rows.
		assertEquals(List.of("Anna"), names(db.getAllActiveWithNotes()));
		assertEquals(List.of("Clara"), names(db.getAllCallNotes()));
		// Anna, the only row with contact id "-2", is the only row left out here. The expired
		// Dmitri and the call note Clara are included.
		assertEquals(List.of("Boris", "Clara", "Dmitri"), names(db.getAllExceptMisc()));
	}

	@Test
	public void historyHoldsExpiredAndMarkedRowsFromTheCutOff() {
		long old = row("Old", 1000, 1, "", "7", "extra_1");
		long recent = row("Recent", 5000, 2, "seen", "7", "extra_1");
		row("Active", 6000, 3, "", "7", "extra_1");
		row("Note", 7000, 4, "n", "7", "1");
		db.markExpired(old);
		db.markExpired(recent);
		db.markDelete(old);

		// The expired Old stays in the history after markDelete.
		assertEquals(List.of("Old", "Recent"), names(db.getHistory()));
		assertEquals(List.of("Recent", "Old"), names(db.getAllHistoryByTimeDsc(0)));
		// Old is due at 1000, before the 2000 cut-off, so only Recent, due at 5000, is listed.
		assertEquals(List.of("Recent"), names(db.getAllHistory(2000)));
		// Old's note is empty, so only Recent is an expired row with a note.
		assertEquals(List.of("Recent"), names(db.getAllExpiredWithNotes(0)));
	}

	@Test
	public void markingForDeleteSelectsAndUnselects() {
		long a = row("A", 1000, 1, "", "7", "extra_1");
		long b = row("B", 2000, 2, "", "7", "extra_1");
		row("C", 3000, 3, "", "7", "extra_1");
		db.markExpired(a);
		db.markExpired(b);

		db.markDelete(a);
		assertEquals(List.of("A"), names(db.getSelectedForDelete()));
		db.unMarkDelete(a);
		assertEquals(0, db.getSelectedForDelete().getCount());

		// Marking all selects only the expired A and B, not the active C.
		db.markAllForDelete();
		assertEquals(List.of("A", "B"), names(db.getSelectedForDelete()));
		db.unMarkSelectedForDelete();
		assertEquals(0, db.getSelectedForDelete().getCount());
		// Unmarking deletes nothing, so both expired rows stay in the history.
		assertEquals(2, db.getHistory().getCount());
	}

	@Test
	public void singleRowCursorsComeOnTheirRow() {
		row("First", 1000, 11, "", "7", "extra_1");
		long second = row("Second", 2000, 12, "", "7", "extra_1");

		Cursor byCount = db.getCount("12");
		// The cursors come back already on their row, so no moveToFirst is needed before reading.
		assertEquals("Second", byCount.getString(2));
		assertEquals(second, db.getTitle(second).getLong(0));
		// Both rows have contact id "7", and the one returned is First.
		assertEquals("First", db.getContactById("7").getString(2));
		assertFalse(db.getContactById(null).moveToFirst());

		assertTrue(db.updateAlarmAndOriginalTime(second, 9000, "extra_1"));
		Cursor moved = db.getTitle(second);
		assertEquals(9000, moved.getLong(4));
		// updateAlarmAndOriginalTime sets both the alarm column, 4, and the original-time column,
		// 10.
		assertEquals(9000, moved.getLong(10));
		// An id that matches no row makes deleteTitle return false.
		assertFalse(db.deleteTitle(second + 100));
	}
}
