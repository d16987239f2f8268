/*
 * Keeps the app's club data in one local SQLite database: Termine, KuK entries, Vorstand,
 * Offiziere, pictures, keywords, clubs with their contact rows, passwords per realm, Mitglieder,
 * and two one-row tables of timestamps per data category. KnubbiDBAdapter is a thin layer over the
 * SQLiteDatabase that the nested knubbiDBOpenHelper hands out; open() must run before any other
 * call and close() ends use. Insert methods turn item objects into ContentValues, while read
 * methods query a fixed projection and append one item per row to a list the caller passes in,
 * adding a single default item when the table is empty. The helper builds the schema on first use
 * and carries older files forward step by step in onUpgrade, including a rebuild of the bilder
 * table that splits old combined picture names into four key fields.
 */
package de.elradex.knubbi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class KnubbiDBAdapter {
	
	/**
	 * Feldermappings der DB
	 */
	
	public static final String
			KEY_ID   = "_id",
			KEY_JAHR   = "jahr",
	
			/**
			 * KuK
			 */
			FIELD_DATE_KUK = "datekuk",
			FIELD_MNAME = "mname",
			FIELD_WNAME = "wname",
			FIELD_KNAME = "kname",
			FIELD_TITLE = "titel",
			
			/**
			 * Vorstand
			 */
			FIELD_DATE_VORST = "datevorst",
			FIELD_ROLE = "role",
			FIELD_VNAME = "vname",
			FIELD_ADRESS = "adress",
			FIELD_TELEFON = "telefon",
			FIELD_BILD_URL = "bild_url",
			
			/**
			 * Offiziere
			 */
			FIELD_DATE_OFFZ = "dateoffz",
			
			/**
			 * Termine
			 */
			FIELD_DATE = "date",
			FIELD_DATE_TERM = "date",
			FIELD_SUBDATE = "subdate",
			FIELD_DURA = "dura",
			FIELD_SHORTTEXT = "shorttext",
			FIELD_LONGTEXT = "longtext",
			FIELD_EVENTID = "calid",
			FIELD_LOCATION = "location",
			
			/**
			 * Bilder 
			 */	
			FIELD_BTYPE = "type",
			FIELD_BCLUB = "club",
			FIELD_BROLE = "role",
			FIELD_BNAME = "name",
			FIELD_BDATE = "bdate",
			FIELD_ORDINAL = "ordinal",
			FIELD_WIDTH = "breite",
			FIELD_HEIGHT = "hoehe",
			FIELD_BILD = "bild",
			
			/**
			 * Keywords
			 */
			FIELD_DATE_KEYWS = "datekeyws",
			FIELD_KDATE = "keydate",
			FIELD_KEYW1 = "keyword1",
			FIELD_KEYW2 = "keyword2",
			FIELD_KEYVALUE = "keyvalue",
			FIELD_KEYDEFDATE = "defdate",
			FIELD_KEYDEFLOC = "defloc",
			
			/**
			 * clubs db fields
			 */
			FIELD_DATE_CLUBS = "dateclubs",
			FIELD_DATE_CLUBSP = "dateclubsp",
			FIELD_ADDON = "addon",
			FIELD_CLUBNAME = "clubname",
			FIELD_CLUBDESC = "clubdesc",
			FIELD_ROLE_LONG = "role_long",
			FIELD_CLUB = "club",
			
			/**
			 * Password
			 */
			FIELD_DATE_PASSW = "datepassw",
			FIELD_REALM = "realm",
			FIELD_PASSWORD = "passw",
			
			/**
			 * Member db
			 */
			FIELD_DATE_MTGL = "datemtgl",
			FIELD_MTGLNAME = "name",
			FIELD_MTGLVNAME = "vorname",
			FIELD_MTGLTELF = "telefonf",
			FIELD_MTGLTELH = "telefonh",
			FIELD_MTGLEMAIL = "email",
			FIELD_MTGLEINTR = "eintritt";

	/**
	 * Each *_COLUMN value is a position within the projection array of one particular query below,
	 * not a position in a CREATE statement, so equal numbers in different groups point at
	 * different columns: 6 is calid in the getAllKnubbiTermineCursor projection but defloc in the
	 * getAllKeywordsCursor projection. Reordering a projection means updating the constants that
	 * read it. The UPDATE_TYPE_* values pick the timestamp column used by getLastUpdChecked,
	 * setLastUpdChecked, getLastModified and setLastModified.
	 */
	public static final int
			// Terminenträge
			ID_COLUMN 			= 0,
			DATE_COLUMN			= 1,
			SUBDATE_COLUMN 		= 2,
			DURA_COLUMN			= 3,
			TITLE_COLUMN 		= 4,
			DEFDATE_COLUMN 		= 5,
			DEFLOC_COLUMN 		= 6,
			EVENTID_COLUMN 		= 6,
			LOCATION_COLUMN 	= 7,
			
			// Keyword-Einträge
			KEYDATE_COLUMN 		= 1,
			KEYW1_COLUMN 		= 2,
			KEYW2_COLUMN 		= 3,
			KEYVAL_COLUMN 		= 4,
			SHORTTEXT_COLUMN 	= 4,
			LONGTEXT_COLUMN 	= 5,
			ADDON_COLUMN 		= 7,
			
			// KuK
			JAHR_COLUMN 	= 0,
			MNAME_COLUMN 	= 1,
			WNAME_COLUMN 	= 2,
			KNAME_COLUMN 	= 3,
			
			// Vorstand/Mitgliedereinträge
			ROLE_COLUMN 		= 1,
			CLUBNAME_COLUMN 	= 1,
			CLUBDESC_COLUMN		= 2,
			CLUB_COLUMN			= 0,
			VNAME_COLUMN 		= 2,
			ADRESS_COLUMN 		= 3,
			TELEFON_COLUMN 		= 4,
			BILDURL_COLUMN	 	= 5,
			ROLELONG_COLUMN 	= 6,
			
			// Bilder
			BILD_BTYPE_COLUMN	= 0,
			BILD_BCLUB_COLUMN	= 1,
			BILD_BROLE_COLUMN	= 2,
			BILD_BNAME_COLUMN 	= 3,
			BILD_BDATE_COLUMN 	= 4,
			BILD_ORDINAL_COLUMN	= 5,
			BILD_WIDTH_COLUMN	= 7,
			BILD_HEIGHT_COLUMN	= 6,
			BILD_ADDON_COLUMN	= 9,
			BILD_BILD_COLUMN	= 8,
			
			// Passwords
			REALM_COLUMN = 0,
			PASSWORD_COLUMN = 1,
			
			// Mitgliedereinträge
			MTGLNAME_COLUMN = 1,
			MTGLVNAME_COLUMN = 2,
			MTGLEINTR_COLUMN = 3,
			MTGLTELF_COLUMN = 4,
			MTGLTELH_COLUMN = 5,
			MTGLEMAIL_COLUMN = 6,
			
			// Update types für getLastUpdChecked()/getLastModified()
			UPDATE_TYPE_TERM 	= 1,
			UPDATE_TYPE_KUK 	= 2,
			UPDATE_TYPE_VORST 	= 3,
			UPDATE_TYPE_OFFZ 	= 4,
			UPDATE_TYPE_KEYW 	= 5,
			UPDATE_TYPE_NGHB 	= 6,
			UPDATE_TYPE_NGHBP 	= 7,
			UPDATE_TYPE_PW 		= 8,
			UPDATE_TYPE_MTGL 	= 9,
			
			// updated_checked/updated_modified Spalten
			UPDATE_COLUMN_TERM 	= 0,
			UPDATE_COLUMN_KUK 	= 1;
			
	


	/**
	 * Several FIELD_* constants above share a string, for example "date", "role", "club" and
	 * "name", because they name columns of different tables; only the table passed with them
	 * decides which column is meant.
	 */
	private static final String DATABASE_NAME = "knubbi.db";
	/**
	 * Passed to the open helper; when the stored file has a lower version, getWritableDatabase
	 * calls onUpgrade with that version as oldVersion, and the steps there reach exactly 28, so
	 * raising this number also needs a new step.
	 */
	private static final int DATABASE_VERSION = 28;
	private static final String DATATERM_TABLE = "knubbiTermine";
	private static final String DATAKUK_TABLE = "kuk";
	private static final String DATAVORST_TABLE = "vorst";
	private static final String DATAOFFZ_TABLE = "offz";
	/**
	 * DATABILD_CREATE and recreate_bild_table's create statement spell the table as the literal
	 * "bilder", so this name and that literal must stay equal.
	 */
	private static final String DATABILD_TABLE = "bilder";
	private static final String DATAKEYS_TABLE = "keywords";
	private static final String DATACLUBS_TABLE = "clubs";
	private static final String DATACLUBDATA_TABLE = "clubsdata";
	private static final String DATAUPD_TABLE = "lastUpdated";
	private static final String DATAMOD_TABLE = "lastModified";
	private static final String DATAPASSWORD_TABLE = "passwords";
	private static final String DATAMTGL_TABLE = "mitglieder";

	/**
	 * Null until open() runs; every data method dereferences it, so calling one before open()
	 * throws a NullPointerException.
	 */
	private SQLiteDatabase db;
	private knubbiDBOpenHelper dbHelper;
	/**
	 * Only open() sets this flag.
	 */
	private boolean isWriteable = false;
	
	/**
	 * Supplies the application context for the helper and pd.verein, the club whose pictures
	 * getBilder and getBilderWoPics return when allClubs is false.
	 */
	private PreferenceData pd = null;

	/**
	 * Building the helper does not touch the file yet; the database is created or upgraded only
	 * when open() first asks for it.
	 */
	public KnubbiDBAdapter(PreferenceData pd) {
		this.pd = pd;
		dbHelper = new knubbiDBOpenHelper(this.pd.appContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * close the db
	 */
	public void close() {
		// Requires a prior open(); after this the adapter needs open() again before further calls.
		db.close();
	}

	/**
	 * open the db
	 * 
	 * @throws SQLiteException
	 */
	public void open() throws SQLiteException {
		// getWritableDatabase runs onCreate for a new file, or onUpgrade when the stored version
		// is below 28, before it returns; a failure to open surfaces as SQLiteException.
		db = dbHelper.getWritableDatabase();
		isWriteable = true;
	}

	public boolean getWriteable() {
		return isWriteable;
	}

	/**
	 * A bulk reload can wrap a removeAll* call and many inserts between this and commitTransaction
	 * so they take effect together; every start needs exactly one matching commit or rollback on
	 * the same thread.
	 */
	public void startTransaction() {
		db.beginTransaction();
	}

	public void commitTransaction() {
		// Marking the transaction successful before ending it is what keeps the changes; ending
		// without it, as rollbackTransaction does, undoes everything since startTransaction.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void rollbackTransaction() {
		db.endTransaction();
	}

	/**
	 * Insert Keyword into the DB
	 */
	public long insertKeyword(int id, KnubbiKeyword keyword) {
		// Unpacks the keyword item into the column-level overload, taking its definition time
		// string and location for the defdate and defloc columns.
		return insertKeyword(id, keyword.getDate(), keyword.getKeyWord1(),
				keyword.getKeyWord2(), keyword.getKeyValue(),
				keyword.getKeyDefTimeStr(), keyword.getKeyDefLocation());
	}
	
	/**
	 * Returns the new row ID, or -1 when SQLite rejects the row, for instance a second row with
	 * the same _id, which is the primary key of keywords; the failure is only printed to stderr
	 * and nothing is thrown to the caller.
	 */
	public long insertKeyword(int id, long date, String key1, String key2, String value, String dates, String location) {
		ContentValues newTermValues = new ContentValues();
		long insert = -1;

		// Assign values for each row.
		newTermValues.put(KEY_ID, id);
		newTermValues.put(FIELD_KDATE, date);
		newTermValues.put(FIELD_KEYW1, key1);
		newTermValues.put(FIELD_KEYW2, key2);
		newTermValues.put(FIELD_KEYVALUE, value);
		newTermValues.put(FIELD_KEYDEFDATE, dates);
		newTermValues.put(FIELD_KEYDEFLOC, location);

		insert = db.insert(DATAKEYS_TABLE, null, newTermValues);
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: inserting "+key1+" failed");
		}

		return insert;
	}

	/**
	 * Insert Termin into the DB
	 */
	public long insertTermin(int id, KnubbiTermItem termin) {
		// Create a new row of values to insert.
		ContentValues newTermValues = new ContentValues();
		// Returns the new row ID or -1 on a rejected row such as a repeated _id.
		long insert = -1;
		// Assign values for each row.
		newTermValues.put(KEY_ID, id);
		// A negative date or subdate is stored as 0, and getKnubbiTermine turns a stored 0 back
		// into -1, so -1 round-trips as -1 while a real 0 also comes back as -1.
		if (termin.getDate() >= 0) {
			newTermValues.put(FIELD_DATE_TERM, termin.getDate());
		} else {
			newTermValues.put(FIELD_DATE_TERM, 0);
		}
		if (termin.getsubDate() >= 0) {
			newTermValues.put(FIELD_SUBDATE, termin.getsubDate());
		} else {
			newTermValues.put(FIELD_SUBDATE, 0);
		}
		newTermValues.put(FIELD_DURA, termin.getDura());
		newTermValues.put(FIELD_SHORTTEXT, termin.getshortText());
		newTermValues.put(FIELD_LONGTEXT, termin.getLongText());
		// calid holds the item's event ID as an integer column; getKnubbiTermine reads it back as
		// long.
		newTermValues.put(FIELD_EVENTID, termin.getEventId());
		newTermValues.put(FIELD_LOCATION, termin.getLocation());

		// Insert the row.
		insert = db.insert(DATATERM_TABLE, null, newTermValues);
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: inserting "+termin.getshortText()+" failed");
		}

		return insert;
	}

	/**
	 * Insert KuK into the DB
	 */
	public long insertKuk(int id, KnubbiKuKItem kuk) {
		// Create a new row of values to insert.
		ContentValues newTermValues = new ContentValues();
		long insert = -1;
		// Assign values for each row.
		newTermValues.put(KEY_JAHR, Integer.valueOf(kuk.getJahr()));
		newTermValues.put(FIELD_MNAME, kuk.getMName());
		newTermValues.put(FIELD_WNAME, kuk.getWName());
		newTermValues.put(FIELD_KNAME, kuk.getKName());
		newTermValues.put(FIELD_TITLE, kuk.getKoeKa());

		// Insert the row.
		insert = db.insert(DATAKUK_TABLE, null, newTermValues);
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: inserting "+kuk.getJahr()+" failed");
		}

		return insert;
	}

	/**
	 * The caller's id becomes the primary key of vorst, so ids must differ within one reload or
	 * later rows fail with -1.
	 */
	public long insertVorst(int id, KnubbiVorstItem vorst) {
		// Create a new row of values to insert.
		ContentValues newTermValues = new ContentValues();
		long insert = -1;
		// Assign values for each row.
		newTermValues.put(KEY_ID, id);
		newTermValues.put(FIELD_ROLE, vorst.getRole());
		newTermValues.put(FIELD_VNAME, vorst.getVName());
		newTermValues.put(FIELD_ADRESS, vorst.getAdress());
		newTermValues.put(FIELD_TELEFON, vorst.getTelefon());
		newTermValues.put(FIELD_BILD_URL, vorst.getBildURL());

		// Insert the row.
		insert = db.insert(DATAVORST_TABLE, null, newTermValues);
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: inserting "+vorst.getRole()+" failed");
		}

		return insert;
	}

	/**
	 * Offiziere
	 */
	public long insertOffz(int id, KnubbiOffzItem offz) {
		// Create a new row of values to insert.
		ContentValues newTermValues = new ContentValues();
		// Same row layout as vorst, written to the offz table; the id must be unique there.
		long insert = -1;
		// Assign values for each row.
		newTermValues.put(KEY_ID, id);
		newTermValues.put(FIELD_ROLE, offz.getRole());
		newTermValues.put(FIELD_VNAME, offz.getVName());
		newTermValues.put(FIELD_ADRESS, offz.getAdress());
		newTermValues.put(FIELD_TELEFON, offz.getTelefon());
		newTermValues.put(FIELD_BILD_URL, offz.getBildURL());

		// Insert the row.
		insert = db.insert(DATAOFFZ_TABLE, null, newTermValues);
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: inserting "+offz.getRole()+" failed");
		}

		return insert;
	}

	/**
	 * realm is the primary key of passwords, so inserting a realm that already exists returns -1;
	 * updatePassword changes an existing entry instead.
	 */
	public long insertPassword(String realm, String password) {
		// Create a new row of values to insert.
		ContentValues newPwValues = new ContentValues();
		long insert = -1;
		// Assign values for each row.
		newPwValues.put(FIELD_REALM, realm);
		newPwValues.put(FIELD_PASSWORD, password);

		// Insert the row.
		insert = db.insert(DATAPASSWORD_TABLE, null, newPwValues);
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: inserting password failed");
		}

		return insert;
	}

	/**
	 * Returns the number of rows changed, 1 when the realm exists and 0 otherwise, and never
	 * inserts; String.valueOf turns a null realm into the text "null", which is what the where
	 * clause then compares against.
	 */
	public long updatePassword(String realm, String password) {
		ContentValues newPwValues = new ContentValues();
		long update = -1;
		// Assign values for each row.
		newPwValues.put(FIELD_PASSWORD, password);

		// update the row.
		update = db.update(DATAPASSWORD_TABLE, newPwValues, FIELD_REALM+" = ?",
							new String[] { String.valueOf(realm) });
		if (update < 0) {
			System.err.println("KnubbiDBAdapter: updating password failed");
		}

		return update;
	}

	/**
	 * club must hold at least three strings, in the order club, clubname, clubdesc; id is not
	 * stored.
	 */
	public long insertClub(int id, String[] club) {
		// Create a new row of values to insert.
		ContentValues newTermValues = new ContentValues();
		long insert = -1;
		// Assign values for each row.
		newTermValues.put(FIELD_CLUB, club[0]);
		newTermValues.put(FIELD_CLUBNAME, club[1]);
		newTermValues.put(FIELD_CLUBDESC, club[2]);

		// Insert the row.
		insert = db.insert(DATACLUBS_TABLE, null, newTermValues);
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: inserting "+club[0]+" failed");
		}

		return insert;
	}

	/**
	 * Writes one contact row of a club into clubsdata, keyed by the caller's id; getNeighbours
	 * later selects these rows by the club value.
	 */
	public long insertNeighbour(int id, KnubbiNghbItem neighbour) {
		// Create a new row of values to insert.
		ContentValues newTermValues = new ContentValues();
		long insert = -1;
		// Assign values for each row.
		newTermValues.put(KEY_ID, id);
		newTermValues.put(FIELD_CLUB, neighbour.getClub());
		newTermValues.put(FIELD_ROLE, neighbour.getRole());
		newTermValues.put(FIELD_VNAME, neighbour.getVName());
		newTermValues.put(FIELD_ADRESS, neighbour.getAdress());
		newTermValues.put(FIELD_TELEFON, neighbour.getTelefon());
		newTermValues.put(FIELD_ADDON, neighbour.getAddon());
		newTermValues.put(FIELD_ROLE_LONG, neighbour.getLongRole());
		newTermValues.put(FIELD_BILD_URL, neighbour.getBildURL());

		// Insert the row.
		insert = db.insert(DATACLUBDATA_TABLE, null, newTermValues);
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: inserting "+neighbour.getRole()+" failed");
		}

		return insert;
	}

	/**
	 * The id becomes the primary key of mitglieder; eintritt is stored in a long column.
	 */
	public long insertMitglied(int id, KnubbiMtglItem mtgl) {
		// Create a new row of values to insert.
		ContentValues newTermValues = new ContentValues();
		long insert = -1;
		// Assign values for each row.
		newTermValues.put(KEY_ID, id);
		newTermValues.put(FIELD_MTGLNAME, mtgl.getName());
		newTermValues.put(FIELD_MTGLVNAME, mtgl.getVName());
		newTermValues.put(FIELD_MTGLEINTR, mtgl.getEintritt());
		newTermValues.put(FIELD_MTGLTELF, mtgl.getTelf());
		newTermValues.put(FIELD_MTGLTELH, mtgl.getTelh());
		newTermValues.put(FIELD_MTGLEMAIL, mtgl.getEmail());

		// Insert the row.
		insert = db.insert(DATAMTGL_TABLE, null, newTermValues);
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: inserting "+mtgl.getName()+" failed");
		}

		return insert;
	}

	/**
	 * removing...
	 */
	public void removeAllKeywords() {
		// The where clause "1" is true for every row, so the whole table is emptied; the row count
		// SQLite returns is discarded here and in the other removeAll methods.
		db.delete(DATAKEYS_TABLE, "1", null);
	}

	public void removeAllTermine() {
		db.delete(DATATERM_TABLE, "1", null);
	}

	public void removeAllKuks() {
		db.delete(DATAKUK_TABLE, "1", null);
	}

	public void removeAllVorst() {
		db.delete(DATAVORST_TABLE, "1", null);
	}

	public void removeAllOffz() {
		db.delete(DATAOFFZ_TABLE, "1", null);
	}

	public void removeAllBild() {
		db.delete(DATABILD_TABLE, "1", null);
	}

	public void removeAllClubs() {
		db.delete(DATACLUBS_TABLE, "1", null);
	}
	
	public void removeAllPasswords() {
		db.delete(DATAPASSWORD_TABLE, "1", null);
	}
	
	public void removeAllMitglieder() {
		db.delete(DATAMTGL_TABLE, "1", null);
	}
	
	/**
	 * Deletes at most one row, since realm is the key of the passwords table.
	 */
	public void removePasswordForRealm(String realm) {
		db.delete(DATAPASSWORD_TABLE, FIELD_REALM+" = ?", new String[] { String.valueOf(realm) });
	}

	public void removeAllClubData() {
		db.delete(DATACLUBDATA_TABLE, "1", null);
	}

	/**
	 * The caller owns the returned cursor and must close it; without ORDER BY the row order is
	 * whatever SQLite returns.
	 */
	public Cursor getAllKeywordsCursor() {
		return db.query(DATAKEYS_TABLE, new String[] { KEY_ID, FIELD_KDATE,
						FIELD_KEYW1, FIELD_KEYW2, FIELD_KEYVALUE, FIELD_KEYDEFDATE, FIELD_KEYDEFLOC },
						null, null, null, null, null);
	}

	/**
	 * Projection order fixes the Termine column constants: _id 0, date 1, subdate 2, dura 3,
	 * shorttext 4, longtext 5, calid 6, location 7.
	 */
	public Cursor getAllKnubbiTermineCursor() {
		return db
				.query(DATATERM_TABLE, new String[] { KEY_ID, FIELD_DATE_TERM,
						FIELD_SUBDATE, FIELD_DURA, FIELD_SHORTTEXT, FIELD_LONGTEXT,
						FIELD_EVENTID, FIELD_LOCATION }, null, null, null, null,
						null);
	}

	/**
	 * Projection order fixes the KuK constants: jahr 0, mname 1, wname 2, kname 3, titel 4.
	 */
	public Cursor getAllKnubbiKukCursor() {
		return db.query(DATAKUK_TABLE, new String[] { KEY_JAHR, FIELD_MNAME,
				FIELD_WNAME, FIELD_KNAME, FIELD_TITLE }, null, null, null,
				null, null);
	}

	/**
	 * Shares its projection layout with getAllKnubbiOffzCursor, which is why one set of constants
	 * serves both tables.
	 */
	public Cursor getAllKnubbiVorstCursor() {
		return db.query(DATAVORST_TABLE, new String[] { KEY_ID, FIELD_ROLE,
				FIELD_VNAME, FIELD_ADRESS, FIELD_TELEFON, FIELD_BILD_URL }, null, null,
				null, null, null);
	}

	public Cursor getAllKnubbiOffzCursor() {
		return db.query(DATAOFFZ_TABLE, new String[] { KEY_ID, FIELD_ROLE,
				FIELD_VNAME, FIELD_ADRESS, FIELD_TELEFON, FIELD_BILD_URL }, null, null,
				null, null, null);
	}
	
	/**
	 * Column order club 0, clubname 1, clubdesc 2 is what CLUB_COLUMN, CLUBNAME_COLUMN and
	 * CLUBDESC_COLUMN read.
	 */
	public Cursor getAllClubsCursor() {
		return db.query(DATACLUBS_TABLE, new String[] { FIELD_CLUB, FIELD_CLUBNAME,
				FIELD_CLUBDESC }, null, null, null, null, null);
	}

	public Cursor getAllPasswordsCursor() {
		return db.query(DATAPASSWORD_TABLE,
						new String[] { FIELD_REALM, FIELD_PASSWORD },
						null, null, null, null, null);
	}

	/**
	 * Because realm is the primary key, the cursor holds zero or one row.
	 */
	public Cursor getPasswordCursorForRealm(String realm) {
		String where = FIELD_REALM+" = ?";
		return db.query(DATAPASSWORD_TABLE,
						new String[] { FIELD_REALM, FIELD_PASSWORD },
						where, new String[] { String.valueOf(realm) }, null, null, null);
	}

	/**
	 * Projection order club, role, vname, adress, telefon, bild_url, role_long, addon matches
	 * CLUB_COLUMN through ADDON_COLUMN (0 to 7).
	 */
	public Cursor getClubNeighboursCursor(String club) {
		String where = FIELD_CLUB + " = ?";
		return db.query(DATACLUBDATA_TABLE, new String[] {
						FIELD_CLUB, FIELD_ROLE, FIELD_VNAME,
						FIELD_ADRESS, FIELD_TELEFON,
						FIELD_BILD_URL, FIELD_ROLE_LONG, FIELD_ADDON }, where,
						new String[] { String.valueOf(club) },
						null, null, null);
	}

	/**
	 * @param order sort order of the query
	 */
	public Cursor getAllKnubbiMtglCursor(String order) {
		// order is used as the ORDER BY clause, for example FIELD_MTGLNAME + " ASC"; null leaves
		// the row order to SQLite.
		return db.query(DATAMTGL_TABLE, new String[] {	KEY_ID, FIELD_MTGLNAME,
														FIELD_MTGLVNAME, FIELD_MTGLEINTR, FIELD_MTGLTELF,
														FIELD_MTGLTELH, FIELD_MTGLEMAIL},
						null, null, null, null, order);
	}

	/**
	 * get number of Keywords in db
	 * 
	 * @return number of Keywords
	 */
	public int getKnubbiKeywordCount() {
		// getCount does not depend on the cursor position, so the full keyword query here only
		// serves to count rows.
		Cursor odCursor = getAllKeywordsCursor();
		odCursor.moveToFirst();
		int nKeys = odCursor.getCount();
		odCursor.close();
		return nKeys;
	}

	/**
	 * get the date of the first keyword in db
	 * 
	 * @return general keyword date
	 */
	public long getKnubbiKeywordDate() {
		// Reads keydate from the first returned row only, and with no ORDER BY which keyword that
		// is follows SQLite's row order; the table needs at least one row, as reading from an
		// empty cursor throws.
		long latestDate;
		Cursor odCursor = getAllKeywordsCursor();
		odCursor.moveToFirst();
		latestDate = odCursor.getLong(KEYDATE_COLUMN);
		odCursor.close();
		return latestDate;
	}

	/**
	 * convert keyword db fields to arraylist.
	 * 
	 * @param keywords
	 */
	public void getKnubbiKeywords(ArrayList<KnubbiKeyword> keywords) {
		long date;
		String key1, key2, value, dates, location;
		int id;

		// Appends to the given list without clearing it, and unlike the other list readers it adds
		// nothing when the table is empty.
		Cursor odCursor = getAllKeywordsCursor();
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		// The loop runs count times and advances once per pass, so it visits rows 0 to count-1
		// without checking moveToNext's result.
		for (int i = 0; i < count; i++) {
			id = odCursor.getInt(ID_COLUMN);
			date = odCursor.getLong(KEYDATE_COLUMN);
			key1 = odCursor.getString(KEYW1_COLUMN);
			key2 = odCursor.getString(KEYW2_COLUMN);
			value = odCursor.getString(KEYVAL_COLUMN);
			dates = odCursor.getString(DEFDATE_COLUMN);
			location = odCursor.getString(DEFLOC_COLUMN);
			keywords.add(new KnubbiKeyword(id, date, key1, key2, value,
							dates, location));
			odCursor.moveToNext();
		}
		odCursor.close();
	}

	/**
	 * convert termin db fields to arraylist
	 * 
	 * @param termine
	 */
	public void getKnubbiTermine(ArrayList<KnubbiTermItem> termine) {
		long date, subdate, eventId, dura;
		String shortTxt, longTxt, location;

		// Appends to the list without clearing it.
		Cursor odCursor = getAllKnubbiTermineCursor();
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count == 0) {
			// Empty table: one item titled "keine Termine" starting now, with subdate -1, event ID
			// 0 and a duration of 2*60*60*1000 = 7,200,000 ms, which is two hours.
			dura = 2 * 60 * 60 * 1000;
			long now = System.currentTimeMillis();
			termine.add(new KnubbiTermItem(now, -1, dura, "keine Termine", "", 0, ""));
		} else {
			for (int i = 0; i < count; i++) {
				// A stored 0 means insertTermin got a negative date, so it becomes -1 again.
				date = odCursor.getLong(DATE_COLUMN);
				if (date == 0)
					date = -1;
				subdate = odCursor.getLong(SUBDATE_COLUMN);
				if (subdate == 0)
					subdate = -1;
				dura = odCursor.getLong(DURA_COLUMN);
				// TITLE_COLUMN is 4, which in the Termine projection is shorttext.
				shortTxt = odCursor.getString(TITLE_COLUMN);
				longTxt = odCursor.getString(LONGTEXT_COLUMN);
				// EVENTID_COLUMN 6 is calid and LOCATION_COLUMN 7 is location in this projection.
				eventId = odCursor.getLong(EVENTID_COLUMN);
				location = odCursor.getString(LOCATION_COLUMN);
				termine.add(new KnubbiTermItem(date, subdate, dura, shortTxt,
										longTxt, eventId, location));
				odCursor.moveToNext();
			}
		}
		odCursor.close();
	}

	/**
	 * convert kuk db fields to arraylist
	 * 
	 * @param kuks
	 */
	public void getKnubbiKuks(ArrayList<KnubbiKuKItem> kuks) {
		String jahr, mName, wName, kName, koeKa;

		// jahr is read as an int and turned into its decimal text, so a stored 1999 becomes
		// "1999"; the empty-table item uses "0" and the title "keine Könige".
		Cursor odCursor = getAllKnubbiKukCursor();
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count == 0) {
			jahr = Integer.valueOf(0).toString();
			kuks.add(new KnubbiKuKItem(jahr, "", "", "", "keine Könige"));
		} else {
			for (int i = 0; i < count; i++) {
				jahr = Integer.valueOf(odCursor.getInt(JAHR_COLUMN)).toString();
				mName = odCursor.getString(MNAME_COLUMN);
				wName = odCursor.getString(WNAME_COLUMN);
				kName = odCursor.getString(KNAME_COLUMN);
				koeKa = odCursor.getString(TITLE_COLUMN);
				kuks.add(new KnubbiKuKItem(jahr, mName, wName, kName, koeKa));
				odCursor.moveToNext();
			}
		}
		odCursor.close();
	}

	/**
	 * Returns the first vorst row whose role and vname both match, or null when none does; the
	 * item reuses the arguments for role and vName and takes adress, telefon and bild_url from the
	 * row.
	 */
	public KnubbiVorstItem getVorst(String role, String vName) {
		String where = FIELD_ROLE+" = ? and "+FIELD_VNAME+" = ?";
		String[] whereArgs = {role, vName};
		Cursor odCursor = db.query(DATAVORST_TABLE, new String[] { KEY_ID, 
						FIELD_ROLE, FIELD_VNAME, FIELD_ADRESS, FIELD_TELEFON, FIELD_BILD_URL }, 
						where, whereArgs, null, null, null);
		KnubbiVorstItem vorstm = null;
		
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count > 0) {			
			vorstm = new KnubbiVorstItem(role, vName, odCursor.getString(ADRESS_COLUMN),
					odCursor.getString(TELEFON_COLUMN), odCursor.getString(BILDURL_COLUMN));

		}
		odCursor.close();
		return vorstm;
	}
	
	/**
	 * convert vorstand db fields to arraylist
	 * 
	 * @param vorsts
	 */
	public void getKnubbiVorst(ArrayList<KnubbiVorstItem> vorsts) {
		// An empty table yields one item with role "?" and vName "kein Vorstand".
		String role, vName, adress, telefon, BildURL;

		Cursor odCursor = getAllKnubbiVorstCursor();
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count == 0) {
			vorsts.add(new KnubbiVorstItem("?", "kein Vorstand", "", "", ""));
		} else {
			for (int i = 0; i < count; i++) {
				role = odCursor.getString(ROLE_COLUMN);
				vName = odCursor.getString(VNAME_COLUMN);
				adress = odCursor.getString(ADRESS_COLUMN);
				telefon = odCursor.getString(TELEFON_COLUMN);
				BildURL = odCursor.getString(BILDURL_COLUMN);
				vorsts.add(new KnubbiVorstItem(role, vName, adress, telefon, BildURL));
				odCursor.moveToNext();
			}
		}
		odCursor.close();
	}
	
	/**
	 * Same lookup as getVorst against the offz table; null when no row matches both role and
	 * vname.
	 */
	public KnubbiOffzItem getOffz(String role, String vName) {
		String where = FIELD_ROLE+" = ? and "+FIELD_VNAME+" = ?";
		String[] whereArgs = {role, vName};
		Cursor odCursor = db.query(DATAOFFZ_TABLE, new String[] { KEY_ID, 
						FIELD_ROLE, FIELD_VNAME, FIELD_ADRESS, FIELD_TELEFON, FIELD_BILD_URL }, 
						where, whereArgs, null, null, null);
		KnubbiOffzItem offzm = null;
		
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count > 0) {			
			offzm = new KnubbiOffzItem(role, vName, odCursor.getString(ADRESS_COLUMN),
							odCursor.getString(TELEFON_COLUMN), odCursor.getString(BILDURL_COLUMN));

		}
		odCursor.close();
		return offzm;
	}
	
	/**
	 * convert offiziere db fields to arraylist
	 * 
	 * @param offzs
	 */
	public void getKnubbiOffz(ArrayList<KnubbiOffzItem> offzs) {
		// An empty table yields one item with role "?" and vName "keine Offiziere".
		String role, vName, adress, telefon, BildURL;

		Cursor odCursor = getAllKnubbiOffzCursor();
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count == 0) {
			offzs.add(new KnubbiOffzItem("?", "keine Offiziere", "", "", ""));
		} else {
			for (int i = 0; i < count; i++) {
				role = odCursor.getString(ROLE_COLUMN);
				vName = odCursor.getString(VNAME_COLUMN);
				adress = odCursor.getString(ADRESS_COLUMN);
				telefon = odCursor.getString(TELEFON_COLUMN);
				BildURL = odCursor.getString(BILDURL_COLUMN);
				offzs.add(new KnubbiOffzItem(role, vName, adress, telefon, BildURL));
				odCursor.moveToNext();
			}
		}
		odCursor.close();
	}
	
	/**
	 * Matches on name and vorname together and returns null when nothing matches; eintritt is read
	 * with getString here, so a stored number arrives as its text form.
	 */
	public KnubbiMtglItem getMtgl(String fName, String vName) {
		String where = FIELD_MTGLNAME+" = ? and "+FIELD_MTGLVNAME+" = ?";
		String[] whereArgs = {fName, vName};
		Cursor odCursor = db.query(DATAMTGL_TABLE, new String[] { KEY_ID, 
						FIELD_MTGLNAME, FIELD_MTGLVNAME, FIELD_MTGLEINTR, FIELD_MTGLTELF,
						FIELD_MTGLTELH, FIELD_MTGLEMAIL }, where, whereArgs, null, null, null);
		KnubbiMtglItem mtgl = null;
		
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count > 0) {
			mtgl = new KnubbiMtglItem(	fName, vName,
										odCursor.getString(MTGLEINTR_COLUMN),
										odCursor.getString(MTGLTELF_COLUMN),
										odCursor.getString(MTGLTELH_COLUMN),
										odCursor.getString(MTGLEMAIL_COLUMN));
		}
		odCursor.close();
		return mtgl;
	}
	

	/**
	 * convert mitgliederliste db fields to arraylist
	 * 
	 * @param mtgl
	 */
	public void getKnubbiMtgl(ArrayList<KnubbiMtglItem> mtgl, String order) {
		// An empty table yields one item with name "Mitglieder", vorname "keine" and eintritt 0;
		// otherwise rows come in the order passed through to getAllKnubbiMtglCursor.
		String mtglName, vName, telf, telh, email;
		long eintritt;

		Cursor odCursor = getAllKnubbiMtglCursor(order);
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count == 0) {
			eintritt = 0;
			mtgl.add(new KnubbiMtglItem("Mitglieder", "keine", eintritt, "", "", ""));
		} else {
			for (int i = 0; i < count; i++) {
				mtglName = odCursor.getString(MTGLNAME_COLUMN);
				vName = odCursor.getString(MTGLVNAME_COLUMN);
				eintritt = odCursor.getLong(MTGLEINTR_COLUMN);
				telf = odCursor.getString(MTGLTELF_COLUMN);
				telh = odCursor.getString(MTGLTELH_COLUMN);
				email = odCursor.getString(MTGLEMAIL_COLUMN);
				mtgl.add(new KnubbiMtglItem(mtglName, vName, eintritt, telf, telh, email));
				odCursor.moveToNext();
			}
		}
		odCursor.close();
	}
	
	/**
	 * get passwords db fields to arraylist
	 * @param passwords
	 */
	public void getAllPasswords(ArrayList<String[]> passwords) {
		// Each list element is a two-entry array {realm, password}; an empty table yields
		// {"keine", "Passwörter"}.
		String realm, pw;

		Cursor odCursor = getAllPasswordsCursor();
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count == 0) {
			realm = "keine";
			pw = "Passwörter";
			String[] newPwd = { realm, pw };
			passwords.add(newPwd);
		} else {
			for (int i = 0; i < count; i++) {
				realm = odCursor.getString(REALM_COLUMN);
				pw = odCursor.getString(PASSWORD_COLUMN);
				String[] newPwd = { realm, pw };
				passwords.add(newPwd);
				odCursor.moveToNext();
			}
		}
		
		odCursor.close();
	}
	
	/**
	 * Get password for a certain realm
	 * @param realm
	 * @return the password for given realm
	 */
	public String getPasswordForRealm(String realm) {
		// Returns null when the realm is not stored; the count check only accepts exactly one row,
		// which the realm key guarantees at most.
		String password = null;
		
		Cursor odCursor = getPasswordCursorForRealm(realm);
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count == 1) {
			password = odCursor.getString(PASSWORD_COLUMN);
		}
		odCursor.close();
		
		return password;
	}

	/**
	 * convert clubs db fields to arraylist
	 * 
	 * @param clubs
	 */
	public void getClubs(ArrayList<String[]> clubs) {
		// Each element is {club, clubname, clubdesc}; an empty table yields {"keiner", "keine
		// Nachbarn", ""}.
		String clubname, clubData, clubDesc;

		Cursor odCursor = getAllClubsCursor();
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count == 0) {
			clubname = "keiner";
			clubData = "keine Nachbarn";
			clubDesc = "";
			String[] newNeighbour = { clubname, clubData, clubDesc };
			clubs.add(newNeighbour);
		} else {
			for (int i = 0; i < count; i++) {
				clubname = odCursor.getString(CLUB_COLUMN);
				clubData = odCursor.getString(CLUBNAME_COLUMN);
				clubDesc = odCursor.getString(CLUBDESC_COLUMN);
				String[] newNeighbour = { clubname, clubData, clubDesc };
				clubs.add(newNeighbour);
				odCursor.moveToNext();
			}
		}
		
		odCursor.close();
	}

	/**
	 * convert clubs db fields to array
	 */
	public String[] getClub(String club) {
		// Returns the first clubs row with the given club as a three-entry array in the same order
		// as getClubs, or null when there is none.
		String clubname = null, clubData = null, clubDesc = null;
		String[] newNeighbour = null;

		String where = FIELD_CLUB+" = ?";
		Cursor odCursor = db.query(DATACLUBS_TABLE, new String[] { FIELD_CLUB, FIELD_CLUBNAME,
				FIELD_CLUBDESC }, where, new String[] { String.valueOf(club) }, null, null, null);
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count > 0) {
			clubname = odCursor.getString(CLUB_COLUMN);
			clubData = odCursor.getString(CLUBNAME_COLUMN);
			clubDesc = odCursor.getString(CLUBDESC_COLUMN);
			newNeighbour = new String[] { clubname, clubData, clubDesc };
		}
		
		odCursor.close();
		
		return newNeighbour;
	}
	
	/**
	 * Returns the first clubsdata row matching club, role and vname together, or null; the item
	 * reuses the three arguments and reads the other fields by the neighbour column constants.
	 */
	public KnubbiNghbItem getNeighbour(String club, String role, String vname) {
		String where = FIELD_CLUB + " = ? and " + FIELD_ROLE + " = ? and " + FIELD_VNAME + " = ?";
		String[] whereArgs = {club, role, vname};
		Cursor odCursor = db.query(DATACLUBDATA_TABLE, new String[] {
								FIELD_CLUB, FIELD_ROLE, FIELD_VNAME,
								FIELD_ADRESS, FIELD_TELEFON,
								FIELD_BILD_URL, FIELD_ROLE_LONG, FIELD_ADDON }, where, whereArgs,
								null, null, null);
		KnubbiNghbItem neighbourn = null;
		
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count > 0) {			
			neighbourn = new KnubbiNghbItem(club, role, vname, odCursor.getString(ADRESS_COLUMN),
							odCursor.getString(TELEFON_COLUMN), odCursor.getString(ADDON_COLUMN),
							odCursor.getString(ROLELONG_COLUMN), odCursor.getString(BILDURL_COLUMN));

		}
		odCursor.close();
		return neighbourn;
	}

	/**
	 * convert neighbourlist db fields to arraylist
	 * 
	 * @param neighbours
	 */
	public void getNeighbours(ArrayList<KnubbiNghbItem> neighbours, String club) {
		// With no rows for the club, one item with role "keine" and vName "keine Nachbarn" is
		// added, keeping the requested club so the caller can still tell which club it asked for.
		String clubname, role, vName, adress, telefon, addon, role_long, bild;

		Cursor odCursor = getClubNeighboursCursor(club);
		odCursor.moveToFirst();
		int count = odCursor.getCount();
		if (count == 0) {
			role = "keine";
			vName = "keine Nachbarn";
			adress = "";
			telefon = "";
			addon = "";
			role_long = "";
			bild = "";
			neighbours.add(new KnubbiNghbItem(club, role, vName, adress, telefon, addon, role_long, bild));
		} else {
			for (int i = 0; i < count; i++) {
				clubname = odCursor.getString(CLUB_COLUMN);
				role = odCursor.getString(ROLE_COLUMN);
				vName = odCursor.getString(VNAME_COLUMN);
				adress = odCursor.getString(ADRESS_COLUMN);
				telefon = odCursor.getString(TELEFON_COLUMN);
				bild = odCursor.getString(BILDURL_COLUMN);
				role_long = odCursor.getString(ROLELONG_COLUMN);
				addon = odCursor.getString(ADDON_COLUMN);
				neighbours.add(new KnubbiNghbItem(clubname, role, vName, adress, telefon, addon, role_long, bild));
				odCursor.moveToNext();
			}
		}
		odCursor.close();
	}

	/**
	 * The four arguments together form the primary key of bilder, so the result is the single
	 * stored picture, blob included, or null.
	 */
	public KnubbiBildItem getBild(String type, String club, String role, String name) {
		KnubbiBildItem picm = null;
		// The literal "club" here is the same column as FIELD_BCLUB.
		String where = FIELD_BTYPE+" = ? and club = ? and "+FIELD_BROLE+" = ? and "+FIELD_BNAME+" = ?";
		String[] whereArgs = {type, club, role, name};
		String[] cols = new String[]{FIELD_BDATE, FIELD_ORDINAL, FIELD_WIDTH,
									FIELD_HEIGHT, FIELD_BILD};
		Cursor imgCursor = db.query(DATABILD_TABLE, cols, where,
									whereArgs, null, null, null, null);
		imgCursor.moveToFirst();
		int count = imgCursor.getCount();
		if (count > 0) {
			// indices follow the order of cols
			picm = new KnubbiBildItem(type, club, role, name, imgCursor.getLong(0),
									imgCursor.getInt(1),
									imgCursor.getInt(2),
									imgCursor.getInt(3),
									imgCursor.getBlob(4));
		}
		
		imgCursor.close();
		
		return picm;
	}

	/**
	 * @param bilder receives the pictures
	 * @param allClubs false to get only this club's pictures
	 */
	public void getBilder(ArrayList<KnubbiBildItem> bilder, boolean allClubs) {
		// Loads every matching picture with its blob into memory at once; getBilderWoPics reads
		// the same rows without image bytes.
		String type, club, role, name;
		long bdate;
		int ordinal, width, height;
		byte[] bild = null;

		String where = null;
		// Sorted by type, club, role and name, the same columns that form the table's primary key.
		String orderBy = FIELD_BTYPE +" ASC, "+FIELD_BCLUB +" ASC, "+FIELD_BROLE+" ASC, "+FIELD_BNAME+" ASC";
		// With allClubs false only rows whose club equals pd.verein are returned.
		if (!allClubs)
			where =  FIELD_BCLUB +" = '"+pd.verein+"'";
		Cursor imgCursor = db.query(DATABILD_TABLE,
						new String[] {	FIELD_BTYPE, FIELD_BCLUB, FIELD_BROLE, FIELD_BNAME, FIELD_BDATE,
										FIELD_ORDINAL, FIELD_WIDTH, FIELD_HEIGHT, FIELD_BILD }, where, 
										null, null, null, orderBy, null);
		imgCursor.moveToFirst();
		int count = imgCursor.getCount();
		// count serves as a countdown of rows still to read, and moveToNext advances in step, so
		// each pass reads a new row.
		while (count > 0) {
			type = imgCursor.getString(BILD_BTYPE_COLUMN);
			club = imgCursor.getString(BILD_BCLUB_COLUMN);
			role = imgCursor.getString(BILD_BROLE_COLUMN);
			name = imgCursor.getString(BILD_BNAME_COLUMN);
			bdate = imgCursor.getLong(BILD_BDATE_COLUMN);
			ordinal = imgCursor.getInt(BILD_ORDINAL_COLUMN);
			// breite and hoehe follow ordinal in the query
			width = imgCursor.getInt(6);
			height = imgCursor.getInt(7);
			// BILD_BILD_COLUMN is 8, the bild blob, the last entry of this projection.
			bild = imgCursor.getBlob(BILD_BILD_COLUMN);
	
			bilder.add(new KnubbiBildItem(type, club, role, name, bdate, ordinal,
										width, height, bild));
			imgCursor.moveToNext();
			count--;
		}
		imgCursor.close();
	}

	/**
	 * @param bilder receives the pictures without image data
	 * @param allClubs false to get only this club's pictures
	 * @param order sort order: 1 club, 2 role, 3 name, else type first
	 */
	public void getBilderWoPics(ArrayList<KnubbiBildItem> bilder,
								boolean allClubs, int order) {
		// Same as getBilder but bild is left out of the projection, so image data is not loaded
		// and items come from the constructor without image bytes.
		String type, club, role, name;
		long bdate;
		int ordinal, width, height;
		String orderBy;
		
		String[] cols = new String[]{	FIELD_BTYPE, FIELD_BCLUB, FIELD_BROLE, FIELD_BNAME,
														FIELD_BDATE, FIELD_ORDINAL, FIELD_WIDTH,FIELD_HEIGHT };
		String[] theOrder = new String[] {FIELD_BTYPE, FIELD_BCLUB, FIELD_BROLE, FIELD_BNAME};
		// Picks the sort priority; for example order 2 yields "role ASC, club ASC, type ASC, name
		// ASC", and any value other than 1, 2 or 3 keeps type, club, role, name.
		switch (order) {
			case 1:
				theOrder[0] = FIELD_BCLUB;
				theOrder[1] = FIELD_BTYPE;
				theOrder[2] = FIELD_BROLE;
				theOrder[3] = FIELD_BNAME;
				break;
			case 2:
				theOrder[0] = FIELD_BROLE;
				theOrder[1] = FIELD_BCLUB;
				theOrder[2] = FIELD_BTYPE;
				theOrder[3] = FIELD_BNAME;
				break;
			case 3:
				theOrder[0] = FIELD_BNAME;
				theOrder[1] = FIELD_BTYPE;
				theOrder[2] = FIELD_BROLE;
				theOrder[3] = FIELD_BCLUB;
				break;
			default:
		}
		orderBy = theOrder[0] +" ASC, "+theOrder[1] +" ASC, "+
					theOrder[2]+" ASC, "+theOrder[3]+" ASC";
		
		String where = null;
		// With allClubs false only pictures of pd.verein's club are listed.
		String queryFrom = DATABILD_TABLE;
		if (!allClubs) {
			// just this clubs pictures
			where =  FIELD_BCLUB +" = '"+pd.verein+"'";
		}
		Cursor imgCursor = db.query(queryFrom, cols, where, null,
									null, null, orderBy, null);
		imgCursor.moveToFirst();
		int count = imgCursor.getCount();
		while (count > 0) {
			type = imgCursor.getString(BILD_BTYPE_COLUMN);
			club = imgCursor.getString(BILD_BCLUB_COLUMN);
			role = imgCursor.getString(BILD_BROLE_COLUMN);
			name = imgCursor.getString(BILD_BNAME_COLUMN);
			bdate = imgCursor.getLong(BILD_BDATE_COLUMN);
			ordinal = imgCursor.getInt(BILD_ORDINAL_COLUMN);
			// breite and hoehe follow ordinal in the query
			width = imgCursor.getInt(6);
			height = imgCursor.getInt(7);
	
			bilder.add(new KnubbiBildItem(type, club, role, name, bdate, ordinal,
											width, height));
			imgCursor.moveToNext();
			count--;
		}
		imgCursor.close();
	}

	/**
	 * Deletes the picture with this four-part key and returns the rows removed, 0 or 1 given the
	 * primary key; it opens its own transaction, which nests inside one started with
	 * startTransaction.
	 */
	public long delBild(String type, String club, String role, String name) {		
		String where = FIELD_BTYPE+" = ? and "+FIELD_BCLUB+" = ? and "+FIELD_BROLE+" = ? and "+FIELD_BNAME+" = ?";
		String[] whereArgs = {type, club, role, name};
		long delete = -1;
		db.beginTransaction();
		delete = db.delete(DATABILD_TABLE, where, whereArgs);
		if (delete < 0) {
			System.err.println("KnubbiDBAdapter: delete/insert for "+name+" failed");
			
		} else {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		
		return delete;
	}
	
	/**
	 * Replaces the picture stored for type, club, role and name.
	 */
	public void saveBild(String type, String club, String role, String name,
						byte[] pic, int ordinal, int width, int height) {
		// Replaces by deleting any row with the same four-part key and inserting the new one
		// inside one transaction; if the insert fails, ending without setTransactionSuccessful
		// undoes the delete, so the old picture stays. bdate is set to the current time, not taken
		// from the caller.
		ContentValues newPic = new ContentValues();
		long delete = -1;
		long insert = -1;
		long now = System.currentTimeMillis();
		
		String where = FIELD_BTYPE+" = ? and "+FIELD_BCLUB+" = ? and "+FIELD_BROLE+" = ? and "+FIELD_BNAME+" = ?";
		String[] whereArgs = {type, club, role, name};

		// Assign values for each row.
		newPic.put(FIELD_BTYPE, type);
		newPic.put(FIELD_BCLUB, club);
		newPic.put(FIELD_BROLE, role);
		newPic.put(FIELD_BNAME, name);
		newPic.put(FIELD_BDATE, now);
		newPic.put(FIELD_ORDINAL, ordinal);
		newPic.put(FIELD_WIDTH, width);
		newPic.put(FIELD_HEIGHT, height);
		newPic.put(FIELD_BILD, pic);

		db.beginTransaction();
		delete = db.delete(DATABILD_TABLE, where, whereArgs);
		// delete returns a row count, 0 when nothing matched, so the insert runs for new and
		// existing pictures alike.
		if (delete >= 0) 
			insert = db.insert(DATABILD_TABLE, null, newPic);
		else
			insert = delete;
		if (insert < 0) {
			System.err.println("KnubbiDBAdapter: delete/insert for "+name+" failed");
			
		} else {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
	}


	/**
	 * Maps the type to one column of lastUpdated and reads it from the first row, returning 0
	 * while the table has no row; UPDATE_TYPE_TERM maps to the "date" column, which is also the
	 * table's primary key.
	 */
	public long getLastUpdChecked(int type) {
		long val = 0;
		String column = null;
		
		switch (type) {
		case UPDATE_TYPE_TERM:
			column = FIELD_DATE_TERM;
			break;
		case UPDATE_TYPE_KUK:
			column = FIELD_DATE_KUK;
			break;
		case UPDATE_TYPE_VORST:
			column = FIELD_DATE_VORST;
			break;
		case UPDATE_TYPE_OFFZ:
			column = FIELD_DATE_OFFZ;
			break;
		case UPDATE_TYPE_KEYW:
			column = FIELD_DATE_KEYWS;
			break;
		case UPDATE_TYPE_NGHB:
			column = FIELD_DATE_CLUBS;
			break;
		case UPDATE_TYPE_NGHBP:
			column = FIELD_DATE_CLUBSP;
			break;
		case UPDATE_TYPE_PW:
			column = FIELD_DATE_PASSW;
			break;
		case UPDATE_TYPE_MTGL:
			column = FIELD_DATE_MTGL;
			break;
		default:
			column = null;
		}

		Cursor imgCursor = db.query(DATAUPD_TABLE,
									new String[] { column }, null,
									null, null, null, null);
		imgCursor.moveToFirst();
		if (imgCursor.getCount() > 0) {
			val = imgCursor.getLong(0);
		}
		imgCursor.close();
		
		return val;
	}

	/**
	 * lastUpdated is kept at one row: update without a where clause changes every row, and only
	 * when it changed none is a row inserted. Example: setLastUpdChecked(UPDATE_TYPE_KUK, t) on an
	 * empty table updates 0 rows, then inserts one row with datekuk = t and the other columns
	 * NULL.
	 */
	public void setLastUpdChecked(int type, long value) {		
		String column = null;
		
		switch (type) {
		case UPDATE_TYPE_TERM:
			column = FIELD_DATE_TERM;
			break;
		case UPDATE_TYPE_KUK:
			column = FIELD_DATE_KUK;
			break;
		case UPDATE_TYPE_VORST:
			column = FIELD_DATE_VORST;
			break;
		case UPDATE_TYPE_OFFZ:
			column = FIELD_DATE_OFFZ;
			break;
		case UPDATE_TYPE_KEYW:
			column = FIELD_DATE_KEYWS;
			break;
		case UPDATE_TYPE_NGHB:
			column = FIELD_DATE_CLUBS;
			break;
		case UPDATE_TYPE_NGHBP:
			column = FIELD_DATE_CLUBSP;
			break;
		case UPDATE_TYPE_PW:
			column = FIELD_DATE_PASSW;
			break;
		case UPDATE_TYPE_MTGL:
			column = FIELD_DATE_MTGL;
			break;
		default:
			column = null;
		}
		
		ContentValues newVal = new ContentValues();
		// Assign values.
		newVal.put(column, value);
		try {
			int numRows = db.update(DATAUPD_TABLE, newVal,null,null);
			if (numRows == 0) {
				// table was empty before, add line
				db.insert(DATAUPD_TABLE, null, newVal);
			}
		} catch (SQLiteException e) {
			// no such table
			db.insert(DATAUPD_TABLE, null, newVal);
		}

	}

	/**
	 * Same type-to-column mapping and first-row read as getLastUpdChecked, against lastModified; 0
	 * while that table is empty.
	 */
	public long getLastModified(int type) {
		long val = 0;
		String column = null;
		
		switch (type) {
		case UPDATE_TYPE_TERM:
			column = FIELD_DATE_TERM;
			break;
		case UPDATE_TYPE_KUK:
			column = FIELD_DATE_KUK;
			break;
		case UPDATE_TYPE_VORST:
			column = FIELD_DATE_VORST;
			break;
		case UPDATE_TYPE_OFFZ:
			column = FIELD_DATE_OFFZ;
			break;
		case UPDATE_TYPE_KEYW:
			column = FIELD_DATE_KEYWS;
			break;
		case UPDATE_TYPE_NGHB:
			column = FIELD_DATE_CLUBS;
			break;
		case UPDATE_TYPE_NGHBP:
			column = FIELD_DATE_CLUBSP;
			break;
		case UPDATE_TYPE_PW:
			column = FIELD_DATE_PASSW;
			break;
		case UPDATE_TYPE_MTGL:
			column = FIELD_DATE_MTGL;
			break;
		default:
			column = null;
		}

		Cursor imgCursor = db.query(DATAMOD_TABLE,
									new String[] { column }, null,
									null, null, null, null);
		imgCursor.moveToFirst();
		if (imgCursor.getCount() > 0) {
			val = imgCursor.getLong(0);
		}
		imgCursor.close();
		
		return val;
	}

	/**
	 * Same one-row update-or-insert as setLastUpdChecked, writing to lastModified.
	 */
	public void setLastModified(int type, long value) {		
		String column = null;
		
		switch (type) {
		case UPDATE_TYPE_TERM:
			column = FIELD_DATE_TERM;
			break;
		case UPDATE_TYPE_KUK:
			column = FIELD_DATE_KUK;
			break;
		case UPDATE_TYPE_VORST:
			column = FIELD_DATE_VORST;
			break;
		case UPDATE_TYPE_OFFZ:
			column = FIELD_DATE_OFFZ;
			break;
		case UPDATE_TYPE_KEYW:
			column = FIELD_DATE_KEYWS;
			break;
		case UPDATE_TYPE_NGHB:
			column = FIELD_DATE_CLUBS;
			break;
		case UPDATE_TYPE_NGHBP:
			column = FIELD_DATE_CLUBSP;
			break;
		case UPDATE_TYPE_PW:
			column = FIELD_DATE_PASSW;
			break;
		case UPDATE_TYPE_MTGL:
			column = FIELD_DATE_MTGL;
			break;
		default:
			column = null;
		}

		ContentValues newVal = new ContentValues();
		// Assign values.
		newVal.put(column, value);
		try {
			int numRows = db.update(DATAMOD_TABLE, newVal,null,null);
			if (numRows == 0) {
				// table was empty before, add line
				db.insert(DATAMOD_TABLE, null, newVal);
			}
		} catch (SQLiteException e) {
			// An SQLiteException from the update leads to a plain insert of the single value.
			db.insert(DATAMOD_TABLE, null, newVal);
		}

	}

	/**
	 * helper class for re-creating the bilder table
	 */
	private static class temp_bild_item {
		/**
		 * Holds one row of the old bilder table between reading it and dropping the table; name is
		 * the old combined picture name that recreate_bild_table splits into type, club, role and
		 * name.
		 */
		public String name = null;
		public long date = 0;
		public int ordinal = 0;
		public int height = 0;
		public int width = 0;
		public byte[] blob = null;
	
		temp_bild_item(String name, long date, int ordinal, int width, int height, byte[]blob) {
			this.name = name;
			this.date = date;
			this.ordinal = ordinal;
			this.width = width;
			this.height = height;
			this.blob = blob;
		}
	}

	/**
	 * This creates/opens the database.
	 */
	private static class knubbiDBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Default club from the R.string.Verein resource; getClub returns it for pictures whose
		 * type is not "Nachbar" and when no clubsdata row matches.
		 */
		private String verein = null;
		
		/**
		 * Constructor of the opener/creator
		 */
		public knubbiDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
								int version) {
			// The context is only used here to read the club resource; the parent constructor does
			// not open the file yet.
			super(context, name, factory, version);
			verein = context.getString(R.string.Verein);
		}

		/*
		 * This is the SQL string to build the terminine database.
		 */
		private static final String DATATERM_CREATE = 
			"create table "+DATATERM_TABLE+" ("+KEY_ID+"  integer primary key, "+
			FIELD_DATE_TERM+" long, "+FIELD_SUBDATE+" long, "+FIELD_SHORTTEXT+" text, "+
			FIELD_LONGTEXT+" text, "+FIELD_EVENTID+" integer, "+FIELD_DURA+" integer, "+
			FIELD_LOCATION+" text);";
		/**
		 * Each ALTER adds one column that DATATERM_CREATE already contains, so only tables created
		 * by an older schema receive them in onUpgrade.
		 */
		private static final String DATATERM_UPDATE24 = "ALTER TABLE "+DATATERM_TABLE+
			" add column "+FIELD_DURA+" integer";
		private static final String DATATERM_UPDATE25 = "ALTER TABLE "+DATATERM_TABLE+
			" add column "+FIELD_LOCATION+" text";
		private static final String DATATERM_UPDATE23 = "ALTER TABLE "+DATATERM_TABLE+
			" add column "+FIELD_EVENTID+" integer";
		
		/*
		 * Update database to support changed app data.
		 */
		private static final String DATAUPD_TABLE_TYPES = "date long primary key, "+
			FIELD_DATE_KUK+", "+FIELD_DATE_VORST+", "+FIELD_DATE_OFFZ+", "+FIELD_DATE_KEYWS+
			", "+FIELD_DATE_CLUBS+", "+FIELD_DATE_CLUBSP+", "+FIELD_DATE_PASSW+", "+
			FIELD_DATE_MTGL;
		/**
		 * Both lastUpdated and lastModified are built from DATAUPD_TABLE_TYPES: a "date long
		 * primary key" column followed by one column per UPDATE_TYPE without a declared type,
		 * which SQLite accepts.
		 */
		private static final String DATAUPD_CREATE =
			"create table "+DATAUPD_TABLE+" ("+DATAUPD_TABLE_TYPES+");";
		/**
		 * Adds dateclubs to lastUpdated; run at step 19.
		 */
		private static final String DATAUPD_UPDATE = "alter table "+DATAUPD_TABLE+" add column "+
			FIELD_DATE_CLUBS+";";
		private static final String DATAUPD_UPDATEPW = "alter table "+DATAUPD_TABLE+" add column "+
			FIELD_DATE_PASSW+";";
		private static final String DATAUPD_UPDATEMTGL = "alter table "+DATAUPD_TABLE+" add column "+
			FIELD_DATE_MTGL+";";

		/*
		 * This is to track/decide about database updates
		 */
		private static final String DATAMOD_CREATE =
			"create table "+DATAMOD_TABLE+" ("+DATAUPD_TABLE_TYPES+");";
		/**
		 * These two run only when oldVersion is 20 or more, since step 20 recreates an older
		 * lastModified with every column already present.
		 */
		private static final String DATAMOD_UPDATEPW = "alter table "+DATAMOD_TABLE+" add column "+
			FIELD_DATE_PASSW+";";
		private static final String DATAMOD_UPDATEMTGL = "alter table "+DATAMOD_TABLE+" add column "+
			FIELD_DATE_MTGL+";";
		
		/*
		 * This is the SQL string to build the KuK database.
		 */
		private static final String DATAKUK_CREATE = "create table " + DATAKUK_TABLE + " ("
							+ KEY_JAHR + " int primary key, " + FIELD_MNAME
							+ " text, " + FIELD_WNAME
							+ " text, " + FIELD_KNAME
							+ " text, " + FIELD_TITLE + " text);";

		/*
		 * This is the SQL string to build the Vorstand database.
		 */
		private static final String DATAVORST_CREATE = "create table "
							+ DATAVORST_TABLE + " (" + KEY_ID
							+ " int primary key, " + FIELD_ROLE
							+ " text, " + FIELD_VNAME + " text, "
							+ FIELD_ADRESS + " text, " + FIELD_TELEFON
							+ " text, " + FIELD_BILD_URL + " text);";

		/*
		 * This is the SQL string to build the Offiziere database.
		 */
		private static final String DATAOFFZ_CREATE = "create table "
							+ DATAOFFZ_TABLE + " (" + KEY_ID
							+ " int primary key, " + FIELD_ROLE
							+ " text, " + FIELD_VNAME + " text, "
							+ FIELD_ADRESS + " text, " + FIELD_TELEFON
							+ " text, " + FIELD_BILD_URL + " text);";

		/*
		 * This is for the pictures
		 */
		private static final String DATABILD_CREATE = "create table bilder "
						+ "(type text, club text, role text, name text, "
						+ "bdate long, ordinal int, breite integer, hoehe integer, "
						+ "bild blob, PRIMARY KEY (type, club, role, name));";

		/*
		 * This is for Keywords
		 */
		private static final String DATAKEYS_CREATE = "create table "
						+ DATAKEYS_TABLE + " (" + KEY_ID + " int primary key, "
						+ FIELD_KDATE + " long, " + FIELD_KEYW1
						+ " text, " + FIELD_KEYW2 + " text, "
						+ FIELD_KEYVALUE + " text, " + FIELD_KEYDEFDATE + " text, "
						+ FIELD_KEYDEFLOC + " text);";
		/**
		 * Run only for keyword tables that existed before step 18, which otherwise creates the
		 * table with both columns.
		 */
		private static final String DATAKEYS_UPDATE23 = "alter table " + DATAKEYS_TABLE
						+ " add column " + FIELD_KEYDEFDATE + " text";
		private static final String DATAKEYS_UPDATE25 = "alter table " + DATAKEYS_TABLE
						+ " add column " + FIELD_KEYDEFLOC + " text";

		/*
		 * This is to get information about the cooperating clubs
		 */
		private static final String DATACLUBS_CREATE = "create table "
						+ DATACLUBS_TABLE + " (" + FIELD_CLUB + " int primary key, "
						+ FIELD_CLUBNAME + " text, " + FIELD_CLUBDESC
						+ " text);";

		/*
		 * This is to get detailed information about the neighbour clubs
		 */
		private static final String DATACLUBDATA_CREATE = "create table "
						+ DATACLUBDATA_TABLE + " (" + KEY_ID + " int primary key, "
						+ FIELD_CLUB + " text, " + FIELD_ROLE
						+ " text, " + FIELD_ROLE_LONG
						+ " text, " + FIELD_VNAME + " text, " + FIELD_ADRESS
						+ " text, " + FIELD_TELEFON + " text, "
						+ FIELD_ADDON + " text, " + FIELD_BILD_URL + " text);";
		/**
		 * Needed only for clubsdata tables created before step 19; DATACLUBDATA_CREATE already has
		 * role_long and bild_url.
		 */
		private static final String DATACLUBDATA_UPDATE22 = "alter table "
						+ DATACLUBDATA_TABLE + " add column "
						+ FIELD_ROLE_LONG + " text;";
		private static final String DATACLUBDATA_UPDATE26 = "alter table "
						+ DATACLUBDATA_TABLE + " add column "
						+ FIELD_BILD_URL + " text;";

		/*
		 * This is to save all the passwords
		 */
		private static final String DATAPASSWORD_CREATE = "create table "
						+ DATAPASSWORD_TABLE + " (" + FIELD_REALM + " text primary key, "
						+ FIELD_PASSWORD + " text);";

		/*
		 * This is to get detailed information about the members
		 */
		private static final String DATAMTGL_CREATE = "create table "
						+ DATAMTGL_TABLE + " (" + KEY_ID + " int primary key, " + FIELD_MTGLNAME
						+ " text, " + FIELD_MTGLVNAME + " text, "
						+ FIELD_MTGLEINTR + " long, "+ FIELD_MTGLTELF + " text, "
						+ FIELD_MTGLTELH + " text, "+ FIELD_MTGLEMAIL + " text);";

		/**
		 * Creates the data table.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// An SQLException is only printed, so tables created before the failing statement stay
			// and later ones are missing, while SQLiteOpenHelper still stamps the file with
			// version 28 because onCreate returns normally.
			try {
				db.execSQL(DATATERM_CREATE);
				db.execSQL(DATAUPD_CREATE);
				db.execSQL(DATAMOD_CREATE);
				db.execSQL(DATAKUK_CREATE);
				db.execSQL(DATAVORST_CREATE);
				db.execSQL(DATAOFFZ_CREATE);
				db.execSQL(DATABILD_CREATE);
				db.execSQL(DATAKEYS_CREATE);
				db.execSQL(DATACLUBS_CREATE);
				db.execSQL(DATACLUBDATA_CREATE);
				db.execSQL(DATAPASSWORD_CREATE);
				db.execSQL(DATAMTGL_CREATE);
			} catch (SQLException e) {
				System.err.println("KnubbiDBAdapter: Installing Version "+DATABASE_VERSION+" failed with "+
									e.getLocalizedMessage());
			}
		}

		/**
		 * Called when a new version is installed.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Each step is guarded by version < N and then sets version to N, so a database from
			// any older version passes through every later step in ascending order. A new schema
			// change needs a new block here plus a higher DATABASE_VERSION. A table that an early
			// step creates with the current columns skips the later steps' ALTERs of that table.
			int version = oldVersion;
			// Create bilder table for version 17
			if (version < 17) {
				// From any version below 17 the bilder table is dropped and rebuilt empty with the
				// four-part key, so pictures from such files are not kept.
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to 17, which will create the bild table");
				db.execSQL("drop table if exists " + DATABILD_TABLE);
				db.execSQL(DATABILD_CREATE);
				version = 17;
			}
			// Create keywords table for version 18
			if (version < 18) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to 18, which will create the keywords table");
				// Keywords from before version 18 are discarded in the same way.
				db.execSQL("drop table if exists " + DATAKEYS_TABLE);
				db.execSQL(DATAKEYS_CREATE);
				version = 18;
			}
			// Create clubs table for version 19
			if (version < 19) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to 19, which will create the clubs tables");
				db.execSQL("drop table if exists " + DATACLUBS_TABLE);
				db.execSQL("drop table if exists " + DATACLUBDATA_TABLE);
				db.execSQL(DATACLUBS_CREATE);
				db.execSQL(DATACLUBDATA_CREATE);
				// lastUpdated is not recreated here, only extended by the dateclubs column.
				db.execSQL(DATAUPD_UPDATE);
				version = 19;
			}
			// extend data modified table for version 20
			if (version < 20) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to 20, which will change the datamod table");
				// Recreating lastModified from DATAUPD_TABLE_TYPES gives it every current column
				// at once, which is why later steps skip its ALTERs for oldVersion below 20.
				db.execSQL("drop table if exists " + DATAMOD_TABLE);
				db.execSQL(DATAMOD_CREATE);
				version = 20;
			}
			// create password table for version 21
			if (version < 21) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to 21, which will create the password table");
				db.execSQL("drop table if exists " + DATAPASSWORD_TABLE);
				db.execSQL(DATAPASSWORD_CREATE);
				db.execSQL(DATAUPD_UPDATEPW);
				// Example: oldVersion 19 reaches step 20, which recreates lastModified with
				// datepassw, so this ALTER is skipped; oldVersion 20 still has the old table and
				// needs it.
				if (oldVersion >= 20) db.execSQL(DATAMOD_UPDATEPW);
				version = 21;
			}
			// extend neighbourdaten table for version 22
			if (version < 22) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
						" to 22, which will change the neighbour table");
				// For oldVersion below 19, step 19 created clubsdata with role_long already in
				// place.
				if (oldVersion >= 19) db.execSQL(DATACLUBDATA_UPDATE22);
				version = 22;
			}
			// extend termine and keywords tables for version 23
			if (version < 23) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to 23, which will change the term and keywords tables");
				// Unguarded because the Termine table exists in every older file and none of the
				// earlier steps recreate it.
				db.execSQL(DATATERM_UPDATE23);
				// For oldVersion below 18, step 18 created keywords with defdate already in place.
				if (oldVersion >= 18) db.execSQL(DATAKEYS_UPDATE23);
				version = 23;
			}
			// extend termine table for version 24
			if (version < 24) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to 24, which will change the term table");
				db.execSQL(DATATERM_UPDATE24);
				version = 24;
			}
			// extend termine and keywords tables for version 25
			if (version < 25) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
						" to 25, which will change the term and keywords tables");
				// Adds location to Termine and, for keyword tables older than step 18, defloc.
				db.execSQL(DATATERM_UPDATE25);
				if (oldVersion >= 18) db.execSQL(DATAKEYS_UPDATE25);
				version = 25;
			}
			// extend clubs data table for version 26
			if (version < 26) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to 26, which will change the club members data tables");
				// Adds bild_url only to clubsdata tables that step 19 did not create.
				if (oldVersion >= 19) db.execSQL(DATACLUBDATA_UPDATE26);
				version = 26;
			}
			// re-create picture data table for version 27
			if (version < 27) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to 27, which will rebuild the picture data tables");
				// Splits the old combined picture names into the four key columns; it needs vorst,
				// offz and clubsdata to be in place, since getClub and getRole query them.
				recreate_bild_table(db);
				version = 27;
			}
			// create member table for version 28
			if (version < 28) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
						" to 28, which will create the mitglieder table");
				// Plain create table, so this step expects no mitglieder table to exist yet.
				db.execSQL(DATAMTGL_CREATE);
				db.execSQL(DATAUPD_UPDATEMTGL);
				if (oldVersion >= 20) db.execSQL(DATAMOD_UPDATEMTGL);
				version = 28;
			}
			// newVersion is the version given to the helper's constructor, DATABASE_VERSION here.
			// Example: oldVersion 22 runs steps 23 to 28 and returns here; a file from version 16
			// or older also runs every step above and then continues to the drop-all path below.
			if (oldVersion > 16 && newVersion == DATABASE_VERSION) {
				System.err.println("KnubbiDBAdapter: Upgrading from Version "+oldVersion+
									" to "+newVersion+
									" accepted without recreating the database");
				return;
			}

			// Drops every table, including those the steps above just built, and onCreate rebuilds
			// the full schema, so no data survives this path.
			System.err.println("KnubbiDBAdapter: Upgrading from Version " +
								oldVersion + " to " + newVersion +
								", which will destroy all old data");

			// Kill the table and existing data
			db.execSQL("drop table if exists " + DATATERM_TABLE);
			db.execSQL("drop table if exists " + DATAUPD_TABLE);
			db.execSQL("drop table if exists " + DATAMOD_TABLE);
			db.execSQL("drop table if exists " + DATAKUK_TABLE);
			db.execSQL("drop table if exists " + DATAVORST_TABLE);
			db.execSQL("drop table if exists " + DATAOFFZ_TABLE);
			db.execSQL("drop table if exists " + DATABILD_TABLE);
			db.execSQL("drop table if exists " + DATAKEYS_TABLE);
			db.execSQL("drop table if exists " + DATACLUBS_TABLE);
			db.execSQL("drop table if exists " + DATACLUBDATA_TABLE);
			db.execSQL("drop table if exists " + DATAPASSWORD_TABLE);
			db.execSQL("drop table if exists " + DATAMTGL_TABLE);

			// Recreate the database with new version using oncreate()
			onCreate(db);
		}
		
		/**
		 * get club (please!) from images db entries
		 * @param type
		 * @param name
		 * @return
		 */
		private String getClub(SQLiteDatabase db, String type, String name) {
			// For type "Nachbar" the club is taken from the first clubsdata row whose vname equals
			// name; for any other type, or when nothing matches, the default club from the string
			// resource is returned.
			String cl = verein;
			String where = null;
			String tableName = null;
			
			if (type.equals("Nachbar")) {
				where = FIELD_VNAME +" = ?";
				tableName = DATACLUBDATA_TABLE;
			} else
				return cl;
			Cursor clCursor = db.query(tableName, new String[] { FIELD_CLUB }, where,
										new String[] { String.valueOf(name) }, null, null, null);
			clCursor.moveToFirst();
			int count = clCursor.getCount();
			if (count > 0)
				cl = clCursor.getString(0);
			
			clCursor.close();
			
			return cl;
		}

		/**
		 * get role (please!) from images db entries
		 * @param type
		 * @param name
		 * @return
		 */
		private String getRole(SQLiteDatabase db, String type, String club, String name) {
			// Returns "???" for another type or when no row matches, which makes recreate_bild_table
			// drop the picture.
			String rl = "???";
			// Vorstand and Offizier look up role by vname in vorst or offz; Nachbar matches vname
			// and club together in clubsdata. Example: type "Offizier" with no offz row of that
			// vname keeps the initial value.
			String where = FIELD_VNAME +" = ?";
			String[] whereArgs = new String[] { String.valueOf(name) };
			String tableName = null;
			
			if (type.equals("Vorstand")) {
				tableName = DATAVORST_TABLE;
			} else if (type.equals("Offizier")) {
				tableName = DATAOFFZ_TABLE;
			} else if (type.equals("Nachbar")) {
				where += " and "+FIELD_CLUB+" = ?";
				whereArgs = new String[] { String.valueOf(name), String.valueOf(club) };
				tableName = DATACLUBDATA_TABLE;
			} else
				return rl;
			// With several matching rows, the role of the first one is used.
			Cursor clCursor = db.query(tableName, new String[] { FIELD_ROLE }, where, whereArgs, null, null, null);
			clCursor.moveToFirst();
			int count = clCursor.getCount();
			if (count > 0)
				rl = clCursor.getString(0);
			
			clCursor.close();
			
			return rl;
		}
		/**
		 * Recreates the bilder table completely:
		 * Picture names are no longer brute strings, but
		 * type, club, role, name fields - missing values
		 * will be restored from the club and neighbours data
		 * tables
		 * @param db
		 */
		private void recreate_bild_table(SQLiteDatabase db) {
			// Reads name, bdate, ordinal, breite, hoehe and bild of every old row into memory,
			// blobs included, then drops and recreates the table before inserting the rebuilt
			// rows.
			ArrayList<temp_bild_item> bilder = new ArrayList<temp_bild_item>();
			String type, club, role, name;
			
			Cursor imgCursor = db.query(DATABILD_TABLE,
								new String[] { FIELD_BNAME, FIELD_BDATE,
												FIELD_ORDINAL, FIELD_WIDTH, FIELD_HEIGHT,
												FIELD_BILD }, 
												null, null, null, null, null, null);
			imgCursor.moveToFirst();
			int count = imgCursor.getCount();
			// count counts down the rows still to read while moveToNext advances in step.
			while (count > 0) {
				bilder.add(new temp_bild_item(	imgCursor.getString(0),
												imgCursor.getLong(1),
												imgCursor.getInt(2),
												imgCursor.getInt(3),
												imgCursor.getInt(4),
												imgCursor.getBlob(5)));
				imgCursor.moveToNext();
				count--;
			}
			imgCursor.close();

			db.execSQL("drop table if exists " + DATABILD_TABLE);
			db.execSQL(DATABILD_CREATE);
			
			for (int i=0; i < bilder.size(); i++) {
				// Each key field starts as "unbekannt (i)" with the row index, so a name that
				// splits into neither 2, 3 nor 4 parts is still inserted, and with distinct keys
				// rather than colliding on the primary key.
				type = "unbekannt ("+i+")";
				club = "unbekannt ("+i+")";
				role = "unbekannt ("+i+")";
				name = "unbekannt ("+i+")";
				
				temp_bild_item old = bilder.get(i);

				// Splitting on ": " gives the cases below: "Vorstand: N" has 2 parts, so club and
				// role are looked up; "T: R: N" has 3, with role taken from the text and club
				// looked up; "T: C: R: N" has 4, all taken verbatim. A name with more separators
				// keeps the "unbekannt (i)" values.
				String[] namen = old.name.split(": ");
				switch (namen.length) {
				case 2:
					type = namen[0];
					name = namen[1];
					club = getClub(db, type, name);
					// If getRole finds no matching row it returns "???", and the picture is then
					// left out below.
					role = getRole(db, type, club, name);
					break;
				case 3:
					type = namen[0];
					name = namen[2];
					club = getClub(db, type, name);
					// Here the role comes from the old name, so no lookup can turn it into "???".
					role = namen[1];
					break;
				case 4:
					type = namen[0];
					club = namen[1];
					role = namen[2];
					name = namen[3];
					break;
				}
				
				// Only a role of exactly "???" drops a picture; it comes from getRole in the
				// 2-part case, or from an old name that holds that text as its role.
				if (!role.equals("???")) {
					ContentValues newPic = new ContentValues();
					long insert = -1;
	
					// Assign values for each row.
					newPic.put(FIELD_BTYPE, type);
					newPic.put(FIELD_BCLUB, club);
					newPic.put(FIELD_BROLE, role);
					newPic.put(FIELD_BNAME, name);
					newPic.put(FIELD_BDATE, old.date);
					newPic.put(FIELD_ORDINAL, old.ordinal);
					newPic.put(FIELD_WIDTH, old.width);
					newPic.put(FIELD_HEIGHT, old.height);
					newPic.put(FIELD_BILD, old.blob);
	
					// A rejected insert, for example two old names that map to the same four-part
					// key, is only printed and that picture is not kept.
					insert = db.insert(DATABILD_TABLE, null, newPic);
					if (insert < 0) {
						System.err.println("KnubbiDBAdapter: delete/insert for "+old.name+" failed");
					}
				}
			}
		}

	}
}
