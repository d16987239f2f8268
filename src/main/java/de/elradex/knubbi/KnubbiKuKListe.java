/*
 * Holds the entries whose detail text names a Königspaar or Kaiserpaar, read from the local
 * database, and decides when to ask KnubbiDataService for fresh data. Construction and
 * activateKnubbiKuKListe both fill the list through loadKuks. checkForUpdates compares the update
 * setting and network state against lastUpdChecked and, when a refresh is due,
 * refreshKnubbiKuKListe registers this object for the response broadcast and starts the service.
 * onReceive hands the result to notifyFromTask, which shows a toast, reloads the rows or the check
 * time, and forwards the outcome to the KnubbiTaskListener. The same ArrayList instance is kept
 * throughout, so an adapter built on it sees reloaded rows.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class KnubbiKuKListe extends KnubbiListe {

	/**
	 * Only this initializer assigns the field; every other method changes the list in place, so
	 * the reference returned by getKnubbiKuKListe stays valid.
	 */
	private ArrayList<KnubbiKuKItem> knubbiKuKList = new ArrayList<KnubbiKuKItem>();
	/**
	 * Set by setSelected; while it is null, getSelectedTitle and getSelectedText return null.
	 */
	public KnubbiKuKItem selectedKuK = null;
	

	/**
	 * The superclass reads lastUpdChecked first, and loadKuks reads it again together with the
	 * rows. A database failure arrives as an Exception carrying the localized load-error text.
	 */
	public KnubbiKuKListe(KnubbiTaskListener ktl, PreferenceData pd) throws Exception {
		super(ktl, pd, KnubbiDBAdapter.UPDATE_TYPE_KUK);
		loadKuks();
	}
	
	/**
	 * Binds an existing list to a new listener and reloads both the rows and the check time from
	 * the database.
	 */
	public void activateKnubbiKuKListe (KnubbiTaskListener ktl) throws Exception {
		this.activateKnubbiListe(ktl, KnubbiDBAdapter.UPDATE_TYPE_KUK);
		loadKuks();
	}
	
	/**
	 * Registers only the KuK response action; onReceive unregisters it again after one delivery.
	 */
	private void registerReceivers() {
		this.registerReceivers("de.elradex.knubbi.getKuKResp", null);
	}

	/**
	 * The result is handled first and super is called afterwards to unregister; any other action
	 * only triggers the unregister.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Für alle Responses gleich
		if (intent.getAction().equals("de.elradex.knubbi.getKuKResp")) {
			this.notifyFromTask((KnubbiAsyncErg) intent.getParcelableExtra("de.elradex.knubbi.KnubbiAsyncErg"));
		}
		super.onReceive(context, intent);
	}
	
	public ArrayList<KnubbiKuKItem> getKnubbiKuKListe () {
		return knubbiKuKList;
	}
	
	public void clearKnubbiKuKListe () {
		knubbiKuKList.clear();
	}
	
	public void addKnubbiKuKListe (KnubbiKuKItem knubbiKuK) {
		knubbiKuKList.add(knubbiKuK);
	}
	
	public int getKnubbiKuKSize () {
		return knubbiKuKList.size();
	}
	
	public KnubbiKuKItem getKnubbiKuK (int pos) {
		// An index at or past the end yields null rather than an exception.
		if (pos < knubbiKuKList.size()) return knubbiKuKList.get(pos);
		else return null;
	}
	
	public String getSelectedTitle () {
		if (selectedKuK != null) {
			// Any getKoeKa value other than exactly "Kaiser" is treated as a Königspaar.
			if (selectedKuK.getKoeKa().equals("Kaiser")) {
				return "Kaiserpaar";
			}
			else {
				return "Königspaar";
			}
		}
		else return null;
	}
	
	/**
	 * With year 1990 and the title Königspaar the result is "1990:\nKönigspaar:\n<male> und
	 * <female>\nKinderkönigspaar:\n<child>". A child name starting with "ab " is replaced by a
	 * fixed note.
	 */
	public String getSelectedText (String title) {
		if (selectedKuK != null) {
			String kName = selectedKuK.getKName();
			return selectedKuK.getJahr() + ":\n" 
						+ title + ":\n"
						+ selectedKuK.getMName() + " und " + selectedKuK.getWName() + "\n"
						+ "Kinderkönigspaar:\n"
						+ (kName.startsWith("ab ")? "wurde erst ab 1970 ausgeschossen" : kName);
		}
		else return null;
	}
	
	public void setSelected (int pos) {
		if (pos < knubbiKuKList.size()) selectedKuK = this.getKnubbiKuK(pos);
		else selectedKuK = null;
	}
	
	/**
	 * updateFreq 0 refreshes every time, 9998 refreshes only over Wi-Fi, and any other value below
	 * 9998 is a number of days; larger values never refresh here. A lastUpdChecked of zero or
	 * below (the default is -1) counts as never checked and forces a refresh.
	 */
	public void checkForUpdates() throws Exception {
    	ConnectivityManager cm = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	
    	if (updateFreq == 0) {
    		// Always Update
    		this.refreshKnubbiKuKListe(netInfo, false);
    	}
    	else if (updateFreq == 9998) {
    		// Update only over WiFi
    		if (netInfo == null) throw new Exception(pd.appContext.getString(R.string.errnonet) + pd.appContext.getString(R.string.trystoreddata));
    		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        		if (lastUpdChecked <= 0) {
        			this.refreshKnubbiKuKListe(netInfo, false);
        		}
        		else {
        			// Integer division gives 9998 / 1999 = 5, so on Wi-Fi the data is refreshed
        			// once the last check is more than five days old.
        			long daysAgo = System.currentTimeMillis() - (updateFreq / 1999) * 24 * 60 * 60 * 1000;
        			if (lastUpdChecked < daysAgo) {
        				this.refreshKnubbiKuKListe(netInfo, false);
        			}
        		}
    		}
    	}
    	else if (updateFreq < 9998) {
				// netInfo may be null on this path; refreshKnubbiKuKListe then only shows the
				// no-network toast.
				if (lastUpdChecked <= 0) {
    			this.refreshKnubbiKuKListe(netInfo, false);
    		}
    		else {
    			// For updateFreq 20 the cutoff is now minus 20 × 86,400,000 ms, and a last check
    			// older than that triggers a refresh.
    			long daysAgo = System.currentTimeMillis() - updateFreq * 24 * 60 * 60 * 1000;
    			if (lastUpdChecked < daysAgo) {
    				this.refreshKnubbiKuKListe(netInfo, false);
    			}
    		}
    	}
	}
		
    /**
     * Ignores updateFreq and lastUpdChecked; force reaches the service as the FORCE extra.
     */
    public void reloadKnubbiKuKList (boolean force) throws Exception {
    	ConnectivityManager cm = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		this.refreshKnubbiKuKListe(netInfo, force);	
    }
	
    /**
     * On a connected network the receiver is registered before the service starts, so the response
     * broadcast has a listener. Otherwise only a no-network message is built, and a toast is shown
     * in both cases.
     */
    private void refreshKnubbiKuKListe (NetworkInfo netInfo, boolean force) throws Exception {
    	String toastString = pd.appContext.getString(R.string.toaststart) + pd.appContext.getString(R.string.kukliste);
    	
    	if (netInfo != null && netInfo.isConnected()) {
    		if (!receiverOk) registerReceivers();
        	Intent i = new Intent (pd.appContext, KnubbiDataService.class);
        	i.setAction("de.elradex.knubbi.getKuKData");
        	i.putExtra("de.elradex.knubbi.FORCE", force);
        	pd.appContext.startService(i);
    	}
    	else {
    		toastString = pd.appContext.getString(R.string.toastready0) + pd.appContext.getString(R.string.kukliste) + pd.appContext.getString(R.string.toasterror)
    				+ pd.appContext.getString(R.string.toastnonet) + pd.appContext.getString(R.string.trystoreddata);
    	}
    			
    	this.showKnubbiToast(toastString, false);
    }
    
	/**
	 * Codes of 0 and above count as success and report erg.getRecs() in the toast; negative codes
	 * report an error.
	 */
	public void notifyFromTask(KnubbiAsyncErg erg) {
		String toastString = pd.appContext.getString(R.string.toastready0) + pd.appContext.getString(R.string.kukliste);
		boolean rebuild = true;
		int code = erg.getCode();
		if (code >= 0) {
			toastString += pd.appContext.getString(R.string.toastready1) + erg.getRecs() + pd.appContext.getString(R.string.toastready2);
		}
		else {
			toastString += pd.appContext.getString(R.string.toasterror);
			if (pd.debugMode) toastString += " (" + erg.getFunktion() + ")";
		}
		this.showKnubbiToast(toastString, false);
		
		try {
			// Code 1 only refreshes the stored check time and asks for no rebuild. Code 0 reloads
			// the rows and keeps rebuild true. Negative codes leave the list unchanged.
			if (code == 1) {
				rebuild = false;
   				knubbiDB.open();
   				lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_KUK);
   				knubbiDB.close();
			}
			else if (code == 0) {
				loadKuks();
			}
			else rebuild = false;
		} catch (Exception e) {
			rebuild = false;
			// A failure while reloading becomes a code -1 result, so the listener shows an error.
			// The task's own message is kept when the task had already failed.
			if (code >= 0) erg = new KnubbiAsyncErg(-1, "KnubbiKuKListe:notifyFromTask", 0, e);
			else erg = new KnubbiAsyncErg(-1, erg.getMessage(), "KnubbiKuKListe:notifyFromTask", 0, e);
		}
		
		ktl.notifyFromTask(erg, rebuild, false);
	}
	
    /**
     * The list is cleared before reading, so a failed load leaves it empty or partly filled. The
     * database is closed on both paths before the wrapped exception is thrown.
     */
    private void loadKuks() throws Exception {
		knubbiKuKList.clear();
    	try {
    		knubbiDB.open();
    		knubbiDB.getKnubbiKuks(knubbiKuKList);
   			lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_KUK);
    		knubbiDB.close();
    	}
    	catch (Exception e) {
    		knubbiDB.close();
    		throw new Exception(pd.appContext.getString(R.string.loaderror) + e.getLocalizedMessage() + pd.appContext.getString(R.string.errinstadv));
    	}
    }
}
