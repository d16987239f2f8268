/*
 * Feeds a GridView with one cell per DataHolder. getView inflates the given layout only when no
 * recycled cell is passed, fills the image from the holder's bildItem, and falls back to a
 * drawable resource when getBild returns null. It then sets the text from getName. The caller's
 * list is kept as given, not copied, so the caller's own changes to it show after
 * notifyDataSetChanged.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter für das Galerie-Gitter. Hält die Liste des Aufrufers selbst (Position = Index in
 * dataItems), damit ein Löschen dort plus notifyDataSetChanged genügt.
 */
public class GalGridViewAdapter extends BaseAdapter {
	private Context context;
	private int resource;
	private ArrayList<GalerieGActivity.DataHolder> data;

	public GalGridViewAdapter(Context context, int _resource,
			ArrayList<GalerieGActivity.DataHolder> data) {
		this.context = context;
		this.resource = _resource;
		this.data = data;
	}

	/* neue Liste übernehmen (nicht umkopieren) */
	public void newData(ArrayList<GalerieGActivity.DataHolder> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid has no cells; getItem and getView have no null
		// check and rely on this count.
		return (data == null ? 0 : data.size());
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so after a removal every later cell gets a new id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		// Vorhandene Zelle wiederverwenden oder neu anlegen...
		if (cell == null) {
			// attachToRoot is false because the AdapterView adds the cell itself; parent only
			// supplies the layout params.
			cell = LayoutInflater.from(context).inflate(resource, parent, false);
		}
		KnubbiBildItem bildItem = data.get(position).bildItem;

		ImageView iv = (ImageView) cell.findViewById(R.id.galGridImage);
		BitmapDrawable bild = bildItem.getBild(context);
		if (bild != null) {
			iv.setImageDrawable(bild);
		} else {
			iv.setImageResource(R.drawable.peye80); // Platzhalter
		}
		TextView tv = (TextView) cell.findViewById(R.id.galNameText);
		tv.setText(bildItem.getName());
		return cell;
	}
}
