/*
 * Shows a club's board-member list from the local database and lets Android's network state and an
 * update-frequency setting decide when to ask KnubbiDataService for fresh data. The constructor
 * and activateKnubbiVorstListe fill the list through loadVorst. checkForUpdates or
 * reloadKnubbiVorstListe start the service only when a connection exists, registering the response
 * receivers on first use. The service's broadcasts return through onReceive, which routes list
 * results to notifyFromTask and picture results to notifyNewBild. Both show a toast and then hand
 * the outcome to the task listener or to the picture listener.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Board-member list backed by the local database and refreshed through KnubbiDataService. The
 * update type passed to the parent is the same key used for getLastUpdChecked.
 */
public class KnubbiVorstListe extends KnubbiListe {
	/**
	 * Listener that receives each picture result after notifyNewBild has shown its toast.
	 */
	KnubbiBildListener vorstBView = null;
	/**
	 * The same ArrayList instance is handed out by getKnubbiVorstListe and wrapped by the view's
	 * adapter, so loadVorst clears and refills it in place instead of replacing it.
	 */
	private ArrayList<KnubbiVorstItem> knubbiVorstList = new ArrayList<KnubbiVorstItem>();
	public KnubbiVorstItem selectedVorst = null;
	/**
	 * Reset on each checkForUpdates call and set to true only when that call actually started a
	 * service request.
	 */
	private boolean newLoad = false;
	
	public KnubbiVorstListe(KnubbiTaskListener kta, PreferenceData p, KnubbiBildListener vw) throws Exception {
		super(kta, p, KnubbiDBAdapter.UPDATE_TYPE_VORST);
		vorstBView = vw;
		loadVorst();
    }
	public void activateKnubbiVorstListe(KnubbiVorstView vltk) throws Exception {
		super.activateKnubbiListe(vltk, KnubbiDBAdapter.UPDATE_TYPE_VORST);
		loadVorst();
    }

	private void registerReceivers(){
		super.registerReceivers("de.elradex.knubbi.getVorstResp", "de.elradex.knubbi.getBildResp");
	}
	
	/**
	 * Routes the two response actions by their action string, then always passes the intent to the
	 * parent's onReceive as well.
	 */
	public void onReceive(Context context, Intent intent) {
		String aktion = intent.getAction();
		KnubbiAsyncErg erg = intent.getParcelableExtra("de.elradex.knubbi.KnubbiAsyncErg");
		if(aktion.equals("de.elradex.knubbi.getVorstResp")){
			notifyFromTask(erg);
		} else if(aktion.equals("de.elradex.knubbi.getBildResp")){
			String typeS = intent.getStringExtra("de.elradex.knubbi.TYPE");
			String clubS = intent.getStringExtra("de.elradex.knubbi.CLUB");
			String roleS = intent.getStringExtra("de.elradex.knubbi.ROLE");
			String nameS = intent.getStringExtra("de.elradex.knubbi.NAME");
			notifyNewBild(erg, typeS, clubS, roleS, nameS);
		}
		super.onReceive(context, intent);
	}
	public ArrayList<KnubbiVorstItem> getKnubbiVorstListe(){
		return knubbiVorstList;
	}
	public void clearKnubbiVorstListe(){
		knubbiVorstList.clear();
	}
	public void addKnubbiVorstListe(KnubbiVorstItem vi){
		knubbiVorstList.add(vi);
	}
	public int getKnubbiVorstSize() {
		return knubbiVorstList.size();
	}
	/**
	 * An index at or past the end yields null instead of throwing, but a negative index still
	 * reaches ArrayList.get and throws.
	 */
	public KnubbiVorstItem getKnubbiVorst(int p){
		if(p < knubbiVorstList.size()) 
			return knubbiVorstList.get(p);
		else 
			return null;
	}
	public KnubbiVorstItem getSelectedVorst(){
		return selectedVorst;
	}
	public String getSelectedTitle(){
		String title = null;
		if(selectedVorst != null) title = selectedVorst.getRole();
		return title;
	}
	/**
	 * Looks the picture up by club, role and name, and records on the selected item whether one
	 * was found. The click handler in KnubbiVorstView later reads that flag through hasBild.
	 */
	public KnubbiBildItem getSelectedBild(String type){
		KnubbiBildItem b = null;
		if(selectedVorst != null){
			b = findBild(type, pd.verein, selectedVorst.getRole(), selectedVorst.getVName());
			if(b != null){
				selectedVorst.setBildFlag(true);
			} else {
				selectedVorst.setBildFlag(false);
			}
		}
		return b;
	}
	/**
	 * Builds the dialog text from the name, followed by address and phone only when the address is
	 * non-empty. For example, name "A", address "B" and phone "C" give "A\nB\nC", while an empty
	 * address gives just "A".
	 */
	public String getSelectedText(){
		String sel = null;
		if(selectedVorst != null) {
			sel = selectedVorst.getVName();
			String adr = selectedVorst.getAdress();
			if(adr.length() > 0){
				sel += "\n" + adr + "\n" + selectedVorst.getTelefon();
			}
		}
		return sel;
	}
	public void setSelected(int pos) {
		if(pos < knubbiVorstList.size()) selectedVorst = getKnubbiVorst(pos);
		else selectedVorst = null;
	}
	/**
	 * Chooses whether to refresh from updateFreq and lastUpdChecked. A value of 0 refreshes on
	 * every call, 9998 refreshes only over Wi-Fi, and values below 9998 are a day count. Values
	 * above 9998 match no branch, so no refresh happens.
	 */
	public void checkForUpdates() throws Exception {
		// make sure we have a working network connection
		ConnectivityManager connMgr = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		newLoad = false;
		if(updateFreq == 0) {
			//wenn "Manuell aktualisieren" gesetzt ist
			newLoad = refreshKnubbiVorstListe(networkInfo, false);
		}
		else if(updateFreq == 9998){
			//"Automatisch aktualisieren"
			if(networkInfo == null){
				// The stored rows are reloaded before throwing, so the list still shows cached
				// data while the caller displays the no-network error.
				loadVorst();
				throw new Exception(pd.appContext.getString(R.string.errnonet) + pd.appContext.getString(R.string.trystoreddata));
			} else {
				
				if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
					//z.Zt. wlan aktiv -> update
					if(lastUpdChecked <= 0){
						//no update so far
						newLoad = refreshKnubbiVorstListe(networkInfo, false);
					} else {
						// Integer division turns 9998 into 9998 / 1999 = 5, so over Wi-Fi a
						// refresh happens once the last check is more than five days old.
						long thresholdMillis = System.currentTimeMillis() - ((updateFreq / 1999) * 24 * 60 * 60 * 1000);
						if(lastUpdChecked < thresholdMillis){
							newLoad = refreshKnubbiVorstListe(networkInfo, false);
						}
					}
				}
			}
		} else if(updateFreq < 9998){
			if(lastUpdChecked <= 0){
				//no update so far
				newLoad = refreshKnubbiVorstListe(networkInfo, false);
			} else {
				// The threshold is updateFreq days before now. For example, 3 gives 3 × 86,400,000
				// = 259,200,000 ms, and a last check older than that triggers a refresh.
				long thresholdMillis = System.currentTimeMillis() - (updateFreq * 24 * 60 * 60 * 1000);
				if(lastUpdChecked < thresholdMillis){
					newLoad = refreshKnubbiVorstListe(networkInfo, false);
				}
			}
		}
	}
	public boolean reloadKnubbiVorstListe(boolean force) throws Exception {
		ConnectivityManager connMgr = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return refreshKnubbiVorstListe(networkInfo, force);
	}
	/**
	 * Returns true only if the service was started. Either way a toast is shown: a start message
	 * when connected, or an error suggesting stored data when offline.
	 */
	private boolean refreshKnubbiVorstListe(NetworkInfo networkInfo, boolean force) throws Exception {
		boolean upd = false;
		String msg = "" + pd.appContext.getString(R.string.toaststart) + pd.appContext.getString(R.string.vorstliste);
		if(networkInfo != null && networkInfo.isConnected()){
			// Receivers are registered lazily here, so the response broadcast can arrive after the
			// service finishes.
			if(!receiverOk) registerReceivers();
			Intent intent = new Intent(pd.appContext, KnubbiDataService.class);
			intent.setAction("de.elradex.knubbi.getVorstData");
			intent.putExtra("de.elradex.knubbi.FORCE", force);
			pd.appContext.startService(intent);
			upd = true;
		} else {
			msg = "" + pd.appContext.getString(R.string.toastready0) + pd.appContext.getString(R.string.vorstliste) + 
			pd.appContext.getString(R.string.toasterror) + pd.appContext.getString(R.string.toastnonet) + 
			pd.appContext.getString(R.string.trystoreddata);
		}
		super.showKnubbiToast(msg, false); 
		return upd;
	}
	
	/**
	 * Handles the service result for the list. It shows a summary toast with the record count, or
	 * an error toast that includes the function name in debug mode.
	 */
	public void notifyFromTask(KnubbiAsyncErg ae){
		int ret = ae.getCode();
		String message = "" + pd.appContext.getString(R.string.toastready0) + pd.appContext.getString(R.string.vorstliste);
		if(ret >= 0) {
			message += pd.appContext.getString(R.string.toastready1) + ae.getRecs() + pd.appContext.getString(R.string.toastready2);
		} else {
			message += pd.appContext.getString(R.string.toasterror);
			if(pd.debugMode) message += " (" + ae.getFunktion() + ")";
		}
		super.showKnubbiToast(message, false); 
		boolean loaded = true;
		try {
			// Code 1 only re-reads the check timestamp and code 0 reloads the rows. Only code 0
			// leaves loaded true, which tells the listener to refresh its adapter.
			if(ret == 1){
				knubbiDB.open();
				lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_VORST);
				knubbiDB.close();
				loaded = false;
			} else if(ret == 0){
				loadVorst();
			} else {
				loaded = false;
			}
		} catch(Exception e) {
			// An error raised while reading the database replaces the result. If the service
			// result was already a failure, its original message is kept.
			if(ae.getCode() >= 0) {
				ae = new KnubbiAsyncErg(-1, "KnubbiVorstListenotifyFromTask", 0, e);
			} else {
				ae = new KnubbiAsyncErg(-1, ae.getMessage(),"KnubbiVorstListenotifyFromTask", 0, e);
			}
			loaded = false;
		}
		ktl.notifyFromTask(ae, loaded, false);
	}
	/**
	 * Refills the shared list from the database. A read failure closes the database and throws a
	 * localized load-error message.
	 */
	private void loadVorst() throws Exception {
		knubbiVorstList.clear();
		try {
			knubbiDB.open();
			knubbiDB.getKnubbiVorst(knubbiVorstList);
		} catch(Exception e){
			knubbiDB.close();
			throw new Exception(pd.appContext.getString(R.string.loaderror) + e.getLocalizedMessage() + pd.appContext.getString(R.string.errinstadv));
		}
		// The timestamp is read while the database is still open, which is why the close follows
		// rather than precedes it.
		lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_VORST);
		knubbiDB.close();
	}
	/**
	 * Any database error is swallowed and reported as null, the same result as "no picture
	 * stored".
	 */
	public KnubbiBildItem findBild(String type, String club, String role, String name) {
		KnubbiBildItem bild = null;
		try {
			knubbiDB.open();
			bild = knubbiDB.getBild(type, club, role, name);
			knubbiDB.close();
		} catch(Exception e){
			knubbiDB.close();
		}
		return bild;
	}
	/**
	 * Starts an asynchronous picture download when connected. The returned value is always null
	 * here, and the picture arrives later through the getBildResp broadcast and notifyNewBild.
	 */
	public KnubbiBildItem getVorstBild(String type, String club, String role, String name, String url) throws Exception {
		// make sure we have a working network connection
		ConnectivityManager connMgr = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		String msg = "" + pd.appContext.getString(R.string.toaststartpict) + pd.appContext.getString(R.string.vorstpict);
		KnubbiBildItem bild = null;
		if(networkInfo != null && networkInfo.isConnected()){
			if(!receiverOk) registerReceivers();
			Intent intent = new Intent(pd.appContext, KnubbiDataService.class);
			intent.setAction("de.elradex.knubbi.getBildData");
			intent.putExtra("de.elradex.knubbi.TYPE", type);
			intent.putExtra("de.elradex.knubbi.CLUB", club);
			intent.putExtra("de.elradex.knubbi.ROLE", role);
			intent.putExtra("de.elradex.knubbi.NAME", name);
			intent.putExtra("de.elradex.knubbi.BILD", url);
			pd.appContext.startService(intent);
		} else {
			msg = "" + pd.appContext.getString(R.string.toastreadypict0) + pd.appContext.getString(R.string.vorstpict) +
			pd.appContext.getString(R.string.toasterror) + pd.appContext.getString(R.string.toastnonet);
		}
		super.showKnubbiToast(msg, false);
		return bild;
	}
	/**
	 * Shows a picture toast and adds a no-URL note when the service reports zero records. It then
	 * forwards the result unchanged to the picture listener.
	 */
	public void notifyNewBild(KnubbiAsyncErg ae, String type, String club, String role, String name) {
		int ret = ae.getCode();
		String message = "" + pd.appContext.getString(R.string.toastreadypict0) + pd.appContext.getString(R.string.vorstpict);
		if(ret >= 0) {
			message += "" + pd.appContext.getString(R.string.toastready1);
		} else {
			message += pd.appContext.getString(R.string.toasterror);
		}
		if(ae.getRecs() == 0) message += "\n" + pd.appContext.getString(R.string.pictnourl);
		super.showKnubbiToast(message, false);
		vorstBView.notifyNewBild(ae, type, club, role, name);
	}
}
