/*
 * Keeps static handles to this Application, its context, resources and configuration. It combines
 * the system font scale with the app's own font-scale factor, stored as fontscaleFactor.
 */
package de.elradex.knubbi;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class KnubbiApp extends Application {
	
	private static KnubbiApp singleton;
	private static Context context;

	private static float baseFontscale = 1f;
	private static float fontscaleFactor = 1f;
	
	private static Resources res;
    private static Configuration config;        
    private static DisplayMetrics metrics;
	
	public static KnubbiApp getInstance(){
        return KnubbiApp.singleton;
    }
    
    public final void onCreate() {
    	context = getApplicationContext();
    	res = context.getResources();
        config = res.getConfiguration();
        // baseFontscale holds the system value, and the applied scale is always baseFontscale ×
        // fontscaleFactor.
        baseFontscale = config.fontScale;
        super.onCreate();
        KnubbiApp.singleton = this;
    }    
    
    public final void onTerminate() {
        super.onTerminate();
    }
    
    public final void onLowMemory() {
        super.onLowMemory();
    }   
    
    public final void onConfigurationChanged(Configuration newConfig) {
        if (baseFontscale != newConfig.fontScale) {
        	baseFontscale = newConfig.fontScale;
        }
        
        // Example: a system scale of 1.15 and a factor of 1.2 apply 1.38.
        newConfig.fontScale *= fontscaleFactor;
        
        res.updateConfiguration(newConfig, metrics);
        super.onConfigurationChanged(newConfig);
    }
    
    public void setDisplayMetrics(DisplayMetrics dispMet) {
        metrics = dispMet;
    }

    /**
     * The scale is recomputed from the stored system value, so repeated calls don't compound.
     */
    public void setSelectedFontscale(float appFontscale){
	       fontscaleFactor = appFontscale;
	       config.fontScale = baseFontscale * fontscaleFactor;
	       res.updateConfiguration(config, metrics);
    }

      
}
