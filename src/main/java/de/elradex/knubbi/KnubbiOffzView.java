/*
 * Connects the officers list to the screen: it owns a KnubbiOffzListe, binds its backing list to a
 * ListView through KnubbiOffzItemAdapter, and fills the details dialog for the selected officer.
 * It receives task results as KnubbiTaskListener and picture results as KnubbiBildListener.
 * activateKnubbiView must run first, since it creates the list that every other method uses. The
 * dialog stored by fillDetails or setDialogView is the one later picture updates are written into.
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

public class KnubbiOffzView implements KnubbiTaskListener, KnubbiBildListener, KnubbiViewInterface {
	private KnubbiCallerInterface kaa = null;
	private KnubbiOffzItemAdapter adapter = null; 
	private ListView knubbiOffzListView = null;
	public KnubbiOffzListe kol = null;
	/**
	 * Formats picture dates as day.month.year in the device's time zone.
	 */
	private SimpleDateFormat sdfo = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	@SuppressWarnings("unused")
	private boolean firstCall = true;
	private Dialog knubbiOffzDialog = null;
	/**
	 * Defaults only; the constructor replaces both with dimension resources, and they are the
	 * target size for every scaled picture.
	 */
	private float dstWidth = 240f;
	private float dstHeight = 180f;
	private PreferenceData pd = null;

	public KnubbiOffzView (KnubbiCallerInterface caller, PreferenceData pd) {
		this.kaa = caller;
		this.pd = pd;
		dstWidth = this.pd.appContext.getResources().getDimension(R.dimen.pers_pic_width);
		dstHeight = this.pd.appContext.getResources().getDimension(R.dimen.pers_pic_height);
		sdfo.setTimeZone(TimeZone.getDefault());
	}
	
	
	/**
	 * On first activation the list is created with this object as both task and picture listener;
	 * later calls only re-attach and reload it.
	 */
	public void activateKnubbiView(ListView klv) {
		knubbiOffzListView = klv;
        try {
        	if (kol == null) {
        		kol = new KnubbiOffzListe(this, pd, this);
        	} else {
        		kol.activateKnubbiOffzListe(this);
        	}
        } catch (Exception e) {
        	kaa.showErrorDialog(e.getLocalizedMessage());
        	// Without a list the view stays empty; the next activation tries to create it again.
        	if (kol == null) { knubbiOffzListView.setAdapter(null); return; }
        }
    	// The adapter is created once and wraps the list's own ArrayList, so reloads show up after
    	// notifyDataSetChanged.
    	if (adapter == null) {
	        try {
	        	adapter = new KnubbiOffzItemAdapter(pd.appContext, R.layout.knubbioffzitem, kol.getKnubbiOffzListe()); 
	        } catch (Exception e) {
	        	kaa.showErrorDialog(e.getLocalizedMessage());
	        }
    	}
        knubbiOffzListView.setAdapter(adapter);
        // The frequency has to be set before checkForUpdates, which decides from it whether to
        // fetch.
        kol.setUpdateFreq(kaa.getUpdateFreq());
        checkForUpdates();
	}
	
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
	
	private void checkForUpdates() {
        try {
        	kol.checkForUpdates();
        } catch (Exception e) {
        	kaa.showErrorDialog(e.getLocalizedMessage());
        }
        return;
	}
	
	public void setUpdateFreq(int f) {
		kol.setUpdateFreq(f);
	}
	
	public long getLastModified() {
		return kol.getLastModified();
	}

	/**
	 * This view has no value of this kind and always reports -1.
	 */
	public long getLastKwModified() {
    	return -1;
	}
	
	public long getLastUpdChecked() {
		return kol.getLastUpdChecked();
	}
	
	public void setSelected(int pos) {
        kol.setSelected(pos);
        return;
    }
    
    public void reloadKnubbiList(boolean force) throws Exception {
    	try {
        	kol.reloadKnubbiOffzListe(force);
        } catch (Exception e) {
        	kaa.showErrorDialog(e.getLocalizedMessage());
        }
        return;
	}

    /**
     * The adapter is refreshed only when the list was reloaded; error results open an error
     * dialog, with the failing function appended in debug mode.
     */
    public void notifyFromTask(KnubbiAsyncErg kae, boolean refreshed, boolean updated) {
    	if (refreshed) {
    		adapter.notifyDataSetChanged();
    	}
		if (kae.getCode() < 0) {
			String fehler = kae.getMessage();
			if (pd.debugMode) {
				fehler += " (" + kae.getFunktion() + ")";
			}
			kaa.showErrorDialog(fehler);
		}
        return;
    }
    
	@Override
	public void setDialogView(Dialog view) {
		knubbiOffzDialog = view;
	}

	// KnubbiBildListener
    @Override
	public void notifyNewBild(KnubbiAsyncErg kae, String type, String club, String role, String name) {
    	// Updates only an open dialog whose text starts with the delivered name and only for type
    	// "Offizier". Since getSelectedText begins with the officer's name, a picture for another
    	// person leaves the dialog unchanged.
    	if (knubbiOffzDialog != null) {
			TextView kodtv = knubbiOffzDialog.findViewById(R.id.knubbiOffzDetailsTextView); 
			if (((""+kodtv.getText()).startsWith(name)) && type.equals("Offizier")) {
				if (kae.getCode() >= 0) {
					// The picture is read back from the database, and the placeholder is shown if
					// it was not stored.
					KnubbiBildItem kbi = kol.findBild(type, club, role, name);
					ImageView iv = knubbiOffzDialog.findViewById(R.id.knubbiOffzDetailsImage);
					if (kbi == null) {
						iv.setImageResource(R.drawable.peye80);
					} else {
						iv.setImageDrawable(kbi.getScaledBild(pd.appContext, dstWidth, dstHeight));
						TextView tiv = knubbiOffzDialog.findViewById(R.id.knubbiOffzDetailsImageInfo); 
						String text = pd.appContext.getString(R.string.pictjustloaded);
						if (pd.debugMode) {
							text += "\ndstWidth: " + dstWidth + ", dstHeigth: " + dstHeight;
						}
						tiv.setText(text);
					}
	            } else {
					String text = kae.getMessage();
					if (pd.debugMode) {
						text += " (" + kae.getFunktion() + ")";
					}
					kaa.showErrorDialog(text);
					TextView tiv = knubbiOffzDialog.findViewById(R.id.knubbiOffzDetailsImageInfo); 
					tiv.setText(pd.appContext.getString(R.string.pictwitherr));
	            }
    		}
    	}
    	return;
	}
	
    /**
     * Fills title, text and picture info for the selected officer; dtv receives the title when
     * given, otherwise the dialog title is set. The dialog is remembered so that notifyNewBild can
     * update it.
     */
    @Override
	public void fillDetails(Dialog dialog, TextView dtv) {
        String title = kol.getSelectedTitle();
        if (title == null) {
        	title = "???";
        }
        String text = kol.getSelectedText();
        if (text == null) {
        	text = pd.appContext.getString(R.string.txtnooffz);
        }
		// Details zum Offizier
		knubbiOffzDialog = dialog;
		KnubbiBildItem kbi = null;
		final KnubbiOffzItem koi = kol.getSelectedOffz();
		String info = "";
        if (koi != null) {
        	// Also records on the item whether a stored picture exists.
        	kbi = kol.getSelectedBild("Offizier");
        	if (kbi != null) {
        		long kbDate = kbi.getDate();
        		// A picture stored within the last 24 hours is labelled as today's; one stored,
        		// say, 30 hours ago shows its formatted date plus a warning.
        		if (kbDate > System.currentTimeMillis() - 24*60*60*1000) {
        			info += pd.appContext.getString(R.string.picttoday);
        		} else {
        			info = pd.appContext.getString(R.string.pictatdate0) + sdfo.format(kbDate) +
        		       	pd.appContext.getString(R.string.pictatdate1) +
        		       	pd.appContext.getString(R.string.pictintwarn);
        		}
    			if (pd.debugMode) {
    				info += "\ndstWidth: " + dstWidth + ", dstHeigth: " + dstHeight;
    			}
        	} else if (koi.getBildURL().length() == 0) {
        		// No picture URL means a download cannot be offered.
        		info += pd.appContext.getString(R.string.pictnourl);
        	} else {
        		info = pd.appContext.getString(R.string.pictgetright) + 
        	       	pd.appContext.getString(R.string.pictintwarn);
        	}
        }
        if (dtv != null) {
        	dtv.setText(title);
        } else {
        	knubbiOffzDialog.setTitle(title);
        }
        TextView kodtv = knubbiOffzDialog.findViewById(R.id.knubbiOffzDetailsTextView); 
        kodtv.setText(text);
        ImageView iv = knubbiOffzDialog.findViewById(R.id.knubbiOffzDetailsImage);
        TextView tiv = knubbiOffzDialog.findViewById(R.id.knubbiOffzDetailsImageInfo); 
        tiv.setText(info);
    	// The placeholder image stands in whenever no stored picture is found.
    	if (kbi == null) {
			iv.setImageResource(R.drawable.peye80);
    	} else {
			iv.setImageDrawable(kbi.getScaledBild(pd.appContext, dstWidth, dstHeight));
    	}
    	
    	if (koi != null) {
    		// A click to download is offered only when the officer has a picture URL.
    		if (koi.getBildURL().length() > 0) {
    			iv.setOnClickListener(new View.OnClickListener(){
 				   @Override
 				   public void onClick(View view) {
 					   try {
 	    	        	   KnubbiBildItem ikbi = kol.getOffzBild("Offizier", pd.verein, koi.getRole(), koi.getVName(), koi.getBildURL());
 	    	        	   // getOffzBild always returns null, so this branch runs: it shows the
 	    	        	   // stored picture when the item reports one, else the placeholder, until
 	    	        	   // notifyNewBild delivers the new one.
 	    	        	   if (ikbi == null) {
 	    	        		   if (koi.hasBild()) {
 	    	        			   KnubbiBildItem tkbi = kol.getSelectedBild("Offizier");
 	    	        			   ((ImageView) view).setImageDrawable(tkbi.getScaledBild(pd.appContext, dstWidth, dstHeight));
 	    	        		   } else {
 	    	        			   ((ImageView) view).setImageResource(R.drawable.peye80);
 	    	        		   }
	    	        	   } else {
	    	        		   ((ImageView) view).setImageDrawable(ikbi.getScaledBild(pd.appContext, dstWidth, dstHeight));
	    	        	   }
 		        	       kol.getSelectedTitle();
 			    	       String personText = kol.getSelectedText();
 			    	       if (personText == null) {
 			    	       	   personText = pd.appContext.getString(R.string.txtnooffz);
 			    	       }
 			    	   	   TextView kodtv = knubbiOffzDialog.findViewById(R.id.knubbiOffzDetailsTextView); 
 			    	   	   kodtv.setText(personText);
 			    	       // Marks the picture as loading; notifyNewBild replaces this text when
 			    	       // the result arrives.
 			    	       String picInfo = "" + pd.appContext.getString(R.string.pictisloading);
 		    	        	if (pd.debugMode) {
 		    	        		picInfo += "\ndstWidth: " + dstWidth + ", dstHeigth: " + dstHeight;
 		    	        	}
 			    	    	TextView tiv = knubbiOffzDialog.findViewById(R.id.knubbiOffzDetailsImageInfo); 
 		 	    	        tiv.setText(picInfo);   
 	    	        } catch (Exception e) {
 						kaa.showErrorDialog(e.getLocalizedMessage());
 	    	        }
 	           }
 	       }); 
  			
    		}
    	}
        return;
    }
    
}
