/*
 * Holds one calendar event in memory and writes it to the device calendar through the
 * CalendarContract Events provider. getValues builds the row from the current fields, and insert,
 * update and delete all work from those fields. For a new event, insertIntoKalender must run
 * first, because update and delete address the row by eventId. The title suffix is stripped when
 * an event is built and appended again on each write.
 */
package de.elradex.knubbi;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Ein Termin im Gerätekalender. Im Kalender trägt der Titel die Endung TITLE_SUFFIX
 * (daran erkennt KalenderList die eigenen Einträge), hier im Objekt steht er ohne.
 */
public class KalenderEvent {
	public static final String TITLE_SUFFIX = " / Knubbensch\u00fctzen";

	private long calId;
	private long eventId;
	private long dtStart;
	private long duration;
	private String title;
	private String description;
	private String location;
	private String timezone;
	private int availability;

	public KalenderEvent(long calId, long eventId, long dtStart, long duration,
			String title, String description, String location,
			String timezone, int availability) {
		this.calId = calId;
		this.eventId = eventId;
		this.dtStart = dtStart;
		this.duration = duration;
		// Endung abschneiden, falls aus dem Kalender gelesen
		if (title != null && title.endsWith(TITLE_SUFFIX)) {
			// Example: "Stammtisch / Knubbenschützen" becomes "Stammtisch". A title without the
			// suffix stays as given, so reading a written event back gives the same title.
			title = title.substring(0, title.length() - TITLE_SUFFIX.length());
		}
		this.title = title;
		this.description = description;
		this.location = location;
		this.timezone = timezone;
		this.availability = availability;
	}

	public long getDtStart() {
		return dtStart;
	}

	public String getTitle() {
		return title;
	}

	public String getLocation() {
		return location;
	}

	private ContentValues getValues() {
		ContentValues cv = new ContentValues();
		cv.put(CalendarContract.Events.CALENDAR_ID, calId);
		cv.put(CalendarContract.Events.DTSTART, dtStart);
		// The end is derived, not stored: dtStart 1000 with duration 3600000 gives DTEND 3601000,
		// both in milliseconds.
		cv.put(CalendarContract.Events.DTEND, dtStart + duration);
		cv.put(CalendarContract.Events.TITLE, title + TITLE_SUFFIX);
		cv.put(CalendarContract.Events.DESCRIPTION, description);
		cv.put(CalendarContract.Events.EVENT_LOCATION, location);
		cv.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
		cv.put(CalendarContract.Events.AVAILABILITY, availability);
		return cv;
	}

	/* neu eintragen, liefert (und merkt) die neue Event-ID */
	public long insertIntoKalender(ContentResolver cr) {
		Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, getValues());
		// parseId reads the trailing number of the returned content URI. The id is kept so that
		// later update and delete calls hit this row.
		eventId = ContentUris.parseId(uri);
		return eventId;
	}

	/* eigenen Eintrag aktualisieren, liefert Anzahl geänderter Zeilen */
	public int updateInKalender(ContentResolver cr, long calId, long dtStart,
			long duration, String title, String description, String location,
			String timezone, int availability) {
		// The fields are replaced before the update, so the object holds the new values even when
		// no row changes. eventId is kept, and the title is taken as given, without stripping.
		this.calId = calId;
		this.dtStart = dtStart;
		this.duration = duration;
		this.title = title;
		this.description = description;
		this.location = location;
		this.timezone = timezone;
		this.availability = availability;
		// The row is chosen only by the id appended to the URI, with no extra selection.
		return cr.update(ContentUris.withAppendedId(
				CalendarContract.Events.CONTENT_URI, eventId), getValues(),
				null, null);
	}

	public void deleteFromKalender(ContentResolver cr) {
		// The delete count is not looked at, so deleting an event that is already gone raises
		// nothing here.
		cr.delete(ContentUris.withAppendedId(
				CalendarContract.Events.CONTENT_URI, eventId), null, null);
	}
}
