/*
 * Holds one picture together with its type, club, role, name, timestamp and an active flag, which
 * every constructor sets to true. The bitmap either arrives already decoded from the web, or is
 * rebuilt from raw pixel bytes stored in the database along with the Bitmap.Config ordinal and the
 * dimensions. getBild and getScaledBild wrap the bitmap in a BitmapDrawable and return null when
 * there is none.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.nio.ByteBuffer;

public class KnubbiBildItem {
	private Bitmap bitmap;
	private String type;
	private String club;
	private String role;
	private String name;
    private long date;
	private boolean active;

	/**
	 * Only the RGB_565 and ARGB_8888 ordinals produce a bitmap; for any other config the bitmap
	 * stays null and bytes is ignored. bytes must hold at least h times v times the bytes per
	 * pixel of that config, in the layout that copyPixelsToBuffer writes.
	 */
	public KnubbiBildItem(String type, String club, String role, String name, long date, int config, int h, int v, byte[] bytes) {
		// from DB
		this.type = type;
		this.club = club;
		this.role = role;
		this.name = name;
        this.date = date;
		active = true;
        if ( config == Bitmap.Config.RGB_565.ordinal() ) {
			bitmap = Bitmap.createBitmap(h, v, Bitmap.Config.RGB_565);
		}
        if ( config == Bitmap.Config.ARGB_8888.ordinal() ) {
			bitmap = Bitmap.createBitmap(h, v, Bitmap.Config.ARGB_8888);
		}
		if ( bitmap != null ) {
	        ByteBuffer buffer = ByteBuffer.wrap(bytes);
			bitmap.copyPixelsFromBuffer(buffer);
		}
	}

	/**
	 * Leaves the bitmap null and does not store config, h or v, so a setBitmap call is needed
	 * before getBild returns a drawable.
	 */
	public KnubbiBildItem(String type, String club, String role, String name, long date, int config, int h, int v) {
		this.type = type;
		this.club = club;
		this.role = role;
		this.name = name;
        this.date = date;
		active = true;
		bitmap = null;
	}
	public KnubbiBildItem(String type, String club, String role, String name, long date, Bitmap bitmap) {
		// from Web
		this.type = type;
		this.club = club;
		this.role = role;
		this.name = name;
		this.date = date;
		active = true;
		this.bitmap = bitmap;
	}

	public String getType() {
		return type;
	}
	public String getClub() {
		return club;
	}
	public String getRole() {
		return role;
	}
	public String getName() {
		return name;
	}
	public long getDate() {
		return date;
	}
	
	public boolean isActive() {
		return active;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setActive(boolean b) {
		active = b;
	}
	public void setBitmap(Bitmap b) {
		bitmap = b;
	}
	public void setBitmap(KnubbiBildItem kbi) {
		bitmap = kbi.getBitmap();
	}
	/**
	 * Rebuilds the bitmap the same way as the database constructor, replacing the current bitmap
	 * whenever config is RGB_565 or ARGB_8888.
	 */
	public void setBitmap(int config, int h, int v, byte[] bytes) {
        if ( config == Bitmap.Config.RGB_565.ordinal() ) {
			bitmap = Bitmap.createBitmap(h, v, Bitmap.Config.RGB_565);
		}
        if ( config == Bitmap.Config.ARGB_8888.ordinal() ) {
			bitmap = Bitmap.createBitmap(h, v, Bitmap.Config.ARGB_8888);
		}
		if ( bitmap != null ) {
	        ByteBuffer buffer = ByteBuffer.wrap(bytes);
			bitmap.copyPixelsFromBuffer(buffer);
		}
	}
	public BitmapDrawable getBild(Context ctx) {
		BitmapDrawable bm;
		if ( bitmap != null ) {
			bm = new BitmapDrawable(ctx.getResources(), bitmap);
		} else {
			bm = null;
		}
		return bm;
	}
	public BitmapDrawable getScaledBild(Context ctx, float disprwidth, float disprheight) {
		// Je nach Größe des Displays muss das Bild nur verkleinert oder vergrößert werden - aber max eulersche Zahl(von bitmap)
		BitmapDrawable bm;
		if ( bitmap != null ) {
			int orientation = ctx.getResources().getConfiguration().orientation;
			float ratio1 = bitmap.getWidth();
			ratio1 = ratio1 / bitmap.getHeight();
			double wfact;
			double hfact;
			// In landscape the picture fills the display height and its width follows the aspect
			// ratio; in portrait it fills the width and its height follows.
			if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				wfact = disprheight * ratio1;
				hfact = disprheight;
			} else {
				wfact = disprwidth;
				hfact = disprwidth / ratio1;
			}
			// Enlargement is capped at a factor of e. For example, a 200 by 100 bitmap in portrait
			// on a display 1080 wide gives 1080 by 540, a factor of 5.4, so it is reduced to about
			// 543.6 by 271.8 and truncated to 543 by 271.
			if ( wfact/bitmap.getWidth() > Math.E ) {
				wfact  =  Math.E * bitmap.getWidth();
				hfact  =  wfact /  ratio1;
			}
			Bitmap scaledbitmap;
			// Passing false turns off bilinear filtering while scaling.
			scaledbitmap = Bitmap.createScaledBitmap(bitmap, (int)wfact, (int)hfact, false);
			bm = new BitmapDrawable(ctx.getResources(), scaledbitmap);
		} else {
			bm = null;
		}
		return bm;
	}
}
