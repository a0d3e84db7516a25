/*
 * Wraps the SQLite reminders table. open builds the helper and the writable database; the update
 * and mark methods change rows by id or by state; the get methods return cursors through select. A
 * row's state column puts it in one list: active reminders, call notes, or history, which holds
 * both expired rows and rows marked for deletion. open must be called before any query or update,
 * since all of them go through db. The table and file names come from DbExportImport, so this
 * class and the import code share one database.
 */
package com.ixlavan.callreminder.pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The reminders table. Every cursor it returns is already on its first row, since many callers
 * read it without moving.
 */
public class DBAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_NAME = "name";
	public static final String KEY_REPEAT = "repeat";
	public static final String KEY_ALARM = "alarm";
	public static final String KEY_COUNT = "count";
	public static final String KEY_NOTE = "note";
	public static final String KEY_CONTACT_ID = "contact_id";
	public static final String KEY_STATE = "state";
	public static final String KEY_CALENDAR_ID = "calendar_id";
	public static final String KEY_ORIGINAL_TIME = "original_time";
	public static final String KEY_RINGTONE = "ringtone";
	public static final String KEY_PERSISTENT = "persistent";

	/**
	 * The first ten columns of the version 5 set, in the same order.
	 */
	public static final String[] ALL_COLUMNS_VERSION_1 = { KEY_ROWID, KEY_NUMBER, KEY_NAME,
			KEY_REPEAT, KEY_ALARM, KEY_COUNT, KEY_NOTE, KEY_CONTACT_ID, KEY_STATE, KEY_CALENDAR_ID };
	/**
	 * Every select projects these columns in this order, so callers read by index: 0 is _id, 1
	 * number, 2 name, 3 repeat, 4 alarm, 5 count, 6 note, 7 contact_id, 8 state, 9 calendar_id, 10
	 * original_time, 11 ringtone, 12 persistent.
	 */
	public static final String[] ALL_COLUMNS_VERSION_5 = { KEY_ROWID, KEY_NUMBER, KEY_NAME,
			KEY_REPEAT, KEY_ALARM, KEY_COUNT, KEY_NOTE, KEY_CONTACT_ID, KEY_STATE, KEY_CALENDAR_ID,
			KEY_ORIGINAL_TIME, KEY_RINGTONE, KEY_PERSISTENT };

	private static final int DATABASE_VERSION = 5;

	/**
	 * Each row holds one of these values as text in the state column: active reminders "extra_1",
	 * call notes "1", expired rows "2", rows marked for deletion "3".
	 */
	private static final String STATE_ACTIVE = "extra_1";
	private static final String STATE_NOTE = "1";
	private static final String STATE_EXPIRED = "2";
	private static final String STATE_MARKED = "3";

	private static final String ACTIVE = KEY_STATE + " = '" + STATE_ACTIVE + "'";
	/**
	 * The clause takes both expired and marked rows, so a row marked for deletion stays in the
	 * history lists until it is deleted.
	 */
	private static final String HISTORY = KEY_STATE + " IN ('" + STATE_EXPIRED + "', '"
			+ STATE_MARKED + "')";
	/**
	 * A note counts only when it is neither NULL nor empty.
	 */
	private static final String HAS_NOTE = KEY_NOTE + " IS NOT NULL AND " + KEY_NOTE + " != ''";

	/**
	 * alarm, count, original_time and persistent are integers. calendar_id is text, so
	 * addToCalendar stores the event id as a string.
	 */
	private static final String DATABASE_CREATE = "create table " + DbExportImport.DATABASE_TABLE
			+ " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_NUMBER + " text, "
			+ KEY_NAME + " text, " + KEY_REPEAT + " text, " + KEY_ALARM + " integer, " + KEY_COUNT
			+ " integer, " + KEY_NOTE + " text, " + KEY_CONTACT_ID + " text, " + KEY_STATE
			+ " text, " + KEY_CALENDAR_ID + " text, " + KEY_ORIGINAL_TIME + " integer, "
			+ KEY_RINGTONE + " text, " + KEY_PERSISTENT + " integer);";

	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	/**
	 * Creates the table the first time the database file is opened. The file name comes from
	 * DbExportImport and the version from DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DbExportImport.DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBAdapter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Builds a new helper on each call and opens the database for writing. On a new database this
	 * runs onCreate. Returns this, so a caller can chain open onto the constructor.
	 */
	public DBAdapter open() {
		DBHelper = new DatabaseHelper(context);
		db = DBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Before open, DBHelper is null and nothing is closed.
	 */
	public void close() {
		if (DBHelper != null) {
			DBHelper.close();
		}
	}

	/**
	 * The result of moveToFirst is dropped. On an empty result the cursor has no current row, so a
	 * caller must check getCount or moveToFirst before it reads a column.
	 */
	private static Cursor first(Cursor cursor) {
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * A null where returns every row. A null orderBy leaves the order to SQLite.
	 */
	private Cursor select(String where, String[] args, String orderBy) {
		return first(db.query(DbExportImport.DATABASE_TABLE, ALL_COLUMNS_VERSION_5, where, args,
				null, null, orderBy));
	}

	/** History rows, with column 4 at or after minTime unless minTime is 0. */
	private Cursor history(long minTime, String extra, String orderBy) {
		// For example, minTime 1000 with extra HAS_NOTE gives "(state IN ('2', '3')) AND note IS
		// NOT NULL AND note != '' AND alarm >= ?" with "1000" bound. minTime 0 drops the alarm
		// test.
		String where = "(" + HISTORY + ")" + (extra == null ? "" : " AND " + extra);
		if (minTime == 0) {
			return select(where, null, orderBy);
		}
		return select(where + " AND " + KEY_ALARM + " >= ?",
				new String[] { String.valueOf(minTime) }, orderBy);
	}

	/**
	 * Fills ten columns but not ringtone or persistent. updateTitle therefore leaves those two
	 * unchanged, and insertTitle adds them itself.
	 */
	private ContentValues values(String number, String name, String repeat, long alarm,
			int count, String note, String contactId, String state, String calendarId,
			long originalTime) {
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, number);
		values.put(KEY_NAME, name);
		values.put(KEY_REPEAT, repeat);
		values.put(KEY_ALARM, alarm);
		values.put(KEY_COUNT, count);
		values.put(KEY_NOTE, note);
		values.put(KEY_CONTACT_ID, contactId);
		values.put(KEY_STATE, state);
		values.put(KEY_CALENDAR_ID, calendarId);
		values.put(KEY_ORIGINAL_TIME, originalTime);
		return values;
	}

	/**
	 * True when the row exists. An unknown id changes nothing and gives false.
	 */
	private boolean update(long rowId, ContentValues values) {
		return db.update(DbExportImport.DATABASE_TABLE, values, KEY_ROWID + " = ?",
				new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * Can change many rows at once. True when at least one row matched.
	 */
	private boolean updateState(String where, String[] args, String state) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, state);
		return db.update(DbExportImport.DATABASE_TABLE, values, where, args) > 0;
	}

	public long insertTitle(String number, String name, String repeat, long alarm, int count,
			String note, String contactId, String state, String calendarId, long originalTime,
			String ringtone, int persistent) {
		ContentValues values = values(number, name, repeat, alarm, count, note, contactId, state,
				calendarId, originalTime);
		values.put(KEY_RINGTONE, ringtone);
		values.put(KEY_PERSISTENT, persistent);
		// Returns the new _id, or -1 when the insert fails.
		return db.insert(DbExportImport.DATABASE_TABLE, null, values);
	}

	public boolean updateTitle(long rowId, String number, String name, String repeat, long alarm,
			int count, String note, String contactId, String state, String calendarId,
			long originalTime) {
		return update(rowId, values(number, name, repeat, alarm, count, note, contactId, state,
				calendarId, originalTime));
	}

	public boolean updateSnooze(long rowId, String number, String name, String repeat,
			long alarm, int count, String note, String contactId, String state,
			String calendarId, long originalTime) {
		// Makes the same write as updateTitle.
		return updateTitle(rowId, number, name, repeat, alarm, count, note, contactId, state,
				calendarId, originalTime);
	}

	/** Sets the alarm time and state; the original time that repeats step from is kept. */
	public boolean updateAlarmAndMarkActive(long rowId, long alarm, String state) {
		ContentValues values = new ContentValues();
		values.put(KEY_ALARM, alarm);
		values.put(KEY_STATE, state);
		return update(rowId, values);
	}

	/** As updateAlarmAndMarkActive, and the new time becomes the one later repeats step from. */
	public boolean updateAlarmAndOriginalTime(long rowId, long alarm, String state) {
		ContentValues values = new ContentValues();
		values.put(KEY_ALARM, alarm);
		values.put(KEY_STATE, state);
		values.put(KEY_ORIGINAL_TIME, alarm);
		return update(rowId, values);
	}

	/**
	 * State "2" moves the row into the history lists.
	 */
	public boolean markExpired(long rowId) {
		return updateState(KEY_ROWID + " = ?", new String[] { String.valueOf(rowId) },
				STATE_EXPIRED);
	}

	public boolean deleteTitle(long rowId) {
		return db.delete(DbExportImport.DATABASE_TABLE, KEY_ROWID + " = ?",
				new String[] { String.valueOf(rowId) }) > 0;
	}

	public boolean updateNote(long rowId, String note) {
		ContentValues values = new ContentValues();
		values.put(KEY_NOTE, note);
		return update(rowId, values);
	}

	public boolean addToCalendar(long rowId, long eventId) {
		ContentValues values = new ContentValues();
		values.put(KEY_CALENDAR_ID, String.valueOf(eventId));
		return update(rowId, values);
	}

	/**
	 * Switches a history row between expired and marked for deletion. In both states the row stays
	 * in history.
	 */
	public boolean markDelete(long rowId) {
		return updateState(KEY_ROWID + " = ?", new String[] { String.valueOf(rowId) },
				STATE_MARKED);
	}

	public boolean unMarkDelete(long rowId) {
		return updateState(KEY_ROWID + " = ?", new String[] { String.valueOf(rowId) },
				STATE_EXPIRED);
	}

	/**
	 * Returns false when no row was marked.
	 */
	public boolean unMarkSelectedForDelete() {
		return updateState(KEY_STATE + " = ?", new String[] { STATE_MARKED }, STATE_EXPIRED);
	}

	/**
	 * Only expired rows become marked. Active reminders and call notes keep their state.
	 */
	public boolean markAllForDelete() {
		return updateState(KEY_STATE + " = ?", new String[] { STATE_EXPIRED }, STATE_MARKED);
	}

	public Cursor getSelectedForDelete() {
		return select(KEY_STATE + " = ?", new String[] { STATE_MARKED }, null);
	}

	public Cursor getTitle(long rowId) {
		return select(KEY_ROWID + " = ?", new String[] { String.valueOf(rowId) }, null);
	}

	/**
	 * The count is bound as a string. HandleFreeVersion reads this column as the request code of a
	 * reminder's alarm.
	 */
	public Cursor getCount(String count) {
		return select(KEY_COUNT + " = ?", new String[] { count }, null);
	}

	public Cursor getAllTitles() {
		return select(ACTIVE, null, KEY_NAME);
	}

	public Cursor getAllTitlesByTime() {
		return select(ACTIVE, null, KEY_ALARM);
	}

	public Cursor getAllTitlesByTimeAsc() {
		return select(ACTIVE, null, KEY_ALARM + " ASC");
	}

	public Cursor getAllTitlesByTimeDsc() {
		return select(ACTIVE, null, KEY_ALARM + " DESC");
	}

	public Cursor getAllActiveWithNotes() {
		return select(ACTIVE + " AND " + HAS_NOTE, null, KEY_NAME);
	}

	public Cursor getHistory() {
		return history(0, null, null);
	}

	public Cursor getAllHistory(long minTime) {
		return history(minTime, null, KEY_NAME);
	}

	public Cursor getAllHistoryByTime(long minTime) {
		return history(minTime, null, KEY_ALARM);
	}

	public Cursor getAllHistoryByTimeAsc(long minTime) {
		return history(minTime, null, KEY_ALARM + " ASC");
	}

	public Cursor getAllHistoryByTimeDsc(long minTime) {
		return history(minTime, null, KEY_ALARM + " DESC");
	}

	public Cursor getAllExpiredWithNotes(long minTime) {
		return history(minTime, HAS_NOTE, KEY_NAME);
	}

	/**
	 * Call notes have their own state and appear in neither the active nor the history lists.
	 */
	public Cursor getAllCallNotes() {
		return select(KEY_STATE + " = ?", new String[] { STATE_NOTE }, KEY_NAME);
	}

	/**
	 * Returns every row, whatever its state, in no set order.
	 */
	public Cursor getAllEntries() {
		return select(null, null, null);
	}

	public Cursor getContactById(String contactId) {
		// A null id gives an empty cursor. The where clause "0" matches no row, so null is never
		// bound as an argument.
		if (contactId == null) {
			return select("0", null, null);
		}
		return select(KEY_CONTACT_ID + " = ?", new String[] { contactId }, null);
	}

	public Cursor getAllExceptMisc() {
		// IS NULL keeps rows that have no contact id. In SQL, != is not true for NULL, so without
		// it those rows would be dropped.
		return select(KEY_CONTACT_ID + " IS NULL OR " + KEY_CONTACT_ID + " != ?",
				new String[] { "-2" }, null);
	}
}
