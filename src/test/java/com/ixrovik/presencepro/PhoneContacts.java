/*
 * Serves a contacts provider at the contacts authority from three in-memory SQLite tables. install
 * registers it through Robolectric, onCreate builds the tables, add fills them, and query picks
 * the table by content URI. Insert, delete and update throw, so add is the only way in.
 */
package com.ixrovik.presencepro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's address book: a contacts provider over an in-memory database, answering the queries
 * the app makes (ContactManager): the contacts, and one contact's emails or phones.
 */
public class PhoneContacts extends ContentProvider {
	/**
	 * Created in onCreate and closed in shutdown.
	 */
	private SQLiteDatabase db;

	/** Puts an empty address book on the phone. */
	public static PhoneContacts install() {
		return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives a memory-only database, so each installed provider starts empty.
		db = SQLiteDatabase.create(null);
		// Column names match the contact columns the app asks for, since query passes projection
		// and selection to SQLite unchanged.
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT)");
		db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
		return true;
	}

	/** A contact with an email address or a mobile number, or both (either may be null). */
	public void add(String name, String email, String mobile) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("sort_key", name);
		// Set from the mobile argument: 1 when a number is given, 0 when it is null.
		contact.put("has_phone_number", mobile != null ? 1 : 0);
		// insert returns the new row id, which ties the email and phone rows to this contact
		// through contact_id.
		long id = db.insert("contacts", null, contact);
		if (email != null) {
			ContentValues address = new ContentValues();
			address.put("contact_id", id);
			address.put("data1", email);
			db.insert("emails", null, address);
		}
		if (mobile != null) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("data1", mobile);
			// data2 holds the phone type, and every phone added here is a mobile one.
			phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			db.insert("phones", null, phone);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// URIs must match exactly, so a URI with an appended id or path gets null instead of a
		// cursor.
		String table = uri.equals(ContactsContract.Contacts.CONTENT_URI) ? "contacts"
				: uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? "emails"
				: uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? "phones" : null;
		return table == null ? null : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
