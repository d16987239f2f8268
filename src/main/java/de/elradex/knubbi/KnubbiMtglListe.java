/*
 * Keeps the in-memory member list that the view's adapter displays and reloads it from the local
 * database in the chosen sort order. A network update is requested by starting KnubbiDataService
 * with the getMtglData action. The result comes back as a broadcast; onReceive passes it to
 * notifyFromTask, which shows a toast, reloads from the database and informs the
 * KnubbiTaskListener. checkForUpdates decides from updateFreq, the network type and the last check
 * time whether such a request is sent.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class KnubbiMtglListe extends KnubbiListe
{
  /**
   * The same instance is handed to the adapter, so loadMtgl refills it in place rather than
   * replacing it.
   */
  private ArrayList<KnubbiMtglItem> knubbiMtglList;
  public KnubbiMtglItem selectedMtgl = null;

  private String mtglSortValue;

  /**
   * 
   * Konstruktor
   * 
   * @param ktl
   * @param pd
   * @param mtglSortValue
   * @throws Exception
   */
  public KnubbiMtglListe(KnubbiTaskListener ktl,PreferenceData pd,String mtglSortValue) throws Exception
  {
    super(ktl,pd,KnubbiDBAdapter.UPDATE_TYPE_MTGL);
    this.knubbiMtglList = new ArrayList<KnubbiMtglItem>();
    this.mtglSortValue=mtglSortValue;
    loadMtgl();
  }

  /**
   * 
   * Aktivierung der KnubbiMtglListe
   * 
   * @param ktl
   * @param mtglSortValue
   * @throws Exception
   */
  public void activateKnubbiMtglListe(KnubbiTaskListener ktl, String mtglSortValue) throws Exception
  {
    super.activateKnubbiListe(ktl,KnubbiDBAdapter.UPDATE_TYPE_MTGL);
    this.mtglSortValue = mtglSortValue;
    loadMtgl();
  }
  
  /**
   *
   * Receiver fuer Nachrichten aus dem DataService
   * 
   */
  private void registerReceivers() 
  {
    // Registered lazily, on the first refresh that finds a connected network.
    super.registerReceivers("de.elradex.knubbi.getMtglResp",null);
  }
  
  @Override
  public void onReceive(Context context, Intent intent) 
  {
    String action = intent.getAction();
    KnubbiAsyncErg res;
    res=(KnubbiAsyncErg)intent.getParcelableExtra("de.elradex.knubbi.KnubbiAsyncErg");

    if (action.equals("de.elradex.knubbi.getMtglResp"))
    {
      // Ergebnis des DataService verarbeiten...
      notifyFromTask(res);
    }
    // The superclass sees every broadcast as well, including the member response handled above.
    super.onReceive(context, intent);
  }

  /**
   * 
   * PublicAccess-Methoden
   * 
   */
  public ArrayList<KnubbiMtglItem> getKnubbiMtglListe()
  {
    return this.knubbiMtglList;
  }

  public void clearKnubbiMtglListe()
  {
    knubbiMtglList.clear();
  }

  public void addKnubbiMtglListe(KnubbiMtglItem ki)
  {
    knubbiMtglList.add(ki);
  }

  public int getKnubbiMtglSize()
  {
    return knubbiMtglList.size();
  }

  public KnubbiMtglItem getKnubbiMtgl(int f)
  {
    // An index at or past the end yields null instead of an exception.
    if(f < knubbiMtglList.size())
      return knubbiMtglList.get(f);
    else
      return null;
  }

  public KnubbiMtglItem getSelectedMtgl()
  {
    return selectedMtgl;
  }

  public String getSelectedTitle()
  {
    if(selectedMtgl!=null)
      return selectedMtgl.getVName()
        +" "+selectedMtgl.getName();
    else
      return null;
  }

  public KnubbiMtglItem getSelected()
  {
    return selectedMtgl;
  }

  public void setSelected(final int which)
  {
    // An index past the end clears the selection, so fillDetails then shows the no-member text.
    if(which<knubbiMtglList.size())
      selectedMtgl=this.getKnubbiMtgl(which);
    else
      selectedMtgl=null;
  }
  
  /**
   * 
   * Sort geaendert
   * 
   * @param mtglSortValue
   * @throws Exception
   */
  public void setOrderField(String mtglSortValue) throws Exception
  {
    this.mtglSortValue=mtglSortValue;
    // The list is reloaded from the database into the same instance in the new order.
    loadMtgl();
  }

  /**
   * 
   * Update-Methoden
   * 
   */
  public void checkForUpdates() throws Exception
  {
    String out;

    ConnectivityManager cm = (ConnectivityManager)pd.appContext.getSystemService
      (Context.CONNECTIVITY_SERVICE);
    NetworkInfo net = cm.getActiveNetworkInfo();

    // The cases are: 0 requests data on every call, 9998 only over Wi-Fi, and any other value
    // below 9998 once that many days have passed since the last check. Values above 9998 never
    // request data.
    if(updateFreq==0)
    {
      // Daten nur einmal abfragen...
      refreshKnubbiMtglListe(net,false);
    }
    else if(updateFreq==9998)
    {
      // Daten nur per WLAN abfragen...
      if(net==null)
      {
        // kein Netz (beispielsweise Flugmodus)
        loadMtgl();
        // Without any network the stored list is reloaded and an error is thrown for the caller to
        // display.
        out=pd.appContext.getString(R.string.errnonet)
            +pd.appContext.getString(R.string.trystoreddata);
        throw new Exception(out);
      }
      else
      {
        // Other connection types send no request and raise no error.
        if(net.getType()==ConnectivityManager.TYPE_WIFI)
        {
          // Nur bei WLAN...
          if(lastUpdChecked<=0)
          {
            refreshKnubbiMtglListe(net,false);
          }
          else
          {
            long today=System.currentTimeMillis();
            // updateFreq is 9998 here, and integer division by 1999 gives 5, so the Wi-Fi check
            // requests data at most once every five days.
            long delay=(updateFreq/1999)*24*60*60*1000;
            today=today-delay;
            if(lastUpdChecked<today)refreshKnubbiMtglListe(net,false);
          }
        }
      }
    }
    else if(updateFreq<9998)
    {
      // A last check time of 0 or less counts as never checked, so data is requested at once.
      if(lastUpdChecked<=0)
      {
        refreshKnubbiMtglListe(net,false);
      }
      else
      {
        long today=System.currentTimeMillis();
        // Example: updateFreq 7 gives 7*86,400,000 = 604,800,000 ms, so a request is sent once the
        // last check is more than seven days old.
        long delay=updateFreq*24*60*60*1000;
        today=today-delay;
        if(lastUpdChecked<today)refreshKnubbiMtglListe(net,false);
      }
    }
  }
  
  public boolean reloadKnubbiMtglListe(boolean force) throws Exception
  {
    ConnectivityManager cm = (ConnectivityManager)pd.appContext.getSystemService
      (Context.CONNECTIVITY_SERVICE);
    NetworkInfo net = cm.getActiveNetworkInfo();
    // The network state is read fresh on each call, and force reaches the service as the FORCE
    // extra.
    return refreshKnubbiMtglListe(net,force);
  }
  
  /**
   * Returns true only when a service request was started. Without a connected network, only a
   * toast with the error text is shown instead of the start text.
   */
  private boolean refreshKnubbiMtglListe(NetworkInfo net,boolean force) throws Exception
  {
    boolean ready=false;
    String mtglToastTxt=pd.appContext.getString(R.string.toaststart)
        +pd.appContext.getString(R.string.mtglliste);

    if(net==null||!net.isConnected())
    {
      // kein Netz...
      mtglToastTxt=pd.appContext.getString(R.string.toastready0)
          +pd.appContext.getString(R.string.mtglliste)
          +pd.appContext.getString(R.string.toasterror)
          +pd.appContext.getString(R.string.toastnonet)
          +pd.appContext.getString(R.string.trystoreddata);
    }
    else
    {
      // Netz...
      ready=true;
      if(!receiverOk)registerReceivers();
      Intent intent = new Intent(pd.appContext,KnubbiDataService.class);
      intent.setAction("de.elradex.knubbi.getMtglData");
      intent.putExtra("de.elradex.knubbi.FORCE",force);
      pd.appContext.startService(intent);
    }
    showKnubbiToast(mtglToastTxt,false);
    return ready;
  }
  
  /**
   * 
   * Task Callback Methoden
   * 
   * @param res
   */
  public void notifyFromTask(KnubbiAsyncErg res)
  {
    String mtglToastTxt=pd.appContext.getString(R.string.toastready0)
        +pd.appContext.getString(R.string.mtglliste);
    // Code 0 means new data was saved, so the list is reloaded and the view is told to refresh.
    // Code 1 means nothing changed, so only the check time is re-read and no refresh is requested.
    // Negative codes show an error toast but still reload the stored list.
    int rc=res.getCode();
    if(rc>=0)
    {
      mtglToastTxt+=pd.appContext.getString(R.string.toastready1)
          +res.getRecs()+pd.appContext.getString(R.string.toastready2);
    }
    else
    {
      mtglToastTxt+=pd.appContext.getString(R.string.toasterror);
      if(pd.debugMode)
      {
        mtglToastTxt+=" ("+res.getFunktion()+")";
      }
    }
    showKnubbiToast(mtglToastTxt,false);
    boolean refreshView=true;
    try
    {
      if(rc!=1)
      {
        loadMtgl();
      }
      else
      {
        knubbiDB.open();
        lastUpdChecked=knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_MTGL);
        knubbiDB.close();
        refreshView=false;
      }
    }
    catch(Exception e)
    {
      // A failing reload turns the result into an error, keeping the task's message when the task
      // had already failed.
      refreshView=false;
      if(rc>=0)
      {
        res = new KnubbiAsyncErg(-1,"KnubbiMtglListe:notifyFromTask",0,e);
      }
      else
      {
        res = new KnubbiAsyncErg(-1,res.getMessage(),"KnubbiMtglListe:notifyFromTask",0,e);
      }
    }
    ktl.notifyFromTask(res,refreshView,false);
  }

  /**
   * 
   * Lesen der Mitgliederliste
   * 
   * @throws Exception
   */
  public void loadMtgl() throws Exception
  {
    // Emptied first, so after a database failure the list stays empty while the load-error text is
    // thrown.
    knubbiMtglList.clear();
    try
    {
      knubbiDB.open();
      knubbiDB.getKnubbiMtgl(knubbiMtglList,mtglSortValue);
      lastUpdChecked=knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_MTGL);
      knubbiDB.close();
    }
    catch(Exception e)
    {
      knubbiDB.close();
      throw new Exception(pd.appContext.getString(R.string.loaderror)
          +e.getLocalizedMessage()
          +pd.appContext.getString(R.string.errinstadv));
    }
  }
}
