/*
 * Connects an appointment ListView and a details dialog to a KnubbiTermListe and acts as that
 * list's task listener. activateKnubbiView must run first: it obtains the filter, creates or
 * reactivates the list, builds and binds the adapter, applies the update frequency and checks for
 * updates. Most other methods then delegate to the list or the adapter and assume both exist.
 * Service results return through notifyFromTask, which refreshes the adapter and shows errors.
 */
package de.elradex.knubbi;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class KnubbiTermView implements KnubbiTaskListener, KnubbiViewInterface
{
	private KnubbiCallerInterface kaa = null;
	private PreferenceData pd = null;
	private KnubbiFilter kf = null;

	private KnubbiTermItemAdapter aa = null;
	
	public KnubbiTermListe ktl = null;

	private ListView knubbiTerminListView=null;

	private Dialog knubbiTermDialog=null;

	private boolean firstCall = true;
	
	public KnubbiTermView(KnubbiCallerInterface kaa, PreferenceData pd)
	{
		this.kaa = kaa;
		this.pd = pd;
	}
	
	public void activateKnubbiView(ListView termine)
	{
		knubbiTerminListView=termine;
		
		if(kf == null)
		{
			try
			{
				kf = KnubbiFilter.getInstance(pd);
			}
			catch(Exception e)
			{
				kaa.showErrorDialog(e.getLocalizedMessage());
			}
		}
		
		try
		{
			if(ktl==null)
			{
				ktl = new KnubbiTermListe(this, pd, kf);
			}
			else
			{
				ktl.activateKnubbiTermListe(this);
			}
		}
		catch(Exception e)
		{
			kaa.showErrorDialog(e.getLocalizedMessage());
			// Without a list the view stays empty; the next activation tries to create it again.
			if(ktl==null) { knubbiTerminListView.setAdapter(null); return; }
		}

		// The adapter is built once around the list's own ArrayList, so later in-place reloads
		// only need notifyDataSetChanged.
		if(aa==null)
		{
			try
			{
				aa = new KnubbiTermItemAdapter(pd.appContext, R.layout.knubbitermitem, ktl.getKnubbitermine());
			}
			catch(Exception e)
			{
				kaa.showErrorDialog(e.getLocalizedMessage());
			}
		}
		
		knubbiTerminListView.setAdapter(aa);

		ktl.setUpdateFreq(kaa.getUpdateFreq());
		
		checkForUpdates();
	}

	public void notifyDataSetChanged()
	{
		aa.notifyDataSetChanged();
	}
	
	private void checkForUpdates()
	{
		try
		{
			ktl.setKeywordLoad(kaa.getLoadKeywords());
			ktl.checkForUpdates();	
		}
		catch(Exception e)
		{
			kaa.showErrorDialog(e.getLocalizedMessage());
		}
	}

	public void setUpdateFreq(int updateFreq)
	{
		ktl.setUpdateFreq(updateFreq);
	}

	public long getLastModified()
	{
		return ktl.getLastModified();
	}

	public long getLastUpdChecked()
	{
		return ktl.getLastUpdChecked();
	}

	public long getLastKwModified()
	{
		return ktl.kf.getLastModified();
	}

	public KnubbiTermItem getSelected()
	{
		return ktl.getSelected();
	}

	public void reloadKnubbiList(boolean forceUpdate) throws Exception
	{
		try
		{
			ktl.setKeywordLoad(kaa.getLoadKeywords());
			boolean refreshed = ktl.reloadKnubbiTermine(forceUpdate);
			// True only means the request was sent; fresh rows arrive later through
			// notifyFromTask.
			if(refreshed)
			{
				aa.notifyDataSetChanged();
			}
		}
		catch(Exception e)
		{
			kaa.showErrorDialog(e.getLocalizedMessage());
		}
	}
	
	public ArrayList<KnubbiTermItem> getKnubbitermine()
	{
		return ktl.getKnubbitermine();
	}

	public KnubbiTermItem getKnubbiTermin(int position)
	{
		return ktl.getKnubbiTermin(position);
	}

	public void setSelected(int position)
	{
		ktl.setSelected(position);
	}

	public void notifyFromTask(KnubbiAsyncErg ktr, boolean state, boolean informState)
	{
		// The list passes true after it reloads entries from the database, and also when an
		// earlier check sets no other value.
		if(state)
		{
			aa.notifyDataSetChanged();
		}
		
		if(ktr.getCode()<0)
		{
			String msg=ktr.getMessage();
			if(pd.debugMode)
				msg=msg+" ("+ktr.getFunktion()+")";
			
			kaa.showErrorDialog(msg);
		}
	}
	
	public void setDialogView(Dialog d)
	{
		this.knubbiTermDialog = d;
	}
	
	public void fillDetails (Dialog d, TextView dialogTitle)
	{
		// With no selection this gives the no-appointment text and an empty title.
		String longtext = ktl.getSelectedText();
		
		if(longtext == null)
			longtext=pd.appContext.getString(R.string.txtnoterm);
		
		String date_desc = ktl.getSelectedTitle();
		if(date_desc == null)
			date_desc="";

		knubbiTermDialog = d;
	
		// A supplied title view takes the date; without one, the dialog's own title is set.
		if(dialogTitle != null)
		{
			dialogTitle.setText(date_desc);
		}
		else
		{
			knubbiTermDialog.setTitle(date_desc);
		}
		
		TextView knubbiTermDetailsTextView= (TextView)knubbiTermDialog.findViewById(R.id.knubbiTermDetailsTextView);
		
		knubbiTermDetailsTextView.setText(longtext);
	}

}
