/*
 * Keeps the app's list of calendars and copies the app's appointments into a device calendar.
 * fillKalenderList builds kalenderList with a "no calendar" entry first, then writable provider
 * calendars (type 'a'), then installed calendar apps with a launch intent (type 'A').
 * setSelectedKalender and the lookup methods read that list. Changing the 'a' selection sends del
 * and add orders to KnubbiDataService, and onReceive shows a toast for each reply. The sync
 * methods load this app's events from a calendar, match them to appointments by UTC day and title,
 * then update, insert or delete events.
 */
package de.elradex.knubbi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Kalenderliste (das KANN wohl nur einmal existieren)
 * 
 */
public class KalenderList extends BroadcastReceiver {

	/**
	 * Columns read from the Events provider; each PROJECTION_*_INDEX constant below must match the
	 * position of its column in this array.
	 */
	public final static String[] EVENT_PROJECTION = new String[] {
			CalendarContract.Events.CALENDAR_ID, // 0
			CalendarContract.Events._ID, // 1
			CalendarContract.Events.DTSTART, // 2
			CalendarContract.Events.DTEND, // 3 auch wenn leer bleiben!
			CalendarContract.Events.TITLE, // 4
			CalendarContract.Events.DESCRIPTION, // 5
			CalendarContract.Events.EVENT_LOCATION, // 6
			CalendarContract.Events.EVENT_TIMEZONE, // 7
			CalendarContract.Events.AVAILABILITY // 8
	};
	// zurückgelieferte Spalten
	public static final int PROJECTION_CALID_INDEX = 0;
	public static final int PROJECTION_ID_INDEX = 1;
	public static final int PROJECTION_DTSTART_INDEX = 2;
	public static final int PROJECTION_DTEND_INDEX = 3;
	public static final int PROJECTION_TITLE_INDEX = 4;
	public static final int PROJECTION_DESCRIPTION_INDEX = 5;
	public static final int PROJECTION_LOCATION_INDEX = 6;
	public static final int PROJECTION_TIMEZONE_INDEX = 7;
	public static final int PROJECTION_AVAILABILITY_INDEX = 8;

	/**
	 * Source of the application context, debug flag and filter settings used by every provider,
	 * service and toast call.
	 */
	private PreferenceData prefData;
	private ContentResolver cr = null;
	/**
	 * True while this receiver is registered for KalBroadcastName; setKalenderAuftrag uses it to
	 * register only once.
	 */
	private boolean receiverOk = false;
	/**
	 * Number of service orders still waiting for a reply; onReceive counts it down and unregisters
	 * at zero or below.
	 */
	private int offeneAuftraege = 0;

	public KalenderInfo selectedApiKalender = null; // resultate, die der
													// gesamten App zugänglich
													// sein müssen (weil andere
													// Views nachher drauf
													// zugreifen müssen)...
	public KalenderInfo selectedActKalender = null;
	public ArrayList<KalenderInfo> kalenderList = null; // das ist quasi die
														// Beschreibung eines
														// externen
														// ListRecordSets -
														// Projektion von
														// einem
														// K_Cursor/ContentResolver-Query

	/*****************************************************************************************************/
	/* erst mal alle Methoden, die keine externe Info brauchen */
	public KalenderList(PreferenceData _prefData) {
		prefData = _prefData;
		// Resolver for all provider queries, inserts, updates and deletes in this class.
		cr = prefData.appContext.getContentResolver();
	}

	/* Empfänger für Hintergrund-Service, je nach Bedarf zuschalten */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver stays registered until every open service order has answered (a calendar
		// change sends a del and an add order), then it unregisters itself.
		if (intent.getAction().equals(KalenderList.KalBroadcastName)) {
			KnubbiAsyncErg result = intent
					.getParcelableExtra("de.elradex.knubbi.KnubbiAsyncErg");
			showKnubbiToast(result);
		}
		if (--offeneAuftraege <= 0) {
			context.unregisterReceiver(this);
			receiverOk = false;
		}
	}

	static final String KalBroadcastName = "de.elradex.knubbi.KalResp";

	/**
	 * Called lazily by setKalenderAuftrag, so the receiver is only registered while orders are
	 * open.
	 */
	protected void registerReceivers() {
		IntentFilter filter = new IntentFilter(KalBroadcastName);
		prefData.appContext.registerReceiver(this, filter);
		receiverOk = true;
	}

	/*
	 * Array von Kalender-IDs erzeugen, abhängig vom übergebenen
	 * Kalendertyp-String kalenderTypes (jeder erwünschte Typ-Buchstabe);
	 * 'A' liefert alle Kalender mit Launch-Intent
	 */
	public String[] getKalenderIdList(String kalenderTypes) {
		// Type letters match KalenderInfo.getType(); for example, with entries n:0, a:3, A:100 and
		// types "a", the result is {"3"}. The "no calendar" entry is returned only if 'n' is in
		// the string.
		ArrayList<String> filList = new ArrayList<String>();
		for (KalenderInfo ki : kalenderList) {
			if (((kalenderTypes.indexOf('A') >= 0) && (ki
					.getLaunchIntent() != null)) // don't lose this ...
					|| (kalenderTypes.indexOf(ki.getType()) >= 0)) {
				filList.add("" + ki.getId());
			}
		}
		// Copies into a plain array in list order, so index i matches index i of
		// getKalenderNameList for the same type string.
		String[] ret = new String[filList.size()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = filList.get(i);
		}
		return ret;
	}

	/*
	 * Kalendernamen rückwärts liefern (brauchen wir nur bei empfangenem
	 * Parameter "long" --> z.B. für eine DB-Ausgabe
	 */
	public String getKalenderNameById(long _id) {
		// Linear search; the result is "" when no entry has this id.
		for (KalenderInfo ki : kalenderList) {
			if (ki.getId() == _id) {
				return ki.getName();
			}
		}
		return "";
	}

	/*
	 * Array von Kalendernamen erzeugen, abhängig vom übergebenen
	 * Kalendertyp-String kalenderTypes (jeder erwünschte Typ-Buchstabe);
	 * 'A' liefert alle Kalender mit Launch-Intent
	 */
	public String[] getKalenderNameList(String kalenderTypes) {
		// Same filter as getKalenderIdList, so the two arrays stay parallel when called with the
		// same type string.
		ArrayList<String> filList = new ArrayList<String>();
		for (KalenderInfo ki : kalenderList) {
			if (((kalenderTypes.indexOf('A') >= 0) && (ki
					.getLaunchIntent() != null)) // don't lose this ...
					|| (kalenderTypes.indexOf(ki.getType()) >= 0)) {
				filList.add(ki.getName());
			}
		}
		String[] ret = new String[filList.size()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = filList.get(i);
		}
		return ret;
	}

	public KalenderInfo getKalenderById(String idString) {
		try {
			// A non-numeric or null idString ends in the empty catch and gives null, just as an
			// unknown id does.
			long idl = Long.valueOf(idString);
			for (KalenderInfo ki : kalenderList) {
				if (ki.getId() == idl) {
					return ki;
				}
			}
		} catch (Exception ex) {
		} // DAS MUSS AUCH ERSATZLOS KLAPPEN DÜRFEN
		return null;
	}

	private void setKalenderAuftrag(String action, long _id) {
		// If registration fails, receiverOk stays false and no service order is started.
		if (!receiverOk) registerReceivers(); // auf async. Ergebnis warten (wer soll sonst
								// Bescheid bekommen?)

		if (receiverOk) {
			// Counted before the service starts, so the reply can never arrive while the counter
			// is still zero.
			offeneAuftraege += 1;
			final Intent i = new Intent(prefData.appContext,
					KnubbiDataService.class);
			i.putExtra("de.elradex.knubbi.KALID", _id);
			i.setAction(action);
			// Start the service!
			prefData.appContext.startService(i);
		}
	}

	// // framework - aufforderung des parents nach defaultwert
	public void setSelectedKalender(String id, char kalenderType,
			boolean inBack) {
		// 'a' is the provider calendar used for syncing; when inBack is true, a change moves
		// events through the service. For example, an old id of 3 and a new id of 5 send del(3),
		// then add(5), and leave two orders open. Choosing id 0 ("no calendar") sends only the
		// del.
		if (kalenderType == 'a') {
			KalenderInfo alterApiK = selectedApiKalender;
			selectedApiKalender = getKalenderById(id); // kann null werden, wenn
														// keine Auswahl
														// gezeigt werden soll
			if (selectedApiKalender == null) {
				// Index 0 is always the "no calendar" entry with id 0, so fillKalenderList must
				// have run first.
				selectedApiKalender = kalenderList.get(0); // API-defaulteinstellung
															// ist "kein
															// Kalender ausgewählt"
			}

			if (inBack) {
				long alterApiKN = 0;
				if (alterApiK != null) {
					alterApiKN = alterApiK.getId();
				}
				long _apiKN = selectedApiKalender.getId();
				if (!(alterApiKN == _apiKN)) {
					if (alterApiKN > 0) {
						setKalenderAuftrag("de.elradex.knubbi.delKalender",
								alterApiKN); // altKal weg
					}
					if (_apiKN > 0) {
						setKalenderAuftrag("de.elradex.knubbi.addKalender",
								_apiKN); // neuKal hin
					}
				}
			}
		}
		// fwXXX: Aktionen für andere Kalendertypen ...
		if (kalenderType == 'A') {
			// 'A' is the calendar app to launch; choosing it starts no service order.
			selectedActKalender = getKalenderById(id); // kann null werden, wenn
														// keine Auswahl gezeigt
														// werden soll
			if (selectedActKalender == null) {
				selectedActKalender = kalenderList.get(0); // defaulteinstellung
															// ist "kein
															// Kalender ausgewählt"
			}
		}
	}

	// // framework - aufforderung des parents nach defaultwert
	public KalenderInfo getSelectedKalender(char kalenderType) {
		KalenderInfo ret = null;
		if (kalenderType == 'a') {
			ret = selectedApiKalender;
		}
		// fwXXX: Werte für andere Kalendertypen ...
		if (kalenderType == 'A') {
			ret = selectedActKalender;
		}
		return ret;
	}

	// // framework - aufforderung des parents nach defaultwert
	public Intent getSelectedKalenderIntent() {
		// Null when no app is selected; the "no calendar" entry itself was built without a launch
		// intent.
		if (selectedActKalender == null) {
			return null;
		}
		return selectedActKalender.getLaunchIntent();
	}

	// // APIs >= 14 - trotzdem "SecurityException", weil in Emus nicht alle
	// Permissions gesetzt sind
	public void fillKalenderList(Activity activity, boolean refresh)
			throws SecurityException {
		KalenderInfo ki;
		PackageManager packageManager = prefData.appContext
				.getPackageManager();

		// On later calls without refresh, the list that is already loaded is kept and the provider
		// is not queried again.
		if (kalenderList == null) {
			kalenderList = new ArrayList<KalenderInfo>();
		} else {
			if (!refresh) {
				return;
			} else {
				kalenderList.clear();
			}
		}

		// Always first, so setSelectedKalender can fall back to index 0 with id 0.
		ki = new KalenderInfo(0, 'n',
				prefData.appContext.getString(R.string.no_calendar)); // "no
																		// calendar"
		kalenderList.add(ki);

		// Below API 14 the CalendarContract provider is not used, and the list holds only the "no
		// calendar" entry.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}

		// Columns 0 to 2 of CALENDAR_PROJECTION are read as id, name and access level; "_id ASC"
		// keeps the 'a' entries ordered by id.
		Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
				KalenderInfo.CALENDAR_PROJECTION, null, null, "_id ASC");
		String lastCalname = "";
		long kId = 0;
		int kALs = 0;
		if (cursor.moveToFirst()) {
			do {
				kId = cursor.getLong(0);
				lastCalname = cursor.getString(1);
				// The access level is read as text and parsed; the check leaves out read-only,
				// freebusy, respond and override calendars, keeping contributor, editor, owner and
				// root ones.
				kALs = Integer.valueOf(cursor.getString(2)); // Calendar
																// Access Level
				if (kALs > CalendarContract.Calendars.CAL_ACCESS_OVERRIDE) { // nur Kalender mit Zugriffslevel über 400
					ki = new KalenderInfo(kId, 'a',
							lastCalname);
					kalenderList.add(ki);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		// App entries are appended after the provider calendars in the same list.
		fillKalenderListAct(activity, packageManager);
	}

	/**************************************************************************************************************************************/

	public void fillKalenderListAct(Activity activity, PackageManager packageManager) {
		// App entries get synthetic ids counting up from 100 (100, 101, ...), in the order the
		// packages are returned.
		KalenderInfo ki;
		// Zweiter Durchlauf - fügt die App Kalenderintents an die ID-Liste an
		// und listet die Namen
		long kId = 100;
		String lastCalname;
		Intent visIntent;

		ArrayList<ActivityInfo> actInfoList = getKalenderPackagesAvailable(packageManager);

		for (ActivityInfo actInfo : actInfoList) {
			try {
				// Packages without a launch intent are skipped; any exception skips only that
				// package and is logged.
				visIntent = prefData.appContext.getPackageManager()
						.getLaunchIntentForPackage(actInfo.packageName);
				if (visIntent != null) {
					CharSequence applicationLabel = packageManager
							.getApplicationLabel(actInfo.applicationInfo);
					lastCalname = applicationLabel.toString();
					ki = new KalenderInfo(kId, 'A',
							lastCalname, visIntent);
					kId = kId + 1;
					kalenderList.add(ki);
				}
			} catch (Exception ex) {
				System.out.println("Error on Calendar query for "
						+ actInfo.packageName + ":" + ex.getLocalizedMessage());
				continue;
			}
		}
	}

	public ArrayList<ActivityInfo> getKalenderPackagesAvailable(
			PackageManager packageManager) {
		ArrayList<ActivityInfo> calendarPacks = new ArrayList<ActivityInfo>();

		List<PackageInfo> actPackageList = packageManager
				.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for (PackageInfo appI : actPackageList) {
			// The match is case-sensitive: "calendar" must appear in lowercase in the package
			// name.
			if (!appI.packageName.contains("calendar"))
				continue;
			// Only packages granted WRITE_CALENDAR are kept.
			if (packageManager.checkPermission(
					android.Manifest.permission.WRITE_CALENDAR, appI.packageName) != PackageManager.PERMISSION_GRANTED) {
				continue;
			}
			ActivityInfo[] activities = appI.activities;
			if (activities != null) {
				// At most one activity is taken per package, the first whose class name contains
				// "calendar", because of the break.
				for (ActivityInfo actInfo : activities) {
					if (!actInfo.name.contains("calendar"))
						continue;
					if (!calendarPacks.contains(actInfo.packageName)) {
						calendarPacks.add(actInfo);
						break;
					}
				}
			}

		}
		System.out.println("calendar activities: " + calendarPacks.toString());
		return calendarPacks;
	}

	/*****************************************************************************************************************/

	private void showKnubbiToast(KnubbiAsyncErg result) {
		LayoutInflater inflater = LayoutInflater.from(prefData.appContext);

		// The message text comes from the service reply; debug mode appends the name of the
		// function that produced it.
		String toastMess = result.getMessage();

		if (prefData.debugMode) {
			toastMess = toastMess + " (" + result.getFunktion() + ")";
		}

		Toast toast = Toast.makeText(prefData.appContext, toastMess,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 10); // bröselt bei mancher Auflösung
											// ;-(
		View customView = inflater.inflate(R.layout.knubbitoast, null);
		// The custom layout replaces the default toast view, so the text is set on its TextView as
		// well.
		TextView msg = (TextView) customView.findViewById(R.id.knubbiToastView);
		msg.setText(toastMess);
		toast.setView(customView);
		toast.show();
	}

	/***********************************************************************************************************************/
	/***********************************************************************************************************************/
	/* Kalender lesen & schreiben */

	private KnubbiTermItem findKTI(ArrayList<KnubbiTermItem> tList,
			long kAnfang, String kBeschreibung) {
		for (KnubbiTermItem KTi : tList) {
			// Millis are divided by a whole day, so two times compare equal when they fall on the
			// same UTC day: 90000000 and 172799999 both give day 1.
			long kAnfangTag = (kAnfang / (86400000L)); // Tag mit
														// beginnendem
														// Tag
														// vergleichen
			long terminTag = (KTi.getDate() < 0 ? KTi.getsubDate() : KTi
					.getDate()) / (86400000L);
			if (kAnfangTag == terminTag) { // kann bis 24 Stunden
												// differieren
				if (kBeschreibung.equals(KTi.getshortText())) {
					return KTi;
				}
			}
		}
		return null;
	}

	// Tag vergleichen, nicht Uhrzeit !!!
	private KalenderEvent findOke(ArrayList<KalenderEvent> oList,
			long _dtStart, String _title) {
		for (KalenderEvent kEi : oList) {
			// Same UTC-day comparison as findKTI; the first event with a matching day and title
			// wins.
			long startAbsDay = kEi.getDtStart() / (86400000L);
			long toFindAbsDay = _dtStart / (86400000L);
			if (startAbsDay == toFindAbsDay) { // kann bis 24 Stunden
												// differieren
				if (_title.equals(kEi.getTitle())) {
					return kEi;
				}
			}
		}
		return null;
	}

	// Kalender einlesen: Spalten siehe ganz oben

	public ArrayList<KalenderEvent> loadKalenderEvents(PreferenceData prefData,
			long _kalendarID) {
		ArrayList<KalenderEvent> oList = new ArrayList<KalenderEvent>();

		KalenderEvent kEi = null;

		String finderKIdStr = Long.valueOf(_kalendarID).toString();

		// Only rows that are not deleted and whose title ends with KalenderEvent.TITLE_SUFFIX are
		// loaded, so events made by other apps in the same calendar are never touched.
		String selection = "((calendar_id = ?) AND (deleted = '0') AND (title like ?))";
		// Unescaped LIKE pattern: % or _ characters in the suffix would act as wildcards.
		String finderTitle = "%" + KalenderEvent.TITLE_SUFFIX; // !!!
		String[] selectionArgs = { finderKIdStr, finderTitle };
		Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI,
				EVENT_PROJECTION, selection, selectionArgs, null);

		while (cursor.moveToNext()) {
			long _calId = cursor.getLong(PROJECTION_CALID_INDEX);
			long _id = cursor.getLong(PROJECTION_ID_INDEX);
			long _dtStart = cursor.getLong(PROJECTION_DTSTART_INDEX);
			long _dtEnd = cursor.getLong(PROJECTION_DTEND_INDEX);
			String _title = cursor.getString(PROJECTION_TITLE_INDEX);
			String _description = cursor
					.getString(PROJECTION_DESCRIPTION_INDEX);

			String _eventLocation = cursor
					.getString(PROJECTION_LOCATION_INDEX);
			String _eventTimezone = cursor
					.getString(PROJECTION_TIMEZONE_INDEX);
			int _availability = cursor
					.getInt(PROJECTION_AVAILABILITY_INDEX);
			// Events store a start time and a duration, so the end time is turned into dtEnd minus
			// dtStart.
			kEi = new KalenderEvent(_calId, _id, _dtStart, (_dtEnd
					- _dtStart), _title, _description, _eventLocation,
					_eventTimezone, _availability);
			oList.add(kEi);
		}
		cursor.close();

		return oList;
	}

	// Termine in den "ausgewählten" API-Kalender übertragen
	public String checkSaveTermineToKal(ArrayList<KnubbiTermItem> kTitl) {
		int kNewc = 0;
		int kDelc = 0;
		int kModc = 0;
		int kErrc = 0;
		String adapterResStr = "";

		// Needs a selected API calendar; selectedApiKalender must not be null.
		long _kalID = selectedApiKalender.getId();
		String _kalendarTZStr = KnubbiFilter.serverTzStr;

		KnubbiFilter knubbiFilter = null;
		try {
			// A failure leaves the filter null, and items then keep their own duration and
			// tentative availability.
			knubbiFilter = KnubbiFilter.getInstance(prefData); // ???
		} catch (Exception ex) {
		}

		// Events in the calendar are matched against kTitl in three passes: delete the orphans,
		// drop them from the list, then update or insert.
		ArrayList<KalenderEvent> oList = loadKalenderEvents(prefData, _kalID);
		ArrayList<KalenderEvent> deletedList = new ArrayList<KalenderEvent>();

		// 1. Kalendereinträge ohne passenden Termin löschen
		for (KalenderEvent kEi : oList) {
			try {
				// The entry is queued before the delete call, so it leaves oList even if the
				// delete throws; it then counts as an error, not a deletion.
				KnubbiTermItem KTi = findKTI(kTitl, kEi.getDtStart(),
						kEi.getTitle());
				if (KTi == null) {
					deletedList.add(kEi);
					kEi.deleteFromKalender(cr);
					kDelc += 1;
				}
			} catch (Exception ex) {
				kErrc += 1;
			}
		}

		// 2. gelöschte aus der Liste nehmen
		oList.removeAll(deletedList);
		deletedList.clear();

		// 3. Termine aktualisieren oder neu eintragen
		for (KnubbiTermItem KTi : kTitl) {
			try {
				// Availability is tentative by default. A keyword matching the
				// short text overrides it. The keyword also supplies the duration when the item's
				// own duration is zero or negative.
				int _availability = CalendarContract.Events.AVAILABILITY_TENTATIVE;

				// Example: duration 0 and a keyword with a default of 3600000 give a one-hour
				// event; a positive duration of the item is kept.
				long kDauer = KTi.getDura();
				if (knubbiFilter != null) {
					KnubbiKeyword kKw = knubbiFilter.findKeyWordByVal(KTi.getshortText());
					if (kKw != null) {
						_availability = kKw.getKeyDefAvailabilty();
                        if (kDauer <= 0) {
							kDauer = kKw.getKeyDefDur();
						}
					}
				}

				// The start time uses the same date choice as findKTI, so items kept in pass 1 are
				// found again here.
				long kAnfang = KTi.getDate() < 0? KTi.getsubDate() : KTi.getDate();
				KalenderEvent oke = findOke(oList, kAnfang,
						KTi.getshortText());

				// updateInKalender returns the count added to kModc; no new insert is made for the
				// item.
				if (oke != null) {  // im Kalender gefunden => aktualisieren
					kModc += oke
							.updateInKalender(cr,
									_kalID, kAnfang,
									kDauer, KTi.getshortText(),
									KTi.getLongText(),
									KTi.getLocation(),
									_kalendarTZStr,
									_availability);
				} else {
					KalenderEvent newEvent = new KalenderEvent(
							_kalID,
							0,
							kAnfang,
							kDauer,
								KTi.getshortText(),
								KTi.getLongText(),
								KTi.getLocation(),
								_kalendarTZStr,
								_availability);
					// The new provider id is stored on the item.
					long kalEntryID = newEvent.insertIntoKalender(cr);
					KTi.setEventId(kalEntryID); // Event-ID am Termin merken
					kNewc += 1;
				}

			} catch (Exception ex) {
				kErrc += 1;
			}
		}

		oList.clear();

		// Format arguments in order: deleted, modified, new, errors, calendar name.
		adapterResStr = String.format(
				prefData.appContext
						.getString(R.string.termcalendarduamess),
				kDelc, kModc, kNewc, kErrc, selectedApiKalender.getName());
		// A check in debug mode only; it reloads the calendar and adds counts of missing events,
		// location mismatches and titles still ending with the suffix.
		if (prefData.debugMode) {
			int findErr = 0;
			int locErr = 0;
			int titErr = 0;
            // Reloaded after the writes so the check sees the provider's current state; exceptions
            // per item are ignored.
            oList = loadKalenderEvents(prefData, _kalID);

			for (KnubbiTermItem KTi : kTitl) {
				try {
					long kAnfang = (KTi.getDate() < 0 ? KTi.getsubDate() : KTi.getDate());
					long kDauer = KTi.getDura();
					if (knubbiFilter != null) {
						KnubbiKeyword kKw = knubbiFilter.findKeyWordByVal(KTi.getshortText());
						if (kKw != null) {
							if (kDauer <= 0) {
								kDauer = kKw.getKeyDefDur();
							}
						}
					}
					KalenderEvent oke = findOke(oList, kAnfang, KTi.getshortText());

					if (oke != null) {
						if (!KTi.getLocation().equals(oke.getLocation())) {
							locErr++;
						}
						if (oke.getTitle().endsWith(KalenderEvent.TITLE_SUFFIX)) {
							titErr++;
						}
					} else {
						findErr++;
					}
				} catch (Exception ex) {
				}
			}
			oList.clear();
			// The counts are appended to the summary in English, without using the string
			// resource.
			adapterResStr = adapterResStr + ", missEvent: " + findErr
					+ ", missLoc: " + locErr + ", missOrg: " + titErr;
		}
		return adapterResStr;
	}
	/*****************************************************************************************/
	/* external modification of single or all KnubbiTermin */
	/**
	 * Einen oder alle Termine in den Kalender kalId eintragen bzw. dort
	 * aktualisieren; Kalendereintrag identifiziert über Datum + Namen
	 * 
	 * @param kalId
	 * @param single
	 * @param suppressToast
	 * @return
	 */
	public KnubbiAsyncErg addTermineToKal(long kalId, KnubbiTermItem single, boolean suppressToast) {
		int kNewc = 0;
		int kModc = 0;

		String _kalendarTZStr = KnubbiFilter.serverTzStr;

		int _availability;
		
		KnubbiFilter knubbiFilter = null;
		try {
			knubbiFilter = KnubbiFilter.getInstance(prefData); // ???
		} catch (Exception ex) {
		}

		// Loaded once and not refreshed, so several items matching the same day and title all
		// update one event.
		ArrayList<KalenderEvent> oList = loadKalenderEvents(prefData, kalId);

		KnubbiAsyncErg asyncErg;
		// A single item is synced on its own; otherwise every appointment is read from the
		// database and synced.
		if (single != null) {
			_availability = CalendarContract.Events.AVAILABILITY_TENTATIVE;
			long kDauer = single.getDura();
			if (knubbiFilter != null) {
				KnubbiKeyword kKw = knubbiFilter.findKeyWordByVal(single.getshortText());
				if (kKw != null) {
					_availability = kKw.getKeyDefAvailabilty();
					if (kDauer <= 0) {
						kDauer = kKw.getKeyDefDur();
					}
				}
			}
			long kAnfang = (single.getDate() < 0 ? single.getsubDate() : single.getDate());
			KalenderEvent oke = findOke(oList, kAnfang, single.getshortText());
			if (oke != null) {
				kModc += oke
						.updateInKalender(cr,
								kalId, kAnfang,
								kDauer, single.getshortText(),
								single.getLongText(),
								single.getLocation(),
								_kalendarTZStr,
								_availability);
			} else {
				KalenderEvent newEvent = new KalenderEvent(kalId, 0, kAnfang,
                        kDauer, single.getshortText(), single.getLongText(), single.getLocation(), _kalendarTZStr,
						_availability);
				long kalEntryID = newEvent.insertIntoKalender(cr);
				single.setEventId(kalEntryID); // Event-ID am Termin merken
				kNewc += 1;
			}
			String adapterResStr = String.format(
					prefData.appContext
							.getString(R.string.termcalendarduamess),
					0, kModc, kNewc, 0,
							getKalenderNameById(kalId));
			// A single item always reports a count of 1, whether it was updated or inserted.
			asyncErg = new KnubbiAsyncErg(0,
					adapterResStr, "addTermineToKal", 1);
		} else {
			ArrayList<KnubbiTermItem> terminList = new ArrayList<KnubbiTermItem>();
			// The database is closed after reading and again in the catch, which also covers
			// failures while writing to the calendar.
			KnubbiDBAdapter knubbiDB = new KnubbiDBAdapter(prefData);
			try {
				knubbiDB.open();
				knubbiDB.getKnubbiTermine(terminList);
				knubbiDB.close();

				for (KnubbiTermItem KTi : terminList) {
					long kDauer = KTi.getDura();
					_availability = CalendarContract.Events.AVAILABILITY_TENTATIVE;
					if (knubbiFilter != null) {
						KnubbiKeyword kKw = knubbiFilter.findKeyWordByVal(KTi.getshortText());
						if (kKw != null) {
							_availability = kKw.getKeyDefAvailabilty();
							if (kDauer <= 0) {
								kDauer = kKw.getKeyDefDur();
							}
						}
					}
					long kAnfang = KTi.getDate() < 0? KTi.getsubDate() : KTi.getDate();
					KalenderEvent oke = findOke(oList, kAnfang,
							KTi.getshortText());
					if (oke != null) {
						kModc += oke
								.updateInKalender(cr,
										kalId,
										kAnfang,
										kDauer, KTi.getshortText(),
										KTi.getLongText(),
										KTi.getLocation(),
										_kalendarTZStr,
										_availability);
					} else {
						KalenderEvent newEvent = new KalenderEvent(
								kalId,
								0,
								kAnfang,
								kDauer,
								KTi.getshortText(),
								KTi.getLongText(),
								KTi.getLocation(),
								_kalendarTZStr,
								_availability);
						long kalEntryID = newEvent.insertIntoKalender(cr);
						KTi.setEventId(kalEntryID); // Event-ID am Termin merken
						kNewc += 1;
					}
				}
				String adapterResStr = String.format(
						prefData.appContext
								.getString(R.string.termcalendarduamess),
						0, kModc, kNewc, 0, getKalenderNameById(kalId));
				// The reported count is the number of database appointments, not the number of
				// changes.
				asyncErg = new KnubbiAsyncErg(0,
						adapterResStr, "addTermineToKal",
						terminList.size());
			} catch (Exception e) { // ???
				knubbiDB.close();

				// Any failure gives result code -1 and the exception, and it drops any counts
				// gathered so far.
				asyncErg = new KnubbiAsyncErg(-1, "addTermineToKal", 0, e);
			}
		}
		return asyncErg;
	}

	/*****************************************************************************************/
	/* external modification of single or all KnubbiTermin */
	/**
	 * Einen oder alle Termine aus dem Kalender kalId löschen;
	 * Kalendereintrag identifiziert über Datum + Namen
	 * 
	 * @param kalId
	 * @param single
	 * @param suppressToast
	 * @return
	 */
	public KnubbiAsyncErg delTermineFromKal(long kalId, KnubbiTermItem single, boolean suppressToast) {
		int kDelc = 0;

		// Only this app's events (title suffix) are loaded, so a delete of all items leaves the
		// other events in the calendar.
		ArrayList<KalenderEvent> oList = loadKalenderEvents(prefData, kalId);

		KnubbiAsyncErg asyncErg;
		try {
			if (single != null) {
				long kAnfang = (single.getDate() < 0 ? single.getsubDate() : single.getDate());
				// Matched by UTC day and title; when no event matches, nothing is deleted and the
				// count stays 0.
				KalenderEvent oke = findOke(oList, kAnfang, single.getshortText());
				if (oke != null) {
					oke.deleteFromKalender(cr);
					kDelc = 1;
				}
			} else {
				for (KalenderEvent kEi : oList) {
						kEi.deleteFromKalender(cr);
						kDelc += 1;
				}
			}
			String adapterResStr = String.format(
					prefData.appContext
							.getString(R.string.termcalendarduamess),
					kDelc, 0, 0, 0, getKalenderNameById(kalId));
			// Only the deletion count is reported; the modified, new and error places are always
			// 0.
			asyncErg = new KnubbiAsyncErg(0,
					adapterResStr, "delTermineFromKal", kDelc);
		} catch (Exception e) {
			asyncErg = new KnubbiAsyncErg(-1, "delTermineFromKal", 0, e);
		}
		return asyncErg;
	}

}
