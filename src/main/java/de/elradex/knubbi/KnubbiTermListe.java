/*
 * Keeps the in-memory list of appointments read from the local database and decides when to ask a
 * background service for fresh data. The constructor and activateKnubbiTermListe reload the list
 * from the database. checkForUpdates applies the update-frequency rules and, through
 * refreshKnubbiTermine, registers a receiver and starts the data service. The service's answer
 * arrives in onReceive and goes on to notifyFromTask, which reloads the list or rereads the check
 * time and then informs the listener. The list object is cleared and refilled in place, so holders
 * of the reference, such as an adapter, see the new contents.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class KnubbiTermListe extends KnubbiListe
{
	public KnubbiFilter kf = null;
	
	private ArrayList<KnubbiTermItem> knubbitermine=new ArrayList<KnubbiTermItem>();
	private boolean doKeywordLoad = false;
	
	/**
	 * Long pattern with time and zone, used for the detail title rather than the shorter row
	 * format.
	 */
	private SimpleDateFormat sdfo=new SimpleDateFormat("E dd.MM.yyyy HH:mm z", Locale.getDefault());

	public KnubbiTermItem selectedTermin = null;
	
	private boolean newLoad = false;
	
	public KnubbiTermListe(KnubbiTaskListener ktl, PreferenceData pd, KnubbiFilter kf) throws Exception
	{
		super(ktl, pd, KnubbiDBAdapter.UPDATE_TYPE_TERM);
		this.kf = kf;
		sdfo.setTimeZone(TimeZone.getDefault());
		loadTermine();
	}

	public void activateKnubbiTermListe(KnubbiTaskListener ktl) throws Exception
	{
		super.activateKnubbiListe(ktl, KnubbiDBAdapter.UPDATE_TYPE_TERM);
		loadTermine();
	}

	private void registerReceivers()
	{
		// Must match the action tested in onReceive, or service responses are ignored.
		String networkName = "de.elradex.knubbi.getTermResp";
		String extra=null;
		super.registerReceivers(networkName, extra);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action=intent.getAction();

		if(action.equals("de.elradex.knubbi.getTermResp"))
		{
			KnubbiAsyncErg ktr=intent.getParcelableExtra("de.elradex.knubbi.KnubbiAsyncErg");
			notifyFromTask(ktr);
		}

		// Every broadcast, including the one handled above, is also handed to the base class.
		super.onReceive(context, intent);
	}

	public ArrayList<KnubbiTermItem> getKnubbitermine()
	{
		return knubbitermine;
	}

	public void clearKnubbitermine()
	{
		knubbitermine.clear();
	}

	public void addKnubbitermin(KnubbiTermItem item)
	{
		knubbitermine.add(item);
	}

	public int getKnubbitermineSize()
	{
		return knubbitermine.size();
	}

	public KnubbiTermItem getKnubbiTermin(int position)
	{
		KnubbiTermItem kt=null;
		
		// Positions at or past the end give null instead of an item.
		if(position<knubbitermine.size())
			kt=knubbitermine.get(position);

		return kt;
	}

	public KnubbiTermItem getSelected()
	{
		return selectedTermin;
	}

	public String getSelectedTitle()
	{
		String date_desc=null;
		
		if(selectedTermin != null)
		{
			long zDate_date=0; 
			zDate_date=selectedTermin.getDate();
			// Same fallback as the row adapter: a negative main date means the sub-date is shown.
			if(zDate_date < 0)
			{
				zDate_date=selectedTermin.getsubDate();
			}
			date_desc=sdfo.format(zDate_date);
		}
		
		return date_desc;
	}

	public String getSelectedText()
	{
		String longtext = null;
		
		if(selectedTermin != null)
			longtext=selectedTermin.getLongText();
		
		return longtext;
	}

	public void setSelected (int position)
	{
		// An out-of-range position clears the selection, so the detail calls below return null.
		if(position < knubbitermine.size())
			selectedTermin = getKnubbiTermin(position);
		else
			selectedTermin = null;
	}
	
	public void checkForUpdates() throws Exception
	{
		ConnectivityManager cm;
		cm=(ConnectivityManager)pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getActiveNetworkInfo();
		
		// Reset first, so any branch that decides not to reload leaves it false.
		newLoad = false;
		
		if(updateFreq == 0) //jedes mal neu laden
		{
			newLoad = refreshKnubbiTermine(ni, false);
		} 
		else if(updateFreq == 9998) //nur bei wlan: ohne bisherige pruefung sofort, sonst nach ablauf des verkuerzten intervalls neu laden
		{
			// Without an active network the stored data is reloaded, and the thrown message tells
			// the user that stored data is being used.
			if(ni==null)
			{
				loadTermine();
				throw new Exception(pd.appContext.getString(R.string.errnonet)+
				pd.appContext.getString(R.string.trystoreddata));
			}

			int iNetworkType=ni.getType();

			// In this mode, connections other than Wi-Fi never refresh.
			if(iNetworkType==ConnectivityManager.TYPE_WIFI)
			{
				// A check time of zero or below means no check is recorded yet, so the refresh
				// starts at once.
				if(lastUpdChecked <= 0)
				{
					newLoad = refreshKnubbiTermine(ni, false);
				}
				else
				{
					// 9998/1999 is 5 in integer division, so a refresh happens once the last check
					// is more than 5 days (432,000,000 ms) old.
					long today=System.currentTimeMillis();
					//interval shortened by the divisor
					long refresh = today - ((updateFreq/1999)*24*60*60*1000); 

					if(lastUpdChecked < refresh)
					{
						newLoad = refreshKnubbiTermine(ni, false);
					}
				}
			}
		}
		else if(updateFreq < 9998) //nach auswahl alle x tage neu laden
		{
			// Values above 9998 match no branch and never refresh.
			if(lastUpdChecked <= 0)
			{
				newLoad = refreshKnubbiTermine(ni, false);
			}
			else
			{
				// Example: updateFreq 3 puts the cutoff 259,200,000 ms before now, so any older
				// check time triggers a refresh.
				long today=System.currentTimeMillis();
				//retrigger if it hasn't been checked for updateFreq days
				long refresh = today - (updateFreq*24*60*60*1000); 

				if(lastUpdChecked < refresh)
				{
					newLoad = refreshKnubbiTermine(ni, false);
				}
			}
		}
	}

	/**
	 * Ignores the frequency rules and only reports whether the service request could be sent.
	 */
	public boolean reloadKnubbiTermine(boolean forceUpdate) throws Exception
	{
		ConnectivityManager cm;
		cm=(ConnectivityManager)pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getActiveNetworkInfo();

		return refreshKnubbiTermine(ni, forceUpdate);
	}
	
	/**
	 * Returns true once the service is started, not when data arrives, since the result comes
	 * later through onReceive. A toast is shown in both cases.
	 */
	private boolean refreshKnubbiTermine(NetworkInfo ni, boolean forceUpdate) throws Exception
	{
		boolean erg = false;
		
		String msg=pd.appContext.getString(R.string.toaststart)+
		pd.appContext.getString(R.string.termliste);

		if(ni!=null && ni.isConnected())
		{
			if(!receiverOk)
				registerReceivers();

			Intent intent;

			intent=new Intent(pd.appContext, KnubbiDataService.class);

			intent.setAction("de.elradex.knubbi.getTermData");
			
			intent.putExtra("de.elradex.knubbi.FORCE", forceUpdate);
			intent.putExtra("de.elradex.knubbi.LOAD_KEYWORDS", doKeywordLoad);

			pd.appContext.startService(intent);
			
			erg = true;
		}
		else
		{
			// With no connection nothing is sent, and the toast reports an error and that stored
			// data is used.
			msg=pd.appContext.getString(R.string.toastready0)+
			pd.appContext.getString(R.string.termliste)+
			pd.appContext.getString(R.string.toasterror)+
			pd.appContext.getString(R.string.toastnonet)+
			pd.appContext.getString(R.string.trystoreddata);
			
			erg = false;
		}
		
		super.showKnubbiToast(msg, false);

		return erg;
	}

	public void notifyFromTask(KnubbiAsyncErg ktr)
	{
		boolean forceUpdateState = true;
		String msg=pd.appContext.getString(R.string.toastready0)+
		pd.appContext.getString(R.string.termliste);

		// Any non-negative code counts as success and reports the record count.
		if(ktr.getCode()>=0)
		{
			msg=msg+pd.appContext.getString(R.string.toastready1)+ktr.getRecs()+
			pd.appContext.getString(R.string.toastready2);
			
			if(ktr.getExtraMessage() != null)
			{
				msg += " ("+ktr.getExtraMessage()+")";
			}

		}
		else
		{
			msg=msg+pd.appContext.getString(R.string.toasterror);
			if(pd.debugMode)
				msg = msg+" ("+ktr.getFunktion()+")";
		}

		super.showKnubbiToast(msg, false);

		try
		{
			// Code 1 only rereads the check time and needs no redraw. Code 0 reloads the list and
			// leaves the redraw flag true. Any other code leaves the view as it is.
			if(ktr.getCode()==1)
			{
				knubbiDB.open();
				lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_TERM);
				knubbiDB.close();
				forceUpdateState = false;
			}
			else if(ktr.getCode()==0)
			{
				loadTermine();
			}
			else
			{
				forceUpdateState = false;
			}
		}
		catch(Exception e)
		{
			// A failure here becomes an error result; an earlier error keeps its message next to
			// this location.
			if(ktr.getCode()>=0)
				ktr=new KnubbiAsyncErg(-1, "KnubbiTermListe:notifyFromTask", 0, e);
			else
				ktr=new KnubbiAsyncErg(-1, ktr.getMessage(), "KnubbiTermListe:notifyFromTask", 0, e);
			forceUpdateState = false;
		}
		
		ktl.notifyFromTask(ktr, forceUpdateState, false);
	}

	/**
	 * The list is cleared before loading, so a failed load leaves it empty. The database is closed
	 * on both paths, and the error is rethrown with localized text.
	 */
	private void loadTermine() throws Exception
	{
		knubbitermine.clear();
		
		try
		{
			knubbiDB.open();
			knubbiDB.getKnubbiTermine(knubbitermine);
			
			lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_TERM);
			
			knubbiDB.close();
		}
		catch(Exception e)
		{
			knubbiDB.close();
			throw new Exception(pd.appContext.getString(R.string.loaderror)+
			e.getLocalizedMessage()+
			pd.appContext.getString(R.string.errinstadv));
		}
	}
	
	/**
	 * Sent as the LOAD_KEYWORDS extra with the next service request.
	 */
	public void setKeywordLoad(boolean load)
	{
		doKeywordLoad = load;
	}
}
