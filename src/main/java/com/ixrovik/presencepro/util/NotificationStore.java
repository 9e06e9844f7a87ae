package com.ixrovik.presencepro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The received notifications, in the SQLite table "notification" with the columns id, message,
 * date and time (in that order; the list screen reads them by position). time is
 * "yyyy-MM-dd HH:mm:ss" and names a row.
 */
public class NotificationStore extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "notifications.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "notification";

	public NotificationStore(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, date TEXT, time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	/**
	 * Stores a message received now, as the list reads it: its date ("yyyy-MM-dd") and time.
	 */
	public void addMessage(String message) {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		ContentValues row = new ContentValues();
		row.put("message", message);
		row.put("date", now.substring(0, 10));
		row.put("time", now);
		getWritableDatabase().insert(TABLE, null, row);
	}

	/**
	 * Deletes the notifications received at time.
	 */
	public void deleteMessage(String time) {
		getWritableDatabase().delete(TABLE, "time = ?", new String[] { time });
	}

	public void deleteAllMessages() {
		getWritableDatabase().delete(TABLE, null, null);
	}
}
