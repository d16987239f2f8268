/*
 * Holds the list of club officers read from the local database and keeps it current by asking
 * KnubbiDataService for new data over the network. Fetch results come back as broadcasts:
 * onReceive sends list results to notifyFromTask, which reloads from the database, and picture
 * results to notifyNewBild, which passes them to the KnubbiBildListener. The receivers are
 * registered lazily, just before the first service request. A caller picks an entry with
 * setSelected, and the getSelected methods then build title, text and picture for it.
 * checkForUpdates compares lastUpdChecked with the interval in updateFreq.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;

public class KnubbiOffzListe extends KnubbiListe {
	/**
	 * Filled only by loadOffz, which clears it first. The same instance is returned by
	 * getKnubbiOffzListe, so a holder of that reference sees every reload.
	 */
	private ArrayList<KnubbiOffzItem> knubbiOffzList = new ArrayList<KnubbiOffzItem>();
	/**
	 * Set by setSelected; null means no entry is chosen, and the getSelected methods then return
	 * null.
	 */
	public KnubbiOffzItem selectedOffz = null;
	KnubbiBildListener kbl = null;
	
    public KnubbiOffzListe(KnubbiTaskListener ktl, PreferenceData pd, KnubbiBildListener kbl) throws Exception {
    	// The type id must match the id passed to getLastUpdChecked below and
    	// to activateKnubbiListe.
    	super(ktl, pd, KnubbiDBAdapter.UPDATE_TYPE_OFFZ);
    	this.kbl = kbl;
   		loadOffz();
    	return;
    }
    
    /**
     * Re-attaches an existing list to a new listener and reloads it from the database, as the
     * constructor does on creation.
     */
    public void activateKnubbiOffzListe(KnubbiTaskListener ktl) throws Exception {
    	super.activateKnubbiListe(ktl, KnubbiDBAdapter.UPDATE_TYPE_OFFZ);
   		loadOffz();
    	return;
    }
    
    /**
     * Both actions registered here are the ones onReceive dispatches on.
     */
    private void registerReceivers() {
    	super.registerReceivers("de.elradex.knubbi.getOffzResp", "de.elradex.knubbi.getBildResp");
    	return;
    }

	/**
	 * The KnubbiAsyncErg extra is read for both actions; the superclass handler still runs after
	 * either branch.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		KnubbiAsyncErg kae = intent.getParcelableExtra("de.elradex.knubbi.KnubbiAsyncErg");
		if (action.equals("de.elradex.knubbi.getOffzResp")) {
			notifyFromTask(kae);
		} else if (action.equals("de.elradex.knubbi.getBildResp")) {
			String type = intent.getStringExtra("de.elradex.knubbi.TYPE");
			String club = intent.getStringExtra("de.elradex.knubbi.CLUB");
			String role = intent.getStringExtra("de.elradex.knubbi.ROLE");
			String name = intent.getStringExtra("de.elradex.knubbi.NAME");
			notifyNewBild(kae,type,club,role,name);
		}
		super.onReceive (context, intent);
	}
	
    public ArrayList<KnubbiOffzItem> getKnubbiOffzListe() {
		return knubbiOffzList;
	}
    
    public void clearKnubbiOffzListe() {
    	knubbiOffzList.clear();
		return;
	}
    
    public void addKnubbiOffzListe(KnubbiOffzItem koi) {
    	knubbiOffzList.add(koi);
		return;
	}
    
    public int getKnubbiOffzSize() {
		return knubbiOffzList.size();
	}
    
    /**
     * Returns null when pos is at or past the end of the list.
     */
    public KnubbiOffzItem getKnubbiOffz(int pos) {
    	if (pos < knubbiOffzList.size()) {
    		return knubbiOffzList.get(pos);
    	}
    	return null;
	}
    
    public KnubbiOffzItem getSelectedOffz() {
    	return selectedOffz;
    }
    
    public String getSelectedTitle() {
    	if (selectedOffz != null) {
	        return selectedOffz.getRole();
    	}
    	return null;
    }

    /**
     * Looks the picture up by the selected officer's role and name and the club from preferences.
     * It also records on the item whether a stored picture exists.
     */
    public KnubbiBildItem getSelectedBild(String type) {
    	KnubbiBildItem kbi = null;
    	if (selectedOffz != null) {
        	kbi = findBild(type, pd.verein, selectedOffz.getRole(), selectedOffz.getVName());
    		if (kbi != null) {
    			selectedOffz.setBildFlag(true);
    		} else {
    			selectedOffz.setBildFlag(false);
    		}
        }
        return kbi;
    }
    
    /**
     * The first line is always the name; address and phone are added only when the address is
     * non-empty. An address "A-Str. 1" with phone "123" gives "Name\nA-Str. 1\n123", and an empty
     * address gives just "Name".
     */
    public String getSelectedText() {
    	if (selectedOffz != null) {
	        // Langversion
			StringBuffer sb = new StringBuffer();
			sb.append(selectedOffz.getVName());
			String t = selectedOffz.getAdress();
			if (t.length() > 0) {
				sb.append("\n");
				sb.append(t);
				sb.append("\n");
				sb.append(selectedOffz.getTelefon());
			}
			return sb.toString();
    	}
    	return null;
    }
    
    /**
     * An index at or past the end clears the selection instead of failing.
     */
    public void setSelected(int pos) {
    	if (pos < knubbiOffzList.size()) {
    		selectedOffz = getKnubbiOffz(pos);
    	} else {
    		selectedOffz = null;
    	}
    	return;
    }
    
    /**
     * Chooses by updateFreq: 0 refreshes at once, 9998 refreshes only on Wi-Fi when due, values
     * below 9998 refresh on any network when due. Values above 9998 match no branch and do
     * nothing.
     */
    public void checkForUpdates() throws Exception {
    	ConnectivityManager cmanager = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cmanager.getActiveNetworkInfo();
    	if (updateFreq == 0) {
    		refreshKnubbiOffzListe(netInfo, false);
    		return;
    	} else if (updateFreq == 9998) {
	        // Without a network, the stored list is reloaded and the exception tells the caller to
	        // use the stored data.
	        if (netInfo == null) {
	        	loadOffz();
	        	throw new Exception(pd.appContext.getString(R.string.errnonet) + pd.appContext.getString(R.string.trystoreddata));
	        } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	        	// A value of zero or less means no check is recorded yet, so the refresh is due.
	        	if (lastUpdChecked <= 0) {
		            refreshKnubbiOffzListe(netInfo, false);
	        		return;
	        	} else {
	            	// Update is due if the file is older by more than 24*updateFreq/1999 hours 
	            	long lastAllowed = System.currentTimeMillis() - (updateFreq/1999) *24*60*60*1000; 
	            	// With updateFreq 9998, integer division gives 9998/1999 = 5, so lastAllowed
	            	// is now minus 432,000,000 ms and a check older than five days triggers a
	            	// refresh.
	            	if (lastUpdChecked < lastAllowed) {
	            		// Aktualisieren
			            refreshKnubbiOffzListe(netInfo, false);
		        		return;
	            	} else {
	            		// nix zu tun
	            		return;
	            	}
	        	}
	        } else {
	        	// On a network other than Wi-Fi this mode does nothing.
	        	return;
	        }
    	} else if (updateFreq < 9998) {
        	if (lastUpdChecked <= 0) {
	            refreshKnubbiOffzListe(netInfo, false);
        		return;
        	} else {
            	// Update is due if the file is older by more than 24*updateFreq hours 
            	long lastAllowed = System.currentTimeMillis() - updateFreq*24*60*60*1000; 
            	// Example: updateFreq 2 gives lastAllowed = now - 172,800,000 ms, so a check more
            	// than two days old triggers a refresh.
            	if (lastUpdChecked < lastAllowed) {
            		// Aktualisieren
		            refreshKnubbiOffzListe(netInfo, false);
	        		return;
            	} else {
            		// nix zu tun
            		return;
            	}
        	}
    	}
    }
    
    /**
     * Skips the interval test and lets the caller decide whether the service should force the
     * download.
     */
    public void reloadKnubbiOffzListe(boolean force) throws Exception  {
    	ConnectivityManager cmanager = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cmanager.getActiveNetworkInfo();
    	refreshKnubbiOffzListe(netInfo, force);
    	return;
    }

    /**
     * Starts the download only on a connected network; the result arrives later through onReceive.
     * A toast is shown in both cases, with the start or the no-network text.
     */
    private void refreshKnubbiOffzListe(NetworkInfo netInfo, boolean force) throws Exception {
		String msg = pd.appContext.getString(R.string.toaststart) + pd.appContext.getString(R.string.offzliste);
		if (netInfo != null && netInfo.isConnected()) {
        	// Receivers must be registered before the service starts, or its response broadcast
        	// would be missed.
        	if (!receiverOk) {
        		registerReceivers();
        	}
			Intent intent = new Intent(pd.appContext, KnubbiDataService.class);
			intent.setAction("de.elradex.knubbi.getOffzData");
    		intent.putExtra("de.elradex.knubbi.FORCE", force);
			pd.appContext.startService(intent);
		} else {
    		// no network
			msg = pd.appContext.getString(R.string.toastready0)
					+ pd.appContext.getString(R.string.offzliste) 
					+ pd.appContext.getString(R.string.toasterror) 
					+ pd.appContext.getString(R.string.toastnonet)
            		+ pd.appContext.getString(R.string.trystoreddata);
		}
		showKnubbiToast(msg, false);
		return;
    }
    
    /**
     * Code 0 means new content was stored and the list is reloaded. Code 1 only refreshes
     * lastUpdChecked. Negative codes are errors. The listener is always called, with refreshed
     * true only after a reload.
     */
    public void notifyFromTask(KnubbiAsyncErg kae) {
		boolean refreshed = false;
        String text = pd.appContext.getString(R.string.toastready0) + pd.appContext.getString(R.string.offzliste);
		int code = kae.getCode();
		if (code >= 0) {
			text += pd.appContext.getString(R.string.toastready1)
		     		+ kae.getRecs()
		     		+ pd.appContext.getString(R.string.toastready2);
        } else {
        	text += pd.appContext.getString(R.string.toasterror);
			if (pd.debugMode) {
				text += " (" + kae.getFunktion() + ")";
			}
		}
		showKnubbiToast(text, false);
        try {
			if (code == 1) {
	            knubbiDB.open();
	           	lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_OFFZ);
	            knubbiDB.close();
			} else if (code == 0) {	// Neuer Content erfolgreich geladen
		   		loadOffz();
		   		refreshed = true;
		   	}
        } catch (Exception e) {
			// A database failure is turned into an error result with code -1; an existing error
			// message is kept when the task had already failed.
			if (kae.getCode() >= 0) {
         		kae = new KnubbiAsyncErg(-1, "KnubbiOffzListe:notifyFromTask", 0, e);
			} else {
         		kae = new KnubbiAsyncErg(-1, kae.getMessage(), "KnubbiOffzListe:notifyFromTask", 0, e);
			}
        }
        ktl.notifyFromTask(kae, refreshed, false);
    	return;
    }
    
    /**
     * Because the list is cleared before the read, a failed read leaves it empty. The database is
     * closed on both paths before the exception is rethrown with a localized message.
     */
    public void loadOffz() throws Exception {
    	knubbiOffzList.clear();
		try {
            knubbiDB.open();
            knubbiDB.getKnubbiOffz(knubbiOffzList);
           	lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_OFFZ);
            knubbiDB.close();
		} catch (Exception e) {
            knubbiDB.close();
            throw new Exception(pd.appContext.getString(R.string.loaderror) + e.getLocalizedMessage() + pd.appContext.getString(R.string.errinstadv));
		}
		return;
    }
    
    /**
     * Any database error is swallowed, so null stands for both "not stored" and "read failed".
     */
    public KnubbiBildItem findBild(String type, String club, String role, String name) {
    	KnubbiBildItem kbi = null;
		try {
            knubbiDB.open();
            kbi = knubbiDB.getBild(type, club, role, name);
            knubbiDB.close();
		} catch (Exception e) {
            knubbiDB.close();
		}
        return kbi;
    }

    /**
     * Only starts the service request and always returns null; the picture arrives later through
     * onReceive and notifyNewBild.
     */
    public KnubbiBildItem getOffzBild(String type, String club, String role, String name, String bildUrl) throws Exception {
		ConnectivityManager cmanager = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cmanager.getActiveNetworkInfo();
		String text = pd.appContext.getString(R.string.toaststartpict) + pd.appContext.getString(R.string.offzpict);
		if (netInfo != null && netInfo.isConnected()) {
	        if (!receiverOk) {
	        	registerReceivers();
	        }
			Intent intent = new Intent(pd.appContext, KnubbiDataService.class);
			intent.setData(Uri.parse(pd.appContext.getString(R.string.knubbi_feedoffzcsv)));
			intent.setAction("de.elradex.knubbi.getBildData");
			intent.putExtra("de.elradex.knubbi.TYPE",type);
			intent.putExtra("de.elradex.knubbi.CLUB",club);
			intent.putExtra("de.elradex.knubbi.ROLE",role);
			intent.putExtra("de.elradex.knubbi.NAME",name);
			intent.putExtra("de.elradex.knubbi.BILD",bildUrl);
			pd.appContext.startService(intent);
		} else {
			text = pd.appContext.getString(R.string.toastreadypict0)
					+ pd.appContext.getString(R.string.offzpict)
					+ pd.appContext.getString(R.string.toasterror)
					+ pd.appContext.getString(R.string.toastnonet);
		}
		super.showKnubbiToast(text, false);
		return null;
    }
	
	/**
	 * A record count of 0 adds the no-URL note to the toast. The result is then passed to the
	 * KnubbiBildListener given to the constructor.
	 */
	public void notifyNewBild(KnubbiAsyncErg kae, String type, String club, String role, String name) {
		int code = kae.getCode();
		String text = pd.appContext.getString(R.string.toastreadypict0) + pd.appContext.getString(R.string.offzpict);
		if (code >= 0) {
			text += pd.appContext.getString(R.string.toastready1);
        } else {
        	text += pd.appContext.getString(R.string.toasterror);
        }
		if (kae.getRecs() == 0) {
        	text += "\n" + pd.appContext.getString(R.string.pictnourl);
		}
		super.showKnubbiToast(text, false);
		kbl.notifyNewBild(kae, type, club, role, name);
	}

}
