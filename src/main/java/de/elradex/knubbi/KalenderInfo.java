/*
 * Describes one choice in the calendar list: an id, a one-letter type, a display name and, for a
 * calendar app, an Intent to launch it. CALENDAR_PROJECTION fixes which provider columns are read
 * for each calendar and at which index.
 */
package de.elradex.knubbi;

import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Ein Kalender der Kalenderliste: Typ 'n' = kein Kalender, 'a' = API-Kalender,
 * 'A' = Kalender-App (mit Launch-Intent).
 */
public class KalenderInfo {
	// Spalten 0, 1, 2 werden in KalenderList.fillKalenderList gelesen
	public static final String[] CALENDAR_PROJECTION = new String[] {
			CalendarContract.Calendars._ID, // 0
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 1
			CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL // 2
	};

	private long id;
	private char type;
	private String name;
	private Intent launchIntent;

	public KalenderInfo(long id, char type, String name) {
		// The short form leaves launchIntent null, which is what the types without an app use.
		this(id, type, name, null);
	}

	public KalenderInfo(long id, char type, String name, Intent launchIntent) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.launchIntent = launchIntent;
	}

	public long getId() {
		return id;
	}

	public char getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Intent getLaunchIntent() {
		return launchIntent;
	}
}
