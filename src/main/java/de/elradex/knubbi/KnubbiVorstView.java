/*
 * Connects a ListView and a details dialog to a KnubbiVorstListe, acting as both its task listener
 * and its picture listener. activateKnubbiView creates or reactivates the list, attaches an
 * adapter over the list's shared ArrayList, applies the caller's update frequency and checks for
 * updates. List results arrive in notifyFromTask and refresh the adapter. fillDetails fills the
 * dialog for the selected member and remembers that dialog, so notifyNewBild can later place a
 * downloaded picture into it. Errors are shown through the caller's error dialog rather than
 * thrown.
 */
package de.elradex.knubbi;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class KnubbiVorstView implements KnubbiTaskListener, KnubbiBildListener, KnubbiViewInterface {
	private KnubbiCallerInterface kaa = null;
	private KnubbiVorstItemAdapter aa = null;
	private ListView knubbiVorstListView;
	public KnubbiVorstListe kvl = null;
	/**
	 * Formats picture dates as day.month.year in the device's default time zone.
	 */
	private SimpleDateFormat sdfo = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private Dialog knubbiVorstDialog = null;
    /**
     * Placeholder sizes, replaced in the constructor by the dimension resources used to scale
     * pictures.
     */
    private float dstWidth = 240;
	private float dstHeight = 180;
	private PreferenceData pd = null;
	private boolean firstCall = false;

	public KnubbiVorstView(KnubbiCallerInterface kaai, PreferenceData pi){
		kaa = kaai;
		pd = pi;
		dstWidth = pd.appContext.getResources().getDimension(R.dimen.pers_pic_width);
		dstHeight = pd.appContext.getResources().getDimension(R.dimen.pers_pic_height);
		sdfo.setTimeZone(TimeZone.getDefault());
	}
	/**
	 * The first call constructs the list, which loads stored rows. Later calls reactivate the
	 * existing list and reload it.
	 */
	public void activateKnubbiView(ListView vlv){
		knubbiVorstListView = vlv;
		try{
			if(kvl == null) {
				kvl = new KnubbiVorstListe(this, pd, this); 
			} else { 
				kvl.activateKnubbiVorstListe(this);
			}
		} catch(Exception e) {
			kaa.showErrorDialog(e.getLocalizedMessage());
			// Without a list the view stays empty; the next activation tries to create it again.
			if(kvl == null) { knubbiVorstListView.setAdapter(null); return; }
		}
		// The adapter is built once and reused across activations, which works because it wraps
		// the list's shared ArrayList.
		if(aa == null){
			try {
				aa = new KnubbiVorstItemAdapter(pd.appContext, R.layout.knubbivorstitem, kvl.getKnubbiVorstListe());
			} catch (Exception e){
				kaa.showErrorDialog(e.getLocalizedMessage());
			}
		}
		knubbiVorstListView.setAdapter(aa);
		// The caller's current frequency must be set before checkForUpdates, because that check
		// branches on it.
		kvl.setUpdateFreq(kaa.getUpdateFreq());
		checkForUpdates();
	}
	public void notifyDataSetChanged(){
		aa.notifyDataSetChanged();
	}
	private void checkForUpdates(){
		try {
			kvl.checkForUpdates();
		} catch(Exception e) {
			kaa.showErrorDialog(e.getLocalizedMessage());
		}
	}
	public void setUpdateFreq(int updFreq){
		kvl.setUpdateFreq(updFreq);
	}
	public long getLastModified(){
		return kvl.getLastModified();
	}
	public long getLastUpdChecked(){
		return kvl.getLastUpdChecked();
	}
	public long getLastKwModified(){
		return -1;
	}
	public void setSelected(int pos){
		kvl.setSelected(pos);
	}
	/**
	 * The adapter is notified only when a request was actually started. Failures are shown in a
	 * dialog rather than rethrown.
	 */
	public void reloadKnubbiList(boolean force) throws Exception{
		try {
			if(kvl.reloadKnubbiVorstListe(force)){
				aa.notifyDataSetChanged();
			}
		} catch(Exception e) {
			kaa.showErrorDialog(e.getLocalizedMessage());
		}
	}
	/**
	 * sizeChanged is true only when the list reloaded rows, and only then is the adapter told to
	 * redraw.
	 */
	public void notifyFromTask(KnubbiAsyncErg ae, boolean sizeChanged, boolean updLocalized) { 
		if(sizeChanged) aa.notifyDataSetChanged();
		if(ae.getCode() < 0) {
			String message = ae.getMessage();
			if(pd.debugMode) message += " (" + ae.getFunktion() + ")";
			kaa.showErrorDialog(message);
		}
    }
	public void setDialogView(Dialog dialog) {
    	knubbiVorstDialog = dialog;
	}
	/**
	 * Updates the open details dialog when a downloaded picture arrives. Results for anything
	 * other than the member still shown in that dialog are ignored.
	 */
	public void notifyNewBild(KnubbiAsyncErg ae, String type, String club, String role, String name) {
		if(knubbiVorstDialog != null){
			TextView dtv = (TextView) knubbiVorstDialog.findViewById(R.id.knubbiVorstDetailsTextView);
			String selvorst = ""+dtv.getText();
			// The dialog text begins with the member's name, as built by getSelectedText, so this
			// prefix test detects whether the selection changed while the download was running.
			if(selvorst.startsWith(name) && type.equals("Vorstand")){
				//if the selected vorst did not change in meantime
				TextView ivd = (TextView) knubbiVorstDialog.findViewById(R.id.knubbiVorstDetailsImageInfo);
				if(ae.getCode() < 0) {
					String message = ae.getMessage();
					if(pd.debugMode) message += " (" + ae.getFunktion() + ")";
					kaa.showErrorDialog(message);
					ivd.setText(pd.appContext.getString(R.string.pictwitherr));
				} else {
					// The picture is read back from the database, where the service stores it. A
					// null result falls back to the placeholder image.
					KnubbiBildItem bild = kvl.findBild(type, club, role, name);
					ImageView iv = (ImageView) knubbiVorstDialog.findViewById(R.id.knubbiVorstDetailsImage);
					if(bild == null){
						iv.setImageResource(R.drawable.peye80);
					} else {
						iv.setImageDrawable(bild.getScaledBild(pd.appContext, dstWidth, dstHeight));
						String message = pd.appContext.getString(R.string.pictjustloaded);
						if(pd.debugMode) message +=  "\ndstWidth: " + dstWidth + ", dstHeigth: " + dstHeight;
					    ivd.setText(message);
					}
				}
			}
		}
	}
	/**
	 * Fills the details dialog for the selected member and keeps the dialog for later picture
	 * updates. Without a selection it shows "???" and a no-member text.
	 */
	public void fillDetails(Dialog dialog, TextView tvd) {
		String title = kvl.getSelectedTitle();
		if(title == null) title = "???";
		String msg = kvl.getSelectedText();
		if(msg == null) msg = pd.appContext.getString(R.string.txtnovorst);
		knubbiVorstDialog = dialog;
		KnubbiVorstItem selectedVorst = kvl.getSelectedVorst();
		KnubbiBildItem bild = null;
		String message = "";
		if(selectedVorst != null){
			bild = kvl.getSelectedBild("Vorstand");
			if(bild != null){
				long fdate = bild.getDate();
				// A picture stored within the last 86,400,000 ms (24 h) is reported as today's. An
				// older one gets its date together with the warning text.
				if(fdate > System.currentTimeMillis() - (24 * 60 * 60 * 1000)){
					message += pd.appContext.getString(R.string.picttoday);
				} else {
					message += pd.appContext.getString(R.string.pictatdate0) + sdfo.format(fdate) + pd.appContext.getString(R.string.pictatdate1) + pd.appContext.getString(R.string.pictintwarn);
				}
	    		if(pd.debugMode) message +=  "\ndstWidth: " + dstWidth + ", dstHeigth: " + dstHeight;
			} else {
				// Without a stored picture, an empty URL means none can be fetched. Otherwise the
				// text tells the user how to load it.
				if(selectedVorst.getBildURL().length() == 0) message += pd.appContext.getString(R.string.pictnourl);
				else message = pd.appContext.getString(R.string.pictgetright) + pd.appContext.getString(R.string.pictintwarn);
			}
		}
		// Callers that supply their own title view get the title there; otherwise the dialog's own
		// title is used.
		if(tvd != null) tvd.setText(title);
		else knubbiVorstDialog.setTitle(title);
	    TextView dtv = (TextView) knubbiVorstDialog.findViewById(R.id.knubbiVorstDetailsTextView);
	    dtv.setText(msg);
	    ImageView iv = (ImageView) knubbiVorstDialog.findViewById(R.id.knubbiVorstDetailsImage);
	    TextView ivd = (TextView) knubbiVorstDialog.findViewById(R.id.knubbiVorstDetailsImageInfo);
        ivd.setText(message);
	    if(bild == null) iv.setImageResource(R.drawable.peye80);
        else {
        	iv.setImageDrawable(bild.getScaledBild(pd.appContext, dstWidth, dstHeight));
        }
	    // A click loader is attached only when the member has a picture URL.
	    if(selectedVorst != null && selectedVorst.getBildURL().length() > 0){
	        iv.setOnClickListener(new View.OnClickListener() {

	            public void onClick(View view) {
	            	try {
	            		// getVorstBild always returns null, so the next branch depends on hasBild,
	            		// which getSelectedBild set above. A stored picture stays visible while
	            		// the new download runs.
	            		KnubbiBildItem b = kvl.getVorstBild("Vorstand", pd.verein, selectedVorst.getRole(), selectedVorst.getVName(), selectedVorst.getBildURL());
	            		if(b == null) {
	            			if(selectedVorst.hasBild()){
	            				//use existing and just sheduled the (new) loading
	            				b = kvl.findBild("Vorstand", pd.verein, selectedVorst.getRole(), selectedVorst.getVName());
	            				((ImageView) view).setImageDrawable(b.getScaledBild(pd.appContext, dstWidth, dstHeight));
	            			} else {
	            				//reset to sad eye and sheduled the loading
	            				((ImageView) view).setImageResource(R.drawable.peye80);
	            			}
	            		} else {
	            			((ImageView) view).setImageDrawable(b.getScaledBild(pd.appContext, dstWidth, dstHeight));
	            		}
	            		//update to-load-message
	            		kvl.getSelectedTitle();
	            		String msg = kvl.getSelectedText();
	            		if(msg == null) msg = pd.appContext.getString(R.string.txtnovorst);
	                    TextView dtv = (TextView) knubbiVorstDialog.findViewById(R.id.knubbiVorstDetailsTextView);
	                    dtv.setText(msg);
	                    TextView ivd = (TextView) knubbiVorstDialog.findViewById(R.id.knubbiVorstDetailsImageInfo);
	                    String message = "" + pd.appContext.getString(R.string.pictisloading);
	    				if(pd.debugMode) message += "\ndstWidth: " + dstWidth + ", dstHeigth: " + dstHeight; 
	            		ivd.setText(message);
	            	} catch(Exception e){
	            		kaa.showErrorDialog(e.getLocalizedMessage());
	            	}
	            }
	        });
        } 
	}
}
