/*
 * Puts contacts, phone numbers, email addresses, call-log entries and calendars into the phone
 * provider, the way the phone would have them, so tests can seed what the app reads. register must
 * run first: every add goes through the application's content resolver, and insert turns the URI
 * the provider returns into an id. addContact gives back the contact id that addEmail needs to
 * attach an address, and addCalendar gives back the calendar id that tests store as the Calendar
 * preference.
 */
package com.ixlavan.callreminder.pro;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.ixlavan.callreminder.stubs.PhoneProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's contacts, call log and calendars, as a test gives them to the app. */
public class Phone {

	/** Registers the phone-provider stand-in; call it before the app queries the phone. */
	public static void register() {
		// The provider is set up under every authority it lists, so contacts, the call log and
		// calendars are answered by one class.
		Robolectric.setupContentProvider(PhoneProvider.class, PhoneProvider.AUTHORITIES);
	}

	private static ContentResolver resolver() {
		// Looked up on each call, so inserts always go to the current test's application.
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static long insert(Uri uri, ContentValues values) {
		// The provider returns the new row's URI, and its last path segment is taken as the id.
		return ContentUris.parseId(resolver().insert(uri, values));
	}

	/** A contact with the given numbers (mobile) and no email; returns its id. */
	public static long addContact(String name, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// The contact row is written first, because each phone row below needs its id.
		long id = insert(ContactsContract.Contacts.CONTENT_URI, contact);
		// One mobile-typed phone row per number; with no numbers the contact exists but has no
		// phone rows.
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
			phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
			phone.put(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
		}
		return id;
	}

	public static void addEmail(long contactId, String address) {
		ContentValues email = new ContentValues();
		// Keyed by contact id only, so the address attaches to a contact made earlier by
		// addContact.
		email.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId);
		email.put(ContactsContract.CommonDataKinds.Email.DATA, address);
		insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, email);
	}

	/** A call-log entry; type as android.provider.CallLog.Calls.TYPE (1 in, 2 out, 3 missed). */
	public static long addCall(String number, String cachedName, int type, long date) {
		ContentValues call = new ContentValues();
		call.put(android.provider.CallLog.Calls.NUMBER, number);
		call.put(android.provider.CallLog.Calls.CACHED_NAME, cachedName);
		call.put(android.provider.CallLog.Calls.TYPE, type);
		call.put(android.provider.CallLog.Calls.DATE, date);
		// The returned id is the call-log row's own id; the entry carries its own cached name,
		// separate from any contact.
		return insert(android.provider.CallLog.Calls.CONTENT_URI, call);
	}

	public static long addCalendar(String name) {
		ContentValues calendar = new ContentValues();
		// The same name is used for the internal name and the display name, and the returned id is
		// what tests store as the Calendar preference.
		calendar.put(CalendarContract.Calendars.NAME, name);
		calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		return insert(CalendarContract.Calendars.CONTENT_URI, calendar);
	}
}
