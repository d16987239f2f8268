/*
 * Fetches a picture over HTTP, decodes it into a bitmap and stores its raw pixels in the database.
 * loadData opens a KnubbiDBAdapter and, for "Nachbar" items, builds Basic credentials from the
 * stored "Nachbarn" password. It then calls loadBild, and calls saveBild only when loadBild
 * reports recs above 0, before closing the adapter. loadBild leaves the decoded picture in the
 * bildItem field, and saveBild reads it from there and writes through the knubbiDB field. So
 * saveBild works only after a successful loadBild while the adapter is open, and each step reports
 * failure through a KnubbiAsyncErg.
 */
package de.elradex.knubbi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

public class KnubbiBildDaten {
	private KnubbiDBAdapter knubbiDB;
	private KnubbiBildItem bildItem;
	private PreferenceData pd;

	/**
	 * Constructor
	 * @throws Exception 
	 */
	public KnubbiBildDaten(PreferenceData pdd) throws Exception {
		this.knubbiDB = null;
		this.bildItem = null;
		this.pd = pdd;
	}
	

	// aus dem Netz einlesen und in die DB speichern
	public KnubbiAsyncErg loadData(String itemtype, String club, String type, String name, String link) {
		KnubbiAsyncErg ergdata;
		knubbiDB = new KnubbiDBAdapter(pd);
	    knubbiDB.open();
		try {
			String authList1 = "";
			String realm;
			String passwd;
			// Credentials are sent only for "Nachbar" items and only when a password for the
			// "Nachbarn" realm is stored; otherwise authList1 stays empty and no Authorization
			// header is added.
			if ( itemtype.equals("Nachbar") ) {
		        if ( (passwd = knubbiDB.getPasswordForRealm("Nachbarn")) != null ) {
					realm = "Nachbarn";
					authList1 = realm+":"+passwd;
				}
			}
			ergdata = loadBild(itemtype, club, type, name, link, authList1);
		} catch (Exception e) {
			ergdata = new KnubbiAsyncErg(-1, "KnubbiBildDaten:loadData", 0, e);
		}
		// recs is 1 only after a bitmap was decoded, so a failed download skips saving and the
		// error result is returned unchanged.
		if ( ergdata.getRecs() > 0 ) {
			try {
				ergdata = saveBild(itemtype, club, type, name);
			} catch (Exception e) {
				ergdata = new KnubbiAsyncErg(-1, "KnubbiBildDaten:loadData", 0, e);
			}
		}
		// Both steps catch their own exceptions above, so the adapter is closed and the field
		// cleared even when either step fails.
		knubbiDB.close();
		knubbiDB = null;
		return ergdata;
	}


	// Bild aus dem Netz einlesen
	public KnubbiAsyncErg loadBild(String itemtype, String club, String type, String text, String link, String authList1) throws Exception {
		Resources r = pd.appContext.getResources();
		int responseCode;
		String frameURL;
		String reConnectParam;
		String appName = pd.appContext.getString(R.string.app_name);
		String appVersion = pd.appContext.getString(R.string.app_version);
		// Each request carries a query string of the form appName=appVersion, taken from the app's
		// string resources.
		reConnectParam = (appName + "=" + appVersion);
		KnubbiAsyncErg ergdata = null;
		HttpURLConnection huc = null;
		try {
			if (itemtype.equals("Nachbar")) {
				frameURL = (pd.appContext.getString(R.string.knubbi_feednghbPics));
			} else {
				frameURL = (pd.appContext.getString(R.string.knubbi_feedpics));
			}
			huc = (HttpURLConnection) new URL(frameURL + "/" + link + "?" + reConnectParam).openConnection();
			if (authList1.length() > 0) {
				huc.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(authList1.getBytes(), Base64.NO_WRAP));
			}

			// getResponseCode sends the request and waits for the status.
			responseCode = huc.getResponseCode();
			// On a 404 the request is repeated once, with "images/../../images/" in the path
			// replaced by "printable/images/"; a path without that segment is requested again
			// unchanged.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				huc.disconnect();
				huc = (HttpURLConnection) new URL( ((frameURL + "/" + link)
						.replace("images/../../images/", "printable/images/"))
						+ "?" + reConnectParam).openConnection();
				responseCode = huc.getResponseCode();
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = null;
				in = huc.getInputStream();
				Bitmap bitmap = null;
				new BitmapFactory();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					bildItem = new KnubbiBildItem(itemtype, club, type, text, System.currentTimeMillis(), bitmap);
					ergdata = new KnubbiAsyncErg(0, text, "KnubbiBildDaten:loadBild", 1);
				} else {
					ergdata = new KnubbiAsyncErg(-1, r.getString(R.string.datanopic), "KnubbiBildDaten:loadBild", 0);
				}
			} else {
				// An HTTP failure returns the negated status as its code; for example, status 500
				// gives code -500 with recs 0.
				ergdata = new KnubbiAsyncErg(-responseCode, "HTTP Response: "+responseCode, "KnubbiBildDaten:loadBild", 0);
			}
		} catch (MalformedURLException e) {
			ergdata = new KnubbiAsyncErg(-1, r.getString(R.string.errconfurl), "KnubbiBildDaten:loadBild", 0, e);
		} catch (IOException e) {
			ergdata = new KnubbiAsyncErg(-1, r.getString(R.string.errintconn), "KnubbiBildDaten:loadBild", 0, e);
		} catch (Exception e) {
			ergdata = new KnubbiAsyncErg(-1, r.getString(R.string.error), "KnubbiBildDaten:loadBild", 0, e);
		} finally {
			// This disconnect covers every path; after a retry, huc refers to the second
			// connection.
			if (huc != null) huc.disconnect();
		}
		return ergdata;
	}

 
	// in die DB save
	public KnubbiAsyncErg saveBild(String itemtype, String club, String type, String name) throws Exception {
		KnubbiAsyncErg ergdata;
		Bitmap bitmap = bildItem.getBitmap();
		if ( bitmap != null ) {
			int h = bitmap.getWidth();
			int v = bitmap.getHeight();
			int config = bitmap.getConfig().ordinal();
			// Bytes pro Pixel
			int bytesPerPixel = 0;
			// ARGB_8888 gets 4 bytes per pixel and RGB_565 gets 2; for example, a 100 by 50
			// ARGB_8888 bitmap needs a 20000-byte buffer. The config ordinal is saved with the
			// pixels so that KnubbiBildItem can rebuild a bitmap of the same kind.
			if ( bitmap.getConfig().ordinal() == Bitmap.Config.ARGB_8888.ordinal() ) {
				bytesPerPixel = 4;
			} else {
				bytesPerPixel = 0;
			}
			if ( bitmap.getConfig().ordinal() == Bitmap.Config.RGB_565.ordinal() ) {
				bytesPerPixel = 2;
			}
	        ByteBuffer buffer = ByteBuffer.allocate(h * v * bytesPerPixel);
	        bitmap.copyPixelsToBuffer(buffer);
	        knubbiDB.saveBild(itemtype, club, type, name, buffer.array(), config, h, v);
	        ergdata = new KnubbiAsyncErg(0, name, "KnubbiBildDaten:saveBild", 1);
		} else {
			ergdata = new KnubbiAsyncErg(-1, pd.appContext.getString(R.string.nobitmap), "KnubbiBildDaten:saveBild", 0);
		}
		return ergdata;
	}
}
