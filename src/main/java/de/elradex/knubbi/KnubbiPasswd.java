package de.elradex.knubbi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Periodically update passwords from knubbi server if new ones available
 * Retrieve match for protected web realm if exists
 *
 */

public class KnubbiPasswd extends BroadcastReceiver {

	private KnubbiCallerInterface caller = null;
	private PreferenceData pd = null;
	private KnubbiDBAdapter knubbiDB = null;
	private long lastUpdChecked = -1;
	private int updateFreq = 20;
	private boolean receiverOk = false;
	private boolean callPending = false;
	private long lastRequestTime = 0;
	
	/**
	 * Constructor
	 * @param caller (Main-Application) callbacks, used for showing errors
	 * @param pd the application's preference data
	 */
	
	public KnubbiPasswd(KnubbiCallerInterface caller, PreferenceData pd) {
		this.caller = caller;
		this.pd = pd;
		// get the last update check time from the database
		knubbiDB = new KnubbiDBAdapter(this.pd);
		knubbiDB.open();
		lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_PW);
		knubbiDB.close();
	}
	
	private void registerReceivers() {		
		// register broadcast receiver
        IntentFilter filter = new IntentFilter("de.elradex.knubbi.getPwResp");
        // Registered only on demand; receiverOk prevents a second registration before onReceive
        // unregisters it again.
        pd.appContext.registerReceiver(this, filter);
        receiverOk = true;
	}
	

	/**
	 * Callback method
	 * Shows an error if loading the passwords failed and
	 * re-reads the last update check time from the database
	 */
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("de.elradex.knubbi.getPwResp")) {
			KnubbiAsyncErg erg = intent.getParcelableExtra("de.elradex.knubbi.KnubbiAsyncErg");
            int code = erg.getCode();
            String msg = erg.getMessage();
            if (code < 0)
            	caller.showErrorDialog(pd.appContext.getString(R.string.loadpwds) + msg);
            // get the last update check time from the database
            knubbiDB.open();
            lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_PW);
            knubbiDB.close();
            // Only a matching response clears callPending; until then checkForUpdates returns
            // early.
            callPending = false;
		}

		// Unregistering happens for any action, so each request gets one response; lastRequestTime
		// is reset so the next request is not throttled.
		context.unregisterReceiver(this);
		receiverOk = false;
		lastRequestTime = 0;
	}
	
	

	/**
	 * Creates a call to fetch updated password data from server if an update is due
	 * @param force raise an exception if the device is offline
	 * @throws Exception if the device is offline and force is set
	*/
	
	public void checkForUpdates(boolean force) throws Exception {
		
		// if there is a pending call, we don't need to send it again
		if (callPending)
			return;

		ConnectivityManager connMgr = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();

		// 0 means manual, 9998 means Wi-Fi only, other values below 9998 are days; values above
		// 9998 never trigger a check.
		if (updateFreq == 0)
			refreshPasswords(nwInfo, false, force); // Manual update
		else if (updateFreq == 9998) {
			// Check on broadband access
			if (nwInfo != null && nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				// Values of 0 or less, including the initial -1, mean no check has been recorded,
				// so one is due at once.
				if (lastUpdChecked <= 0)
					refreshPasswords(nwInfo, false, force); // there is no update at all
				else {
					// check if it's overdue
					long checkTime = System.currentTimeMillis() - ((updateFreq/1999) * 24 * 60 * 60 * 1000);
					// update check
					if (lastUpdChecked < checkTime)
						refreshPasswords(nwInfo, false, force);
				}
			}
		}
		else if (updateFreq < 9998) {
			// Check purely on time if not manual update requested
			if (lastUpdChecked <= 0)
				refreshPasswords(nwInfo, false, force); // there is no update at all
			else {
				// check if it's overdue
				long checkTime = System.currentTimeMillis() - (updateFreq * 24L * 60 * 60 * 1000);
				// update check
				if (lastUpdChecked < checkTime)
					refreshPasswords(nwInfo, false, force);
			}
		}
	}

	
	/**
	 * Will always fetch the passwords from the server (if connected)
	 * @param forceServer forces re-fetching the passwords from the server even if server
	 *                    does not deliver any changes
	 * @param throwIfOffline raise an exception if the device is offline
	 * @throws Exception
	 */
	
	public void reloadPasswords(boolean forceServer, boolean throwIfOffline) throws Exception {
		// check if device is online
		ConnectivityManager connMgr = (ConnectivityManager) pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();

        // Refresh passwords
        refreshPasswords(nwInfo, forceServer, throwIfOffline);
	}
	
	
	/**
	 * Refresh passwords once
	 * @param nwInfo
	 * @param forceServer passed to the loading service as force flag
	 * @param throwIfOffline raise an exception if the device is offline
	 * @throws Exception 
	 */
	private void refreshPasswords(NetworkInfo nwInfo, boolean forceServer, boolean throwIfOffline) throws Exception {
        // check if network is available
        if (nwInfo != null && nwInfo.isConnected()) {
    		// limit the number of requests once every 10 sec. (e.g. for button caused calls)
    		long currentTimeMillis = System.currentTimeMillis();
    		// Requests within 10 s of the previous one are dropped silently, even when the offline
    		// exception was requested.
    		if (lastRequestTime > 0) {
    			if (currentTimeMillis - lastRequestTime < 10000)
    				return;
    		}
    		// Set before the service starts, so a failing start still counts against the 10 s
    		// limit.
    		lastRequestTime = currentTimeMillis;
        	// register receivers
        	if (!receiverOk)
        		registerReceivers();
        	// start the loading service
        	Intent serviceIntent = new Intent(pd.appContext, KnubbiDataService.class);
        	serviceIntent.setAction("de.elradex.knubbi.getPwData");
        	serviceIntent.putExtra("de.elradex.knubbi.FORCE", forceServer);
        	pd.appContext.startService(serviceIntent);
        	// Set after sending so checkForUpdates skips further calls until the response arrives.
        	callPending = true;
		}
		// device is not connected
		else {
			// When offline, this is the only path that throws; otherwise the call does nothing.
			if (throwIfOffline)
				throw new Exception(pd.appContext.getString(R.string.errintconn) + 
						": " + pd.appContext.getString(R.string.errnonet));
		}
	}
	
	
	public void setUpdateFreq(int freq) { updateFreq = freq; }
	
	
	/**
	 * Returns match from passwords table for given realm
	 * @param realm the realm which a matching password is to be found of
	 * @return Password for the realm as delivered by the database
	 */
	
	public String getPassword(String realm) {
		String passwordRealm = null;
		knubbiDB.open();
		passwordRealm = knubbiDB.getPasswordForRealm(realm);
		knubbiDB.close();
		return passwordRealm;
	}
}
