/*
 * Turns free-text event descriptions into structured values: timestamps from day or day-range
 * strings, a time of day from "HH:MM" text, and a short label found through a keyword table. The
 * single shared instance loads that table from the database once, when it is built. If the table
 * is empty, it first seeds it from a bundled XML asset, or from two string-array resources if the
 * asset cannot be read. The XML may also replace the static server time zone, and the two date
 * formats are created only after seeding, so a zone read from the asset takes effect.
 * reloadKeywords later replaces the in-memory table from the database.
 */
package de.elradex.knubbi;

import android.widget.ArrayAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KnubbiFilter {
	/**
	 * Matches the first two-digit, colon, two-digit group, for example "19:30" in "Beginn 19:30
	 * Uhr".
	 */
	private static final String patternStr = "[0-9][0-9]:[0-9][0-9]";
	private static KnubbiFilter instance = null;

	/**
	 * The default zone for the date formats. parseKeywordXmlData overwrites it with a non-empty
	 * servertimezone value from the XML, and the change is seen by everything that reads this
	 * static field later.
	 */
	public static String	serverTzStr = 		"Europe/Berlin";
	private PreferenceData pd = null;
	private KnubbiDBAdapter knubbiDB = null;
	private ArrayList<KnubbiKeyword> keyWordList = null;
	/**
	 * Cached size of keyWordList; it is updated whenever the list is refilled.
	 */
	private int keyArrlen = 0;
	private SimpleDateFormat sdfl = null;
	private SimpleDateFormat sdfn = null;
	private long lastModified = 0;

	/**
	 * Opens the database, reads the keyword update stamp, and seeds the table if it has no rows.
	 * It then copies all keywords into memory and closes the database again. Both formats parse
	 * leniently in the server zone: sdfl takes a German month-name form, and sdfn takes the
	 * numeric form, for example "14.07.2004".
	 */
	private KnubbiFilter(PreferenceData pd) throws Exception {
		super();
		this.pd = pd;
		this.knubbiDB = new KnubbiDBAdapter(this.pd);
		this.keyWordList = new ArrayList<KnubbiKeyword>();
		this.knubbiDB.open();
		lastModified = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_KEYW);
		if (knubbiDB.getKnubbiKeywordCount() == 0) {
			fillKeysFromXml();
		}
		knubbiDB.getKnubbiKeywords(keyWordList);
		keyArrlen = keyWordList.size();
		knubbiDB.close();
		TimeZone currentTimeZone = TimeZone.getTimeZone(serverTzStr);
		sdfl = new SimpleDateFormat("dd. MMM yyyy", Locale.GERMANY);
		sdfl.setLenient(true);
		sdfl.setTimeZone(currentTimeZone);
		sdfn = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
		sdfn.setLenient(true);
		sdfn.setTimeZone(currentTimeZone);
	}
	
	/**
	 * Only the first call creates the instance, so the PreferenceData passed on later calls is
	 * ignored.
	 */
	public static KnubbiFilter getInstance(PreferenceData pd) throws Exception {
		if (instance == null)
			instance = new KnubbiFilter(pd);
		return instance;
	}
	
	/**
	 * Relies on knubbiDB being open, as it is when the constructor calls it. Any exception while
	 * opening or parsing the asset, or while inserting its rows, skips the return below and falls
	 * through to the resource arrays.
	 */
	public void fillKeysFromXml()  {
		InputStream xin = null;
		try {
			xin = pd.appContext.getResources().getAssets().open("xkeywords.xml");
			ArrayList<KnubbiKeyword> keyTmplWordList = parseKeywordXmlData(xin);
			for (int i = 0; i < keyTmplWordList.size(); i++) {
				knubbiDB.insertKeyword(
						keyTmplWordList.get(i).getIndex(), 
						keyTmplWordList.get(i).getDate(),
						keyTmplWordList.get(i).getKeyWord1(),
						keyTmplWordList.get(i).getKeyWord2(),
						keyTmplWordList.get(i).getKeyValue(),
						keyTmplWordList.get(i).getKeyDefTimeStr(),
						keyTmplWordList.get(i).getKeyDefLocation());
			}
			return;
		}
		catch (Exception e) {
			// fall back to the keywords from the resources
		}
		finally {
			try { if (xin != null) xin.close(); } catch (IOException e) { }
		}
		// Fallback: each key is paired with the value at the same position. The position is used
		// as the index, the date is 0, and there is no second keyword, default time or location.
		ArrayAdapter<CharSequence> keysAdapter = ArrayAdapter.createFromResource(pd.appContext, R.array.knubbi_keys, 0);
		ArrayAdapter<CharSequence> valuesAdapter = ArrayAdapter.createFromResource(pd.appContext, R.array.knubbi_values, 0);
		int j = 0;
		for (int i = 0; i < keysAdapter.getCount(); i++) {
			String key = (String)keysAdapter.getItem(i);
			String value = (String)valuesAdapter.getItem(j);
			knubbiDB.insertKeyword(i, 0, key, null, value, null, null);
			if (j < valuesAdapter.getCount())
				j++;
		}
	}
	
	public void reloadKeywords() {
		knubbiDB.open();
		int rows = knubbiDB.getKnubbiKeywordCount();
		// With zero rows the previous in-memory list is kept rather than emptied.
		if (rows > 0) {
			keyWordList.clear();
			knubbiDB.getKnubbiKeywords(keyWordList);
			keyArrlen = keyWordList.size();
		}
		knubbiDB.close();
	}
	
	/**
	 * Read once in the constructor; reloadKeywords does not refresh it.
	 */
	public long getLastModified() {
		return lastModified;
	}
	
    @Override
    public String toString() {
    	String str = "";
    	for (int i = 0; i < keyArrlen; i++) {
    		str += keyWordList.get(i).toString();
    	}
    	return str;
    }
	/**
	 * Returns the first keyword whose value equals keyval, or null if none does.
	 */
	public KnubbiKeyword findKeyWordByVal(String keyval) {
		for (KnubbiKeyword kw : keyWordList) {
			if (kw.getKeyValue().equals(keyval))
				return kw;
		}
		return null;
	}
	/**
	 * A time in the text wins over any default. Otherwise the matching keyword's default time is
	 * used, and if there is none, 4 * 3600 * 1000 = 14,400,000 ms (four hours).
	 */
	public long getHoursAndMinutes(String keyval, String str) {
		Pattern MY_PATTERN = Pattern.compile(patternStr);
		Matcher m = MY_PATTERN.matcher(str);
		if (m.find()) {
			String s = m.group();
			return KnubbiKeyword.getDurationInMillis(s, 14 * 3600 * 1000);
		}
		KnubbiKeyword kw = findKeyWordByVal(keyval);
		if (kw != null)
			return kw.getKeyDefTime();
		return 4 * 3600 * 1000;
	}
	/**
	 * Returns epoch milliseconds, or -1 if neither format parses. For a range, the text is split
	 * at the first '-'. In "12.-14.07.2004", "14.07.2004" fails sdfl, parses with sdfn to 14 July,
	 * and setDate changes the day to 12, giving 12 July. A prefix that is not numeric before its
	 * first '.' makes Integer.parseInt throw, and nothing here catches that.
	 */
	public long getDate(String str) {
		Date res = null;
		String startDay = null;
		int idx = str.indexOf('-');
		if (idx < 0) {
			try {
				res = sdfl.parse(str);
			} catch (Exception e) {
				try {
					res = sdfn.parse(str);
				} catch (ParseException pe) {
					;
				}
			}
		}
		else {
			startDay = str.substring(0, idx);
			str = str.substring(idx + 1);
			try {
				res = sdfl.parse(str);
			} catch (Exception e) {
				try {
					res = sdfn.parse(str);
				} catch (ParseException pe) {
					;
				}
			}
		}
		if (res != null) {
			if (startDay != null) {
				idx = startDay.indexOf('.');
				if (idx >= 0)
					startDay = startDay.substring(0, idx);
				res.setDate(Integer.parseInt(startDay));
			}
			return res.getTime();
		}
		return -1;
	}
	/**
	 * Keywords are tried in list order. keyword1 must start within the first 100 characters; if
	 * the entry also has a keyword2, that must start within the first 100 characters as well. The
	 * first entry that passes gives its value.
	 */
	public String getShortText(String str) {
		String kw1;
		String kw2;
		String kwv = null;
		int idx = 0;
		for (int i = 0; i < keyArrlen; i++) {
			kw1 = keyWordList.get(i).getKeyWord1();
			kw2 = keyWordList.get(i).getKeyWord2();
			idx = str.indexOf(kw1);
			if (idx >= 0 && idx < 100 && kw2 != null)
				idx = str.indexOf(kw2);
			if (idx >= 0 && idx < 100) {
				kwv = keyWordList.get(i).getKeyValue();
				break;
			}
		}
		if (kwv == null)
		{
			// With no keyword match, words are joined, each with a leading space, until the text
			// reaches 30 characters. For "Sitzung des Vorstands im Vereinsheim" the length grows
			// 8, 12, 22, 25, 37, so all five words are kept, with a leading space.
			String s_records[] = str.split(" ");
			kwv = "";
			for (int j = 0; j < s_records.length && kwv.length() < 30; j++) {
				kwv += ' ' + s_records[j];
			}
				
		}
		return kwv;
	}
	/**
	 * Same two-format parse as getDate, without range handling; returns -1 when neither format
	 * parses.
	 */
	public long getSubDate(String str) {
		Date res = null;
		try {
			res = sdfl.parse(str);
		} catch (ParseException pe) {
			try {
				res = sdfn.parse(str);
			} catch (ParseException pe2) {
				;
			}
		}
		if (res != null) {
			return res.getTime();
		}
		return -1;
	}
	public ArrayList<KnubbiKeyword> parseKeywordXmlData(InputStream in) throws IOException, SAXException, ParserConfigurationException {
	    ArrayList<KnubbiKeyword> keywords = new ArrayList<KnubbiKeyword>();
	      
	      // we define the XML tag names as keys
	/*
	 * <?xml version='1.0' encoding='UTF-8'?>
	 * <keywords>
	 *   <servertimezone>Europe/Berlin</servertimezone>
	 *   <entries>
	 *     <entry>
	 *     	 <id>1</id>
	 *       <date>2004-07-12T12:00:00Z</date>
	 *       <keyw1>Kemmladen</keyw1>
	 *       <keyw2>Discobesuch</keyw2>
	 *       <keyval>Kemmladen-Dingfeld</keyval>
	 *       <defaultTime>05:30</defaultTime>
	 *       <defaultLocation>Stattpark</defaultLocation>
	 *     </entry>
	 *   </entries>
	 * </keywords>
	 */
	    	final String KEY_ENTRY = "entry";
	    	final String KEY_ID = "id";
	    	final String KEY_DATE = "date";
	    	final String KEY_KEYW1 = "keyw1";
	    	final String KEY_KEYW2 = "keyw2";
	    	final String KEY_VALUE = "keyval";
	    	final String KEY_DEFTIME = "defaultTime";
	    	final String KEY_DETLOC = "defaultLocation";
	    	
		    // The entry dates use a fixed ISO-like pattern; the parser's zone is set further down,
		    // once the servertimezone element has been read.
		    SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
	    	DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    	Document doc = db.parse(in);
	    	Element elem = doc.getDocumentElement();

	    	NodeList serverTz =  elem.getElementsByTagName("servertimezone");
	    	if (serverTz != null && serverTz.getLength() > 0) {
	    		Element el = (Element) serverTz.item(0);
	    		String str = el.getFirstChild().getNodeValue();
	    		if (str != null && !str.equals(""))
	    			serverTzStr = str;
	    	}
	    	
	    	NodeList entries = elem.getElementsByTagName(KEY_ENTRY);
	    	if(entries!=null && entries.getLength() > 0){
	    		// Set after the servertimezone element is read, so dates in the XML are taken in
	    		// the zone the document itself declares.
	    		sdf.setTimeZone(TimeZone.getTimeZone(serverTzStr));
	    		for(int i = 0 ; i < entries.getLength();i++){
	    			int id;
	    			String dateStr;
	    			String keyw1;
	    			String keyw2;
	    			String keyval;
	    			String keyDefTimeStr;
	    			String keyDefLocation;
		    		
	    			Element entry = (Element)entries.item(i);

	    			Element idField = (Element)entry.getElementsByTagName(KEY_ID).item(0);
	    			Element dateField = (Element)entry.getElementsByTagName(KEY_DATE).item(0);
	    			Element keyw1Field = (Element)entry.getElementsByTagName(KEY_KEYW1).item(0);
	    			Element keyw2Field = (Element)entry.getElementsByTagName(KEY_KEYW2).item(0);
	    			Element keyvalField = (Element)entry.getElementsByTagName(KEY_VALUE).item(0);
	    			Element deftimeField = (Element)entry.getElementsByTagName(KEY_DEFTIME).item(0);
	    			Element detlocField = (Element)entry.getElementsByTagName(KEY_DETLOC).item(0);

	    			// Every entry must contain id, date, keyw1, keyw2, keyval, defaultTime and
	    			// defaultLocation. id, date, keyw1, keyval, defaultTime and defaultLocation
	    			// also need text. Otherwise a NullPointerException, or NumberFormatException
	    			// for a non-numeric id, ends the whole parse, and fillKeysFromXml then uses
	    			// the resources.
	    			id = Integer.parseInt(idField.getFirstChild().getNodeValue());

	    			dateStr = dateField.getFirstChild().getNodeValue();
	    			// A date that does not parse leaves the timestamp at 0 instead of failing the
	    			// entry.
	    			long datel = 0;
		    		try {
		    			Date datte = sdf.parse(dateStr);
		    			if (datte != null)
		    				datel = datte.getTime();
				    } catch(ParseException pe) {
				    	;
				    }
	    			
	    			keyw1 = keyw1Field.getFirstChild().getNodeValue();
	    			
	    			// An empty or missing keyw2 becomes null, so getShortText matches that entry
	    			// on keyword1 alone.
	    			if (keyw2Field.hasChildNodes()) {
	    				keyw2 = keyw2Field.getFirstChild().getNodeValue();
	    				if (keyw2.length() == 0) {
	    					keyw2 = null;
	    				}
	    			}
	    			else {
	    				keyw2 = null;
	    			}
	    			
	    			keyval = keyvalField.getFirstChild().getNodeValue();
	    			
	    			keyDefTimeStr = deftimeField.getFirstChild().getNodeValue();
	    			
	    			keyDefLocation = detlocField.getFirstChild().getNodeValue();
	    				    			
	    			keywords.add(new KnubbiKeyword(id, datel, keyw1, keyw2, keyval, keyDefTimeStr, keyDefLocation));
	    			
	    		}
	    	}
	    	return keywords;
	}
}
