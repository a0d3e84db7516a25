/*
 * Serves four Android system providers from one SQLite file and checks no permission on any call,
 * whereas the platform providers enforce contacts, call-log, calendar and SMS permissions. Each
 * call first passes its URI to route, which picks a table to write, a table or view to read, and
 * the fixed conditions and values that query, insert, update and delete then apply.
 */
package com.ixlavan.callreminder.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's own contacts, call-log, calendar and SMS content providers, which
 * Robolectric does not have (there, queries on them return null). Rows are kept in a SQLite
 * database of its own, "phone-provider.db", and served under the authorities the app asks:
 * "com.android.contacts" (contacts, their phones and emails, phone lookup by number and contact
 * photos), "call_log" (calls), "com.android.calendar" (calendars and events) and "sms".
 * Projection, selection, selection arguments and sort order are passed on to SQLite as given.
 *
 * The app's manifest does not name it: tests and the start program register it under all four
 * authorities at once with
 * Robolectric.setupContentProvider(PhoneProvider.class, PhoneProvider.AUTHORITIES).
 */
public class PhoneProvider extends ContentProvider {

	/** All four authorities, split on ';' by Robolectric and by ContentProvider.attachInfo. */
	public static final String AUTHORITIES = "com.android.contacts;call_log;com.android.calendar;sms";

	public static final String CONTACTS_AUTHORITY = "com.android.contacts";
	public static final String CALL_LOG_AUTHORITY = "call_log";
	public static final String CALENDAR_AUTHORITY = "com.android.calendar";
	public static final String SMS_AUTHORITY = "sms";

	private static final String DATABASE_NAME = "phone-provider.db";
	private static final int DATABASE_VERSION = 1;

	private static final int CONTACTS = 1;
	private static final int CONTACT_ID = 2;
	private static final int CONTACT_LOOKUP_ID = 3;
	private static final int CONTACT_PHOTO = 4;
	private static final int PHONES = 5;
	private static final int PHONE_ID = 6;
	private static final int EMAILS = 7;
	private static final int EMAIL_ID = 8;
	private static final int PHONE_LOOKUP = 9;
	private static final int CALLS = 10;
	private static final int CALL_ID = 11;
	private static final int CALENDARS = 12;
	private static final int CALENDAR_ID = 13;
	private static final int EVENTS = 14;
	private static final int EVENT_ID = 15;
	private static final int SMS = 16;
	private static final int SMS_ID = 17;
	private static final int SMS_BOX = 18;
	private static final int SMS_BOX_ID = 19;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(CONTACTS_AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(CONTACTS_AUTHORITY, "contacts/#", CONTACT_ID);
		MATCHER.addURI(CONTACTS_AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(CONTACTS_AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
		MATCHER.addURI(CONTACTS_AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(CONTACTS_AUTHORITY, "data/phones/#", PHONE_ID);
		MATCHER.addURI(CONTACTS_AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(CONTACTS_AUTHORITY, "data/emails/#", EMAIL_ID);
		MATCHER.addURI(CONTACTS_AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(CALL_LOG_AUTHORITY, "calls", CALLS);
		MATCHER.addURI(CALL_LOG_AUTHORITY, "calls/#", CALL_ID);
		MATCHER.addURI(CALENDAR_AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(CALENDAR_AUTHORITY, "calendars/#", CALENDAR_ID);
		MATCHER.addURI(CALENDAR_AUTHORITY, "events", EVENTS);
		MATCHER.addURI(CALENDAR_AUTHORITY, "events/#", EVENT_ID);
		MATCHER.addURI(SMS_AUTHORITY, null, SMS);
		// "#" goes before "*" so that content://sms/5 is a message and content://sms/sent a box.
		MATCHER.addURI(SMS_AUTHORITY, "#", SMS_ID);
		MATCHER.addURI(SMS_AUTHORITY, "*", SMS_BOX);
		MATCHER.addURI(SMS_AUTHORITY, "*/#", SMS_BOX_ID);
	}

	/** SMS box names and the message type each one holds. */
	private static final String[] SMS_BOXES = { "inbox", "sent", "draft", "outbox", "failed", "queued" };

	private static final String CONTACTS_URI = "content://" + CONTACTS_AUTHORITY + "/contacts";

	private DatabaseHelper helper;

	/** Where one URI reads and writes, and which rows it is narrowed to. */
	private static class Route {
		int code;
		/** Table rows are written to. */
		String table;
		/** Table or view rows are read from; its _id is the table's _id. */
		String view;
		/** Base URI an inserted row's id is appended to. */
		String itemBase;
		/** Whether the URI names one row, which takes no insert. */
		boolean item;
		/** Extra condition of the URI itself, or null. */
		String where;
		String[] whereArgs = new String[0];
		/** Values an insert through this URI always sets. */
		ContentValues fixed = new ContentValues();
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null here, where the Android providers return a vnd.android.cursor.dir
		// or vnd.android.cursor.item MIME type for the URIs they know.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Route route = route(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		String where = route.where;
		String[] whereArgs = route.whereArgs;
		if (route.code == PHONE_LOOKUP) {
			String number = uri.getPathSegments().get(1);
			List<String> ids = matchingPhoneIds(db, number);
			StringBuilder in = new StringBuilder();
			for (int i = 0; i < ids.size(); i++) {
				in.append(i == 0 ? "?" : ", ?");
			}
			where = ids.isEmpty() ? "0" : "data_id IN (" + in + ")";
			whereArgs = ids.toArray(new String[ids.size()]);
		}
		Cursor c = db.query(route.view, projection, join(where, selection), join(whereArgs, selectionArgs),
				null, null, sortOrder(sortOrder));
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Route route = route(uri);
		if (route.code == PHONE_LOOKUP || route.item) {
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		}
		ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
		row.putAll(route.fixed);
		prepareInsert(route, row);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		if (route.code == CONTACT_PHOTO) {
			// One photo per contact: a second insert replaces the first.
			id = db.insertWithOnConflict(route.table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
		} else {
			id = db.insert(route.table, null, row);
		}
		if (id == -1) {
			return null;
		}
		notifyChange(uri);
		if (route.code == CONTACT_PHOTO) {
			return uri;
		}
		return ContentUris.withAppendedId(Uri.parse(route.itemBase), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Route route = route(uri);
		if (route.code == PHONE_LOOKUP) {
			throw new UnsupportedOperationException("Cannot update " + uri);
		}
		ContentValues row = new ContentValues(values);
		removeReadOnly(route, row);
		if (row.size() == 0) {
			return 0;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = join(route.where, selection);
		String[] whereArgs = join(route.whereArgs, selectionArgs);
		int count = db.update(route.table, row, rowsOf(route, where), where == null ? null : whereArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route route = route(uri);
		if (route.code == PHONE_LOOKUP) {
			throw new UnsupportedOperationException("Cannot delete " + uri);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = join(route.where, selection);
		String[] whereArgs = join(route.whereArgs, selectionArgs);
		int count = db.delete(route.table, rowsOf(route, where), where == null ? null : whereArgs);
		if ("contacts".equals(route.table)) {
			// A contact takes its phones, emails and photo with it.
			db.delete("phones", "contact_id NOT IN (SELECT _id FROM contacts)", null);
			db.delete("emails", "contact_id NOT IN (SELECT _id FROM contacts)", null);
			db.delete("photos", "contact_id NOT IN (SELECT _id FROM contacts)", null);
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	private Route route(Uri uri) {
		Route route = new Route();
		route.code = MATCHER.match(uri);
		List<String> segments = uri.getPathSegments();
		switch (route.code) {
		case CONTACTS:
		case CONTACT_ID:
		case CONTACT_LOOKUP_ID:
			route.table = "contacts";
			route.view = "contacts_view";
			route.itemBase = CONTACTS_URI;
			if (route.code != CONTACTS) {
				byId(route, uri.getLastPathSegment());
			}
			break;
		case CONTACT_PHOTO:
			route.table = "photos";
			route.view = "photos";
			route.itemBase = CONTACTS_URI;
			route.where = "contact_id = ?";
			route.whereArgs = new String[] { segments.get(1) };
			route.fixed.put("contact_id", Long.valueOf(segments.get(1)));
			break;
		case PHONES:
		case PHONE_ID:
			route.table = "phones";
			route.view = "phones_view";
			route.itemBase = "content://" + CONTACTS_AUTHORITY + "/data/phones";
			route.fixed.put("mimetype", "vnd.android.cursor.item/phone_v2");
			if (route.code == PHONE_ID) {
				byId(route, uri.getLastPathSegment());
			}
			break;
		case EMAILS:
		case EMAIL_ID:
			route.table = "emails";
			route.view = "emails_view";
			route.itemBase = "content://" + CONTACTS_AUTHORITY + "/data/emails";
			route.fixed.put("mimetype", "vnd.android.cursor.item/email_v2");
			if (route.code == EMAIL_ID) {
				byId(route, uri.getLastPathSegment());
			}
			break;
		case PHONE_LOOKUP:
			route.table = "phones";
			route.view = "phone_lookup_view";
			break;
		case CALLS:
		case CALL_ID:
			route.table = "calls";
			route.view = "calls";
			route.itemBase = "content://" + CALL_LOG_AUTHORITY + "/calls";
			if (route.code == CALL_ID) {
				byId(route, uri.getLastPathSegment());
			}
			break;
		case CALENDARS:
		case CALENDAR_ID:
			route.table = "calendars";
			route.view = "calendars";
			route.itemBase = "content://" + CALENDAR_AUTHORITY + "/calendars";
			if (route.code == CALENDAR_ID) {
				byId(route, uri.getLastPathSegment());
			}
			break;
		case EVENTS:
		case EVENT_ID:
			// Event inserts need no field here. The Android calendar provider rejects an event
			// insert that lacks calendar_id, dtstart or eventTimezone with
			// IllegalArgumentException.
			route.table = "events";
			route.view = "events";
			route.itemBase = "content://" + CALENDAR_AUTHORITY + "/events";
			if (route.code == EVENT_ID) {
				byId(route, uri.getLastPathSegment());
			}
			break;
		case SMS:
		case SMS_ID:
			route.table = "sms";
			route.view = "sms";
			route.itemBase = "content://" + SMS_AUTHORITY;
			if (route.code == SMS_ID) {
				byId(route, uri.getLastPathSegment());
			}
			break;
		case SMS_BOX:
		case SMS_BOX_ID:
			int type = smsBoxType(segments.get(0));
			if (type == 0) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			route.table = "sms";
			route.view = "sms";
			route.itemBase = "content://" + SMS_AUTHORITY + "/" + segments.get(0);
			route.where = "type = ?";
			route.whereArgs = new String[] { String.valueOf(type) };
			route.fixed.put("type", type);
			if (route.code == SMS_BOX_ID) {
				route.where = "type = ? AND _id = ?";
				route.whereArgs = new String[] { String.valueOf(type), uri.getLastPathSegment() };
				route.item = true;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return route;
	}

	private static void byId(Route route, String id) {
		route.item = true;
		route.where = "_id = ?";
		route.whereArgs = new String[] { id };
	}

	private static int smsBoxType(String box) {
		for (int i = 0; i < SMS_BOXES.length; i++) {
			if (SMS_BOXES[i].equals(box)) {
				return i + 1;
			}
		}
		return 0;
	}

	/** Defaults the real providers fill in, and columns that only the views compute. */
	private static void prepareInsert(Route route, ContentValues row) {
		if ("phones".equals(route.table) || "emails".equals(route.table)) {
			// Data rows on a phone name their raw contact; here raw contact and contact are one.
			if (!row.containsKey("contact_id") && row.containsKey("raw_contact_id")) {
				row.put("contact_id", row.getAsLong("raw_contact_id"));
			}
		}
		if ("calls".equals(route.table) || "sms".equals(route.table)) {
			if (!row.containsKey("date")) {
				row.put("date", System.currentTimeMillis());
			}
		}
		if ("sms".equals(route.table) && Integer.valueOf(2).equals(row.getAsInteger("type"))) {
			// A sent message has been read by its writer.
			if (!row.containsKey("read")) {
				row.put("read", 1);
			}
			if (!row.containsKey("seen")) {
				row.put("seen", 1);
			}
		}
		removeReadOnly(route, row);
	}

	private static void removeReadOnly(Route route, ContentValues row) {
		row.remove("_id");
		if ("phones".equals(route.table) || "emails".equals(route.table)) {
			row.remove("raw_contact_id");
			row.remove("display_name");
			row.remove("in_visible_group");
		}
		if ("contacts".equals(route.table)) {
			row.remove("photo_id");
			row.remove("photo_uri");
			row.remove("photo_thumb_uri");
		}
	}

	/** The WHERE clause writes use: views can be narrowed by columns the table lacks. */
	private static String rowsOf(Route route, String where) {
		if (where == null || route.view.equals(route.table)) {
			return where;
		}
		return "_id IN (SELECT _id FROM " + route.view + " WHERE " + where + ")";
	}

	/**
	 * Ids of the phone rows whose number matches: the same text, the same digits, or one run of
	 * at least seven digits ending the other (a number with and without its country code).
	 */
	private static List<String> matchingPhoneIds(SQLiteDatabase db, String number) {
		List<String> ids = new ArrayList<String>();
		if (number == null) {
			return ids;
		}
		String wanted = digits(number);
		Cursor c = db.query("phones", new String[] { "_id", "data1" }, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				String stored = c.getString(1);
				if (stored == null) {
					continue;
				}
				String have = digits(stored);
				boolean same = stored.trim().equals(number.trim());
				if (!same && wanted.length() > 0 && have.length() > 0) {
					if (have.equals(wanted)) {
						same = true;
					} else if (have.length() >= 7 && wanted.length() >= 7) {
						same = have.endsWith(wanted) || wanted.endsWith(have);
					}
				}
				if (same) {
					ids.add(c.getString(0));
				}
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private static String digits(String number) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char ch = number.charAt(i);
			if (ch >= '0' && ch <= '9') {
				b.append(ch);
			}
		}
		return b.toString();
	}

	private static String join(String where, String selection) {
		boolean hasWhere = where != null && where.length() > 0;
		boolean hasSelection = selection != null && selection.trim().length() > 0;
		if (hasWhere && hasSelection) {
			return "(" + where + ") AND (" + selection + ")";
		}
		if (hasWhere) {
			return where;
		}
		return hasSelection ? selection : null;
	}

	private static String[] join(String[] whereArgs, String[] selectionArgs) {
		if (selectionArgs == null || selectionArgs.length == 0) {
			return whereArgs;
		}
		String[] all = new String[whereArgs.length + selectionArgs.length];
		System.arraycopy(whereArgs, 0, all, 0, whereArgs.length);
		System.arraycopy(selectionArgs, 0, all, whereArgs.length, selectionArgs.length);
		return all;
	}

	/** Sort orders pass as given: SQLite takes "date DESC LIMIT 30" as an order and a limit. */
	private static String sortOrder(String sortOrder) {
		if (sortOrder == null || sortOrder.trim().length() == 0) {
			return null;
		}
		return sortOrder;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, "
					+ "has_phone_number INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1, "
					+ "starred INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0, "
					+ "last_time_contacted INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, "
					+ "lookup TEXT)");
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
					+ "mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT, "
					+ "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
					+ "mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT, "
					+ "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER UNIQUE, "
					+ "data15 BLOB)");
			// A contact has a phone number when it has a phone row, or when it was stored with one.
			db.execSQL("CREATE VIEW contacts_view AS SELECT c._id AS _id, c.display_name AS display_name, "
					+ "c.display_name AS display_name_alt, c.display_name AS display_name_primary, "
					+ "CASE WHEN EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = c._id) THEN 1 "
					+ "ELSE c.has_phone_number END AS has_phone_number, "
					+ "c.in_visible_group AS in_visible_group, c.starred AS starred, "
					+ "c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted, "
					+ "c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail, "
					+ "IFNULL(c.lookup, CAST(c._id AS TEXT)) AS lookup, ph._id AS photo_id, "
					+ "CASE WHEN ph._id IS NULL THEN NULL ELSE '" + CONTACTS_URI + "/' || c._id || '/photo' END AS photo_uri, "
					+ "CASE WHEN ph._id IS NULL THEN NULL ELSE '" + CONTACTS_URI + "/' || c._id || '/photo' END AS photo_thumb_uri "
					+ "FROM contacts c LEFT JOIN photos ph ON ph.contact_id = c._id");
			db.execSQL("CREATE VIEW phones_view AS SELECT d._id AS _id, d.contact_id AS contact_id, "
					+ "d.contact_id AS raw_contact_id, d.mimetype AS mimetype, d.data1 AS data1, "
					+ "d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.is_primary AS is_primary, "
					+ "d.is_super_primary AS is_super_primary, c.display_name AS display_name, "
					+ "c.in_visible_group AS in_visible_group, c.starred AS starred "
					+ "FROM phones d LEFT JOIN contacts c ON c._id = d.contact_id");
			db.execSQL("CREATE VIEW emails_view AS SELECT d._id AS _id, d.contact_id AS contact_id, "
					+ "d.contact_id AS raw_contact_id, d.mimetype AS mimetype, d.data1 AS data1, "
					+ "d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.is_primary AS is_primary, "
					+ "d.is_super_primary AS is_super_primary, c.display_name AS display_name, "
					+ "c.in_visible_group AS in_visible_group, c.starred AS starred "
					+ "FROM emails d LEFT JOIN contacts c ON c._id = d.contact_id");
			// One row per matching phone row, named by its contact as on a phone.
			db.execSQL("CREATE VIEW phone_lookup_view AS SELECT c._id AS _id, c._id AS contact_id, "
					+ "d._id AS data_id, c.display_name AS display_name, d.data1 AS number, "
					+ "d.data2 AS type, d.data3 AS label, d.data4 AS normalized_number, "
					+ "1 AS has_phone_number, c.in_visible_group AS in_visible_group, c.starred AS starred, "
					+ "c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail, "
					+ "IFNULL(c.lookup, CAST(c._id AS TEXT)) AS lookup, ph._id AS photo_id "
					+ "FROM phones d JOIN contacts c ON c._id = d.contact_id "
					+ "LEFT JOIN photos ph ON ph.contact_id = c._id");
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, "
					+ "presentation INTEGER NOT NULL DEFAULT 1, date INTEGER, duration INTEGER NOT NULL DEFAULT 0, "
					+ "type INTEGER, new INTEGER NOT NULL DEFAULT 1, is_read INTEGER NOT NULL DEFAULT 0, "
					+ "name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, "
					+ "geocoded_location TEXT, normalized_number TEXT, formatted_number TEXT)");
			db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
					+ "calendar_displayName TEXT, calendar_color INTEGER, visible INTEGER NOT NULL DEFAULT 1, "
					+ "sync_events INTEGER NOT NULL DEFAULT 1, account_name TEXT, account_type TEXT, "
					+ "ownerAccount TEXT, calendar_access_level INTEGER NOT NULL DEFAULT 700, "
					+ "calendar_timezone TEXT, isPrimary INTEGER, deleted INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, "
					+ "title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, "
					+ "duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, "
					+ "rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, hasAlarm INTEGER NOT NULL DEFAULT 0, "
					+ "availability INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0, "
					+ "eventStatus INTEGER, organizer TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
			// thread_id is never filled in here, whereas the Android SMS provider assigns a thread
			// from the address when an insert leaves it out.
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, "
					+ "address TEXT, person INTEGER, date INTEGER, date_sent INTEGER NOT NULL DEFAULT 0, "
					+ "protocol INTEGER, read INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT -1, "
					+ "type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, "
					+ "locked INTEGER NOT NULL DEFAULT 0, error_code INTEGER NOT NULL DEFAULT 0, "
					+ "seen INTEGER NOT NULL DEFAULT 0, creator TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
