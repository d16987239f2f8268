/*
 * Serves as the base for the data lists: it keeps the listener, the preferences, a KnubbiDBAdapter
 * and the update bookkeeping, and acts as a one-shot BroadcastReceiver for service responses. A
 * subclass registers for its response actions before starting a request. After handling a
 * response, it calls this class's onReceive to unregister, and receiverOk records whether the
 * receiver is registered. The class also shows the lists' custom toasts.
 */
package de.elradex.knubbi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class KnubbiListe extends BroadcastReceiver {

	KnubbiTaskListener ktl = null;
	protected PreferenceData pd = null;
	/**
	 * Stays -1 until it is read from the database; subclasses treat zero or less as never checked.
	 */
	protected long lastUpdChecked = -1;
	/**
	 * Update setting used by subclasses; it stays 20 until setUpdateFreq is called.
	 */
	protected int updateFreq = 20;
	protected boolean receiverOk = false;
	protected KnubbiDBAdapter knubbiDB = null;
	protected int updateType = -1;

	/**
	 * Opens the database only long enough to read the last check time for updateType.
	 */
	public KnubbiListe(KnubbiTaskListener ktl, PreferenceData pd, int updateType) {
		this.ktl = ktl;
		this.pd = pd;
		this.updateType = updateType;
		knubbiDB = new KnubbiDBAdapter(this.pd);
		knubbiDB.open();
		lastUpdChecked = knubbiDB.getLastUpdChecked(this.updateType);
		knubbiDB.close();
	}
	
	/**
	 * Reuses the existing database adapter if there is one and creates one otherwise.
	 */
	public void activateKnubbiListe (KnubbiTaskListener ktl, int updateType) {
		this.ktl = ktl;
		this.updateType = updateType;
		if (knubbiDB == null) knubbiDB = new KnubbiDBAdapter(this.pd);
		knubbiDB.open();
		lastUpdChecked = knubbiDB.getLastUpdChecked(this.updateType);
		knubbiDB.close();
	}
	
	/**
	 * Both actions are delivered to this same receiver; resp2 may be null when only one action is
	 * needed.
	 */
	protected void registerReceivers (String resp1, String resp2) {
		// Für alle Responses gleich
		IntentFilter i = new IntentFilter(resp1);
		pd.appContext.registerReceiver(this, i);
		if (resp2 != null) {
			i = new IntentFilter(resp2);
			pd.appContext.registerReceiver(this, i);
		}
		receiverOk = true;
	}
	
	/**
	 * Subclasses handle the intent first and then call this, so the receiver stays registered for
	 * exactly one response.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// von abgeleiteten Klassen aufzurufen
		context.unregisterReceiver(this);
		receiverOk = false;
	}
	
	protected void showKnubbiToast (String info, boolean nghb) {
		LayoutInflater inflater = LayoutInflater.from(pd.appContext);
		Toast toast = Toast.makeText(pd.appContext, info, Toast.LENGTH_LONG);
		// Placed at the top edge, 10 pixels down, instead of the default position.
		toast.setGravity(Gravity.TOP, 0, 10);
		TextView textView;
		View layout;
		// nghb selects the nghbtoast layout and otherwise knubbitoast; the text goes into the
		// inflated view, which replaces the default toast view.
		if (nghb) {
			layout = inflater.inflate(R.layout.nghbtoast, null);
			textView = (TextView) layout.findViewById(R.id.nghbToastView);
		}
		else {
			layout = inflater.inflate(R.layout.knubbitoast, null);
			textView = (TextView) layout.findViewById(R.id.knubbiToastView);
		}
		textView.setText(info);
		toast.setView(layout);
		toast.show();
	}

	public void setUpdateFreq(int updateFreq) {
		this.updateFreq  = updateFreq;
	}

    public long getLastUpdChecked () {
    	return lastUpdChecked;
    }
    
    /**
     * Reads the value from the database on every call rather than caching it.
     */
    public long getLastModified () {
    	knubbiDB.open();
    	long lm = knubbiDB.getLastModified(updateType);
    	knubbiDB.close();
   		return lm;
    }
    

}
