/*
 * Connects the member screen to its data. On activation it creates or reuses a KnubbiMtglListe,
 * attaches a KnubbiMtglItemAdapter over that list's ArrayList to the ListView, sets the update
 * frequency and runs the update check. As KnubbiTaskListener it receives task results, showing
 * failures in an error dialog and refreshing the adapter when the list changed. fillDetails builds
 * the detail text for the selected member.
 */
package de.elradex.knubbi;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class KnubbiMtglView implements KnubbiTaskListener,
   KnubbiViewInterface
{
  /**
   * The owning screen; in this class it is used only to show error dialogs.
   */
  private KnubbiMitglieder kaa = null;

  private ListView knubbiMtglListView;
  private KnubbiMtglItemAdapter aa = null;
  public KnubbiMtglListe kml = null;
  private SimpleDateFormat sdfo =
    new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
  private Dialog knubbiMtglDialog=null;
  private PreferenceData pd=null;
  private String mtglSortValue;
  
  
  /**
   * 
   * Konstruktor
   * 
   * @param kaa
   * @param pd
   * @param mtglSortValue
   */
  public KnubbiMtglView(KnubbiMitglieder kaa, PreferenceData pd,String mtglSortValue)
  {
    super();
    this.kaa = kaa;
    this.pd=pd;
    sdfo.setTimeZone(TimeZone.getDefault());
    this.mtglSortValue=mtglSortValue;
  }
  
  /**
   * 
   * Aktivierung des kompletten Views
   * 
   * @param knubbiMtglListView
   */
  @Override
  public void activateKnubbiView(ListView knubbiMtglListView)
  {
    this.knubbiMtglListView=knubbiMtglListView;
    try
    {
      // The list object outlives deactivation; later activations rebind it to this listener and
      // reload it with the current sort value.
      if(kml==null)
      {
        kml = new KnubbiMtglListe(this,pd,mtglSortValue);
      }
      else
      {
        kml.activateKnubbiMtglListe(this,mtglSortValue);
      }
    }
    catch(Exception e)
    {
      kaa.showErrorDialog(e.getLocalizedMessage());
      // Without a list the view stays empty; the next activation tries to create it again.
      if(kml==null) { knubbiMtglListView.setAdapter(null); return; }
    }
    // The adapter is created once. Because the list refills the same ArrayList in place, the
    // adapter keeps showing current data across activations.
    if(aa==null)
    {
      try
      {
        aa = new KnubbiMtglItemAdapter(pd.appContext,
            R.layout.knubbimtglitem,
            kml.getKnubbiMtglListe());
      }
      catch(Exception e)
      {
        kaa.showErrorDialog(e.getLocalizedMessage());
      }
    }
    knubbiMtglListView.setAdapter(aa);
    // The frequency from the preferences must be set before checkForUpdates, which decides from it
    // whether to request data.
    kml.setUpdateFreq(pd.updFreq);
    checkForUpdates();
  }

  @Override
  public void notifyDataSetChanged()
  {
    aa.notifyDataSetChanged();
  }
  
  /**
   * 
   * Update-Check
   * 
   */
  private void checkForUpdates()
  {
    try
    {
      kml.checkForUpdates();
    }
    catch (Exception e)
    {
      kaa.showErrorDialog(e.getLocalizedMessage());
    }
  }

  @Override
  public void setUpdateFreq(int updFreq)
  {
    kml.setUpdateFreq(updFreq);
  }
  
  /**
   * 
   * Freigabe-Datum
   * 
   * @return
   */
  @Override
  public long getLastModified()
  {
    return kml.getLastModified();
  }
  
  @Override
  public long getLastKwModified()
  {
    return -1;
  }
  
  /**
   * 
   * letztes Prueffung
   * 
   * @return
   */
  @Override
  public long getLastUpdChecked()
  {
    return kml.getLastUpdChecked();
  }

  @Override
  public void setSelected(int which)
  {
    kml.setSelected(which);
  }
  
  public void setOrderField(String mtglSortValue) throws Exception
  {
    this.mtglSortValue=mtglSortValue;
    kml.setOrderField(this.mtglSortValue);
  }
  
  @Override
  public void reloadKnubbiList(boolean force) throws Exception
  {
    try
    {
      // The adapter is notified here only when a service request was started; the new rows
      // themselves arrive later through notifyFromTask.
      if(kml.reloadKnubbiMtglListe(force))
      {
        aa.notifyDataSetChanged();
      }
    }
    catch(Exception e)
    {
      kaa.showErrorDialog(e.getLocalizedMessage());
    }
  }
  
  @Override
  public void notifyFromTask(KnubbiAsyncErg res,boolean listemod,boolean mtgllistemod)
  {
    // listemod carries the refresh flag computed in KnubbiMtglListe.notifyFromTask.
    if(res.getCode()<0)
    {
      String msg=res.getMessage();
      if(pd.debugMode)
      {
        msg+=" ("+res.getFunktion()+")";
      }
      kaa.showErrorDialog(msg);
    }
    else if(listemod)
    {
      aa.notifyDataSetChanged();
    }
  }

  @Override
  public void setDialogView(Dialog knubbiDialog)
  {
    knubbiMtglDialog=knubbiDialog;
  }

  @Override
  public void fillDetails(Dialog knubbiDialog,TextView tv)
  {
    String title=kml.getSelectedTitle();
    // Without a selection the title becomes three question marks.
    if(title==null)title="???";
    
    String txt;
    KnubbiMtglItem mtgl = kml.getSelected();
    if(mtgl!=null)
    {
      txt=mtgl.getVName()+" "+mtgl.getName();
      String eintr = mtgl.getEintrittStr();
      txt+="\n"+pd.appContext.getString(R.string.txteingetreten)+eintr;
      
      String telf=mtgl.getTelf();
      // Each of the three contact fields is added with its own resource label, and only when it is
      // non-empty.
      if(telf.length()>0)
      {
        txt+="\n"+pd.appContext.getString(R.string.telefonf)+telf;
      }
      String telh=mtgl.getTelh();
      if(telh.length()>0)
      {
        txt+="\n"+pd.appContext.getString(R.string.telefonh)+telh;
      }
      String eml=mtgl.getEmail();
      if(eml.length()>0)
      {
        txt+="\n"+pd.appContext.getString(R.string.emailadress)+eml;
      }
    }
    else
    {
      txt=pd.appContext.getString(R.string.txtnomtgl);
    }
    
    // The passed dialog replaces the stored one, so the details TextView is looked up in the
    // dialog being filled.
    knubbiMtglDialog=knubbiDialog;
    // With a separate title TextView the title goes there; otherwise it becomes the dialog's own
    // title.
    if(tv!=null)
    {
      tv.setText(title);
    }
    else
    {
      knubbiMtglDialog.setTitle(title);
    }
    
    TextView detailstv=(TextView)knubbiMtglDialog
        .findViewById(R.id.mtglDetailsTextView);
    detailstv.setText(txt);
  }
}
