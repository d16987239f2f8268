/*
 * Base settings activity. On the first creation in the process it captures the application
 * context, gets the PreferenceData singleton, loads the stored settings and checks the build
 * signature. It keeps the context and the data in static fields that subclasses and their static
 * nested fragments read. It also reads the landscape-footer flag and shifts the action bar home
 * icon when one is found.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class Preferences extends PreferenceActivity {
	protected static Context appContext = null;
	protected static PreferenceData pd = null;
	protected ImageView iv = null;
	
	protected boolean showFooterImageWhenLandscape = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState ) {
	 	super.onCreate(savedInstanceState);
	 	// Runs once per process, so later screens reuse pd without rereading SharedPreferences.
	 	if (appContext==null) {
	 		appContext=getApplicationContext();

	 		pd = PreferenceData.getInstance(appContext);
	    	pd.getFromSharedPreferences(this);
	    	pd.checkReleaseBuild();
	 	}
	 	showFooterImageWhenLandscape = appContext.getResources().getBoolean(R.bool.showFooterImageWhenLandscape);

			ImageView img = (ImageView) findViewById(android.R.id.home);
			if (img!=null) {
		    	FrameLayout.LayoutParams imglp = (FrameLayout.LayoutParams) img.getLayoutParams();
		    	Float textPadBetween = appContext.getResources().getDimension(R.dimen.text_padding_between);
		    	imglp.topMargin = imglp.bottomMargin = textPadBetween.intValue();
		    	imglp.leftMargin = -4*textPadBetween.intValue();
		    	img.setLayoutParams(imglp);
			}
	}   

}
