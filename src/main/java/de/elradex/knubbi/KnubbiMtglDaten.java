/*
 * Downloads the member list as CSV from a URL held in the app's string resources and stores it in
 * the local database through KnubbiDBAdapter. loadData drives the whole run. Unless forced, it
 * reads the stored last-modified time, then calls refreshKnubbiMtglList to fetch and parse rows
 * into lKnubbiMtglList. Only when rows were parsed does it call saveMtgl, which replaces the
 * stored members in one transaction. lastUpdChecked and serverModTime are set during the fetch and
 * written during the save, so saveMtgl depends on refreshKnubbiMtglList having run first.
 */
package de.elradex.knubbi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class KnubbiMtglDaten
{
  private PreferenceData pd = null;
  /**
   * Time of the current fetch attempt, taken when refreshKnubbiMtglList starts. It is stored as
   * the last check time after a 200 with rows, after a 304, and again after a successful save.
   */
  private long lastUpdChecked = -1L;
  /**
   * Last-Modified value of the latest 200 response; saveMtgl stores it, so a later non-forced run
   * can send it as If-Modified-Since.
   */
  private long serverModTime = 0;
  private KnubbiDBAdapter knubbiDB = null;
  /**
   * Parsed rows, filled by refreshKnubbiMtglList and consumed by saveMtgl; loadData clears and
   * drops the list at the end of each run.
   */
  private ArrayList<KnubbiMtglItem> lKnubbiMtglList = null;
  /**
   * When true, loadData ignores the stored timestamp and no If-Modified-Since header is sent, so
   * the server cannot answer 304.
   */
  private boolean force;

  public KnubbiMtglDaten(PreferenceData pd,boolean force) throws Exception
  {
    this.pd = pd;
    this.force=force;
  }

  public KnubbiAsyncErg loadData()
  {
    KnubbiAsyncErg res=null;
    knubbiDB = new KnubbiDBAdapter(pd);
    long lastModified=0;
    // A last-modified of 0 makes refreshKnubbiMtglList omit If-Modified-Since; a stored value lets
    // the server answer 304 when nothing changed.
    if(force)
    {
      lastModified = 0;
    }
    else
    {
      knubbiDB.open();
      lastModified = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_MTGL);
      knubbiDB.close();
    }
    try
    {
      // Daten aus dem Web holen (und in this.lKnubbiMtglList aufbereiten)...
      res=refreshKnubbiMtglList(lastModified);
    }
    catch(Exception e)
    {
      res = new KnubbiAsyncErg(-1,"KnubbiMtglDaten:loadData",0,e);
    }
    // A save happens only after a fetch that parsed at least one row. A 304, a file without data
    // rows or an error all carry 0 records, so the stored members stay untouched and the fetch
    // result is returned as it is.
    if(res.getRecs()>0)
    {
      try
      {
        // Daten in die Datenbank speichern...
        res=saveMtgl();
      }
      catch(Exception e)
      {
        res = new KnubbiAsyncErg(-1,"KnubbiMtglDaten:loadData",0,e);
      }
    }
    if(lKnubbiMtglList!=null)
    {
      lKnubbiMtglList.clear();
      lKnubbiMtglList=null;
    }
    knubbiDB=null;
    return res;
  }
  
  /**
   * Performs a conditional GET and parses the CSV body. The result codes are: 0 with the row count
   * for new data, 1 with 0 records for nothing new (304 or no rows), and a negative code with a
   * message on failure. For an unexpected HTTP status the code is the negated status, e.g. 404
   * becomes -404.
   */
  private KnubbiAsyncErg refreshKnubbiMtglList(long lastModified) throws Exception
  {
    KnubbiAsyncErg res = null;
    String errmsg;
    URLConnection hpCon = null;

    lastUpdChecked = System.currentTimeMillis();
    try
    {
      final String urlstr = pd.appContext
          .getString(R.string.knubbi_feedmtglcsv);
      URL url = new URL(urlstr);
      hpCon = url.openConnection();
      if(lastModified>0)hpCon.setIfModifiedSince(lastModified);
      // The cast assumes an http or https URL; any other connection type ends in the general
      // Exception handler.
      int responsecode = ((HttpURLConnection) hpCon).getResponseCode();
      if(responsecode == HttpURLConnection.HTTP_OK)
      {
        serverModTime = hpCon.getLastModified();
        InputStream is = hpCon.getInputStream(); // InputStream
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader r = new BufferedReader(isr);
        
        lKnubbiMtglList = new ArrayList<KnubbiMtglItem>();
        
        Iterator<CSVRecord> it = CSVFormat.DEFAULT.parse(r).iterator();
        int nrOfEntries=0;
        // Rows before the first row whose first column is exactly Name are skipped, and that
        // header row itself is not stored either.
        boolean hdr=true;
        while(it.hasNext())
        {
          CSVRecord rec = it.next();
          // Every row, including those skipped before the header, must have exactly six columns;
          // otherwise the whole download is rejected with an error result.
          if(rec.size()!=6||!rec.isConsistent())throw new Exception("In den Daten von "+urlstr+" befindet sich ein Fehler. Bitte support@mitglieder.example informieren.");
          String nn = rec.get(0);
          if(hdr&&nn.equals("Name"))
          {
            hdr=false;
          }
          else if(hdr)
          {
            continue;
          }
          else 
          {
            String on = rec.get(1);
            String ed = rec.get(2);
            String tf = rec.get(3);
            String th = rec.get(4);
            String em = rec.get(5);
            // Rows whose first column has fewer than two characters are dropped, so lines of empty
            // fields do not become members.
            if(nn.length()>1)
            {
              KnubbiMtglItem mItem = new KnubbiMtglItem(nn,on,ed,tf,th,em);
              lKnubbiMtglList.add(mItem);
              nrOfEntries++;
            }
          }
        }
        r.close();
        isr.close();
        is.close();

        // A file with a header but no data rows is reported like an unchanged one (code 1), so
        // loadData skips the save and the stored list is kept.
        if(nrOfEntries==0)
        {
          res = new KnubbiAsyncErg(1,
              null, "refreshKnubbiMtglList", 0);
        }
        else
        {
          res = new KnubbiAsyncErg(0,
              null, "refreshKnubbiMtglList", nrOfEntries);
          // The check time is stored here already; saveMtgl writes it again together with the
          // server time once the rows are committed.
          knubbiDB.open();
          knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_MTGL,lastUpdChecked);
          knubbiDB.close();
        }
      }
      else if(responsecode == HttpURLConnection.HTTP_NOT_MODIFIED)
      {
        res = new KnubbiAsyncErg(1, null, "refreshKnubbiMtglList", 0);
        knubbiDB.open();
        knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_MTGL,lastUpdChecked);
        knubbiDB.close();
      }
      else
      {
        String rm = ((HttpURLConnection) hpCon).getResponseMessage();
        if(rm==null)rm="ohne/without Response Message";
        errmsg = "HTTP Response: " + responsecode + "\n" + rm;
        res = new KnubbiAsyncErg(-responsecode, errmsg,
            "refreshKnubbiMtglList", 0);
      }
    }
    catch(MalformedURLException mue)
    {
      // Each exception type gets its own resource prefix plus the exception text and a hint. Each
      // yields code -1 with 0 records, so loadData does not save.
      errmsg = pd.appContext.getString(R.string.errconfurl)
          +mue.getLocalizedMessage()
          +pd.appContext.getString(R.string.trystoreddata);
      if(errmsg!=null)res = new KnubbiAsyncErg(-1,errmsg,
          "refreshKnubbiMtglList", 0);
    }
    catch(IOException ioe)
    {
      errmsg = pd.appContext.getString(R.string.errintconn)
          +ioe.getLocalizedMessage()
          +pd.appContext.getString(R.string.trystoreddata);
      if(errmsg!=null)res = new KnubbiAsyncErg(-1,errmsg,
          "refreshKnubbiMtglList", 0);
    }
    catch(Exception e)
    {
      errmsg = pd.appContext.getString(R.string.errintwork)
          +e.getLocalizedMessage()
          +pd.appContext.getString(R.string.trystoreddata);
      if(errmsg!=null)res = new KnubbiAsyncErg(-1,errmsg,
          "refreshKnubbiMtglList", 0);
    }
    finally
    {
      // Guarded because hpCon is still null when the failure happens before openConnection.
      if(hpCon instanceof HttpURLConnection)((HttpURLConnection) hpCon).disconnect();
    }
    
    return res;
  }

  /**
   * Replaces all stored members with lKnubbiMtglList inside one transaction, passing each item's
   * list index as the first argument. The timestamps are written and the transaction is committed
   * only if every insert returned a non-negative value. Otherwise the delete is rolled back as
   * well, so the previous list survives.
   */
  private KnubbiAsyncErg saveMtgl() throws Exception
  {
    KnubbiAsyncErg res = null;
    int i;
    KnubbiMtglItem ml;
    String out;
    boolean allOk;
    long retVal;

    int entries = lKnubbiMtglList.size();
    knubbiDB.open(); // oeffnen fuer Lesen/Schreiben
    // If the database is not writeable, nothing is changed and an error result with a resource
    // hint is returned.
    if(knubbiDB.getWriteable())
    {
      knubbiDB.startTransaction();
      knubbiDB.removeAllMitglieder();
      allOk = true;
      for(i = 0; i < entries; i++)
      {
        ml = lKnubbiMtglList.get(i);
        retVal = knubbiDB.insertMitglied(i, ml);
        if(retVal < 0) allOk = false;
      }
      if(allOk)
      {
        knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_MTGL,lastUpdChecked);
        knubbiDB.setLastModified(KnubbiDBAdapter.UPDATE_TYPE_MTGL,serverModTime);
        knubbiDB.commitTransaction();
        res = new KnubbiAsyncErg(0,
            null, "saveMtgl", entries);
      }
      else
      {
        knubbiDB.rollbackTransaction();
        out = pd.appContext.getString(R.string.errinsert)
            +pd.appContext.getString(R.string.mtglliste)
            +pd.appContext.getString(R.string.trystoreddata);
        res = new KnubbiAsyncErg(-1, out, "saveMtgl", 0);
      }
    }
    else
    {
      out = pd.appContext.getString(R.string.locmemerr)
          +pd.appContext.getString(R.string.trystoreddata)
          +pd.appContext.getString(R.string.resfreeadv);
      res = new KnubbiAsyncErg(-1, out, "saveMtgl", 0);
    }
    knubbiDB.close();
    return res;
  }
}
