/*
 * Connects a ListView and a detail dialog to a KnubbiKuKListe. activateKnubbiView creates or
 * reactivates the list, binds one KnubbiKuKItemAdapter over the list's own ArrayList, copies the
 * caller's update frequency and runs the update check. As the list's KnubbiTaskListener, it
 * receives task results and either shows errors through the KnubbiCallerInterface or refreshes the
 * adapter. fillDetails renders the entry chosen with setSelected.
 */
package de.elradex.knubbi;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

public class KnubbiKuKView implements KnubbiTaskListener, KnubbiViewInterface {

	private KnubbiCallerInterface kaa = null;
	private KnubbiKuKItemAdapter aa = null;
	private ListView knubbiKuKListView;
	public KnubbiKuKListe kkl = null;
	private PreferenceData pd = null;
	private Dialog knubbiKuKDialog = null;

	/**
	 * No list is built here; activateKnubbiView must run before any method that uses kkl or aa.
	 */
	public KnubbiKuKView(KnubbiCallerInterface parent, PreferenceData pd) {
		this.kaa = parent;
		this.pd = pd;
	}

//	Wird beim Anzeigen einer KnubbiKuKView aufgerufen
	public void activateKnubbiView(ListView knubbiList) {
		this.knubbiKuKListView = knubbiList;

		try {
			// If reactivation fails, the old list is kept and the code below carries on with its
			// previous rows.
			if (kkl == null) kkl = new KnubbiKuKListe (this, pd);
			else kkl.activateKnubbiKuKListe(this);
		}
		catch (Exception e) {
			kaa.showErrorDialog(e.getLocalizedMessage());
			// Without a list the view stays empty; the next activation tries to create it again.
			if (kkl == null) { knubbiKuKListView.setAdapter(null); return; }
		}
   		// The adapter is created only once; it stays valid across reloads because KnubbiKuKListe
   		// refills the same ArrayList.
   		if (aa == null) {
   			try {
   				aa = new KnubbiKuKItemAdapter(pd.appContext, R.layout.knubbikukitem, kkl.getKnubbiKuKListe());
   			}
   			catch (Exception e) {
   				kaa.showErrorDialog(e.getLocalizedMessage());
   			}
   		}
   		knubbiKuKListView.setAdapter(aa);
   		
   		// Set before checkForUpdates, so the decision uses the caller's current setting rather
   		// than the default of 20.
   		kkl.setUpdateFreq(kaa.getUpdateFreq());
        
        this.checkForUpdates();
	}
	
	public void notifyDataSetChanged () {
		aa.notifyDataSetChanged();
	}
	
    private void checkForUpdates () {
    	try {
    		kkl.checkForUpdates();
    	}
    	catch (Exception e) {
			kaa.showErrorDialog(e.getLocalizedMessage());
    	}
    }
    
    public void setUpdateFreq(int updateFreq) {
    	kkl.setUpdateFreq(updateFreq);
    }
    
    public long getLastModified () {
    	return kkl.getLastModified();
    }
    
    public long getLastUpdChecked () {
    	return kkl.getLastUpdChecked();
    }
    
    /* (non-Javadoc)
	 * @see de.elradex.knubbi.KnubbiViewInterface#reloadKnubbiList(boolean)
	 */
    public void reloadKnubbiList (boolean force) throws Exception {
    	// Errors are shown as a dialog and not passed on, so callers never receive the declared
    	// exception.
    	try {
    		kkl.reloadKnubbiKuKList(force);
    	}
    	catch (Exception e) {
			kaa.showErrorDialog(e.getLocalizedMessage());
    	}
    }

    /* (non-Javadoc)
	 * @see de.elradex.knubbi.KnubbiTaskListener#notifyFromTask(de.elradex.knubbi.KnubbiAsyncErg, boolean, boolean)
	 */
	@Override
	public void notifyFromTask(KnubbiAsyncErg erg, boolean rebuild, boolean toCaller) {
		// Error results always show a dialog, with the failing function appended in debug mode.
		// Successful results touch the adapter only when the list asked for a rebuild.
		if (erg.getCode() < 0) {
			String msg = erg.getMessage();
			if (pd.debugMode) msg += " (" + erg.getFunktion() + ")";
			kaa.showErrorDialog(msg);
		}
		else if (rebuild) aa.notifyDataSetChanged();
	}
	
//	Utilities, Services
    /* (non-Javadoc)
	 * @see de.elradex.knubbi.KnubbiViewInterface#getKnubbiKuK(int)
	 */
    public KnubbiKuKItem getKnubbiKuK (int pos) {
    	return kkl.getKnubbiKuK(pos);
    }
	
    /* (non-Javadoc)
	 * @see de.elradex.knubbi.KnubbiViewInterface#setSelected(int)
	 */
    public void setSelected(int pos) {
    	kkl.setSelected(pos);
    }

    /* (non-Javadoc)
	 * @see de.elradex.knubbi.KnubbiViewInterface#setDialogView(android.app.Dialog)
	 */
    public void setDialogView(Dialog sD) {
    	knubbiKuKDialog = sD;
    }

    /* (non-Javadoc)
	 * @see de.elradex.knubbi.KnubbiViewInterface#fillDetails(android.app.Dialog, android.widget.TextView)
	 */
    public void fillDetails (Dialog sD, TextView titleView) {
    	// With no selection, the title becomes "???" and the text becomes the txtnoking string
    	// instead of null.
    	String title = kkl.getSelectedTitle();
    	if (title == null) title = "???";
    	String text = kkl.getSelectedText(title);
    	if (text == null) text = pd.appContext.getString(R.string.txtnoking);

    	knubbiKuKDialog = sD;
    	
   		// When no separate title view is given, the dialog's own title is used.
   		if (titleView != null) titleView.setText(title);
   		else knubbiKuKDialog.setTitle(title);
		
		// The dialog's layout must contain knubbiKuKDetailsTextView.
		TextView kukDetails = (TextView) knubbiKuKDialog.findViewById(R.id.knubbiKuKDetailsTextView);
		kukDetails.setText(text);
	} 

	@Override
	public long getLastKwModified() {
		// This view always reports -1.
		return -1;
	}

}
