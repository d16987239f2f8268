package de.elradex.knubbi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class KnubbiTermItem implements Parcelable {

    // (reinkommende) Date: dd.MM.yy HH:mm (immer 0:00 wenn alldayevt)
    // (reinkommende) subsequentDate: erster(sic!) Treff danach, leer oder dd.MM.yy HH:mm
    // Dura: factor * minute daily(konst)=60*24*self.factor monthly(konst)=60*24*31*self.factor weekly=60*24*7*self.factor
    //       wenn kein duration, dann alles 0 (alldayevent) oder 2h default: first Event

    private String dateString; // abgeleitet von Date, Format "E dd.MM.yy z"
    private long date;         // by svr: "alldayevent.date" if alldayevent, sonst meist "nextinstance.date" (hier date=subDate)
    private long subDate;      // by svr: (sic!) keine Nachfolge, wenn "nextinstance.date" != "alldayevent.date"
    private long dura;
    private String shortText;
    private String longText;   // aus terminliste, hat die fragenstellende Personengruppe
    private String location;   // Ort (aus Keywords oder nichts)
    private long eventId;      // zur Anzeige in Gerätekalender

    /**
     * Shared by all instances; setTZ resets their zones in every constructor that builds items
     * from data.
     */
    private static SimpleDateFormat sdfo = new SimpleDateFormat("E dd.MM.yy z", Locale.getDefault());
    private static SimpleDateFormat sdfi = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.GERMAN);
    /**
     * zwei = 2 h = 7,200,000 ms; vierzehn = 7 * zwei = 50,400,000 ms.
     */
    private static long zwei = 2*DateUtils.HOUR_IN_MILLIS;
    private static long vierzehn = 7* zwei;  // 14 Stunden


    public KnubbiTermItem( long dat, long sDat, long dur, String st, String lt, long evtId, String loc ) {

        setTZ();

        date = dat;                                           // bleibt
        shortText = st;
        longText = lt;
        subDate = sDat;
        dura = dur;
        // A negative date gives an empty dateString.
        if ( date < 0 )                                       // Check fuer getDateStr()
            dateString = "";
        else
            dateString = sdfo.format( new Date(date) );

        eventId = evtId;
        location = loc;

    } // constructor


    // create from Parcel

    private KnubbiTermItem( Parcel parcin ) {

        // The read order must match writeToParcel field for field.
        dateString = parcin.readString();
        date = parcin.readLong();
        subDate = parcin.readLong();
        dura = parcin.readLong();
        shortText = parcin.readString();
        longText = parcin.readString();
        location = parcin.readString();
        eventId = parcin.readLong();

    }  // constructor Parcel


    // from live feed term reading

    public KnubbiTermItem( String ld, String lt, KnubbiFilter kf ) throws Exception {

        setTZ();

        dateString = ld;
        longText = lt;

        // Stays -1 if the filter throws before getSubDate.
        subDate = -1l;

        try {
            date = kf.getDate( dateString );                            // unix date (holiday info inclusive)
            shortText = kf.getShortText( longText );
            subDate = kf.getSubDate( longText );

            // Zeit aus shorttext(bevorzugt) bzw.longtext nachtragen
            long za = kf.getHoursAndMinutes(shortText, longText);
            // The time of day goes onto date when that is positive, otherwise onto subDate.
            if (date > 0)
                date += za;
            else
                subDate += za;

            // schaue in Keywords-Table, ob string enthalten ist
            // return 'def.dur. in min.' und 'default.kalender' oder null
            KnubbiKeyword k = kf.findKeyWordByVal( shortText );
            if ( k != null ) {
                dura = k.getKeyDefDur();
                location = k.getKeyDefLocation();
            } else {
                // Without a matching keyword: two hours and an empty location.
                dura = zwei;
                location = "";
            }

        } catch (Exception e) {
            // Rethrown unchanged to the caller.
            throw e;
        }

    } // constructor


    // from CSV file read - sdo, sdi change/lock
    public KnubbiTermItem(String dat, String sdat, String dur, String st, String lt, String loc) {

        setTZ();

        // An empty or unparseable field gives -1. sdfi reads "dd.MM.yy HH:mm" in the server time
        // zone.
        try { date = sdfi.parse(dat).getTime(); } catch (ParseException e) { date = -1; }
        try { subDate = sdfi.parse(sdat).getTime(); } catch (ParseException e) { subDate = -1; }
        // kann nun neben date stehen, muss bei calendar nicht addiert werden
        shortText = st;
        longText = lt;
        // Fourteen hours is handed to getDurationInMillis as the default.
        dura = KnubbiKeyword.getDurationInMillis( dur, vierzehn );
        // An empty or unparseable date gives an empty dateString.
        if ( date < 0 )              // Check fuer getDateStr()
            dateString = "";
        else                         // muss bei calendar addiert werden wg. ab Date
            dateString = sdfo.format( new Date(date) );

        location = loc;

    } // constructor CSV


    public String getDateStr() { return dateString; }

    public long getDate() { return date; }

    public long getsubDate() { return subDate; }

    public long getDura() { return dura; }

    public String getshortText() { return shortText; }

    public String getLongText() { return longText; }

    public String getLocation() { return location; }

    public long getEventId() { return eventId; }

    /**
     * sdfo shows dates in the device zone, and sdfi parses feed text in the server zone.
     */
    private void setTZ() {
        sdfo.setTimeZone( TimeZone.getDefault() );
        sdfi.setTimeZone( TimeZone.getTimeZone( KnubbiFilter.serverTzStr) );
    } // setTZ()

    public void setEventId( long eid ) { eventId = eid; }

    public static final Parcelable.Creator<KnubbiTermItem> CREATOR
            = new Parcelable.Creator<KnubbiTermItem>() {

        public KnubbiTermItem createFromParcel(Parcel in) {
            return new KnubbiTermItem( in );
        }

        public KnubbiTermItem[] newArray(int size) {
            return new KnubbiTermItem[size];
        }
    }; // Creator


    public String toString() {

        String erg;
        // Shows date, else subDate indented by a tab, else "weisnich".
        if ( date >= 0 ) {
            erg = sdfo.format( new Date(date) );
        } else {
            if ( subDate >= 0 )
                erg = "\t" + sdfo.format( new Date(subDate) );
            else
                erg = "weisnich";
        }
        return erg + ": " + shortText;

    } // toString()


    // Parcelable Stuff
    // Getters erreichen Members direct

    public int describeContents() {
        return 0;
    } // desc()


    /**
     * The field order is mirrored in the Parcel constructor; change both together.
     */
    public void writeToParcel( Parcel out, int flags ) {

        out.writeString( dateString );
        out.writeLong( date );
        out.writeLong( subDate );
        out.writeLong( dura );
        out.writeString( shortText );
        out.writeString( longText );
        out.writeString( location );
        out.writeLong( eventId );

    } // writeToParcel()

} //  class
