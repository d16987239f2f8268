/*
 * Routes each calendar URI through the matcher to a table and, for events/#, to an ID clause; its
 * data lasts only as long as this provider instance.
 */
package de.elradex.knubbi.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Stand-in for the device calendar provider (CalendarContract, authority com.android.calendar),
 * over an in-memory SQLite database. Tables calendars and events with only the columns the app
 * uses; query/insert/update/delete with the selection given. Query parameters such as
 * caller_is_syncadapter are ignored, and delete removes the row.
 * Under Robolectric: Robolectric.setupContentProvider(KalenderProvider.class, "com.android.calendar").
 */
public class KalenderProvider extends ContentProvider {
	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int EVENT_ID = 3;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		matcher.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		matcher.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
	}

	private SQLiteOpenHelper helper;

	/* Einen Kalender anlegen (für Tests); liefert seine ID */
	public static long addKalender(ContentResolver cr, String name, int accessLevel) {
		ContentValues cv = new ContentValues();
		cv.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		cv.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
		return ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, cv));
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, "
						+ Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
						+ Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER)");
				db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Events.CALENDAR_ID + " INTEGER, "
						+ Events.DTSTART + " INTEGER, "
						+ Events.DTEND + " INTEGER, "
						+ Events.TITLE + " TEXT, "
						+ Events.DESCRIPTION + " TEXT, "
						+ Events.EVENT_LOCATION + " TEXT, "
						+ Events.EVENT_TIMEZONE + " TEXT, "
						+ Events.AVAILABILITY + " INTEGER, "
						+ Events.DELETED + " INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private String table(Uri uri) {
		switch (matcher.match(uri)) {
		case CALENDARS:
			return "calendars";
		case EVENTS:
		case EVENT_ID:
			return "events";
		default:
			// Reminders, attendees, instances and the other URIs the platform provider serves
			// throw here.
			throw new IllegalArgumentException("Unbekannte URI: " + uri);
		}
	}

	/* bei events/# die ID vor die übergebene Auswahl setzen */
	private String where(Uri uri, String selection) {
		if (matcher.match(uri) != EVENT_ID) {
			return selection;
		}
		String w = Events._ID + " = " + ContentUris.parseId(uri);
		return (selection == null || selection.isEmpty()) ? w : w + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) == EVENT_ID) {
			throw new IllegalArgumentException("Insert nicht möglich: " + uri);
		}
		// Values go in unchecked here, whereas the platform provider rejects an event lacking a
		// calendar ID, start time or time zone.
		long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
				selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), where(uri, selection),
				selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
